/*
 * Builds a RoundedRectDrawable with the given radius, using one fixed color for variant 0 and
 * another for every other variant.
 */
package com.obtebex.zerohour.license;

import java.util.function.Supplier;

public final class ThemeSupplier implements Supplier {
   public final byte variant;
   public final float radius;

   public ThemeSupplier(float radius, byte variant) {
      this.variant = variant;
      this.radius = radius;
   }

   @Override
   public final Object get() {
      switch (this.variant) {
      case 0:
         return new RoundedRectDrawable(-3570150, 0, 0.0F, this.radius, 0);
      default:
         return new RoundedRectDrawable(-8771033, 0, 0.0F, this.radius, 0);
      }
   }
}

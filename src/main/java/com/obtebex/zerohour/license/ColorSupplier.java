/*
 * Supplies a new RoundedRectDrawable built from the stored color on every get call.
 */
package com.obtebex.zerohour.license;

import java.util.function.Supplier;

public final class ColorSupplier implements Supplier {
   public final int color;

   public ColorSupplier(int color) {
      this.color = color;
   }

   @Override
   public final Object get() {
      return new RoundedRectDrawable(this.color, 0, 0.0F, 0.0F, 2);
   }
}

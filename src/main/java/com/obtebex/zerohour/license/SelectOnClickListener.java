/*
 * Selects one option in a group whose listeners share the enabledFlags and selectedIndex arrays. A
 * click on a disabled option, or on the one already chosen, does nothing.
 */
package com.obtebex.zerohour.license;

import android.view.View;
import android.view.animation.PathInterpolator;

public final class SelectOnClickListener implements View.OnClickListener {
   public final boolean[] enabledFlags;
   public final int index;
   public final int[] selectedIndex;
   public final BackgroundTask2 onChange;
   public final UiVersionSaver listener;

   public SelectOnClickListener(boolean[] enabledFlags, int index, InterpolatorSink sink, int[] selectedIndex, BackgroundTask2 onChange, UiVersionSaver listener) {
      this.enabledFlags = enabledFlags;
      this.index = index;
      this.selectedIndex = selectedIndex;
      this.onChange = onChange;
      this.listener = listener;
   }

   @Override
   public final void onClick(View view) {
      PathInterpolator easing = LicenseActivity.STANDARD_EASING;
      boolean[] enabledFlags = this.enabledFlags;
      int index = this.index;
      if (enabledFlags[index]) {
         int[] selectedIndex = this.selectedIndex;
         if (selectedIndex[0] != index) {
            // The shared index is updated before onChange runs, so the refresh sees the new
            // choice. The saver then receives the index, for example 2 when the third option is
            // picked.
            selectedIndex[0] = index;
            onChange.run();
            listener.accept(index);
         }
      }
   }
}

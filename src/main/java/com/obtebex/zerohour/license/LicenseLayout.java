/*
 * Builds the license screen's view tree as one vertical column: a top inset spacer, a 56dp header
 * row, a content area that gets all remaining height, a footer column and a bottom inset spacer.
 * Callers add their views to contentContainer. When scrollable is true it sits inside a
 * ScrollView; otherwise it is padded and centered vertically. The header texts choose Russian or
 * English from ctx.russian once, at construction.
 */
package com.obtebex.zerohour.license;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/** Screen scaffold: header (wordmark, help button and language toggle),
 *  a content area, and a footer. The screen fills contentContainer. */
public final class LicenseLayout {
  public final LinearLayout rootContainer;
  public final LinearLayout contentContainer;

  public LicenseLayout(LicenseActivity ctx, boolean scrollable) {
    // Root column scaffolding
    rootContainer = ctx.ui.createVerticalLayout();
    // Pairs with the createInsetSpacer(false) added after the footer, so the column is bracketed
    // by spacers.
    rootContainer.addView(ctx.createInsetSpacer(true));

    // Header row
    LinearLayout header;
    {
      header = ctx.ui.createRow();
      header.setPadding(ctx.ui.dp(16), ctx.ui.dp(8), ctx.ui.dp(8), ctx.ui.dp(8));
      header.addView(ctx.ui.createLogo());
      LinearLayout left = ctx.ui.createVerticalLayout();
      left.setPadding(ctx.ui.dp(10), 0, 0, 0);
      left.addView(ctx.ui.createText("ZeroFront", 16, 0xFFD6D3C8, Brand.display()));
      left.addView(
          ctx.ui.createText(ctx.russian ? "Тактический лаунчер" : "Tactical launcher", 11, 0xFF8E918A, Brand.body()));
      // Zero width with weight 1 gives the text column all spare width, pushing the help button
      // and language toggle to the row's end.
      LinearLayout.LayoutParams lweight =
          new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
      header.addView(left, lweight);
      header.addView(HelpDialog.helpButton(ctx, ctx.ui));
      // Language toggle
      LinearLayout toggleWrap = ctx.buildLanguageToggle(true);
      LinearLayout.LayoutParams lp =
          new LinearLayout.LayoutParams(
              ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      // The end margin keeps the toggle off the row's edge, adding to the header's own 8dp end
      // padding.
      lp.setMarginEnd(ctx.ui.dp(8));
      header.addView(toggleWrap, lp);
      rootContainer.addView(
          header,
          new LinearLayout.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT, ctx.ui.dp(56)));
    }

    // Content area — optionally scrollable.
    contentContainer = ctx.ui.createVerticalLayout();
    if (scrollable) {
      ScrollView scroll = new ScrollView(ctx);
      // fillViewport stretches a short contentContainer to the scroll view's height, so it still
      // fills the screen.
      scroll.setFillViewport(true);
      scroll.setVerticalScrollBarEnabled(false);
      scroll.addView(
          contentContainer,
          new FrameLayout.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      // Height 0 with weight 1 gives the scroll view all height left after the header and footer.
      // The unscrolled branch does the same.
      rootContainer.addView(
          scroll,
          new LinearLayout.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
    } else {
      // No scroll wrapper — content is centered vertically.
      contentContainer.setGravity(Gravity.CENTER_VERTICAL);
      contentContainer.setPadding(ctx.ui.dp(16), ctx.ui.dp(24), ctx.ui.dp(16), ctx.ui.dp(24));
      rootContainer.addView(
          contentContainer,
          new LinearLayout.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
    }

    // Footer
    {
      LinearLayout footer = ctx.ui.createVerticalLayout();
      rootContainer.addView(
          footer,
          new LinearLayout.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      // The bottom spacer is added last so it stays below the footer.
      rootContainer.addView(ctx.createInsetSpacer(false));
    }
  }
}

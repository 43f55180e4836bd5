/*
 * Restyles screens that already exist (the app bar, cards, buttons, switches, tabs, the folder
 * picker and the log viewer) by walking their view trees and reading private fields and methods
 * through reflection, and also drives the setup screen's folder flow across activity restarts.
 * Most public entry points take one view or activity, wrap all their work in a catch-all, and use
 * StateHolder for dp sizes, icons and backgrounds and Brand for fonts. Folder-selection state is
 * kept in the activity's Intent extras ("zf_action", "zf_pending", "zf_asked", "zf_close_pref",
 * "zf_close_before"), so it survives recreation. The static lastRedirectMillis links setupResume
 * to syncGamePathState and folderProblem, which stay quiet for 8000 ms after a path redirect.
 * section() only lifts a header out of a panel that card() has already tagged "zf_panel", so
 * card() must run first.
 */
package com.obtebex.zerohour.license;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Environment;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

public final class Skin {
    
    /**
     * Wall-clock time of the last path redirect posted by setupResume; it starts at 0, so the 8000
     * ms quiet window is not active until the first redirect. It is volatile because other threads
     * may read the static field.
     */
    public static volatile long lastRedirectMillis;
    /**
     * Tries the HelpDialog share first. If that throws, it starts a background thread named
     * "zf-diag-zip" that runs DiagnosticsZipTask with the application context, the activity and a
     * callback, so the zipping work stays off the UI thread.
     */
    public static void shareLogs(Activity activity) {
        try {
            HelpDialog.shareDiagnostics(activity, false);
            return;
        } catch (Throwable ignored) {
            ResultHandler callback = new ResultHandler(activity, (byte) 0);
            Context applicationContext = activity.getApplicationContext();
            new Thread(new PingTask(applicationContext, activity, callback, (byte) 0), "zf-diag-zip").start();
            return;
        }
    }
    /**
     * Skips the license check when the activity is already finishing, so it does not act on a
     * screen that is closing. Any failure is swallowed.
     */
    public static void returnToHub(final Activity activity) {
        try {
            if (!activity.isFinishing()) LicenseGuard.ensureLicenseScreen(activity);
        } catch (final Throwable ignored) {
        }
    }
    /**
     * Sends the live activity to LicenseActivity with "zf_autoplay" set, then finishes it. It
     * returns false when the redirect was issued and true only if starting or finishing threw, so
     * the caller can tell which path was taken.
     */
    public static boolean allowLaunch(Activity liveActivity) {
        try {
            Intent intent = new Intent(liveActivity, LicenseActivity.class);
            intent.putExtra("zf_autoplay", true);
            // 603979776 is Intent.FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_SINGLE_TOP: an existing
            // LicenseActivity in the task is reused and everything above it is cleared, rather
            // than stacking a new copy.
            intent.addFlags(603979776);
            liveActivity.startActivity(intent);
            liveActivity.finish();
            return false;
        }
        catch (Throwable ignored) {
            return true;
        }
    }
    /**
     * Expects the title to sit inside a LinearLayout column, which itself sits inside a
     * LinearLayout bar; any other shape throws ClassCastException and the whole restyle is
     * skipped. When the context is an Activity, it adds a back button at the bar's start and a
     * help button at its end.
     */
    public static void appBar(TextView title) {
        try {
            Context context = title.getContext();
            StateHolder stateHolder = new StateHolder(context);
            LinearLayout titles = (LinearLayout) title.getParent();
            LinearLayout bar = (LinearLayout) titles.getParent();
            bar.setPadding(stateHolder.dp(4.0f), stateHolder.dp(4.0f), stateHolder.dp(8.0f), stateHolder.dp(4.0f));
            bar.setMinimumHeight(stateHolder.dp(56.0f));
            // 16 is Gravity.CENTER_VERTICAL, so the back icon, the titles and the help button line
            // up vertically in the 56dp bar.
            bar.setGravity(16);
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                // The simple class name decides both the back button's description and the flag
                // handed to SetupBackAction, so renaming SetupActivity would change both.
                boolean fromSetup = context.getClass().getSimpleName().equals("SetupActivity");
                View back = stateHolder.createIconButton("arrow_back", -2698296, new BackClickListener(activity, fromSetup));
                String description;
                if (fromSetup) {
                    description = ZeroFrontSupport.isRussianLocale(context) ? "К ZeroFront" : "Back to ZeroFront";
                } else {
                    description = ZeroFrontSupport.isRussianLocale(context) ? "Назад" : "Back";
                }
                back.setContentDescription(description);
                // Index 0 puts the back button before the title column. The help button appended
                // below therefore lands after it.
                bar.addView(back, 0);
            }
            titles.setPadding(stateHolder.dp(4.0f), 0, 0, 0);
            title.setTypeface(Brand.display());
            title.setTextSize(2, 18.0f);
            title.setTextColor(-2698296);
            title.setSingleLine(true);
            title.setEllipsize(TextUtils.TruncateAt.END);
            title.setLineSpacing(0.0f, 1.0f);
            // The first child counts as a subtitle only when the column has more than one child,
            // which keeps a lone title from being treated as its own subtitle.
            if (titles.getChildCount() > 1 && titles.getChildAt(0) instanceof TextView) {
                TextView subtitle = (TextView) titles.getChildAt(0);
                if (context.getClass().getSimpleName().equals("SetupActivity")) {
                    // The text is replaced only when the "setup_subtitle" resource exists; when
                    // the lookup returns null, the existing text stays and only the styling below
                    // applies.
                    String text = getStringByName("setup_subtitle", context);
                    if (text != null) {
                        subtitle.setText(text);
                    }
                    subtitle.setTypeface(Brand.display());
                    subtitle.setTextSize(2, 10.0f);
                    subtitle.setLetterSpacing(0.12f);
                    subtitle.setAllCaps(true);
                    subtitle.setTextColor(-7433846);
                } else {
                    // 8 is View.GONE, so on non-setup screens the subtitle takes no space at all.
                    subtitle.setVisibility(8);
                }
            }
            if (context instanceof Activity) {
                bar.addView(HelpDialog.helpButton((Activity) context, stateHolder));
            }
        }
        catch (Throwable ignored) {
        }
    }
    /**
     * When the setup screen is the task root, finishing it would leave the task empty, so
     * LicenseActivity is started first with FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TOP
     * (335544320).
     */
    public static void backFromSetup(Activity activity) {
        try {
            if (activity.isTaskRoot()) {
                Intent intent = new Intent(activity, LicenseActivity.class);
                intent.addFlags(335544320);
                activity.startActivity(intent);
            }
        }
        catch (Throwable ignored) {
        }
        // Outside the try, so the activity finishes even if building or starting the intent
        // throws.
        activity.finish();
    }
    /**
     * Replaces the panel's wrapper with the panel itself: the panel takes the wrapper's old index
     * in the grandparent, with full width, a 12dp top margin, a rounded background and padding.
     */
    public static void card(LinearLayout panel) {
        try {
            ViewGroup parent = (ViewGroup)panel.getParent();
            ViewGroup grand = (ViewGroup)parent.getParent();
            // The index has to be read before either removeView call. Once the wrapper is removed,
            // indexOfChild would return -1.
            int position = grand.indexOfChild(parent);
            Context context = panel.getContext();
            float density = context.getResources().getDisplayMetrics().density;
            Brand.loadFonts(context);
            // The panel must leave its old parent before it can be added to the grandparent, or
            // addView throws IllegalStateException because the view already has a parent.
            parent.removeView(panel);
            grand.removeView(parent);
            panel.setBackground(new RoundedRectDrawable(-15328744, 0, 0.0f, Math.round(14.0f * density), 0));
            panel.setPadding(Math.round(16.0f * density), Math.round(12.0f * density), Math.round(16.0f * density), Math.round(16.0f * density));
            // section() checks for this tag before it moves a header out of the panel, so only
            // panels that went through card() are changed there.
            panel.setTag("zf_panel");
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.topMargin = Math.round(12.0f * density);
            grand.addView(panel, position, params);
        }
        catch (Throwable throwable) {
        }
    }
    /**
     * Squares off the chip's corners only when its background is a GradientDrawable. Other
     * backgrounds keep their shape, while font, size, caps and padding are always applied.
     */
    public static void chip(TextView chip) {
        try {
            Context context = chip.getContext();
            float density = context.getResources().getDisplayMetrics().density;
            Brand.loadFonts(context);
            Drawable background = chip.getBackground();
            if (background instanceof GradientDrawable) {
                ((GradientDrawable) background).setCornerRadius(0.0f);
            }
            chip.setTypeface(Brand.display());
            chip.setTextSize(2, 10.5f);
            chip.setLetterSpacing(0.06f);
            chip.setAllCaps(true);
            chip.setPadding(Math.round(8.0f * density), Math.round(5.0f * density), Math.round(8.0f * density), Math.round(5.0f * density));
        }
        catch (Throwable ignored) {
        }
    }
    /**
     * Maps kind to a variant. Kind 0 becomes 0. Kind 3 becomes 2 only when iconRes is the
     * "ic_gzh_refresh" drawable, and 4 otherwise. Every other kind becomes 1. For example, kind 3
     * with a non-zero icon that is not the refresh drawable gives variant 4 and the second accent
     * colour below.
     */
    public static void button(Button button, int kind, int iconRes) {
        try {
            Context context = button.getContext();
            StateHolder stateHolder = new StateHolder(context);
            int variant;
            if (kind == 0) {
                variant = 0;
            } else if (kind == 3) {
                // The iconRes != 0 test keeps a button with no icon from matching when
                // getIdentifier also returns 0 because the drawable is missing.
                variant = iconRes != 0 && iconRes == context.getResources().getIdentifier("ic_gzh_refresh", "drawable", context.getPackageName()) ? 2 : 4;
            } else {
                variant = 1;
            }
            StateListDrawable selector = new StateListDrawable();
            // Both states are built from the same variant background. The disabled copy is dimmed
            // to alpha 115 of 255, about 45%, matching the 0.45 text alpha below.
            Drawable disabled = stateHolder.createRippleButton(variant, 0);
            disabled.setAlpha(115);
            // -16842910 is the negated android.R.attr.state_enabled, meaning "not enabled". A
            // StateListDrawable uses the first state that matches, so the disabled entry must come
            // before the catch-all empty state, or it would never be chosen.
            selector.addState(new int[] { -16842910 }, disabled);
            selector.addState(new int[0], stateHolder.createRippleButton(variant, 0));
            button.setBackground(selector);
            // Clearing the tint list keeps any theme background tint from recolouring the new
            // selector.
            button.setBackgroundTintList(null);
            int accent = (variant == 0 || variant == 3) ? -15068666 : (variant == 4 ? -2534577 : -1005520);
            // Same ordering rule as the background: the disabled entry comes first, then the empty
            // state set as the default.
            ColorStateList colors = new ColorStateList(new int[][] { { -16842910 }, new int[0] }, new int[] { StateHolder.withAlpha(0.45f, accent), accent });
            button.setTextColor(colors);
            // These setters exist only on some Button subclasses. On a plain Button, invokeHidden
            // finds no such method and returns null, so the calls have no effect.
            invokeHidden(button, "setIconTint", new Class[] { ColorStateList.class }, colors);
            invokeHidden(button, "setIconSize", new Class[] { int.class }, stateHolder.dp(18.0f));
            invokeHidden(button, "setStrokeWidth", new Class[] { int.class }, 0);
            button.setTypeface(Brand.display());
            button.setAllCaps(true);
            button.setLetterSpacing((variant == 0) ? 0.05f : 0.03f);
            button.setTextSize(2, 13.0f);
            button.setMinHeight(stateHolder.dp(48.0f));
            button.setMinimumHeight(stateHolder.dp(48.0f));
            // Only variant 0 gets 3dp of bottom padding, which raises its label a little above the
            // vertical centre.
            button.setPadding(stateHolder.dp(16.0f), 0, stateHolder.dp(16.0f), (variant == 0) ? stateHolder.dp(3.0f) : 0);
            // Removing the state-list animator and setting elevation to 0 stops the button from
            // lifting or casting a shadow when pressed.
            button.setStateListAnimator(null);
            button.setElevation(0.0f);
        }
        catch (Throwable throwable) {
        }
    }
    /** Calls a possibly non-public method, searching the class hierarchy; returns null on any failure. */
    public static Object invokeHidden(Object target, String name, Class<?>[] types, Object... args) {
        // getDeclaredMethod only sees methods declared on that exact class, so the loop climbs
        // superclasses until it finds one. The types must match exactly; int.class and
        // Integer.class do not match each other. A missing method anywhere returns null, and so
        // does any other error or a void method, so callers cannot tell these cases apart.
        Class<?> type = target.getClass();
        while (type != null) {
            try {
                Method method = type.getDeclaredMethod(name, types);
                method.setAccessible(true);
                return method.invoke(target, args);
            } catch (NoSuchMethodException e) {
                type = type.getSuperclass();
            } catch (Throwable e) {
                // Access or invocation errors, including exceptions thrown by the target method,
                // stop the search at once instead of trying a superclass.
                return null;
            }
        }
        return null;
    }
    /** Reads a possibly non-public field, searching the class hierarchy; returns null on any failure. */
    public static Object getHiddenField(Object target, String name) {
        // Walks up the class chain the same way invokeHidden does, so a private field declared in
        // a superclass of the activity is still found. A null return covers both a missing field
        // and a field whose value is null.
        Class<?> type = target.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
            } catch (Throwable e) {
                return null;
            }
        }
        return null;
    }
    /**
     * Depth-first, pre-order search that returns the first non-Button TextView whose text has
     * exactly the same characters as the given string. Buttons are skipped because they are
     * TextViews too and could carry the same label.
     */
    public static TextView findTextViewByText(View view, String text) {
        if (text == null) {
            return null;
        }
        if (view instanceof TextView && !(view instanceof Button)) {
            CharSequence text2 = ((TextView)view).getText();
            // contentEquals compares characters, so styled (Spanned) text still matches plain
            // string content.
            if (text.contentEquals(text2)) {
                return (TextView)view;
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup)view;
            for (int i = 0; i < group.getChildCount(); ++i) {
                TextView found = findTextViewByText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
    /**
     * Restyles a bottom navigation bar, taken to be the last child of the activity's root layout,
     * and leaves the screen untouched when that child's class name does not contain
     * "BottomNavigation".
     */
    public static void setupShell(Activity activity) {
        try {
            float density = activity.getResources().getDisplayMetrics().density;
            Brand.loadFonts(activity);
            ViewGroup center = (ViewGroup)((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
            View nav = center.getChildAt(center.getChildCount() - 1);
            if (!nav.getClass().getName().contains("BottomNavigation")) return;
            // Two stacked layers: a full background colour, and a second colour limited below to
            // at least one pixel high and pinned to the top (gravity 48 is Gravity.TOP), which
            // draws a hairline border along the bar's upper edge.
            Drawable[] layers = new Drawable[] { new ColorDrawable(-15328744), new ColorDrawable(-14012372) };
            LayerDrawable border = new LayerDrawable(layers);
            // Math.max keeps the line visible on low-density screens. At density 0.4, round(0.4)
            // is 0, which is raised to 1 pixel.
            border.setLayerHeight(1, Math.max(1, Math.round(1.0f * density)));
            border.setLayerGravity(1, 48);
            nav.setBackground(border);
            nav.setElevation(0.0f);
            // 16842912 is android.R.attr.state_checked. The selected tab gets the first colour,
            // and every other state falls through to the empty default set.
            ColorStateList text = new ColorStateList(new int[][] { { 16842912 }, new int[0] }, new int[] { -1005520, -7433846 });
            invokeHidden(nav, "setItemActiveIndicatorEnabled", new Class[] { boolean.class }, Boolean.FALSE);
            invokeHidden(nav, "setItemIconTintList", new Class[] { ColorStateList.class }, text);
            invokeHidden(nav, "setItemTextColor", new Class[] { ColorStateList.class }, text);
            StateListDrawable tab = new StateListDrawable();
            // Checked tabs get a BarDrawable 2dp thick, and unchecked tabs get a fully transparent
            // drawable.
            tab.addState(new int[] { 16842912 }, new BarDrawable(Math.round(2.0f * density)));
            tab.addState(new int[0], new ColorDrawable(0));
            // The opaque ColorDrawable(-1) acts as the ripple mask, which keeps the 18%-alpha
            // ripple inside each item's bounds.
            invokeHidden(nav, "setItemBackground", new Class[] { Drawable.class }, new RippleDrawable(ColorStateList.valueOf(StateHolder.withAlpha(0.18f, -1005520)), tab, new ColorDrawable(-1)));
            applyBoldTypeface(nav);
        }
        catch (Throwable throwable) {
        }
    }
    /**
     * Recursively gives every TextView in the subtree the bold brand face. Containers are walked,
     * and all other views are ignored.
     */
    public static void applyBoldTypeface(View view) {
        if (view instanceof TextView) {
            ((TextView)view).setTypeface(Brand.bold());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup)view;
            for (int i = 0; i < group.getChildCount(); ++i) {
                applyBoldTypeface(group.getChildAt(i));
            }
        }
    }
    /**
     * Styles a group of toggle buttons. The group gets a thin rounded outline, and each Button
     * gets a fill and text colour that depend on whether it is checked. Children that are not
     * Buttons are left alone.
     */
    public static void segmented(LinearLayout group) {
        try {
            Context context = group.getContext();
            float density = context.getResources().getDisplayMetrics().density;
            Brand.loadFonts(context);
            int padding = Math.round(3.0f * density);
            group.setPadding(padding, padding, padding, padding);
            group.setBackground(new RoundedRectDrawable(0, -13354186, Math.max(1, Math.round(1.0f * density)), Math.round(6.0f * density), 0));
            // One state array serves both lists: index 0 is the checked state and index 1 is the
            // default, so a checked segment gets a filled background and an unchecked one has a
            // transparent fill.
            int[][] states = new int[][] { { 16842912 }, new int[0] };
            ColorStateList text = new ColorStateList(states, new int[] { -3626, -7433846 });
            ColorStateList fill = new ColorStateList(states, new int[] { -12767726, 0 });
            for (int i = 0; i < group.getChildCount(); ++i) {
                View child = group.getChildAt(i);
                if (child instanceof Button) {
                    Button button = (Button)child;
                    button.setBackgroundTintList(fill);
                    invokeHidden(button, "setStrokeWidth", new Class[] { int.class }, 0);
                    invokeHidden(button, "setRippleColor", new Class[] { ColorStateList.class }, ColorStateList.valueOf(StateHolder.withAlpha(0.18f, -1005520)));
                    button.setTextColor(text);
                    button.setTypeface(Brand.bold());
                    button.setTextSize(2, 13.0f);
                    button.setMinHeight(Math.round(36.0f * density));
                    button.setMinimumHeight(Math.round(36.0f * density));
                    button.setAllCaps(false);
                }
            }
        }
        catch (Throwable throwable) {
        }
    }
    /**
     * Gets the tab's content column through the private "contentHost" field, expecting FrameLayout
     * → ScrollView → LinearLayout, and returns early if any link is missing. The index picks the
     * tab-specific change: 1 hides the help text and moves the refresh button, 4 badges the
     * diagnostics warning, and 5 rebuilds the About tab. Every tab then gets the edit-text
     * typeface and a back button at the top.
     */
    public static void setupTab(Activity liveActivity, int index) {
        try {
            Object holder = getHiddenField(liveActivity, "contentHost");
            LinearLayout content = null;
            if (holder instanceof FrameLayout && ((FrameLayout)holder).getChildCount() != 0) {
                View scroller = ((FrameLayout)holder).getChildAt(0);
                if (scroller instanceof ScrollView && ((ScrollView)scroller).getChildCount() > 0 && ((ScrollView)scroller).getChildAt(0) instanceof LinearLayout) {
                    content = (LinearLayout)((ScrollView)scroller).getChildAt(0);
                }
            }
            if (content == null) return;
            StateHolder state = new StateHolder(liveActivity);
            if (index == 1) {
                // If the "setup_updates_help" resource is missing, getStringByName returns null
                // and findTextViewByText returns null as well, so this step is skipped.
                View intro = findTextViewByText(content, getStringByName("setup_updates_help", liveActivity));
                if (intro != null) {
                    // Climb to the direct child of the content column
                    while (intro.getParent() != content && intro.getParent() instanceof View) {
                        intro = (View)intro.getParent();
                    }
                    // The climb stops at the first parent that is not a View. The hide happens
                    // only if it actually reached a direct child of the column. The sibling just
                    // before the intro, which is presumably its heading, is hidden along with it.
                    if (intro.getParent() == content) {
                        int at = content.indexOfChild(intro);
                        intro.setVisibility(8);
                        if (at > 0) {
                            content.getChildAt(at - 1).setVisibility(8);
                        }
                    }
                }
            }
            // Needs at least two children, so that after the first-child Button moves to the end
            // there is still a different view at the top whose margin can be tightened.
            if (index == 1 && content.getChildCount() > 1 && content.getChildAt(0) instanceof Button) {
                Button refresh = (Button)content.getChildAt(0);
                content.removeView(refresh);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, state.dp(56.0f));
                params.topMargin = state.dp(24.0f);
                // Re-added at the end, 56dp tall with a 24dp top margin and larger text and icon,
                // so the refresh action sits at the bottom of the tab.
                content.addView(refresh, params);
                refresh.setTextSize(2, 16.0f);
                invokeHidden(refresh, "setIconSize", new Class[] { int.class }, state.dp(20.0f));
                if (content.getChildAt(0) != null) {
                    ViewGroup.LayoutParams topParams = content.getChildAt(0).getLayoutParams();
                    if (topParams instanceof LinearLayout.LayoutParams) {
                        ((LinearLayout.LayoutParams)topParams).topMargin = state.dp(4.0f);
                    }
                }
            } else if (index == 4) {
                TextView warning = findTextViewByText(content, getStringByName("setup_diagnostics_help", liveActivity));
                if (warning != null) {
                    styleStatusBadge(state, warning, "warning", -1005520, -661816, StateHolder.withAlpha(0.1f, -1005520), StateHolder.withAlpha(0.3f, -1005520));
                }
            } else if (index == 5) {
                buildAboutSection(liveActivity, state, content);
            }
            // Runs before the back button is added and after the About rebuild, so multi-line
            // fields in the rebuilt tab are covered too.
            applyEditTypeface(content);
            View back = state.createButton(2, "arrow_back", ZeroFrontSupport.isRussianLocale(liveActivity) ? "Назад в ZeroFront" : "Back to ZeroFront", 13.0f, 44, new NavClickListener(liveActivity, (byte) 1));
            back.setLayoutParams(new LinearLayout.LayoutParams(-2, state.dp(44.0f)));
            // Inserted at index 0 last of all, after the refresh button has moved, so it always
            // ends up at the very top of the column.
            content.addView(back, 0);
        }
        catch (Throwable ignored) {
        }
    }
    /**
     * Reads the private "pathLabel" and "listView" fields and styles each one only if it has the
     * expected type. It then always restyles the hint through folderRefresh.
     */
    public static void styleFolderPicker(Activity liveActivity, StateHolder state) {
        Object label = getHiddenField(liveActivity, "pathLabel");
        if (label instanceof TextView) {
            TextView pathLabel = (TextView)label;
            pathLabel.setTypeface(Brand.monospace());
            pathLabel.setTextSize(2, 12.0f);
            pathLabel.setTextColor(-7433846);
            pathLabel.setSingleLine(true);
            // Ellipsizing at START keeps the end of a long path visible, which is usually the
            // folder the user is choosing.
            pathLabel.setEllipsize(TextUtils.TruncateAt.START);
            pathLabel.setPadding(state.dp(16.0f), 0, state.dp(16.0f), state.dp(8.0f));
        }
        Object view = getHiddenField(liveActivity, "listView");
        if (view instanceof ListView) {
            ListView list = (ListView)view;
            list.setDivider(null);
            list.setDividerHeight(0);
            list.setPadding(0, 0, 0, 0);
            list.setSelector(new ColorDrawable(0));
        }
        folderRefresh(liveActivity);
    }
    /**
     * Scans the root's children once. It takes the first LinearLayout after index 0 as the path
     * bar. Inside each FrameLayout it replaces a card whose class name contains "CardView" with a
     * plain FrameLayout that has a rounded, stroked background, moving the card's first child into
     * it.
     */
    public static void styleLogViewer(Activity activity, StateHolder state, ViewGroup root) {
        View pathBar = null;
        for (int i = 0; i < root.getChildCount(); ++i) {
            View child = root.getChildAt(i);
            if (child instanceof LinearLayout && i > 0 && pathBar == null) {
                pathBar = child;
            }
            if (child instanceof FrameLayout) {
                FrameLayout frame = (FrameLayout) child;
                if (frame.getChildCount() > 0) {
                    View cardView = frame.getChildAt(0);
                    if (cardView.getClass().getName().contains("CardView") && cardView instanceof ViewGroup) {
                        ViewGroup card = (ViewGroup) cardView;
                        View inner = card.getChildAt(0);
                        // The inner view must be detached from the card before it can be added to
                        // the new panel, or addView throws because the view already has a parent.
                        card.removeView(inner);
                        frame.removeView(cardView);
                        FrameLayout panel = new FrameLayout(activity);
                        panel.setBackground(new RoundedRectDrawable(-16052980, -14012372, Math.max(1, state.dp(1.0f)), state.dp(14.0f), 0));
                        // The 1dp inset stops the content from drawing over the panel's 1dp
                        // stroke.
                        panel.setPadding(state.dp(1.0f), state.dp(1.0f), state.dp(1.0f), state.dp(1.0f));
                        panel.addView(inner, new FrameLayout.LayoutParams(-1, -1));
                        frame.addView(panel, new FrameLayout.LayoutParams(-1, -1));
                        frame.setPadding(state.dp(16.0f), state.dp(4.0f), state.dp(16.0f), state.dp(12.0f));
                    }
                }
            }
        }
        if (pathBar != null) {
            // Removing and re-adding the path bar moves it to the end of the root, below the log
            // panel.
            root.removeView(pathBar);
            root.addView(pathBar, new LinearLayout.LayoutParams(-1, -2));
            pathBar.setPadding(state.dp(16.0f), 0, state.dp(16.0f), state.dp(8.0f));
        }
        TextView logView = (TextView) activity.findViewById(android.R.id.text1);
        if (logView != null) {
            logView.setTypeface(Brand.monospace());
            logView.setTextSize(2, 11.0f);
            logView.setLineSpacing(0.0f, 1.5f);
            logView.setTextColor(-4935000);
            logView.setPadding(state.dp(12.0f), state.dp(12.0f), state.dp(12.0f), state.dp(12.0f));
            // The monospace style and padding are set first; logLoaded then replaces the text with
            // a coloured copy.
            logLoaded(activity);
        }
    }
    /**
     * Adds the app-close log when needed and colours the log line by line: header lines starting
     * with "===", "---" or "##" get one colour, lines naming an error, crash, exception or signal
     * get another, "warn" lines a third, and all other lines keep the default colour.
     */
    public static void logLoaded(Activity activity) {
        try {
            TextView logView = (TextView) activity.findViewById(android.R.id.text1);
            if (logView != null) {
                String log = logView.getText().toString();
                // The close log is appended only on LogViewerActivity and only if neither marker
                // is already present, so calling this again on the same text does not append it
                // twice.
                if ("LogViewerActivity".equals(activity.getClass().getSimpleName())
                        && !log.contains("=== Закрытия приложения")
                        && !log.contains("zf-crash-java.log")) {
                    log = log.concat(ZeroFrontSupport.buildCrashSummary(activity));
                    Class<?> type = activity.getClass();
                    // The combined text is written back to the private "combinedLog" field,
                    // searched up the class chain, so whatever the activity later does with that
                    // field uses the extended text too.
                    while (type != null) {
                        try {
                            Field field = type.getDeclaredField("combinedLog");
                            field.setAccessible(true);
                            field.set(activity, log);
                            break;
                        } catch (NoSuchFieldException e) {
                            type = type.getSuperclass();
                        } catch (Throwable e) {
                            break;
                        }
                    }
                }
                // Colour each line by its kind: headers, errors, warnings
                SpannableString colored = new SpannableString(log);
                int end;
                // Walks the text by newline. For "a\nb", the first pass covers 0–1 ("a") and the
                // second finds no newline, so it covers 2–3 ("b"); start then becomes 4, past the
                // length 3, and the loop ends. A trailing newline produces one final empty line,
                // which gets no span.
                for (int start = 0; start <= log.length(); start = end + 1) {
                    end = log.indexOf('\n', start);
                    if (end < 0) {
                        end = log.length();
                    }
                    String line = log.substring(start, end);
                    String lower = line.toLowerCase(Locale.ROOT);
                    int color;
                    // Headers are tested first, so a header that mentions "error" still gets the
                    // header colour. "ERR" is matched case-sensitively on the original line, while
                    // the other words are matched on the lower-cased copy.
                    if (!line.startsWith("===") && !line.startsWith("---") && !line.startsWith("##")) {
                        if (!lower.contains("error") && !lower.contains("fatal") && !lower.contains("crash")
                                && !line.contains("ERR") && !lower.contains("exception") && !lower.contains("signal ")) {
                            if (lower.contains("warn")) {
                                color = -1005520;
                            } else {
                                color = 0;
                            }
                        } else {
                            color = -2534577;
                        }
                    } else {
                        color = -16819;
                    }
                    // Colour 0 means no span. The end > start check skips empty lines, since a
                    // zero-length span would serve no purpose. 33 is SPAN_EXCLUSIVE_EXCLUSIVE.
                    if (color != 0 && end > start) {
                        colored.setSpan(new ForegroundColorSpan(color), start, end, 33);
                    }
                }
                logView.setText(colored);
            }
        }
        catch (Throwable ignored) {
        }
    }
    /**
     * Resolves a string resource by name at run time. getIdentifier returns 0 for an unknown name,
     * and that case returns null instead of throwing, so callers can skip the step.
     */
    public static String getStringByName(String name, Context context) {
        int identifier = context.getResources().getIdentifier(name, "string", context.getPackageName());
        if (identifier == 0) {
            return null;
        }
        return context.getString(identifier);
    }
    /**
     * Sets density-scaled page padding of 16/8/16/24dp and loads the brand fonts.
     */
    public static void page(LinearLayout page) {
        Context context = page.getContext();
        float density = context.getResources().getDisplayMetrics().density;
        Brand.loadFonts(context);
        page.setPadding(Math.round(16.0f * density), Math.round(8.0f * density), Math.round(16.0f * density), Math.round(24.0f * density));
    }
    /**
     * Dispatches on the activity's simple class name. Log viewers get the full log layout, folder
     * pickers get their field styling, and any other screen is left unchanged.
     */
    public static void screen(Activity activity) {
        try {
            String simpleName = activity.getClass().getSimpleName();
            StateHolder state = new StateHolder(activity);
            ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            if ("LogViewerActivity".equals(simpleName)) {
                styleLogViewer(activity, state, root);
                return;
            }
            if ("FolderPickerActivity".equals(simpleName)) {
                styleFolderPicker(activity, state);
            }
        }
        catch (Throwable ignored) {
        }
    }
    /**
     * Treats the panel's current last child as a section header. It hides the header's icons,
     * styles the first TextView as an all-caps title and every later TextView as a bold value,
     * then for card() panels lifts the header out so it sits above the card.
     */
    public static void section(LinearLayout panel) {
        try {
            View last = panel.getChildAt(panel.getChildCount() - 1);
            if (last instanceof LinearLayout) {
                LinearLayout header = (LinearLayout) last;
                Context context = panel.getContext();
                float density = context.getResources().getDisplayMetrics().density;
                Brand.loadFonts(context);
                TextView title = null;
                for (int i = 0; i < header.getChildCount(); ++i) {
                    View child = header.getChildAt(i);
                    if (child instanceof ImageView) {
                        child.setVisibility(8);
                    } else if (child instanceof TextView) {
                        TextView label = (TextView) child;
                        if (title == null) {
                            label.setTypeface(Brand.display());
                            label.setTextSize(2, 11.0f);
                            label.setLetterSpacing(0.12f);
                            label.setAllCaps(true);
                            label.setTextColor(-7433846);
                            label.setSingleLine(true);
                            label.setEllipsize(TextUtils.TruncateAt.END);
                            title = label;
                        } else {
                            label.setTypeface(Brand.bold());
                            label.setTextSize(2, 13.0f);
                            label.setTextColor(-16819);
                            label.setSingleLine(true);
                        }
                    }
                }
                // Move the header out of the card so it sits above it
                if ("zf_panel".equals(panel.getTag()) && panel.indexOfChild(header) == 0
                        && panel.getParent() instanceof LinearLayout) {
                    LinearLayout parent = (LinearLayout) panel.getParent();
                    int position = parent.indexOfChild(panel);
                    panel.removeView(header);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
                    // The header is inserted at the panel's old index, which pushes the panel down
                    // one place. The first section on the page gets 4dp of space above its header
                    // and later ones get 24dp, for example position 2 gives round(24 × density).
                    params.topMargin = Math.round((position == 0 ? 4.0f : 24.0f) * density);
                    parent.addView(header, position, params);
                    ((LinearLayout.LayoutParams) panel.getLayoutParams()).topMargin = Math.round(8.0f * density);
                    if (panel.getChildCount() > 0) {
                        ViewGroup.LayoutParams firstParams = panel.getChildAt(0).getLayoutParams();
                        if (firstParams instanceof LinearLayout.LayoutParams) {
                            ((LinearLayout.LayoutParams) firstParams).topMargin = 0;
                        }
                    }
                }
            }
        }
        catch (Throwable ignored) {
        }
    }
    /**
     * Folder-selection state machine carried in Intent extras. A "set_game" or "set_base" action
     * with a path is applied after layout. Any other action is turned into a pending request plus
     * a snapshot of the matching preference. The pending request re-runs the folder picker once
     * all-files access exists. When the preference later differs from the snapshot, a delayed
     * close step is posted. Each step removes its own extra, so every step runs only once.
     */
    public static void setupResume(Activity activity) {
        try {
            Intent intent = activity.getIntent();
            // The preference name "generalszh_setup" is used with mode 0 (Context.MODE_PRIVATE).
            SharedPreferences preferences = activity.getSharedPreferences("generalszh_setup", 0);
            String action = intent.getStringExtra("zf_action");
            if (!"set_game".equals(action) && !"set_base".equals(action)) {
                if (action != null) {
                    intent.removeExtra("zf_action");
                    String prefKey;
                    // Only "pick_base" maps to the base Generals path. Any other action maps to
                    // "game_path".
                    if ("pick_base".equals(action)) {
                        prefKey = "base_generals_path";
                    } else {
                        prefKey = "game_path";
                    }
                    intent.putExtra("zf_pending", action);
                    intent.putExtra("zf_close_pref", prefKey);
                    // Saves the preference's value from before picking, so a later resume can tell
                    // whether the user actually chose a new folder. An unset preference is stored
                    // as an empty string.
                    intent.putExtra("zf_close_before", preferences.getString(prefKey, ""));
                }
                String pending = intent.getStringExtra("zf_pending");
                if (pending != null) {
                    boolean hasAccess;
                    // From API 30 on, the check is all-files access; below that, holding
                    // READ_EXTERNAL_STORAGE is enough, and 0 is PackageManager.PERMISSION_GRANTED.
                    if (Build.VERSION.SDK_INT >= 30) {
                        hasAccess = Environment.isExternalStorageManager();
                    } else if (activity.checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") == 0) {
                        hasAccess = true;
                    } else {
                        hasAccess = false;
                    }
                    boolean asked = intent.getBooleanExtra("zf_asked", false);
                    // Access was already requested once and still not granted: give up
                    if (!hasAccess && asked) {
                        intent.removeExtra("zf_pending");
                        return;
                    }
                    if (hasAccess) {
                        intent.removeExtra("zf_pending");
                    } else {
                        intent.putExtra("zf_asked", true);
                    }
                    // The picker method is named for ActivityPathAction, which receives it only as
                    // a string; it is posted to the decor view so it runs after the current layout
                    // pass.
                    String methodName = "pick_base".equals(pending) ? "onSelectBaseGeneralsFolder" : "onSelectGameFolder";
                    activity.getWindow().getDecorView().post(new SetupActionTask(activity, methodName, (byte) 2));
                    return;
                }
                String closePref = intent.getStringExtra("zf_close_pref");
                if (closePref != null) {
                    String before = intent.getStringExtra("zf_close_before");
                    String current = preferences.getString(closePref, "");
                    // Fires only when the preference now holds a non-empty value that differs from
                    // the snapshot. An unchanged or cleared value keeps "zf_close_pref" for a
                    // later resume.
                    if (current != null && !current.isEmpty() && !current.equals(before)) {
                        intent.removeExtra("zf_close_pref");
                        // The ActivityAction is posted after a 600 ms delay, and "zf_close_pref"
                        // is removed first so the action is posted only once.
                        activity.getWindow().getDecorView().postDelayed(new LicenseActionRunnable(activity, (byte) 3), 600L);
                        return;
                    }
                }
            } else {
                intent.removeExtra("zf_action");
                boolean isBase = "set_base".equals(action);
                String path = intent.getStringExtra("zf_path");
                if (path != null) {
                    // Stamped before the path is applied, which opens the 8000 ms window in which
                    // syncGamePathState and folderProblem hold back their own prompts.
                    lastRedirectMillis = System.currentTimeMillis();
                    activity.getWindow().getDecorView().post(new DialogTask(activity, path, isBase));
                }
            }
        }
        catch (Throwable ignored) {
        }
    }
    /**
     * Two separate try blocks, so a failure while syncing the game path does not stop the status
     * text from being rewritten.
     */
    public static void statusFix(Activity liveActivity) {
        try {
            syncGamePathState(liveActivity);
        }
        catch (Throwable throwable) {
        }
        try {
            Object statusLabel = getHiddenField(liveActivity, "statusText");
            // The status is rewritten only when the label field is a TextView and the saved
            // folder's single integrity issue is the missing base game.
            if (statusLabel instanceof TextView && hasBaseGeneralsIssue(liveActivity)) {
                String gamePath = (String)invokeHidden(liveActivity, "getSavedGamePath", new Class[0]);
                String gameLabel = getStringByName("setup_status_folder_line", liveActivity);
                // With no "setup_status_folder_line" resource, the raw path plus a newline is
                // used. Otherwise "%1$s" in the template is replaced by the path, and any line
                // break must come from the template itself.
                SpannableStringBuilder status = new SpannableStringBuilder(gameLabel == null ? gamePath + "\n" : gameLabel.replace("%1$s", gamePath));
                // Records where the issue text starts, so the colour span and the StyleSpan(1),
                // which is Typeface.BOLD, cover only that sentence.
                int issueStart = status.length();
                status.append(ZeroFrontSupport.isRussianLocale(liveActivity) ? "Этому моду нужна оригинальная Generals — укажите её выше." : "This mod needs the original Generals — set it above.");
                status.setSpan(new ForegroundColorSpan(-1005520), issueStart, status.length(), 33);
                status.setSpan(new StyleSpan(1), issueStart, status.length(), 33);
                Object base = invokeHidden(liveActivity, "getBaseGeneralsPath", new Class[0]);
                String baseLabel = getStringByName("setup_status_base_generals_line", liveActivity);
                if (base instanceof String && baseLabel != null) {
                    status.append("\n").append(baseLabel.replace("%1$s", (String)base));
                }
                int end = status.length();
                // Trims trailing whitespace without touching the spans: "…above.\n\n" loses its
                // last two characters, and subSequence keeps the styling on what remains.
                while (end > 0 && Character.isWhitespace(status.charAt(end - 1))) {
                    --end;
                }
                ((TextView)statusLabel).setText(status.subSequence(0, end));
            }
        }
        catch (Throwable throwable) {
        }
    }
    /**
     * Runs only when all of these hold: the saved game path is a Raptor install that is not itself
     * a game folder, no redirect happened in the last 8000 ms, and no folder-flow extra is
     * pending. It then either switches to a Generals folder found next to the install, or shows
     * the Raptor dialog once for each path and base pair.
     */
    public static void syncGamePathState(final Activity activity) {
        Object path = invokeHidden(activity, "getSavedGamePath", new Class[0]);
        if (!(path instanceof String)) {
            return;
        }
        String current = (String)path;
        if (!ModScanner2.isRaptorInstall(current)) {
            return;
        }
        if (ZeroFrontSupport.isGameFolder(current)) {
            return;
        }
        Intent intent = activity.getIntent();
        if (System.currentTimeMillis() - lastRedirectMillis < 8000L) {
            return;
        }
        if (intent != null && (intent.hasExtra("zf_close_pref") || intent.hasExtra("zf_pending") || intent.hasExtra("zf_action"))) {
            return;
        }
        Object saved = invokeHidden(activity, "getBaseGeneralsPath", new Class[0]);
        // An empty saved base path is treated the same as no base path, so null is passed on
        // instead of "".
        String base = (saved instanceof String && !((String)saved).isEmpty()) ? (String)saved : null;
        ZeroFrontSupport.acknowledgeRaptorBase(activity, base);
        // acknowledgeRaptorBase runs before this check, so an acknowledgement recorded just now
        // already counts.
        if (ZeroFrontSupport.isRaptorBaseAcknowledged(activity, current, base)) {
            return;
        }
        String generalsSibling = ZeroFrontSupport.findGeneralsSibling(current);
        String redirectKey = Strings.concat3(current, "|", generalsSibling);
        // The static ZeroFrontSupport.raptorRedirectKey stores the last current-path and sibling
        // key, so the toast and redirect run once for each pair and are not repeated every time the
        // status refreshes.
        if (generalsSibling != null && !redirectKey.equals(ZeroFrontSupport.raptorRedirectKey)) {
            ZeroFrontSupport.raptorRedirectKey = redirectKey;
            Toast.makeText(activity, ZeroFrontSupport.isRussianLocale(activity) ? "Для Project Raptor выбрана папка Generals из его архива" : "Project Raptor: using the Generals folder from its archive", 1).show();
            activity.getWindow().getDecorView().post(new SetupActionTask(activity, generalsSibling));
            return;
        }
        String key = Strings.concat3(current, "|", base);
        // Same one-time guard for the dialog, using ZeroFrontSupport.raptorDialogKey and a key
        // built from the current path and base. A new path or a new base shows the dialog again.
        if (key.equals(ZeroFrontSupport.raptorDialogKey)) {
            return;
        }
        ZeroFrontSupport.raptorDialogKey = key;
        ZeroFrontSupport.showRaptorDialog(activity, new SetupActionTask(activity, base, (byte) 1), new LicenseActionRunnable(activity, (byte) 1));
    }
    /**
     * True only when the saved folder has exactly one integrity issue and that issue starts with
     * the text of the "setup_folder_issue_no_base_game" template before "%1$s". If the template is
     * "Missing X at %1$s", the prefix is "Missing X at".
     */
    public static boolean hasBaseGeneralsIssue(Activity activity) {
        Object path = invokeHidden(activity, "getSavedGamePath", new Class[0]);
        if (!(path instanceof String)) {
            return false;
        }
        Object issues = invokeHidden(activity, "findGameFolderIntegrityIssues", new Class[] { File.class }, new File((String)path));
        if (!(issues instanceof List) || ((List)issues).size() != 1) {
            return false;
        }
        String tpl = getStringByName("setup_folder_issue_no_base_game", activity);
        if (tpl == null) {
            return false;
        }
        int at = tpl.indexOf("%1$s");
        // When "%1$s" is at index 0 or absent, the whole trimmed template is the prefix. An empty
        // prefix is rejected below so it cannot match every issue.
        String prefix = (at > 0 ? tpl.substring(0, at) : tpl).trim();
        Object issue = ((List)issues).get(0);
        return issue instanceof String && !prefix.isEmpty() && ((String)issue).startsWith(prefix);
    }
    /**
     * Walks the subtree and switches multi-line EditTexts to the small monospace style. 131072 is
     * InputType.TYPE_TEXT_FLAG_MULTI_LINE; a minLines above 1 also counts, and single-line fields
     * are left alone.
     */
    public static void applyEditTypeface(View view) {
        if (view instanceof EditText) {
            EditText edit = (EditText)view;
            if ((edit.getInputType() & 131072) != 0 || edit.getMinLines() > 1) {
                edit.setTypeface(Brand.monospace());
                edit.setTextSize(2, 12.0f);
                edit.setLineSpacing(0.0f, 1.4f);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup)view;
            for (int i = 0; i < group.getChildCount(); ++i) {
                applyEditTypeface(group.getChildAt(i));
            }
        }
    }
    /**
     * Replaces a switch's thumb and track with custom drawables. The thumb size depends on state,
     * 16dp when off and 24dp when on, and the tints and decorations are cleared first so they
     * cannot recolour the new drawables.
     */
    public static void switchRow(CompoundButton toggle) {
        try {
            Context context = toggle.getContext();
            float density = context.getResources().getDisplayMetrics().density;
            Brand.loadFonts(context);
            // Each null is wrapped in an Object[] so varargs passes a single null argument,
            // instead of treating null as the whole argument array.
            invokeHidden(toggle, "setThumbIconDrawable", new Class[] { Drawable.class }, new Object[] { null });
            invokeHidden(toggle, "setTrackDecorationDrawable", new Class[] { Drawable.class }, new Object[] { null });
            invokeHidden(toggle, "setThumbTintList", new Class[] { ColorStateList.class }, new Object[] { null });
            invokeHidden(toggle, "setTrackTintList", new Class[] { ColorStateList.class }, new Object[] { null });
            invokeHidden(toggle, "setTrackDecorationTintList", new Class[] { ColorStateList.class }, new Object[] { null });
            RoundedRectDrawable thumb = new RoundedRectDrawable(0, 0, 0.0f, 0.0f, 2);
            thumb.uncheckedSize = Math.round(16.0f * density);
            thumb.checkedSize = Math.round(24.0f * density);
            invokeHidden(toggle, "setThumbDrawable", new Class[] { Drawable.class }, thumb);
            invokeHidden(toggle, "setTrackDrawable", new Class[] { Drawable.class }, new CheckBoxDrawable(context.getResources().getDisplayMetrics().density));
            toggle.setMinimumHeight(Math.round(48.0f * density));
            ViewGroup row = (ViewGroup)toggle.getParent();
            // Expects the row's first child to be a LinearLayout of labels. Only that column's
            // first TextView, the title, gets the body font.
            if (row != null && row.getChildCount() > 0 && row.getChildAt(0) instanceof LinearLayout) {
                LinearLayout labels = (LinearLayout)row.getChildAt(0);
                if (labels.getChildCount() > 0 && labels.getChildAt(0) instanceof TextView) {
                    TextView title = (TextView)labels.getChildAt(0);
                    title.setTypeface(Brand.body());
                    title.setTextSize(2, 15.0f);
                }
            }
        }
        catch (Throwable ignored) {
        }
    }
    /**
     * Styles one folder-picker row. It recognises the "up" entry by comparing its text with the
     * "folderpicker_up_entry" resource, then gives that row a different colour and an upward icon,
     * while other rows get the folder icon.
     */
    public static void folderRow(TextView row, int kind) {
        try {
            Context context = row.getContext();
            StateHolder stateHolder = new StateHolder(context);
            String upEntry = getStringByName("folderpicker_up_entry", context);
            boolean isUp = upEntry != null && upEntry.contentEquals(row.getText());
            row.setTypeface(Brand.body());
            row.setTextSize(2, 15.0f);
            row.setTextColor(isUp ? -16819 : -2698296);
            row.setMinHeight(stateHolder.dp(52.0f));
            row.setGravity(16);
            row.setPadding(stateHolder.dp(16.0f), 0, stateHolder.dp(16.0f), 0);
            Drawable icon = stateHolder.loadIcon(isUp ? "arrow_upward" : "folder", isUp ? -16819 : -1005520);
            // loadIcon may return null. The row then keeps its text styling and ripple without a
            // leading icon.
            if (icon != null) {
                icon.setBounds(0, 0, stateHolder.dp(20.0f), stateHolder.dp(20.0f));
                row.setCompoundDrawablesRelative(icon, null, null, null);
                row.setCompoundDrawablePadding(stateHolder.dp(14.0f));
            }
            // The null content layer makes the row transparent when idle. The opaque white mask
            // only bounds where the ripple is drawn.
            row.setBackground(new RippleDrawable(ColorStateList.valueOf(StateHolder.withAlpha(0.18f, -1005520)), null, new ColorDrawable(-1)));
        }
        catch (Throwable throwable) {}
    }
    /**
     * Restyles the picker's private "hintLabel" as a badge. Text that exactly matches
     * "folderpicker_hint_valid" gets the check-circle style, and anything else, including a
     * missing resource, gets the info style.
     */
    public static void folderRefresh(Activity activity) {
        try {
            Object hint = getHiddenField(activity, "hintLabel");
            if (hint instanceof TextView) {
                TextView hintLabel = (TextView)hint;
                StateHolder stateHolder = new StateHolder(activity);
                String valid = getStringByName("folderpicker_hint_valid", activity);
                if (valid != null && valid.contentEquals(hintLabel.getText())) {
                    int ok = -8402566;
                    styleStatusBadge(stateHolder, hintLabel, "check_circle", ok, -3938625, StateHolder.withAlpha(0.1f, ok), StateHolder.withAlpha(0.3f, ok));
                } else {
                    styleStatusBadge(stateHolder, hintLabel, "info", -16819, -10870, -14410738, -12767726);
                }
                ViewGroup.LayoutParams params = hintLabel.getLayoutParams();
                // Margins are applied only when the existing layout params support them, and
                // setLayoutParams is called again so the change triggers a new layout.
                if (params instanceof ViewGroup.MarginLayoutParams) {
                    ((ViewGroup.MarginLayoutParams)params).setMargins(stateHolder.dp(16.0f), 0, stateHolder.dp(16.0f), stateHolder.dp(8.0f));
                    hintLabel.setLayoutParams(params);
                }
            }
        }
        catch (Throwable throwable) {}
    }
    /**
     * Turns a TextView into a rounded, stroked badge with a leading 18dp icon. The stroke is never
     * thinner than one pixel, and when loadIcon returns null the badge is drawn without an icon.
     */
    public static void styleStatusBadge(StateHolder stateHolder, TextView view, String icon, int iconColor, int textColor, int fill, int stroke) {
        view.setBackground(new RoundedRectDrawable(fill, stroke, Math.max(1, stateHolder.dp(1.0f)), stateHolder.dp(14.0f), 0));
        view.setPadding(stateHolder.dp(14.0f), stateHolder.dp(12.0f), stateHolder.dp(14.0f), stateHolder.dp(12.0f));
        view.setTextColor(textColor);
        view.setTextSize(2, 13.0f);
        view.setTypeface(Brand.body());
        view.setLineSpacing(0.0f, 1.2f);
        Drawable glyph = stateHolder.loadIcon(icon, iconColor);
        if (glyph != null) {
            glyph.setBounds(0, 0, stateHolder.dp(18.0f), stateHolder.dp(18.0f));
            view.setCompoundDrawablesRelative(glyph, null, null, null);
            view.setCompoundDrawablePadding(stateHolder.dp(10.0f));
        }
    }
    /**
     * Returns true when a wrong-folder result is explained by a missing base Generals install, so
     * the caller can treat it as handled. Within 8000 ms of a redirect it returns true without a
     * toast, and no toast is shown while a close or pending folder step is queued. All other
     * cases, including failures, return false.
     */
    public static boolean folderProblem(final Activity activity, String statusText, boolean wrongFolder) {
        try {
            if (wrongFolder && hasBaseGeneralsIssue(activity)) {
                Intent intent = activity.getIntent();
                if (System.currentTimeMillis() - lastRedirectMillis < 8000L) {
                    return true;
                }
                if (intent == null || (!intent.hasExtra("zf_close_pref") && !intent.hasExtra("zf_pending"))) {
                    Toast.makeText(activity, ZeroFrontSupport.isRussianLocale(activity) ? "Этому моду нужна оригинальная Generals — укажите её выше." : "This mod needs the original Generals — set it above.", 1).show();
                }
                return true;
            }
        }
        catch (Throwable ignored) {}
        return false;
    }
    /**
     * Clears the tab and rebuilds it as two sections: a numbered quick-start card and an info card
     * with version, license, website and support rows. Labels switch between Russian and English
     * according to the locale.
     */
    public static void buildAboutSection(Activity activity, final StateHolder stateHolder, LinearLayout content) {
        content.removeAllViews();
        boolean ru = ZeroFrontSupport.isRussianLocale(activity);
        content.addView(stateHolder.createUppercaseText(ru ? "Быстрый старт" : "Quick start", 11.0f, 0.12f, -7433846));
        LinearLayout steps = stateHolder.createCard();
        steps.setPadding(stateHolder.dp(16.0f), stateHolder.dp(16.0f), stateHolder.dp(16.0f), stateHolder.dp(16.0f));
        String[] stepTexts = ru ? new String[] { "Скопируйте на телефон папку игры с INIZH.big и Data.", "Нажмите «Указать папку игры» и выдайте доступ ко всем файлам.", "Нажмите «Начать игру»." } : new String[] { "Copy the game folder with INIZH.big and Data to the phone.", "Tap \"Set game folder\" and grant all-files access.", "Tap \"Start game\"." };
        for (int i = 0; i < stepTexts.length; ++i) {
            LinearLayout row = stateHolder.createRow();
            row.setGravity(48);
            // Numbers start at 1 and sit in a fixed 28dp outlined square. The text fills the
            // remaining width through weight 1 and a width of 0.
            TextView number = stateHolder.createText(String.valueOf(i + 1), 13.0f, -16819, Brand.bold());
            number.setGravity(17);
            number.setBackground(new RoundedRectDrawable(0, -1005520, Math.max(1, stateHolder.dp(1.0f)), stateHolder.dp(8.0f), 0));
            row.addView(number, new LinearLayout.LayoutParams(stateHolder.dp(28.0f), stateHolder.dp(28.0f)));
            TextView text = stateHolder.createText(stepTexts[i], 14.0f, -2698296, Brand.body());
            text.setPadding(stateHolder.dp(12.0f), stateHolder.dp(4.0f), 0, 0);
            text.setLineSpacing(0.0f, 1.25f);
            row.addView(text, new LinearLayout.LayoutParams(0, -2, 1.0f));
            // Only the first step has no top margin, so the card's padding sets the top gap and
            // 16dp separates later steps.
            stateHolder.addWithTopMargin(steps, row, (i == 0) ? 0 : 16);
        }
        stateHolder.addWithTopMargin(content, steps, 8);
        stateHolder.addWithTopMargin(content, stateHolder.createUppercaseText(ru ? "О приложении" : "About", 11.0f, 0.12f, -7433846), 24);
        LinearLayout info = stateHolder.createCard();
        String version = "";
        try {
            // If the package lookup fails, version stays an empty string and the row shows an
            // empty value.
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        }
        catch (Exception ignored) {}
        info.addView(infoRow(stateHolder, ru ? "Версия" : "Version", version, -7433846, null, null));
        info.addView(stateHolder.createDivider());
        info.addView(infoRow(stateHolder, ru ? "Лицензия" : "License", "GPL-3.0", -7433846, null, null));
        info.addView(stateHolder.createDivider());
        info.addView(infoRow(stateHolder, ru ? "Официальный сайт" : "Official website", ru ? "Открыть" : "Open", -16819, "open_in_new", new LicenseActionRunnable(activity, (byte) 4)));
        info.addView(stateHolder.createDivider());
        info.addView(infoRow(stateHolder, ru ? "Поддержка" : "Support", ru ? "Помощь" : "Help", -16819, null, new LicenseActionRunnable(activity, (byte) 0)));
        stateHolder.addWithTopMargin(content, info, 8);
        stateHolder.addWithTopMargin(content, stateHolder.createCaption(ru ? "Модифицированная сборка на основе GeneralsZH-Android-Port. Распространяется по GPL-3.0, исходники — по запросу." : "Modified build based on GeneralsZH-Android-Port. Distributed under GPL-3.0, source code on request."), 12);
    }
    /**
     * Builds a label-and-value row. The label takes the free width and the value stays on a single
     * line. Only "send" places the icon before the value; every other icon goes after it. The row
     * becomes clickable only when an action is given.
     */
    public static LinearLayout infoRow(StateHolder stateHolder, String label, String value, int valueColor, String valueIcon, Runnable action) {
        LinearLayout row = stateHolder.createRow();
        row.setPadding(stateHolder.dp(16.0f), 0, stateHolder.dp(16.0f), 0);
        row.setMinimumHeight(stateHolder.dp(50.0f));
        row.addView(stateHolder.createText(label, 15.0f, -2698296, Brand.body()), new LinearLayout.LayoutParams(0, -2, 1.0f));
        TextView valueLabel = stateHolder.createText(value, 15.0f, valueColor, Brand.body());
        valueLabel.setSingleLine(true);
        if (valueIcon != null) {
            Drawable icon = stateHolder.loadIcon(valueIcon, valueColor);
            if (icon != null) {
                icon.setBounds(0, 0, stateHolder.dp(18.0f), stateHolder.dp(18.0f));
                if ("send".equals(valueIcon)) {
                    valueLabel.setCompoundDrawablesRelative(icon, null, null, null);
                } else {
                    valueLabel.setCompoundDrawablesRelative(null, null, icon, null);
                }
                valueLabel.setCompoundDrawablePadding(stateHolder.dp(6.0f));
            }
        }
        row.addView(valueLabel);
        if (action != null) {
            row.setBackground(stateHolder.createRipple(new DrawableSupplier((byte) 17), new DrawableSupplier((byte) 18), 0.0f, 2, false));
            row.setClickable(true);
            row.setOnClickListener(unused -> action.run());
        }
        return row;
    }
    /**
     * Treats the body's last child as the newest list row and restyles it. An ImageView in the
     * last position is the trailing accent icon (24dp); any other ImageView is a leading icon
     * (22dp). Each nested column's first TextView gets the body font.
     */
    public static void listRow(LinearLayout body) {
        try {
            View last = body.getChildAt(body.getChildCount() - 1);
            if (!(last instanceof LinearLayout)) {
                return;
            }
            LinearLayout row = (LinearLayout)last;
            StateHolder stateHolder = new StateHolder(body.getContext());
            row.setBackground(stateHolder.createRipple(new DrawableSupplier((byte) 19), new DrawableSupplier((byte) 20), 0.0f, 2, false));
            row.setPadding(0, stateHolder.dp(6.0f), 0, stateHolder.dp(6.0f));
            row.setMinimumHeight(stateHolder.dp(52.0f));
            for (int i = 0; i < row.getChildCount(); ++i) {
                View child = row.getChildAt(i);
                if (child instanceof ImageView) {
                    ImageView icon = (ImageView)child;
                    boolean accent = i == row.getChildCount() - 1;
                    icon.setImageTintList(ColorStateList.valueOf(accent ? -9276050 : -1005520));
                    ViewGroup.LayoutParams params = icon.getLayoutParams();
                    // The layout params are changed in place without a setLayoutParams call, so
                    // the new size relies on the row being laid out afterwards.
                    params.width = params.height = stateHolder.dp(accent ? 24.0f : 22.0f);
                    continue;
                }
                if (!(child instanceof LinearLayout) || ((LinearLayout)child).getChildCount() <= 0 || !(((LinearLayout)child).getChildAt(0) instanceof TextView)) continue;
                TextView first = (TextView)((LinearLayout)child).getChildAt(0);
                first.setTypeface(Brand.body());
                first.setTextSize(2, 15.0f);
            }
            ViewGroup.LayoutParams layoutParams = row.getLayoutParams();
            // Zeroing the margin only for the body's first row keeps the list flush with its
            // container's top, while later rows keep their spacing.
            if (layoutParams instanceof LinearLayout.LayoutParams && body.indexOfChild(row) == 0) {
                ((LinearLayout.LayoutParams)layoutParams).topMargin = 0;
            }
        }
        catch (Throwable ignored) {
        }
    }
    /**
     * Gives any view a stateful background and a 48dp square size when it has layout params.
     * ImageViews also get a tint and 12dp of padding, which leaves a 24dp icon area inside the
     * 48dp box.
     */
    public static void iconButton(View button) {
        try {
            StateHolder stateHolder = new StateHolder(button.getContext());
            button.setBackground(stateHolder.createRipple(new DrawableSupplier((byte) 21), new DrawableSupplier((byte) 22), 0.0f, 2, false));
            if (button instanceof ImageView) {
                ((ImageView)button).setImageTintList(ColorStateList.valueOf(-4935000));
                button.setPadding(stateHolder.dp(12.0f), stateHolder.dp(12.0f), stateHolder.dp(12.0f), stateHolder.dp(12.0f));
            }
            ViewGroup.LayoutParams params = button.getLayoutParams();
            if (params != null) {
                params.width = stateHolder.dp(48.0f);
                params.height = stateHolder.dp(48.0f);
            }
        }
        catch (Throwable throwable) {}
    }
}

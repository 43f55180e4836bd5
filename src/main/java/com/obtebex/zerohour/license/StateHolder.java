/*
 * Builds the styled views and drawables used across the license screens from one Context,
 * converting dp sizes with the display density. Most factories create a view, apply text size,
 * colour and a Brand font, and set LinearLayout params, so the results are meant for vertical
 * layouts or rows. Backgrounds are RoundedRectDrawables. Clickable backgrounds go through
 * createRipple, which builds a state list from two suppliers and wraps it in a RippleDrawable.
 */
package com.obtebex.zerohour.license;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;
import java.util.function.Supplier;

public final class StateHolder {
    public final Context context;
    public final float density;

    public StateHolder(Context context) {
        this.context = context;
        // The density is read once here, so dp keeps using the value from construction time. Brand
        // fonts load before any text factory asks for a typeface.
        this.density = context.getResources().getDisplayMetrics().density;
        Brand.loadFonts(context);
    }

    /**
     * Scales only the top alpha byte by f and keeps the low 24 colour bits; for an opaque colour
     * and f 0.3, alpha becomes round(255 × 0.3) = 77.
     */
    public static int withAlpha(float f, int i) {
        return (Math.round(((i >>> 24) & 255) * f) << 24) | (i & 16777215);
    }

    /**
     * Starts an endless linear spin of one full turn per second; a repeat count of -1 is
     * ValueAnimator.INFINITE. The animator is returned so the caller can cancel it.
     */
    public static ObjectAnimator startRotation(ImageView imageView) {
        ObjectAnimator ofFloat = ObjectAnimator.ofFloat(imageView, View.ROTATION, 0.0f, 360.0f);
        ofFloat.setDuration(1000L);
        ofFloat.setRepeatCount(-1);
        ofFloat.setInterpolator(new LinearInterpolator());
        ofFloat.start();
        return ofFloat;
    }

    /**
     * Reuses the view's own LinearLayout params if it has them, otherwise makes match-width,
     * wrap-height params, then sets the top margin in dp. The parent must accept LinearLayout
     * params.
     */
    public final void addWithTopMargin(ViewGroup viewGroup, View view, int i) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        LinearLayout.LayoutParams layoutParams2 = layoutParams instanceof LinearLayout.LayoutParams ? (LinearLayout.LayoutParams) layoutParams : new LinearLayout.LayoutParams(-1, -2);
        layoutParams2.topMargin = dp(i);
        viewGroup.addView(view, layoutParams2);
    }

    public final LicenseButton createButton(int i, String str, CharSequence charSequence, float f, int i2, View.OnClickListener onClickListener) {
        LicenseButton licenseButton = new LicenseButton(this, i, str, charSequence, f);
        // A height of 0 or less means wrap content; any positive height is in dp.
        licenseButton.setLayoutParams(new LinearLayout.LayoutParams(-1, i2 > 0 ? dp(i2) : -2));
        licenseButton.setOnClickListener(onClickListener);
        return licenseButton;
    }

    /**
     * Style code i picks the fill and pressed suppliers. Codes 0 and 3 use themed suppliers with
     * variant bytes 0 and 1. Code 2 uses a solid fill of colour i2 with shape 2. Any other code
     * draws an outline in colour i2. Only styles 0 and 3 get the bounded ripple colour.
     */
    public final RippleDrawable createRippleButton(int i, int i2) {
        float dp = dp(8.0f);
        // The stroke stays at least 1 pixel even where dp(1) rounds down to 0.
        float max = Math.max(1, dp(1.0f));
        int dp2 = dp(3.0f);
        Supplier rippleSupplierTyped2;
        Supplier rippleRoundRectSupplier;
        int shape;
        if (i != 0) {
            if (i != 2) {
                if (i != 3) {
                    rippleSupplierTyped2 = new OutlineBackgroundSupplier(i2, max, dp);
                    rippleRoundRectSupplier = new BackgroundSupplier(max, dp);
                } else {
                    rippleSupplierTyped2 = new ThemedViewFactory(dp, dp2, (byte) 1);
                    rippleRoundRectSupplier = new ThemeSupplier(dp, (byte) 1);
                }
                shape = 0;
            } else {
                ColorSupplier rippleSolidSupplier = new ColorSupplier(i2);
                rippleRoundRectSupplier = new DrawableSupplier((byte) 5);
                rippleSupplierTyped2 = rippleSolidSupplier;
                shape = 2;
            }
        } else {
            rippleSupplierTyped2 = new ThemedViewFactory(dp, dp2, (byte) 0);
            rippleRoundRectSupplier = new ThemeSupplier(dp, (byte) 0);
            shape = 0;
        }
        // Shape 2 takes radius 0; the other styles use the 8 dp radius.
        return createRipple(rippleSupplierTyped2, rippleRoundRectSupplier, shape == 2 ? 0.0f : dp, shape, i == 0 || i == 3);
    }

    public final TextView createUppercaseText(CharSequence charSequence, float f, float f2, int i) {
        // Upper-casing follows the device's default locale.
        TextView createText = createText(charSequence.toString().toUpperCase(Locale.getDefault()), f, i, Brand.display());
        createText.setLetterSpacing(f2);
        createText.setSingleLine(true);
        createText.setEllipsize(TextUtils.TruncateAt.END);
        return createText;
    }

    public final LinearLayout createVerticalLayout() {
        LinearLayout linearLayout = new LinearLayout(this.context);
        linearLayout.setOrientation(1);
        return linearLayout;
    }

    public final View createDivider() {
        View view = new View(this.context);
        view.setBackgroundColor(-13354186);
        // The divider is at least 1 pixel tall and inset 16 dp on each side.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, Math.max(1, dp(1.0f)));
        layoutParams.leftMargin = dp(16.0f);
        layoutParams.rightMargin = dp(16.0f);
        view.setLayoutParams(layoutParams);
        return view;
    }

    public final int dp(float f) {
        return Math.round(this.density * f);
    }

    public final EditText createEditText(String str, boolean z) {
        EditText editText = new EditText(this.context);
        editText.setHint(str);
        editText.setHintTextColor(-9276050);
        editText.setTextColor(-2698296);
        editText.setTextSize(2, 15.0f);
        editText.setTypeface(z ? Brand.monospace() : Brand.body());
        if (z) {
            editText.setLetterSpacing(0.04f);
        }
        editText.setSingleLine(true);
        // 524289 is TYPE_CLASS_TEXT (1) combined with TYPE_TEXT_FLAG_NO_SUGGESTIONS (0x80000).
        editText.setInputType(524289);
        editText.setPadding(dp(14.0f), 0, dp(14.0f), 0);
        // Gravity 16 is Gravity.CENTER_VERTICAL.
        editText.setGravity(16);
        editText.setHighlightColor(withAlpha(0.35f, -1005520));
        applyEditBackground(editText, false);
        // setTextCursorDrawable exists only from API 29, so older devices keep the default cursor.
        if (Build.VERSION.SDK_INT >= 29) {
            RoundedRectDrawable cursor = new RoundedRectDrawable(-1005520, 0, 0.0f, 0.0f, 2);
            int cursorWidth = dp(2.0f);
            int cursorHeight = dp(20.0f);
            // The cursor's 2 by 20 dp size is set through the drawable's intrinsic width and
            // height fields.
            cursor.intrinsicWidth = cursorWidth;
            cursor.intrinsicHeight = cursorHeight;
            editText.setTextCursorDrawable(cursor);
        }
        editText.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(48.0f)));
        return editText;
    }

    /**
     * Replaces the whole background each call, so calling it again with the other flag switches
     * the error outline on or off. When inError is true, both the focused and resting outlines use
     * the error colour.
     */
    public final void applyEditBackground(EditText editText, boolean inError) {
        float strokeW = Math.max(1, dp(1.0f));
        StateListDrawable rippleSpecial = new StateListDrawable();
        rippleSpecial.addState(
            new int[]{android.R.attr.state_focused},
            new RoundedRectDrawable(-15328744,
                inError ? -2534577 : -1005520, strokeW, 0.0f, 2));
        // The empty state set matches every state, so it must come after the focused entry;
        // StateListDrawable uses the first match.
        rippleSpecial.addState(
            new int[0],
            new RoundedRectDrawable(-15328744,
                inError ? -2534577 : -13354186, strokeW, 0.0f, 2));
        editText.setBackground(rippleSpecial);
    }

    public final TextView createCaption(String str) {
        TextView createText = createText(str, 12.0f, -9276050, Brand.body());
        // The 1.2 multiplier adds extra line spacing for multi-line captions.
        createText.setLineSpacing(0.0f, 1.2f);
        return createText;
    }

    /**
     * Looks up a drawable named zf_ic_ plus the given name in this package and returns null when
     * none exists. mutate stops the tint from reaching other users of the resource's shared state.
     */
    public final Drawable loadIcon(String str, int i) {
        Context context = this.context;
        int identifier = context.getResources().getIdentifier(Strings.concat("zf_ic_", str), "drawable", context.getPackageName());
        if (identifier == 0) {
            return null;
        }
        Drawable mutate = context.getDrawable(identifier).mutate();
        mutate.setTint(i);
        return mutate;
    }

    public final ImageView createIconButton(String str, int i, View.OnClickListener onClickListener) {
        ImageView imageView = new ImageView(this.context);
        imageView.setImageDrawable(loadIcon(str, i));
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        // Type 6 gives no resting fill, so createRipple uses its colour-0 default, while type 4
        // supplies the pressed fill. false selects the accent-based ripple colour.
        imageView.setBackground(createRipple(new DrawableSupplier((byte) 6), new DrawableSupplier((byte) 4), 0.0f, 2, false));
        imageView.setClickable(true);
        imageView.setFocusable(true);
        imageView.setOnClickListener(onClickListener);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(dp(48.0f), dp(48.0f)));
        return imageView;
    }

    public final ImageView createIcon(int i, int i2, String str) {
        ImageView imageView = new ImageView(this.context);
        imageView.setImageDrawable(loadIcon(str, i2));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(dp(i), dp(i)));
        return imageView;
    }

    public final ImageView createLogo() {
        Context context = this.context;
        ImageView imageView = new ImageView(context);
        int identifier = context.getResources().getIdentifier("zf_logo", "drawable", context.getPackageName());
        // A missing zf_logo resource leaves the image empty instead of throwing.
        imageView.setImageDrawable(identifier == 0 ? null : context.getDrawable(identifier));
        imageView.setLayoutParams(new LinearLayout.LayoutParams(dp(32.0f), dp(32.0f)));
        return imageView;
    }

    public final TextView createEllipsizedText(String str, float f, int i) {
        TextView createText = createText(str, f, i, Brand.monospace());
        createText.setSingleLine(true);
        // Middle ellipsis keeps both the start and the end of long text visible.
        createText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        return createText;
    }

    public final LinearLayout createCard() {
        LinearLayout createVerticalLayout = createVerticalLayout();
        // Card corners are 14 dp with no stroke.
        createVerticalLayout.setBackground(new RoundedRectDrawable(-15328744, 0, 0.0f, dp(14.0f), 0));
        return createVerticalLayout;
    }

    /**
     * Builds a three-entry selector. The pressed state shows mask's drawable. The focused state
     * shows bg's drawable with a 2 dp focus ring on top, or the ring alone. The default state
     * shows bg's drawable or a colour-0 one. The ripple is clipped by an opaque mask with the same
     * radius and shape, and bounded only chooses the ripple colour.
     */
    public final RippleDrawable createRipple(Supplier bg, Supplier mask, float radius, int shape, boolean bounded) {
        StateListDrawable selector = new StateListDrawable();
        selector.addState(new int[]{android.R.attr.state_pressed}, (Drawable) mask.get());
        
        Drawable focusRing = new RoundedRectDrawable(0, -1005520, dp(2.0f), radius, shape);
        Drawable fillDrawable = (Drawable) bg.get();
        if (fillDrawable != null) {
            selector.addState(
                new int[]{android.R.attr.state_focused},
                new LayerDrawable(new Drawable[]{fillDrawable, focusRing}));
        } else {
            selector.addState(new int[]{android.R.attr.state_focused}, focusRing);
        }
        
        // bg.get is called again rather than reusing fillDrawable, which is already inside the
        // LayerDrawable; a Drawable keeps a single callback and one set of bounds.
        Drawable bgDrawable = (Drawable) bg.get();
        if (bgDrawable == null) {
            bgDrawable = new RoundedRectDrawable(0, 0, 0.0f, 0.0f, 2);
        }
        // The catch-all entry goes last because StateListDrawable picks the first matching entry.
        selector.addState(new int[0], bgDrawable);

        // Bounded styles use a fixed colour; the others use the accent colour with its alpha
        // scaled to 18%.
        int resolvedColor = (bounded) 
            ? 570425344 
            : withAlpha(0.18f, -1005520);
            
        ColorStateList colorStates = ColorStateList.valueOf(resolvedColor);
        return new RippleDrawable(colorStates, selector, 
            new RoundedRectDrawable(-1, 0, 0.0f, radius, shape));
    }

    public final LinearLayout createRow() {
        LinearLayout linearLayout = new LinearLayout(this.context);
        // Orientation 0 is horizontal.
        linearLayout.setOrientation(0);
        linearLayout.setGravity(16);
        return linearLayout;
    }

    public final LinearLayout createSection(LinearLayout linearLayout, String str) {
        LinearLayout createVerticalLayout = createVerticalLayout();
        // The section is attached with a 24 dp gap and gets its uppercase title first, so content
        // the caller adds to the returned layout appears under the title.
        addWithTopMargin(linearLayout, createVerticalLayout, 24);
        createVerticalLayout.addView(createUppercaseText(str, 11.0f, 0.12f, -7433846));
        return createVerticalLayout;
    }

    public final FrameLayout createIconFrame(String str, int i, int i2, int i3, float f, float f2) {
        Context context = this.context;
        FrameLayout frameLayout = new FrameLayout(context);
        int i4 = i;
        // f scales the fill's alpha and f2 the outline's. An f2 of 0 or less drops the outline by
        // passing colour 0 and stroke 0. For example, f 0.15 on an opaque colour gives fill alpha
        // 38.
        frameLayout.setBackground(new RoundedRectDrawable(withAlpha(f, i4), f2 > 0.0f ? withAlpha(f2, i4) : 0, f2 > 0.0f ? Math.max(1, dp(1.0f)) : 0.0f, dp(8.0f), 0));
        ImageView imageView = new ImageView(context);
        imageView.setImageDrawable(loadIcon(str, i4));
        float f3 = i3;
        // The icon is i3 dp square and centred (gravity 17 is Gravity.CENTER) in an i2 dp square
        // frame.
        frameLayout.addView(imageView, new FrameLayout.LayoutParams(dp(f3), dp(f3), 17));
        frameLayout.setLayoutParams(new LinearLayout.LayoutParams(dp(i2), dp(i2)));
        return frameLayout;
    }

    public final TextView createBoldText(String str) {
        return createText(str, 15.0f, -2698296, Brand.bold());
    }

    public final TextView createChip(String str, int i, int i2, String str2) {
        TextView createUppercaseText = createUppercaseText(str, 10.5f, 0.06f, i);
        createUppercaseText.setGravity(16);
        createUppercaseText.setPadding(dp(8.0f), dp(4.0f), dp(8.0f), dp(4.0f));
        createUppercaseText.setBackground(new RoundedRectDrawable(i2, 0, 0.0f, 0.0f, 2));
        // The icon is optional: a null name or a missing resource leaves a text-only chip.
        if (str2 != null) {
            Drawable loadIcon = loadIcon(str2, i);
            if (loadIcon != null) {
                // setCompoundDrawablesRelative uses the drawable's current bounds, so they are set
                // to 14 dp square first.
                loadIcon.setBounds(0, 0, dp(14.0f), dp(14.0f));
                createUppercaseText.setCompoundDrawablesRelative(loadIcon, null, null, null);
                createUppercaseText.setCompoundDrawablePadding(dp(4.0f));
            }
        }
        return createUppercaseText;
    }

    public final TextView createText(CharSequence charSequence, float f, int i, Typeface typeface) {
        TextView textView = new TextView(this.context);
        textView.setText(charSequence);
        // Unit 2 is TypedValue.COMPLEX_UNIT_SP, so sizes follow the user's font scale.
        textView.setTextSize(2, f);
        textView.setTextColor(i);
        textView.setTypeface(typeface);
        textView.setIncludeFontPadding(true);
        return textView;
    }
}

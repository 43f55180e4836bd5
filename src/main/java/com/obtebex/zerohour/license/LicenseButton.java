/*
 * A horizontal, clickable row holding an icon and a single-line uppercase label. Its kind picks
 * the background, text colour, bottom padding and letter spacing through StateHolder, and the icon
 * is tinted with the text colour. setLoading swaps the icon for a spinning progress icon and
 * disables the button without dimming it, then restores the icon.
 */
package com.obtebex.zerohour.license;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

// Кнопка с иконкой и текстом; kind задаёт фон, цвет текста и разрядку букв
public final class LicenseButton extends LinearLayout
{
	public final ImageView icon;
	/**
	 * textColor is fixed from kind when the button is built: kinds 0 and 3 get the dark colour,
	 * kind 4 the red one, and every other kind the amber one. Icons loaded later reuse it.
	 */
	public final int kind, textColor;

	/**
	 * Name of the icon to show when not loading; setLoading keeps it across the spinner so the
	 * exit branch can restore it.
	 */
	public String iconName;
	public final StateHolder style;
	/**
	 * Non-null only while the loading spinner runs; it stops setLoading from starting or stopping
	 * twice and keeps setEnabled from dimming.
	 */
	public ObjectAnimator spinAnim;

	public LicenseButton(StateHolder style, int kind, String glyph, CharSequence text, float textSp)
	{
		super(style.context);
		Context ctx = style.context;
		this.style = style;
		this.kind = kind;
		iconName = glyph;
		textColor = (kind == 0 || kind == 3) ? 0xFF1A1206
				: (kind == 4) ? 0xFFD9534F
				: 0xFFF0A830;
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
		// Only kinds 0 and 3 get 3dp of bottom padding; every kind gets 16dp on each side.
		setPadding(style.dp(16), 0, style.dp(16), (kind == 0 || kind == 3) ? style.dp(3) : 0);
		setBackground(style.createRippleButton(kind, 0));
		setClickable(true);
		setFocusable(true);
		setMinimumHeight(style.dp(40));
		icon = new ImageView(ctx);
		// Label size picks the icon box: 17sp or more gives a 22dp icon with a 10dp gap, while
		// 16sp, for example, gives 18dp with 8dp.
		int iconDp = (textSp >= 17) ? 22 : 18;
		LinearLayout.LayoutParams ip = new LayoutParams(style.dp(iconDp), style.dp(iconDp));
		ip.setMarginEnd(style.dp(textSp >= 17 ? 10 : 8));
		addView(icon, ip);
		setIcon(glyph);
		TextView tv = new TextView(ctx);
		// Uppercased with the device's default locale, so casing follows that locale's rules.
		tv.setText(text.toString().toUpperCase(Locale.getDefault()));
		tv.setTypeface(Brand.display());
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSp);
		tv.setLetterSpacing((kind == 2) ? 0.06f : (kind == 0 || kind == 3) ? 0.05f : 0.03f);
		tv.setTextColor(textColor);
		tv.setSingleLine(true);
		tv.setEllipsize(TextUtils.TruncateAt.END);
		tv.setIncludeFontPadding(false);
		addView(tv, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Rebuilds the ripple background for the same kind with a new bg value; the constructor passes
	 * 0.
	 */
	public final void applyBackground(int bg)
	{ setBackground(style.createRippleButton(kind, bg)); }

	/** Иконка по имени в цвет текста; null скрывает иконку */
	public final void setIcon(String name)
	{
		iconName = name;
		// A null name, or a null drawable from loadIcon, hides the view with GONE, so the label is
		// centred alone with no empty gap.
		Drawable drawable = (name == null) ? null : style.loadIcon(name, textColor);
		icon.setImageDrawable(drawable);
		icon.setVisibility(drawable == null ? GONE : VISIBLE);
	}

	/** Режим ожидания: вращающаяся иконка progress_activity и блокировка кнопки; исходная иконка восстанавливается при выходе */
	public final void setLoading(boolean load)
	{
		ImageView v = icon;
		if(load && spinAnim == null)
		{
			// setIcon overwrites iconName, so the original name is saved and put back, letting the
			// exit branch show it again.
			String cut = iconName;
			setIcon("progress_activity");
			iconName = cut;
			spinAnim = StateHolder.startRotation(v);
			// Called after spinAnim is set, so the overridden setEnabled keeps alpha at 1 while
			// loading.
			setEnabled(false);
		}
		else if(!load && spinAnim != null)
		{
			spinAnim.cancel();
			spinAnim = null;
			// Rotation is reset because cancelling leaves the view at whatever angle the animation
			// had reached.
			v.setRotation(0f);
			setIcon(iconName);
			setEnabled(true);
		}
	}

	/** Выключенная кнопка полупрозрачна, кроме режима ожидания */
	@Override
	public final void setEnabled(boolean on)
	{
		super.setEnabled(on);
		// Alpha 0.45 marks a disabled button, but a running spinner keeps it fully opaque.
		setAlpha((on || spinAnim != null) ? 1f : 0.45f);
	}
}

package com.obtebex.zerohour.license;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

/** Test side: finds views by their visible text (or content description) and collects a screen's text. */
public final class Views {
	private Views() {
	}

	/** The clickable view holding the given text (a TextView's text or a content description,
	 * case aside: buttons show capitals), or null. */
	public static View withText(View root, String text) {
		View found = find(root, text);
		for (View v = found; v != null; ) {
			if (v.isClickable()) return v;
			ViewParent parent = v.getParent();
			v = parent instanceof View ? (View) parent : null;
		}
		return found;
	}

	/** All visible text under the view, one line per TextView. */
	public static String text(View root) {
		StringBuilder sb = new StringBuilder();
		StartLauncher.collectText(root, sb);
		return sb.toString();
	}

	private static View find(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) return null;
		if (view instanceof TextView && text.equalsIgnoreCase(String.valueOf(((TextView) view).getText()))) return view;
		if (view.getContentDescription() != null && text.equalsIgnoreCase(view.getContentDescription().toString())) return view;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View hit = find(group.getChildAt(i), text);
				if (hit != null) return hit;
			}
		}
		return null;
	}
}

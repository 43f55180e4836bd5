package com.obtebex.zerohour.license;

import android.view.View;

/**
 * Обработчик клика: type 0 — убрать оверлей и выполнить действие;
 * иначе — выполнить действие (если есть) и закрыть оверлей.
 */
public final class LicenseClickListener2 implements View.OnClickListener
{
	public final LicenseActivity licn;
	public final Runnable action;

	public final byte type;

	public LicenseClickListener2(LicenseActivity a, Runnable r, byte t)
	{
		super();
		this.type = t;
		this.licn = a;
		this.action = r;
	}

	@Override
	public final void onClick(View v)
	{
		// Type 0 needs a non-null action and removes the overlay before running it. Other types
		// allow null and run the action before dismissing.
		switch(type)
		{
			case 0:
				LicenseActivity.STANDARD_EASING.getClass();
				licn.removeOverlay();
				action.run();
				return;
			default:
				LicenseActivity.STANDARD_EASING.getClass();
				if(action != null) action.run();
				licn.dismissOverlay();
				return;
		}
	}
}

package com.obtebex.zerohour.license;

import android.view.View;

/**
 * Обработчик клика: type 0 — убрать оверлей и выполнить действие;
 * иначе — выполнить действие (если есть) и закрыть оверлей.
 */
public final class LicenseClickListener2 implements View.OnClickListener
{
	public final LicenseActivity activity;
	public final Runnable action;

	public final byte type;

	public LicenseClickListener2(LicenseActivity activity, Runnable action, byte type)
	{
		super();
		this.type = type;
		this.activity = activity;
		this.action = action;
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
				activity.removeOverlay();
				action.run();
				return;
			default:
				LicenseActivity.STANDARD_EASING.getClass();
				if(action != null) action.run();
				activity.dismissOverlay();
				return;
		}
	}
}

package net.renvonia.cmsv6.impl;

import android.view.View;

/**
 * Click of a list row's view, handed back to the owner of the list.
 */
public interface CallBack {
	void click(View v);
}

/*
 * Exposes a screen's module and activity preference sets, the module set's name and its horizontal
 * tab button scroller to other code.
 */
package com.prilaria.android.baseapp.templates;

import android.content.SharedPreferences;
import android.widget.HorizontalScrollView;

public interface ActivityModuleHost {
	public SharedPreferences getModulePrefSet();
	public SharedPreferences getActivityPrefSet();
	public String getModulePrefSetName();
	public HorizontalScrollView getTabButtonScrollView();
}

/*
 * Keeps a count in the application preference set under "activity_count" and clears it once it
 * reaches a configurable threshold. Every read and write goes through the shared settings, and
 * quietly does nothing when the settings or their preference set are missing.
 */
package com.prilaria.android.baseapp.templates;

import android.content.SharedPreferences;

import com.prilaria.android.baseapp.helpers.SbdActivityHelper;
import com.prilaria.android.baseapp.helpers.SbdSettings;

public class ActivityTrackerHelper {
	/**
	 * Zero or below turns the threshold off, so the stored count grows without ever being cleared.
	 */
	private static int resetOnActivityCount = 0;
	
	public static void setResetOnActivityCount(int count){
		resetOnActivityCount = count;
	}
	
	public static int getResetOnActivityCount(){
		return resetOnActivityCount;
	}
	
	public static int getActivityCount(){
		int i = 0;
		
		SharedPreferences pref = getPreferences();
		
		if (pref != null){
			i = pref.getInt("activity_count", 0);
		}
		
		// Returns the value it read even when it clears the store: with a threshold of 3 and a
		// stored 3, this returns 3 but leaves 0 stored.
		if (resetOnActivityCount > 0){
			if (i > (resetOnActivityCount - 1)){
				resetCount();
			}
		}
		
		return i;
	}
	
	public static void incrementCount(){
		int i = getActivityCount();
		// At the threshold getActivityCount has cleared the count, so this one counts from zero.
		if (resetOnActivityCount > 0 && i >= resetOnActivityCount){
			i = 0;
		}
		i = i + 1;
		setActivityCount(i);
	}
	
	public static void resetCount(){
		setActivityCount(0);
	}
	
	private static void setActivityCount(int count){
		SharedPreferences pref = getPreferences();
		
		if (pref != null){
			SharedPreferences.Editor edit = pref.edit();
			
			if (edit != null){
				edit.putInt("activity_count", count);
				edit.commit();
			}
		}
	}
	
	private static SharedPreferences getPreferences(){
		SbdSettings settings = SbdActivityHelper.getSbdSettings();
		
		return (settings == null) ? null : settings.getApplicationPrefSet();
	}
}

/*
 * A one-time tutorial: show displays the TutorialDialog only while its preference flag is unset
 * and then sets the flag, so later calls do nothing.
 */
package com.ixredex.game.backgammon.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public enum Tutorial 
{
	TAVLA("tavla_displayed", 0, 1);
	
	private String prefKey;

	Tutorial(String prefKey, int offset, int size)
	{
		this.prefKey = prefKey;
		this.offset = offset;
		this.size = size;
	}
	
	public void show(final Context context)
	{
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		if(!prefs.getBoolean(prefKey, false))
		{
			new TutorialDialog(context, this).show();
			prefs.edit().putBoolean(prefKey, true).apply();
		}
	}
	
	/**
	 * offset and size pick which entries of TutorialAdapter's arrays make up this tutorial's
	 * pages.
	 */
	int size;
	int offset;
}

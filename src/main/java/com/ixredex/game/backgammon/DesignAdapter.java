/*
 * Supplies design preview images for a list and stores the chosen design. The adapter's items are
 * drawable resource IDs, each decoded into a bitmap on first display and kept in a per-position
 * cache. The static helpers read and write the "theme" preference and map its number to an accent
 * color, with any unmatched value falling back to green.
 */
package com.ixredex.game.backgammon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.ixredex.NumberedResources;

public final class DesignAdapter extends ArrayAdapter<Integer> {
	
	/**
	 * Cache size, covering positions 0 to 13; the color switch covers the same range with theme 0
	 * as the default.
	 */
	public static final int ITEMS = 14; 
	
	private Drawable[]		drawables	= new Drawable[ITEMS];
	
	public DesignAdapter(final Context context) {
		// Items come from NumberedResources by the "drawable/option" prefix; the layout resource 0
		// goes unused because getView builds its own ImageView.
		super(context, 0, NumberedResources.getAll(context, "drawable/option"));
	}
	
	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		// Recycled views are assumed to be the ImageViews this method creates.
		ImageView	imageView	= (ImageView)convertView;
		if (imageView == null)
			imageView	= new ImageView(getContext());
		imageView.setImageDrawable(getDrawable(position));
		return imageView;
	}
	
	protected Drawable getDrawable(final int position) {
		// Each position is decoded once in full 32-bit color with dithering and then served from
		// the cache.
		if (drawables[position] == null) {
			BitmapFactory.Options	bitmapOptions	= new BitmapFactory.Options();	bitmapOptions.inDither = true;
			bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
			Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), getItem(position), bitmapOptions);
			
			drawables[position] = new BitmapDrawable(getContext().getResources(), bitmap);
		}
		return drawables[position]; 
	}
	
	public static int getTheme(final Context context) {
		// A missing preference yields theme 0, which getColor maps to green.
		return PreferenceManager.getDefaultSharedPreferences(context).getInt("theme", 0);
	}
	
	static void setTheme(final Context context, final int theme) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("theme", theme).commit();
	}
	
	public static int getColor(final Context context) {
		return getColor(context, getTheme(context));
	}
	
	/**
	 * Theme numbers 1 to 13 each pick a named color; 0 and anything outside that range give green.
	 */
	static int getColor(final Context context, final int theme) {
		switch (theme) {
			case 1 : return context.getResources().getColor(R.color.pink);
			case 2 : return context.getResources().getColor(R.color.gray);
			case 3 : return context.getResources().getColor(R.color.brown_1);
			case 4 : return context.getResources().getColor(R.color.gold);
			case 5 : return context.getResources().getColor(R.color.brown_2);
			case 6 : return context.getResources().getColor(R.color.blue_1);
			case 7 : return context.getResources().getColor(R.color.brown_3);
			case 8 : return context.getResources().getColor(R.color.brown_4);
			case 9 : return context.getResources().getColor(R.color.lila);
			case 10 : return context.getResources().getColor(R.color.blue_2);
			case 11 : return context.getResources().getColor(R.color.brown_5);
			case 12 : return context.getResources().getColor(R.color.red);
			case 13 : return context.getResources().getColor(R.color.brown_6);
		}
		return context.getResources().getColor(R.color.green);
	}
}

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
	
	public static final int ITEMS = 14; 
	
	private Drawable[]		drawables	= new Drawable[ITEMS];
	
	public DesignAdapter(final Context Context) {
		super(Context, 0, NumberedResources.getAll(Context, "drawable/option"));
	}
	
	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		ImageView	ImageView	= (ImageView)convertView;
		if (ImageView == null)
			ImageView	= new ImageView(getContext());
		ImageView.setImageDrawable(getDrawable(position));
		return ImageView;
	}
	
	protected Drawable getDrawable(final int resource) {
		if (drawables[resource] == null) {
 			int						width			= getContext().getResources().getConfiguration().smallestScreenWidthDp;
			BitmapFactory.Options	bitmapOptions	= new BitmapFactory.Options();	bitmapOptions.inDither = true;
			bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
			Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), getItem(resource), bitmapOptions);
			
			drawables[resource] = new BitmapDrawable(getContext().getResources(), bitmap);
		}
		return drawables[resource]; 
	}
	
	public static int getTheme(final Context Context) {
		return PreferenceManager.getDefaultSharedPreferences(Context).getInt("theme", 0);
	}
	
	static void setTheme(final Context Context, final int theme) {
		PreferenceManager.getDefaultSharedPreferences(Context).edit().putInt("theme", theme).commit();
	}
	
	public static int getColor(final Context Context) {
		return getColor(Context, getTheme(Context));
	}
	
	static int getColor(final Context Context, final int Theme) {
		switch (Theme) {
			case 1 : return Context.getResources().getColor(R.color.pink);
			case 2 : return Context.getResources().getColor(R.color.gray);
			case 3 : return Context.getResources().getColor(R.color.brown_1);
			case 4 : return Context.getResources().getColor(R.color.gold);
			case 5 : return Context.getResources().getColor(R.color.brown_2);
			case 6 : return Context.getResources().getColor(R.color.blue_1);
			case 7 : return Context.getResources().getColor(R.color.brown_3);
			case 8 : return Context.getResources().getColor(R.color.brown_4);
			case 9 : return Context.getResources().getColor(R.color.lila);
			case 10 : return Context.getResources().getColor(R.color.blue_2);
			case 11 : return Context.getResources().getColor(R.color.brown_5);
			case 12 : return Context.getResources().getColor(R.color.red);
			case 13 : return Context.getResources().getColor(R.color.brown_6);
		}
		return Context.getResources().getColor(R.color.green);
	}
}

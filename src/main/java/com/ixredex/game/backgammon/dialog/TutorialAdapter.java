/*
 * Supplies tutorial pages to a ViewPager from three parallel arrays of title, image and text
 * resources. The page position plus the tutorial's offset indexes the arrays, and getCount returns
 * its size, so offset plus size must stay within the array length. TAVLA's offset 0 and size 1
 * give one page, built from index 0.
 */
package com.ixredex.game.backgammon.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.ixredex.game.backgammon.R;

class TutorialAdapter extends PagerAdapter 
{
	int[] titles = {R.string.tavla_title};
	int[] images = {R.drawable.tavla_popup};
	int[] text = {R.string.tavla_desc};
	private final Tutorial tutorial;
	
	public TutorialAdapter(final Tutorial tutorial)
	{
		this.tutorial = tutorial;
	}
	
	@Override
	public Object instantiateItem(final ViewGroup container, final int position)
	{
		final Context context = container.getContext();
		// Inflated without a parent and attached by hand below, because instantiateItem must add
		// the page to the container itself.
		final LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.tutorial_template, null);

		final int i = position + tutorial.offset;
		((TextView) linearLayout.findViewById(R.id.title)).setText(context.getString(titles[i]));
		((ImageView) linearLayout.findViewById(R.id.image_holder)).setImageResource(images[i]);
		final String desc = context.getString(text[i]);
		((TextView) linearLayout.findViewById(R.id.text)).setText(desc);
		
		container.addView(linearLayout);
		// Returning the view as its own key is what lets isViewFromObject compare by identity.
		return linearLayout;
	}
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) 
	{
		container.removeView((View) object);
	}

	@Override
	public int getCount() 
	{ 
		return tutorial.size; 
	}

	@Override
	public boolean isViewFromObject(final View view, final Object object) 
	{
		return view == object;
	}
}

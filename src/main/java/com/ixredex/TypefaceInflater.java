/*
 * Installs itself as the layout inflater's factory so that every inflated TextView can be tracked
 * and given a font loaded from assets. onCreateView builds each view, enlarges Arabic text on
 * small screens, records the view's typeface at creation and applies the current custom font.
 * setTypeface later swaps the font on all recorded views. Loaded typefaces are kept in a static
 * cache shared by all instances.
 */
package com.ixredex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class TypefaceInflater implements LayoutInflater.Factory
{
	private final LayoutInflater layoutInflater;

	private Activity activity;
	private final AssetManager assetManager;

	/**
	 * Keyed by asset path and shared by all instances; only fonts that load are stored, so a
	 * failed font is tried again on the next call.
	 */
	private static Map<String, Typeface> cache = new HashMap<String, Typeface> ();

	/**
	 * Holds every TextView this factory created, with its typeface at creation time (possibly
	 * null), for as long as this instance lives.
	 */
	private Map<TextView, Typeface> originalTypeFaces = new HashMap<TextView, Typeface> ();
	private Typeface customTypeface = null;

	/**
	 * Views inflated before this factory is installed never pass through onCreateView, and
	 * setFactory accepts only one factory per inflater.
	 */
	public TypefaceInflater (Activity _activity) {
		activity = _activity;
		assetManager = activity.getAssets ();
		layoutInflater = activity.getLayoutInflater ();
		//noinspection deprecation
		layoutInflater.setFactory (this);
	}

	public TypefaceInflater (Dialog dialog) {
		assetManager = dialog.getContext().getAssets ();
		layoutInflater = dialog.getLayoutInflater ();
		//noinspection deprecation
		layoutInflater.setFactory (this);
	}

	/**
	 * A null name, or an asset that fails to load, leaves customTypeface null; tracked views are
	 * then reset to their recorded typeface only where that typeface is non-null.
	 */
	public void setTypeface (final String fontName) {
		customTypeface = null;
		if (fontName != null) {
			customTypeface = cache.get (fontName);
			if (customTypeface == null) {
				try {
					customTypeface = Typeface.createFromAsset (assetManager, fontName);
					cache.put (fontName, customTypeface);
				} catch (Exception e) {
				}
			}
		}

		for (final Map.Entry<TextView, Typeface> entry : originalTypeFaces.entrySet()) {
			final TextView textView = entry.getKey ();
			final Typeface originalFont = entry.getValue ();	// default font: original typeface==null
			if (customTypeface != null) {
				Utils.setTypefaceButNotStyle (textView, customTypeface);
			}
			else if (originalFont != null) {
				Utils.setTypefaceButNotStyle (textView, originalFont);
			}
		}
	}

	@Override
	public View onCreateView (String name, Context context, AttributeSet attrs) {
		View view = null;
		// Names containing ".internal." are not built here; a null return lets the inflater create
		// the view itself, which also happens when all three attempts below fail.
		if (!name.contains(".internal.")) {
			boolean created;
			try {
				// The bare name covers fully qualified custom views, and the two prefixes then
				// cover short tags such as TextView or View.
				view = layoutInflater.createView (name, null, attrs);
				created = true;
			} catch (Exception e) {
				created = false;
			}

			if (!created) {
				try {
					view = layoutInflater.createView (name, "android.widget.", attrs);
					created = true;
				} catch (Exception e) {
					created = false;
				}
			}
			if (!created) {
				try {
					view = layoutInflater.createView (name, "android.view.", attrs);
					created = true;
				} catch (Exception e) {
					created = false;
				}
			}
		}

		if (view instanceof TextView) {
			final TextView textView = (TextView) view;

			// Handle smallish Arabic fonts:
			try {
				// Applies only with an Arabic default locale, a smallest width under 360dp and
				// text holding an Arabic code point; a size of 20px becomes 24px.
				if (Locale.getDefault ().getLanguage ().startsWith ("ar"))
					if (context.getResources ().getConfiguration ().smallestScreenWidthDp < 360)
						if (isProbablyArabic (textView.getText ().toString ()))
							textView.setTextSize (TypedValue.COMPLEX_UNIT_PX, textView.getTextSize ()*1.2f);
			} catch (Exception ignore) {
			}

			final Typeface originalFont = textView.getTypeface ();
			originalTypeFaces.put (textView, originalFont);

			if (customTypeface != null) {
				Utils.setTypefaceButNotStyle (textView, customTypeface);
			}
		}
		return view;
	}

	/**
	 * True if the text contains a code point in the range U+0600..U+06E0.
	 */
	public static boolean isProbablyArabic (String s) {
		for (int i = 0; i < s.length();) {
			int c = s.codePointAt (i);
			if (c >= 0x0600 && c <= 0x06E0)
				return true;
			i += Character.charCount (c);
		}
		return false;
	}
}

/*
 * Static helpers for the package: value checks and string conversion, market-link parsing,
 * typeface and view-tree helpers, stream reading and copying, and bitmap drawing. The class
 * initializer starts a background HandlerThread and builds shared handlers, decode options and a
 * paint that last for the whole process. printable, known and string all go through charSequence,
 * so TextViews, CharSequences, other objects and null are treated alike.
 */
package com.ixredex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public final class Utils
{
	public static final Random RND = new Random ();
	/**
	 * Runnables posted here run on the UI thread, whatever thread posts them.
	 */
	public static final Handler MAIN_HANDLER = new Handler (Looper.getMainLooper ());

	public static final Handler BACKGROUND_HANDLER;

	public static final BitmapFactory.Options PURGEABLE;

	/**
	 * A shared paint that smooths edges and scaled bitmaps. Copy it before changing it.
	 */
	public static final Paint PAINT = new Paint (Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

	static {
		// The thread is started before getLooper, which waits until its looper exists; it is never
		// quit, so BACKGROUND_HANDLER serves the whole process.
		final HandlerThread ht = new HandlerThread ("BACKGROUND_HANDLER");
		ht.start ();
		BACKGROUND_HANDLER = new Handler (ht.getLooper ());

		PURGEABLE = new BitmapFactory.Options ();
		//noinspection deprecation
		PURGEABLE.inPurgeable = true;
		//noinspection deprecation
		PURGEABLE.inInputShareable = true;
		// RGB_565 stores 2 bytes per pixel and has no alpha channel.
		PURGEABLE.inPreferredConfig = Bitmap.Config.RGB_565;
	}


	// ------------------------------------------ boolean ---------------------------------------- //
	// ------------------------------------------------------------------------------------------- //

	public static boolean printable(final Object o) {
		if (o!=null) {
			final CharSequence s = charSequence(o);
			// Returns true as soon as one char is at or above '!' and is not 0xff, so null, "" and
			// text made only of spaces or control characters give false.
			for (int i=s.length()-1; i>=0; i--) {
				final char c = s.charAt(i);
				if ((c >= '!') && (c != 0xff))
					return true;
			}
		}
		return false;
	}

	public static boolean known (final Object o) {
		// Rejects, in any case, the "unknown" fallback that Device uses for a missing CPU_ABI2.
		return printable(o) && !string(o).equalsIgnoreCase ("unknown");
	}

	// ------------------------------------------ strings ----------------------------------------- //
	// -------------------------------------------------------------------------------------------- //

	public static String capitalize (final String s) {
		//noinspection deprecation
		return capitalize(s, Locale.getDefault ());
	}

	@SuppressWarnings({"unused, WeakerAccess"})
	public static String capitalize(final String s, Locale locale) {
		// Needs at least one character, since substring(0, 1) throws on ""; "hELLO" becomes
		// "Hello".
		return s.substring (0, 1).toUpperCase (locale) + s.substring (1).toLowerCase (locale);
	}

	public static CharSequence charSequence(Object o)
	{
		if (o instanceof TextView)
			o = ((TextView)o).getText();
		// null becomes "", so string never returns null.
		return ((o instanceof CharSequence ) ? (CharSequence)o : o!=null ? o.toString():"");
	}


	public static String string(Object o)
	{
		return charSequence(o).toString();
	}

	// ---------------------------------------- android ----------------------------------------- //
	// ------------------------------------------------------------------------------------------ //

	public static String getPackageName (final Uri uri) {
		if (uri != null) {
			final boolean marketScheme = "market".equalsIgnoreCase(uri.getScheme ());
			final String authority = uri.getHost ();
			if ((marketScheme && "details".equalsIgnoreCase (authority))
				|| "market.android.com".equalsIgnoreCase (authority)
				|| "play.google.com".equalsIgnoreCase (authority))
			{
				return uri.getQueryParameter ("id");
			}
			if (marketScheme)
				return uri.getLastPathSegment ();
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public static <T> T get(final Reference<T> ref)
	{
		return ref == null ? null: ref.get();
	}

	@SuppressWarnings ("SameParameterValue")
	public static void setTypefaceButNotStyle(final TextView view, final Typeface font)
	{
		// Passing the current style keeps bold or italic text from turning regular when the family
		// changes; a null typeface has no style to keep.
		if (view.getTypeface() == null)
			view.setTypeface(font);
		else
			view.setTypeface(font, view.getTypeface().getStyle ());
	}

	// ----------------------------------- java.* ---------------------------------------- //
	// ------------------------------------------------------------------------------------ //

	public static float minmax(final float x, final float min, final float max)
	{
			// Clamps x into [min, max]: with min 0 and max 3, an x of 5 gives 3, -1 gives 0 and 2
			// stays 2.
			float y = min;
			if (x < min) {
			} else if (x > max) {
				y = max;
			} else y = x;
			return y;
	}

	// -------------------------------------- I/O --------------------------------------------- //
	// --------------------------------------------------------------------------------------- //

	/**
	 * Close and ignore the result and any {@link IOException}
	 */
	public static void close(final Closeable c)
	{
		if (c != null)
			try {
				// Every Throwable from close is swallowed, not only IOException.
				c.close();
			}
			catch (final Throwable e) {
			}
	}

	/**
	 * Load content from given stream
	 * @param _input stream
	 * @return the loaded bytes
	 * @throws IOException on error
	 */
	public static byte[] load(final InputStream _input) throws IOException {
		// Reads into chunks of 1, 2, 4 KiB and so on, so earlier bytes are never copied again
		// while growing; 3000 bytes fill the 1024-byte chunk and 1976 bytes of the 2048-byte one.
		final byte[][] buffer = new byte[53][];
		buffer[0] = new byte[1 << 10]; // 1 KiB
		{
			int i = 0;
			int offset = 0;
			int count = 0;
			int n;
			for (; (n = _input.read(buffer[i], offset, buffer[i].length - offset)) > 0; count += n) {
				offset += n;
				if (offset >= buffer[i].length) {
					// ++i runs before the size expression, so the size uses the new i and chunk 1
					// gets 2 KiB.
					buffer[++i] = new byte[1 << (i + 10)]; // each new buffer doubles the previous one
					offset = 0;
				}
			}
			Utils.close(_input);
			final byte[] content = new byte[count];
			// Copies the chunks in order, the last one only partly (1024 then 1976 bytes for
			// 3000), and drops each chunk once it is copied.
			for (int j = 0, offs = 0; offs < count; offs += n, j++) {
				n = Math.min(buffer[j].length, count - offs);
				System.arraycopy(buffer[j], 0, content, offs, n);
				buffer[j] = null;
			}
			return content;
		}
	}


	/**
	 * @see Utils#close(Closeable)
	 */
	public static void copy(final InputStream _input, final OutputStream _output) throws IOException {
		final byte[] buffer = new byte[0x2000]; // 8 KiB
		// Stops on the first read that returns 0 or -1.
		for (int n;(n = _input.read(buffer)) > 0;)
			_output.write(buffer, 0, n);
		// the output stream is left open for the caller
		Utils.close(_input);
	}

	public static void copy(final InputStream _input, File toFile) throws IOException
	{
		// try-with-resources closes the file, and the finally closes the input even when a read or
		// write throws.
		try (OutputStream _output = new FileOutputStream(toFile))
		{
			final byte[] buffer = new byte[0x2000]; // 8 KiB
			for (int n;(n = _input.read(buffer)) > 0;)
				_output.write(buffer, 0, n);
		}
		finally
		{
			_input.close();
		}

	}

	// -------------------------------------- graphics ------------------------------------------ //
	// ------------------------------------------------------------------------------------------ //

	/**
	 * Draws the w x h region of bitmap at (sx, sy) unscaled onto canvas at (x, y).
	 */
	public static void drawRegion (final Bitmap bitmap, final int sx, final int sy, final int w, final int h, final Canvas canvas, final int x, final int y)
	{
		// Rect takes right and bottom edges, hence sx + w and x + w: both rectangles are w by h.
		canvas.drawBitmap (bitmap, new Rect (sx, sy, sx + w, sy + h), new Rect (x, y, x + w, y + h), PAINT);
	}

	// -------------------------------------- views --------------------------------------------- //
	// ------------------------------------------------------------------------------------------ //

	public static List<View> getRecursiveViews(final View view)
	{
		// With View.class every view in the tree matches, the root included.
		return getRecursiveViews(view, View.class);
	}

	/**
	 * Retrieves all views of a given type, in depth-first order
	 * @param view the root view to scan for children
	 * @param clazz the class of child views
	 * @param <T> the concrete class found
	 * @return a list of all children of the given class
	 */
	public static <T extends View> List<T> getRecursiveViews(final View view, final Class<T> clazz)
	{
		final List<T> result = new ArrayList<T>();
		if (view != null)
		{
			// Each view is added before its children, which gives pre-order, and a matching view
			// is still searched, since its children may match too.
			if (clazz.isAssignableFrom(view.getClass()))
				//noinspection unchecked
				result.add((T)view);
			if (view instanceof ViewGroup)
			{
				final ViewGroup vg = (ViewGroup) view;
				for (int i = 0; i < vg.getChildCount(); i++)
					result.addAll(getRecursiveViews(vg.getChildAt(i), clazz));
			}
		}
		return result;

	}

	private Utils() {} // ---------------- PRIVATE ----------------------- //
}

/*
 * Reads saved matches and resumes them. list scans the app's data directory for save files, turns
 * each readable one into a Match with date, player names and pip counts, and sorts them newest
 * first. Each match finds its screenshot in a PNG beside the save file and loads it on demand
 * behind a soft reference. resume stores the player names in preferences before opening the match
 * screen with an ID taken from the file name.
 */
package com.ixredex.game.backgammon;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;

import com.ixredex.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class Match implements Comparable<Match> {

	/**
	 * Shared formatter in the default short date and time style; date() swaps its spaces for tabs.
	 */
	private static final DateFormat DATE_FORMAT = DateFormat.getInstance();

	public static List<Match> list(final Context context) {
		String  dataDir	= context.getApplicationInfo().dataDir;
		String[]	fileNames		= new File(dataDir).list();
		List<Match> matches	= new ArrayList<>(fileNames.length);
		// Files starting with "-" are skipped, as is any file whose parsing throws, so one bad
		// save never empties the list.
		for (String fileName : fileNames)
			if (fileName.endsWith(".save.json") && !fileName.startsWith("-"))
				try {
					matches.add(new Match(new File(dataDir, fileName)));
				} catch (Exception ignored) {
				}
		// Sorting uses compareTo, which puts the newest save first.
		Collections.sort(matches);
		return matches;
	}

	private final long savedAt;
	private final String	name1, name2;
	private final int	pip1, pip2;
	private final String	photoPath;
	/**
	 * Softly held, so the collector may drop the bitmap under memory pressure and screenshot()
	 * then decodes it again.
	 */
	private transient Reference<Bitmap> photoCache	= null;

	private Match(final File match) throws IOException {
		try {
			String dataString = new String(Utils.load(new FileInputStream(match)));
			JSONObject  data = (JSONObject) new JSONTokener(dataString).nextValue();

			savedAt = data.getLong("date") * 1000;	// s -> ms

			// Player 1 is stored under "green" and player 2 under "red".
			JSONObject players = data.getJSONObject("names");
			name1	= players.getString("green");
			name2	= players.getString("red");

			JSONObject  state = data.getJSONObject("board");
			JSONObject	points = state.getJSONObject("pip");
			pip1	= points.getInt("green");
			pip2	= points.getInt("red");

			// The screenshot sits beside the save, with ".json" replaced by ".png", e.g.
			// "abc.save.json" gives "abc.save.png".
			String photoPath = match.getPath();
			if (photoPath.endsWith(".json"))
				photoPath = photoPath.substring(0, photoPath.length() - 5);	// 5: .json
			photoPath += ".png";
			this.photoPath = photoPath;
		} catch (JSONException e) {
			// JSON errors are rethrown as IOException naming the file, which list() then skips.
			throw new IOException(match + " malformed or incomplete", e);
		}
	}

	public String date() { return DATE_FORMAT.format(savedAt).replace(' ', '\t'); }

	@Override
	public int compareTo(final Match another) {
		// Negating the ascending comparison orders later saves first; equal times compare as 0.
		return -(savedAt < another.savedAt ? -1 : savedAt > another.savedAt ? 1 : 0);
	}

	/**
	 * Only 1 and 2 are valid; any other value throws.
	 */
	public String nameOf(final int /* Type of Player */ which) throws IndexOutOfBoundsException {
		switch (which) {
			case 1:
				return User.get(name1).toShortString();
			case 2:
				return User.get(name2).toShortString();
		}
		throw new IndexOutOfBoundsException();
	}

	public int pipOf(final int /* Type of Player */ which) throws IndexOutOfBoundsException {
		switch (which) {
			case 1:
				return pip1;
			case 2:
				return pip2;
		}
		throw new IndexOutOfBoundsException();
	}

	public Bitmap screenshot() {
		// An empty cache, or one whose bitmap was collected, leads to a fresh decode.
		Bitmap photo = Utils.get(photoCache);
		if (photo == null) {
			// decodeFile yields null when the PNG is missing or cannot be decoded, so callers must
			// handle a null result.
			photo = BitmapFactory.decodeFile(photoPath);
			photoCache = new SoftReference<>(photo);
		}
		return photo;
	}

	void resume(final Context context) {
		// The names are stored before the match screen starts.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("greenPlayerName", name1)
				.putString("redPlayerName", name2)
				.commit();

		Intent it = new Intent(context, MatchActivity.class);
		it.putExtra("matchID", toString());	// for unique identification
		// The NEW_TASK flag is added after wrapping because starting an activity from a
		// non-Activity context requires it.
		it = TransitionActivity.wrap(context, it);
		if (!(context instanceof android.app.Activity)) {
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(it);
	}

	@Override
	public String toString() {
		// The ID is the file name before its first dot, e.g. "abc.save.png" gives "abc".
		String fileName = photoPath.substring(photoPath.lastIndexOf('/') + 1);
		return fileName.substring(0, fileName.indexOf('.'));
	}

	@Override
	protected void finalize() throws Throwable {
		// The bitmap is not recycled: a view may still draw it, and the collector frees it with
		// the last view that holds it.
		Bitmap photo = Utils.get(photoCache);
		if (photo != null) {
			photoCache	= null;
		}

		super.finalize();
	}
}

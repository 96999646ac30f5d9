/*
 * Hands out die faces from a buffer filled in bulk by the random.org integer service. roll
 * consumes the buffer. When fewer than critical values remain, it compacts the buffer and posts
 * itself to the background handler, whose run appends new faces. An empty buffer yields a local
 * random face and a listener call. load and save keep the unconsumed faces in the private file
 * ".r".
 */
package com.ixredex.game.backgammon.net;

import android.content.Context;
import android.os.SystemClock;

import com.ixredex.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.random.api.RandomOrgClient;

public class NetDie implements Runnable {

	private final int critical;
	private final byte[] buf;
	private int consumed = 0;
	private volatile int available = 0;
	private long blockUntil;
	private transient volatile boolean loading = false;
	private transient NetDieListener listener;

	public NetDie(String key, int length, int min, int max) {
		buf = new byte[length];
		critical = min;
	}

	public void load(Context context) {
		try {
			InputStream in = context.openFileInput(".r");
			try {
				available = 0;
				consumed = 0;
				// Each stored byte holds the face plus one in bits 3 to 5, e.g. 45 gives 5, minus
				// 1, face 4.
				for (int i; (i = in.read()) >= 0;)
					buf[available++] = (byte) ((((i >> 3)) & 7) - 1);
			} finally {
				in.close();
			}
		} catch (IOException ex) {
			// File not found -> Ignore
		}
		// Nothing usable was read, so the fetch runs synchronously on the calling thread instead
		// of through the handler.
		if (available <= consumed) {
			loading = true;
			run();
		}
	}

	public void save(Context context) {
		try {
			OutputStream out = context.openFileOutput(".r", Context.MODE_PRIVATE);
			try {
				// Inverse of load's decoding: the mask 199 keeps the random noise out of bits 3 to
				// 5, which carry the face plus one.
				for (int i = consumed; i < available; i++)
					out.write((((buf[i] + 1) << 3) | Utils.RND.nextInt() & 199));
			} finally {
				out.close();
			}
		} catch (IOException ex) {
			// Ignore
		}
	}

	private void gc() {
		int consumed = this.consumed;
		int len = available - consumed;
		// Moves the unconsumed faces to the front, e.g. consumed 30 and available 40 leave 10
		// faces there, with consumed 0 and available 10.
		System.arraycopy(buf, consumed, buf, 0, len);
		this.consumed -= consumed;
		available -= consumed;
	}

	private void fill() {
		loading = true;
		// post() returns false if the runnable was not queued, which clears the flag so a later
		// roll can try again. A fill that already ran has cleared it itself.
		if (!Utils.BACKGROUND_HANDLER.post(this))
			loading = false;
	}

	public int roll() {
		int remaining = available - consumed;
		if (remaining < critical && SystemClock.uptimeMillis() >= blockUntil && !loading) {
			gc();
			fill();
		}
		// remaining was measured before gc, and gc keeps available minus consumed unchanged, so
		// this check still holds after compaction.
		if (remaining <= 0) {
			if (listener != null)
				listener.unavailable(this);
			return Utils.RND.nextInt(6) + 1;
		} else
			return buf[consumed++];
	}

	public void setNetDieListener(NetDieListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		try {
			int length = buf.length - available;

			RandomOrgClient roc = RandomOrgClient.getRandomOrgClient("YOUR_RANDOM_ORG_API_KEY", 24 * 60 * 60 * 1000, 120 * 1000, false);
			int[] numbers = roc.generateIntegers(length, 1, 6);

			for (int number : numbers) {
				// Faces 1 to 6 pass the mask 15 unchanged.
				number &= 15;
				buf[available++] = (byte) number;
			}
		} catch (Exception ex) {

		} finally {
			loading = false;
		}
	}
}

/*
 * Serves the app-wide services and facts that screens ask for: lazily created instances of the
 * shop and the licence check, and getters of build, package and device data for about, share,
 * support and store links. A second part protects the app's own files: lock and unlock wrap
 * streams in AES under a key from key(), which mixes the package name with the device's
 * ANDROID_ID, and unlockLegacy reads the earlier format keyed by the package name alone. verify
 * checks the RSA signature of a purchase for the shop.
 */
package com.ixredex.app;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.ixredex.BuildConfig;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Calendar;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Base of the app's Application: it holds the shop, the copy protection, and what the app tells
 * about itself (name, version, store pages, support mail).
 */
public abstract class Application extends android.app.Application {

	private static final String TAG = "Application";

	private static final String SUPPORT_ADDRESS = "support@boardgame-support.example";

	private static final String MARKET_URL = "market://details?id=";

	private static final String WEB_URL = "https://play.google.com/store/apps/details?id=";

	/**
	 * The X.509 public key that Play signs this app's purchases with. It is the publisher's and
	 * not part of this source, so it is empty and no purchase verifies.
	 */
	private static final byte[] PUBLISHER_KEY = new byte[0];

	/**
	 * The Base64 licensing key for the licence check, which is the publisher's as well. The check
	 * does not depend on it: only the licence service's "licensed" answer passes.
	 */
	private static final String LICENSE_KEY = "";

	/**
	 * AES block size; CBC needs an IV of exactly one block, and it is stored as the first 16 bytes
	 * of each stream.
	 */
	private static final int IV_LENGTH = 16;

	private Shop shop;

	private CopyProtection copyProtection;

	/**
	 * Returns the one shop of the app, creating it on the first call.
	 */
	public synchronized Shop shop() {
		// The method is synchronized so that two threads calling at once cannot create two shops.
		if (shop == null)
			shop = new IShop(this, null, PUBLISHER_KEY);
		return shop;
	}

	/**
	 * Returns the licence check. Its trigger gates the entry screen.
	 */
	public synchronized CopyProtection copyProtection() {
		if (copyProtection == null)
			copyProtection = new CopyProtection(this, LICENSE_KEY);
		return copyProtection;
	}

	/**
	 * @return The store the build is made for, e.g. "google".
	 */
	public String channel() {
		return BuildConfig.FLAVOR_market;
	}

	/**
	 * @return true in the paid build, where everything for sale is included.
	 */
	public boolean paid() {
		return BuildConfig.PAID;
	}

	/**
	 * @return The version name from the manifest, or "" if the package cannot be read.
	 */
	public String version() {
		try {
			final String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			// versionName is null when the manifest sets none, hence the check.
			return version != null ? version : "";
		} catch (PackageManager.NameNotFoundException e) {
			// Returning "" keeps the mail subject and support text free of the word null.
			return "";
		}
	}

	/**
	 * @return The app's label, as the launcher shows it.
	 */
	public String name() {
		// loadLabel gives a CharSequence that may carry styling; String.valueOf flattens it to
		// plain text.
		return String.valueOf(getApplicationInfo().loadLabel(getPackageManager()));
	}

	/**
	 * @return The copyright year: the year this library was built.
	 */
	public int year() {
		// UTC is fixed so the year does not depend on the device's time zone; a build stamped late
		// on the last day of a year in UTC gives that year on every device.
		final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.setTimeInMillis(BuildConfig.TIMESTAMP);
		return calendar.get(Calendar.YEAR);
	}

	/**
	 * @return The link to share the app with: its web store page.
	 */
	public String getShareUrl() {
		return WEB_URL + getPackageName();
	}

	/**
	 * Returns a mail to the support address. Its EXTRA_TEXT holds the app and device details, and
	 * callers may append to it.
	 */
	public Intent getSupportIntent() {
		// ACTION_SENDTO with a mailto URI limits the chooser to mail apps; EXTRA_EMAIL repeats the
		// address for apps that read it instead of the URI.
		final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + SUPPORT_ADDRESS));
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { SUPPORT_ADDRESS });
		intent.putExtra(Intent.EXTRA_SUBJECT, name() + " " + version());
		// Every line but the last ends in a newline, so a caller that appends should start with
		// one.
		intent.putExtra(Intent.EXTRA_TEXT, "App: " + name() + " " + version() + " (" + getPackageName() + ", " + channel() + ")\n"
				+ "Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\n"
				+ "Android: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
		return intent;
	}

	/**
	 * Returns an intent that shows the store page of a package: the store app's page if a store
	 * app is there, else the web page.
	 * 
	 * @return null if pkg is empty or nothing on the device can show either page.
	 */
	public Intent getDownloadIntentOf(final String pkg) {
		if (pkg == null || pkg.length() == 0)
			return null;
		final PackageManager pm = getPackageManager();
		// The market scheme comes first, so a device with a store app opens the page there; the
		// web address is the fallback when only a browser can take it.
		for (final String url : new String[] { MARKET_URL, WEB_URL }) {
			final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url + pkg));
			// queryIntentActivities with flags 0 lists every activity that could handle the
			// intent; an empty list means starting it would fail.
			if (!pm.queryIntentActivities(intent, 0).isEmpty())
				return intent;
		}
		return null;
	}

	/**
	 * Returns the address of the store page of a package, the one getDownloadIntentOf would open.
	 * 
	 * @return null if nothing on the device can show it.
	 */
	public String getDownloadUrlOf(final String pkg) {
		final Intent intent = getDownloadIntentOf(pkg);
		// getDataString gives the URI text, so the address is the market form on a device with a
		// store app and the web form elsewhere.
		return intent != null ? intent.getDataString() : null;
	}

	/***********************************************************************/

	/**
	 * Wraps a stream so that what is written is encrypted for this app on this device. Writes a
	 * random IV first, then AES/CBC data. {@link #unlock} reads it back.
	 */
	OutputStream lock(final OutputStream out) throws IOException {
		try {
			final byte[] iv = new byte[IV_LENGTH];
			// A fresh IV per stream makes two writes of the same data differ; it is not secret and
			// is stored in the clear ahead of the ciphertext.
			new SecureRandom().nextBytes(iv);
			final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key(true), "AES"), new IvParameterSpec(iv));
			// The IV goes to the raw stream before the cipher wraps it, which is exactly where
			// unlock reads it back.
			out.write(iv);
			// The caller must close the returned stream: closing runs the final cipher step that
			// writes the last padded block, and without it the data is cut short.
			return new CipherOutputStream(out, cipher);
		} catch (GeneralSecurityException e) {
			// On failure the stream passed in is closed here, so the caller owns it only when a
			// wrapped stream is returned.
			out.close();
			throw new IOException(e);
		}
	}

	/**
	 * Reads a stream written through {@link #lock}. On another device or for another app the key
	 * differs and the data comes out as garbage or fails to read.
	 */
	InputStream unlock(final InputStream in) throws IOException {
		try {
			final byte[] iv = new byte[IV_LENGTH];
			// readFully throws EOFException on a stream shorter than 16 bytes, such as an empty
			// file, so that case surfaces as an IOException.
			new DataInputStream(in).readFully(iv);
			final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key(true), "AES"), new IvParameterSpec(iv));
			return new CipherInputStream(in, cipher);
		} catch (GeneralSecurityException e) {
			in.close();
			throw new IOException(e);
		}
	}

	/**
	 * Reads a stream in the older format: AES/ECB, keyed by the package name alone, with no IV.
	 * Nothing writes that format any more.
	 */
	InputStream unlockLegacy(final InputStream in) throws IOException {
		try {
			final Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			// ECB takes no IV, so the stream is deciphered from its first byte.
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key(false), "AES"));
			return new CipherInputStream(in, cipher);
		} catch (GeneralSecurityException e) {
			in.close();
			throw new IOException(e);
		}
	}

	/**
	 * An AES-128 key from the SHA-256 of the package name and, for the current format, the
	 * device's ANDROID_ID.
	 */
	private byte[] key(final boolean perDevice) throws GeneralSecurityException {
		String seed = getPackageName();
		if (perDevice) {
			// When ANDROID_ID is null an empty id is used, so every such device gets the same key
			// for this package; the NUL character keeps package name and id apart in the seed.
			final String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			seed += '\0' + (id != null ? id : "");
		}
		final byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
		final byte[] key = new byte[16];
		// Only the first 16 of the 32 digest bytes are kept, which makes the key AES-128.
		System.arraycopy(digest, 0, key, 0, key.length);
		return key;
	}

	/**
	 * Checks a Play purchase: signature must be the Base64 SHA1withRSA signature of signedJson
	 * under publisherKey (X.509 encoded).
	 * 
	 * @return false if any of them is missing or empty, or the signature does not match.
	 */
	boolean verify(final byte[] publisherKey, final String signedJson, final String signature) {
		// These checks come first so missing input returns false quietly, without the warning that
		// a failing key parse would log.
		if (publisherKey == null || publisherKey.length == 0 || signedJson == null || signature == null || signature.length() == 0)
			return false;
		try {
			final PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publisherKey));
			final Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedJson.getBytes(StandardCharsets.UTF_8));
			// Base64.decode throws IllegalArgumentException on malformed text, which the catch
			// turns into false along with the key and signature errors.
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			Log.w(TAG, "Signature check failed.", e);
			return false;
		}
	}
}

/*
 * Builds a share chooser for a text message with the app icon attached. The icon resource is
 * decoded and written as a PNG into a cache directory, then one ACTION_SEND intent is made per app
 * that accepts plain text, each pinned to that app's package with subject, text and image stream,
 * while three packages are left out. The first intent becomes the chooser's target and the rest
 * its initial intents, and the chooser is started for a result with SHARE_INTENT. hasShareApp
 * tells beforehand whether any app outside the excluded three can receive the share.
 */
package com.ixredex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcelable;

import com.ixredex.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SocialMedia {

	/**
	 * Request code for the chooser, letting the activity recognise the share's result.
	 */
	public static final int SHARE_INTENT = 1;
	
	/**
	 * Supplies the package manager, resources and strings, starts the chooser and hosts the error
	 * dialog.
	 */
	Activity activity;
	/**
	 * Only stored and returned through setDialog and getDialog; nothing else here reads it.
	 */
	Dialog dialog;
	
	public SocialMedia(Activity activity) {
		this.activity = activity;
	}
	

	public void shareIntent(Context context, String appName, String text, int icon, String url) {
		// getExternalCacheDir returns null when shared storage is unavailable; the internal cache
		// is used then.
		File dir = context.getExternalCacheDir();
		shareIntent((dir != null ? dir : context.getCacheDir()).toString(), appName, text, icon, url);
	}
	
	public void shareIntent(final String dirPath, final String appName, final String txt, final int icon, final String url) {

		final List<Intent> targetedShareIntents = new ArrayList<Intent>();
		final Intent share = new Intent(Intent.ACTION_SEND);

		share.setType("text/plain");
		// list of all apps that can receive a text share
		List<ResolveInfo> resInfo = activity.getPackageManager().queryIntentActivities(share, 0);

		//show Share dialog only if the user has an app to share with
		if (!resInfo.isEmpty()) {
			
			Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), icon);
			
			FileOutputStream outputStream = null;
			// Named after appName, so the same PNG is overwritten on every share of that app.
			File file = new File(dirPath, appName + ".png");
			
			try {
				outputStream = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
				// A write failure is only printed; the intents below still point at the file.
				outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			//create a list of intents for content senders
			for (ResolveInfo resolveInfo : resInfo) {

				String packageName = resolveInfo.activityInfo.packageName;
				Intent targetedShare = new Intent(Intent.ACTION_SEND);

				// The first named package gets the text alone; every other branch sends url, a
				// newline and the text, so url "u" and text "t" give "u\nt", and one package is
				// typed image/png.
				if (packageName.equals("com.facebook.katana")) {
					targetedShare.setType("text/plain");
					targetedShare.putExtra(Intent.EXTRA_SUBJECT, appName);
					targetedShare.putExtra(Intent.EXTRA_TEXT, txt);
				} else if (packageName.equals("com.google.android.apps.plus")) {
					targetedShare.setType("text/plain");
					targetedShare.putExtra(Intent.EXTRA_SUBJECT, appName);
					targetedShare.putExtra(Intent.EXTRA_TEXT, url + "\n" + txt);
				} else if (packageName.equals("com.android.mms")) {
					targetedShare.setType("text/plain");
					targetedShare.putExtra(Intent.EXTRA_SUBJECT, appName);
					targetedShare.putExtra(Intent.EXTRA_TEXT, url + "\n" + txt);
				} else if (packageName.equals("com.twitter.android")) {
					targetedShare.setType("image/png");
					targetedShare.putExtra(Intent.EXTRA_SUBJECT, appName);
					targetedShare.putExtra(Intent.EXTRA_TEXT, url + "\n" + txt);
				} else {
					targetedShare.setType("text/plain");
					targetedShare.putExtra(Intent.EXTRA_SUBJECT, appName);
					targetedShare.putExtra(Intent.EXTRA_TEXT, url + "\n" + txt);
				}

				//add image attachment
				targetedShare.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));

				// The same three packages are skipped in hasShareApp, so both agree on which apps
				// count.
				if (!packageName.equals("xcxin.filexpert") && !packageName.equals("com.sina.weibo") && !packageName.equals("com.sina.news")) {
					targetedShare.setPackage(packageName);
					targetedShareIntents.add(targetedShare);
				}
			}
			
			// if no application for sharing is left we show an error dialog
			try {
				// remove(0) throws when every resolved app was excluded; the catch turns that, and
				// any failure to start the chooser, into the error dialog.
				Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), activity.getString(R.string.lib_share));
				// The remaining intents show up as further choices next to the first.
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
				
				activity.startActivityForResult(chooserIntent, SHARE_INTENT);
			} catch (Exception e) {
				noShareApp();
			}
		}
	}
	
	public boolean hasShareApp() {
		// Same text/plain query and the same exclusions as shareIntent, so true means the chooser
		// will have at least one target.
		Intent share = (new Intent(Intent.ACTION_SEND)).setType("text/plain");
		List<ResolveInfo> resolveInfos = activity.getPackageManager().queryIntentActivities(share, 0);
		String packageName;
		for (ResolveInfo resolveInfo : resolveInfos) {
			packageName = resolveInfo.activityInfo.packageName;
			if ( !"xcxin.filexpert".equals(packageName)
					&& !"com.sina.weibo".equals(packageName)
					&& !"com.sina.news".equals(packageName))
				return true;
		}
		return false;
	}
	
	/**
	 * Shown when no intent is left or the chooser cannot start; OK only dismisses it.
	 */
	private void noShareApp() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(R.string.lib_something_went_wrong_while_trying_to_share);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	public Dialog getDialog() {
		return dialog;
	}

	public void setDialog(Dialog dialog) {
		this.dialog = dialog;
	}
	
}

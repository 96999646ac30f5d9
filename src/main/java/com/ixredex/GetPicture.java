/*
 * Fetches a picture from the camera or a content picker, stages it in one cache file, and hands
 * the decoded bitmap to a single static listener. The select and take methods store the target
 * size and cutting mode in static fields, then start the external activity. The host activity must
 * forward its result to onActivityResult, which fills the staged file if needed and runs
 * getBitmap: read the EXIF orientation, shrink the file, rotate it upright, then decode. All state
 * is static and reset clears it after each result, so starting a second request before the first
 * returns overwrites the first's settings.
 */
package com.ixredex;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GetPicture
{
	/**
	 * Request codes that onActivityResult matches on; the host must pass its results through
	 * unchanged.
	 */
	private static final int REQUEST_TAKE_PHOTO = 9070;
	private static final int IMAGE_PICKER_SELECT = 9071;
	private static final Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); 	
	private static OnPictureArrivedListener listener;

	/**
	 * Target size; getBitmap resizes only when both mWidth and mHeight are positive, so 0 keeps
	 * the full picture.
	 */
	private static int mWidth = 0;
	private static int mHeight = 0;
	private static File pictureFile;
	/**
	 * True crops to exactly the target size; false only samples down until the picture fits inside
	 * it.
	 */
	private static boolean allowCutting = true;
	/**
	 * Degrees set by preRotate from the EXIF data and applied later by rotate.
	 */
	private static int rotation;
	
	public static void selectPicture(Activity mainActivity)
	{
		selectPicture(mainActivity,0,0);
	}
	
	public static void selectPicture(Activity mainActivity,int width,int height)
	{
		selectPicture(mainActivity,width,height,true);
	}

	public static void selectPicture(Activity mainActivity,int width,int height,boolean allowCutting)
	{
		GetPicture.mWidth = width;
		GetPicture.mHeight = height;
		GetPicture.allowCutting = allowCutting;
		// The external cache is used when it exists; otherwise the internal cache is used. Each
		// request reuses and overwrites the same temp.png.
		File pictureRoot = (mainActivity.getExternalCacheDir()!=null && mainActivity.getExternalCacheDir().exists())?mainActivity.getExternalCacheDir():mainActivity.getCacheDir();
		pictureFile = new File(pictureRoot,"temp.png");
		// The picker writes nothing to pictureFile; onActivityResult copies the returned content
		// into it.
		mainActivity.startActivityForResult(pickIntent,IMAGE_PICKER_SELECT);
	}
	
	public static void takePicture(Activity mainActivity)
	{
		takePicture(mainActivity,0,0);
	}

	public static void takePicture(Activity mainActivity,int width,int height)
	{
		takePicture(mainActivity,width,height,true);
	}

	public static void takePicture(Activity mainActivity,int width,int height,boolean allowCutting)
	{
		GetPicture.mWidth = width;
		GetPicture.mHeight = height;
		GetPicture.allowCutting = allowCutting;
		File pictureRoot = (mainActivity.getExternalCacheDir()!=null && mainActivity.getExternalCacheDir().exists())?mainActivity.getExternalCacheDir():mainActivity.getCacheDir();
		pictureFile = new File(pictureRoot,"temp.png");
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// When no camera app resolves, nothing starts and no result arrives, so the listener is
		// never called.
		if (takePictureIntent.resolveActivity(mainActivity.getPackageManager()) != null)
		{
			// The camera writes the full-size picture into pictureFile, through the app's file
			// provider, which lets it write there. The result intent is not read for the image.
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(mainActivity, mainActivity.getPackageName() + ".pictures", pictureFile));
			takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			mainActivity.startActivityForResult(takePictureIntent,REQUEST_TAKE_PHOTO);
		}
	}
	
	private static Bitmap getBitmap(File pictureFile)
	{
		// preRotate must run before resizing because the file is still stored unrotated. With a
		// target of 200x100 and orientation 90, the size is swapped to 100x200, so the picture is
		// resized to 100x200 and the later rotation yields 200x100.
		preRotate(pictureFile);
		if (mWidth > 0 && mHeight > 0)
		{
			if (allowCutting)
			{
				makeSmall(pictureFile,1);
			}
			else
			{
				scaleDown(pictureFile);
			}
		}
		// Rotating after resizing means only the smaller image is rotated.
		rotate(pictureFile,1);
		return BitmapFactory.decodeFile(pictureFile.getPath());
	}

	
	private static void preRotate(File pictureFile)
	{
		try
		{
			// When getOrientation throws, rotation keeps its previous value, which reset sets to
			// 0.
			rotation = getOrientation(pictureFile);
			switch (rotation)
			{
				case 90:
				case 270:
					int t = mWidth;
					mWidth = mHeight;
					mHeight = t;
			}
		}
		catch (Exception e)
		{
			// no readable orientation; the target size stays as it is
		}
	}
	
	/**
	 * On OutOfMemoryError the method calls itself with a doubled sample size, so each retry
	 * decodes at half the width and height and saves that smaller image.
	 */
	private static void rotate(File pictureFile, int sampleSize)
	{
		Bitmap bmp = null;
		try
		{
			if (rotation == 0)
			{
				return;
			}
			
			Options options = new Options();
			options.inSampleSize = sampleSize;
			Bitmap source = BitmapFactory.decodeFile(pictureFile.getPath(), options);
			try
			{
				Matrix matrix = new Matrix();
				matrix.postRotate(rotation);
				bmp = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
			}
			catch (Throwable t)
			{
				if (source != null)
				{
					source.recycle();
				}
				throw t;
			}
			// createBitmap can return the source itself; recycling it here would free the bitmap
			// that is about to be saved.
			if (source != bmp)
			{
				source.recycle();
			}
			save(pictureFile,bmp);
		}
		catch (OutOfMemoryError e)
		{
			rotate(pictureFile, sampleSize *2);
		}
		catch (IOException ex)
		{
			// the rotated picture could not be written; the file keeps its previous content
		}
		finally
		{
			if (bmp != null)
			{
				bmp.recycle();
			}
		}
	}
	
	/**
	 * extractThumbnail scales and centre-crops to exactly mWidth x mHeight. An OutOfMemoryError
	 * retries with a doubled sample size; any other exception leaves the file unchanged.
	 */
	private static void makeSmall(File pictureFile,int sampleSize)
	{
		try
		{
			Options options = new Options();
			options.inSampleSize = sampleSize;
			Bitmap bmp = BitmapFactory.decodeFile(pictureFile.getPath(),options);
			save(pictureFile, ThumbnailUtils.extractThumbnail(bmp,mWidth,mHeight));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		catch (OutOfMemoryError e)
		{
			makeSmall(pictureFile,sampleSize*2);
		}
	}

	/**
	 * The inJustDecodeBounds decodes only fill outWidth and outHeight. For example, 4000x3000 into
	 * 1000x1000 tries 1 (4000x3000), then 2 (2000x1500), then 4 (1000x750), which fits. The result
	 * fits the box but can be up to half its size.
	 */
	private static void scaleDown(File pictureFile)
	{
		try
		{
			Options options = new Options();
			int sampleSize = 1;
			boolean fits=false;
			// find the first power-of-two sample size that fits into the target size
			while (!fits)
			{
				options.inSampleSize = sampleSize;
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(pictureFile.getPath(),options);
				if (options.outWidth<=mWidth && options.outHeight<=mHeight)
				{
					fits=true;
				}
				// The doubling happens after the check, but options.inSampleSize still holds the
				// fitting value that the final decode uses.
				sampleSize*=2;
			}
			options.inJustDecodeBounds = false;
			Bitmap bmp = BitmapFactory.decodeFile(pictureFile.getPath(),options);
			save(pictureFile,bmp);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Writes a lossless PNG, so the quality value has no effect. The stream is closed even if
	 * compress throws.
	 */
	public static void save(File f, Bitmap bmp) throws IOException
	{
		OutputStream out = new FileOutputStream(f);
		try
		{
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		finally
		{
			out.close();
		}
	}

	/**
	 * A missing tag makes getAttribute return null and parseInt throw, which is wrapped as an
	 * IOException. Flip and transpose values map to 0.
	 */
	private static int getOrientation(File pictureFile) throws IOException
	{
		try
		{
			ExifInterface exif = new ExifInterface(pictureFile.getPath());
			switch (Integer.parseInt(exif.getAttribute(ExifInterface.TAG_ORIENTATION)))
			{
				case ExifInterface.ORIENTATION_ROTATE_90:
					return 90;
				case ExifInterface.ORIENTATION_ROTATE_180:
					return 180;
				case ExifInterface.ORIENTATION_ROTATE_270:
					return 270;
				default:
					return 0;
			}
		}
		catch (RuntimeException ex)
		{
			// missing or unparsable orientation attribute
			IOException ioex = new IOException();
			ioex.initCause(ex);
			throw ioex;
		}
	}

	
	private static void reset()
	{
		mWidth = 0;
		mHeight = 0;
		rotation = 0;
		allowCutting = true;
		// Deletes the staged picture so the next request starts fresh.
		if (pictureFile!=null && pictureFile.exists()) pictureFile.delete();
		pictureFile = null;
	}
	
	/**
	 * Call this from the host activity's onActivityResult. The finally block runs reset on every
	 * call, whatever the request or result code.
	 */
	public static void onActivityResult(Activity mainActivity,int requestCode, int resultCode, Intent data)
	{
		try
		{
			if (resultCode==Activity.RESULT_OK)
			{
				switch (requestCode)
				{
					case REQUEST_TAKE_PHOTO:
						try
						{
							// The camera has already written pictureFile. If decoding fails, the
							// listener receives null.
							if (listener!=null) listener.onPictureArrived(getBitmap(pictureFile));
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						break;
					case IMAGE_PICKER_SELECT:
						try
						{
							InputStream is = mainActivity.getContentResolver().openInputStream(data.getData());
							Utils.copy(is,pictureFile);
							if (listener!=null) listener.onPictureArrived(getBitmap(pictureFile));
						}
						catch (Exception e)
						{
							e.printStackTrace();
							// no picture, as when decoding fails: the listener is not left waiting
							if (listener!=null) listener.onPictureArrived(null);
						}
						break;
				}
			}
		}
		finally
		{
			reset();
		}
	}

	
	private static boolean checkWriteExternalPermission(Activity mainActivity)
	{
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE; 
		int res = mainActivity.checkCallingOrSelfPermission(permission); 
		return (res == PackageManager.PERMISSION_GRANTED);
	}

	private static boolean checkCameraPermission(Activity mainActivity)
	{
		String permission = Manifest.permission.CAMERA; 
		int res = mainActivity.checkCallingOrSelfPermission(permission); 
		return (res == PackageManager.PERMISSION_GRANTED);
	}
	
	/**
	 * Only one listener is kept; setting another one replaces it.
	 */
	public static void setListener(OnPictureArrivedListener listener)
	{
		GetPicture.listener = listener;
	}

	public static interface OnPictureArrivedListener
	{
		public void onPictureArrived(Bitmap picture);
	}

}

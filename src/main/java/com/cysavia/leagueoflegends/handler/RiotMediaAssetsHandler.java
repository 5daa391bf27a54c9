/*
 * Hands the result of a photo pick from the UI thread to a waiting caller through a one-shot
 * latch. onActivityResult collects the picked URIs and opens the latch. getMediaAssetPaths blocks
 * until then, decodes each image and re-encodes it into a file under MediaAssets in the app's
 * files directory, and returns the files' absolute paths. Each instance serves one pick.
 */
package com.cysavia.leagueoflegends.handler;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

// Copies the images that the photo picker returns into the app's own storage
public class RiotMediaAssetsHandler
{
	private final Context mContext;
	private final boolean mSupportTransparency;
	/**
	 * Counts down once; after that, await returns at once.
	 */
	private final CountDownLatch mLatch = new CountDownLatch(1);
	/**
	 * Written before countDown and read after await, so the latch's ordering makes the list
	 * visible to the reading thread without locking.
	 */
	private final List<Uri> mPicked = new ArrayList<>();

	public RiotMediaAssetsHandler(Context context, boolean supportTransparency)
	{
		mContext = context;
		mSupportTransparency = supportTransparency;
	}

	// Called with the picker's result; a cancelled pick leaves the list empty
	public void onActivityResult(int resultCode, Intent data)
	{
		if (resultCode == Activity.RESULT_OK && data != null)
		{
			// A multi-select result carries its URIs in ClipData, while a single pick may set only
			// the data URI.
			ClipData clip = data.getClipData();
			if (clip != null)
			{
				for (int i = 0; i < clip.getItemCount(); i++)
					mPicked.add(clip.getItemAt(i).getUri());
			}
			else if (data.getData() != null)
			{
				mPicked.add(data.getData());
			}
		}
		// Counts down even when the pick is cancelled or empty, so a failed pick still releases
		// the waiting caller.
		mLatch.countDown();
	}

	// Waits for the picker's result, then returns the absolute paths of the copies
	public ArrayList<String> getMediaAssetPaths()
	{
		ArrayList<String> paths = new ArrayList<>();
		try
		{
			// Blocks with no timeout, so calling this on the thread that delivers onActivityResult
			// would wait forever.
			mLatch.await();
		}
		catch (InterruptedException e)
		{
			Log.e("RIOTLOG", "Thread was interrupted while waiting for the photo picker", e);
			return paths;
		}

		File dir = new File(mContext.getFilesDir(), "MediaAssets");
		dir.mkdirs();
		for (Uri uri : mPicked)
		{
			try (InputStream in = mContext.getContentResolver().openInputStream(uri))
			{
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				if (bitmap == null)
				{
					Log.w("RIOTLOG", "Skipping unreadable media asset: " + uri);
					continue;
				}
				// createTempFile adds a unique part between prefix and suffix, so copies don't
				// overwrite each other; PNG keeps transparency and JPEG does not.
				File file = File.createTempFile("media_asset_", mSupportTransparency ? ".png" : ".jpg", dir);
				try (OutputStream out = new FileOutputStream(file))
				{
					if (mSupportTransparency)
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
					else
						bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
				}
				paths.add(file.getAbsolutePath());
			}
			catch (Exception e)
			{
				// A failure affects only this image, and the remaining ones are still copied.
				Log.w("RIOTLOG", "Skipping unreadable media asset: " + uri, e);
			}
		}
		return paths;
	}
}

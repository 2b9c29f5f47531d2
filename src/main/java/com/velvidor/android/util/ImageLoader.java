package com.velvidor.android.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.widget.ImageView;

import com.velvidor.android.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Stack;

/**
 * Loads images from the file cache or the network on a background thread and keeps them in a memory cache.
 */
public class ImageLoader
{
	private static final String TAG = "ImageLoader";
	private static final int MEMORY_CACHE_SIZE = 4 * 1024 * 1024; // bytes
	private static ImageLoader sInstance;
	private LruCache<String, Bitmap> mCache; // keys are urls
	private int mStubId;
	private Context mContext;
	private File cacheDir;
	PhotosLoader photoLoaderThread = new PhotosLoader();
	PhotosQueue photosQueue = new PhotosQueue();

	private ImageLoader(Context context, int placeholderDrawableID)
	{
		this.mStubId = placeholderDrawableID;
		this.mCache = new LruCache<String, Bitmap>(MEMORY_CACHE_SIZE)
		{
			@Override
			protected int sizeOf(String key, Bitmap value)
			{
				return value.getRowBytes() * value.getHeight();
			}
		};

		mContext = context;

		// Find the dir to save cached images
		cacheDir = context.getCacheDir();
		if (!cacheDir.exists())
			cacheDir.mkdirs();
	}

	public static ImageLoader getInstance(Context context)
	{
		if (sInstance == null)
			sInstance = new ImageLoader(context, R.drawable.placeholder);
		return sInstance;
	}

	public void displayImage(String url, ImageView imageView)
	{
		displayImage(url, imageView, true, true, -1);
	}

	public void displayImage(String url, ImageView imageView, boolean stub, boolean compress)
	{
		displayImage(url, imageView, stub, compress, -1);
	}
	
	public void displayImage(String url, ImageView imageView, boolean stub, boolean compress, int scale)
	{
		if ((imageView == null) || (url == null))
		{
			return;
		}
		imageView.setTag(url);
		String urlKey = url; // mCache keys are urls
		if (compress)
			urlKey += "+compressed";
		Prefs.getString(mContext, "com.velvidor.android.ACCESS_TOKEN");
		Bitmap bitmap = mCache.get(urlKey); // returns Bitmap if exists
		if (bitmap != null)
		{
			// put it in the view
			imageView.setImageBitmap(bitmap);
		}
		else
		{
			// add picture to drawing queue
			addPhotoToQueue(url, imageView, stub, compress, scale); // Add the photo to the queue of photos to download
		}
	}

	private void addPhotoToQueue(String url, ImageView image, boolean stub, boolean compress, int scale)
	{
		queuePhoto(url, image, compress, scale);
	}

	public void clearCache()
	{
		clearMemoryCache();
		clearFileCache();
	}

	public void clearMemoryCache()
	{
	}

	public void clearFileCache()
	{
		File[] files = cacheDir.listFiles();
		for (File f : files)
			f.delete();
	}

	public void stopThread()
	{
		photoLoaderThread.interrupt();
	}

	// task for the queue
	private class PhotoToLoad
	{
		public String url;
		public ImageView imageView;
		boolean compressionNeeded;
		int scale;

		public PhotoToLoad(String url, ImageView imageView, boolean compress, int scale)
		{
			this.url = url;
			this.imageView = imageView;
			this.compressionNeeded = compress;
			this.scale = scale;
		}
	}

	private class PhotosQueue
	{
		private Stack<PhotoToLoad> photosToLoad = new Stack<PhotoToLoad>();

		// removes all instances of this ImageView
		public void Clean(ImageView view)
		{
			synchronized (photosToLoad)
			{
				for (int i = 0; i < photosToLoad.size();)
					if (photosToLoad.get(i).imageView == view)
						photosToLoad.remove(i);
					else
						++i;
			}
		}
	}

	class PhotosLoader extends Thread
	{
		PhotosLoader()
		{
			setPriority(Thread.MAX_PRIORITY);
		}

		@Override
		public void run()
		{
			try
			{
				while (true)
				{
					// thread waits until there are images in the
					// queue to be loaded
					synchronized (photosQueue.photosToLoad)
					{
						if (photosQueue.photosToLoad.size() == 0)
							photosQueue.photosToLoad.wait();
					}
					if (photosQueue.photosToLoad.size() != 0)
					{
						PhotoToLoad photoToLoad;
						synchronized (photosQueue.photosToLoad)
						{
							if (photosQueue.photosToLoad.size() == 0)
								continue;
							photoToLoad = photosQueue.photosToLoad.pop();
						}
						Bitmap bmp = getBitmap(photoToLoad.url, photoToLoad.compressionNeeded, photoToLoad.scale);

						// Create the key in the mCache as a url, with compression info in it.
						String urlKey = photoToLoad.url;
						if (photoToLoad.compressionNeeded)
							urlKey += "+compressed";
						if (bmp != null)
						{
							synchronized (mCache)
							{
								mCache.put(urlKey, bmp);
							}
						}
						Object tag = photoToLoad.imageView.getTag();
						// Make sure we have the right view - thread safety defender
						if ((tag != null) && ((String) tag).equals(photoToLoad.url))
						{
							BitmapDisplayer bmpDisplayer = new BitmapDisplayer(bmp, photoToLoad.imageView);
							((Activity) photoToLoad.imageView.getContext()).runOnUiThread(bmpDisplayer);
						}
					}
					if (Thread.interrupted())
						break;
				}
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	private void queuePhoto(String url, ImageView imageView, boolean compress, int scale)
	{
		// This removes ImageViews from the queue so it can be recycled to load another image
		photosQueue.Clean(imageView);
		PhotoToLoad p = new PhotoToLoad(url, imageView, compress, scale);

		// Synchronized - for thread safety
		synchronized (photosQueue.photosToLoad)
		{
			// Add image to be downloaded
			photosQueue.photosToLoad.push(p);

			// "message" that more images are to be downloaded
			photosQueue.photosToLoad.notifyAll();
		}

		// start thread if it's not started yet
		if (photoLoaderThread.getState() == Thread.State.NEW)
			photoLoaderThread.start();
	}

	public Bitmap getBitmap(String url, boolean compress, int scale)
	{
		File f = url.contains("://") ? new File(cacheDir, String.valueOf(url.hashCode())) : new File(url);
		// Is the bitmap in our cache?
		Bitmap b = decodeFile(f, compress, scale);
		if (b != null)
		{
			Log.d(TAG, "File exists. Do not need to download again.");
			Log.d(TAG, "Filename: " + f.getName() + " at " + f.getAbsolutePath());
			return b;
		}

		try
		{
			// If the bitmap is not the cache, download it
			Bitmap bitmap = null;
			Log.d(TAG, "Downloading:" + url);
			URL imageUrl = new URL(url);
			URLConnection conn = imageUrl.openConnection();

			// Get the access token & add it to the authorization header
			String accessToken = Prefs.getString(mContext, "com.velvidor.android.ACCESS_TOKEN");
			conn.addRequestProperty("Authorization", "Bearer " + accessToken);
			InputStream is = conn.getInputStream();
			OutputStream os = new FileOutputStream(f);
			IoUtils.CopyStream(is, os);
			os.close();
			bitmap = decodeFile(f, compress, scale);
			return bitmap;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
	}

	// decodes image and scales it to reduce memory consumption
	private Bitmap decodeFile(File f, boolean compress, int scale_override)
	{
		Bitmap bitmap = null;
		try
		{
			// decode image size
			int scale;
			if (scale_override != -1)
			{
				scale = scale_override;
			}
			else
			{
				scale = 1;
				if (compress)
				{
					BitmapFactory.Options o = new BitmapFactory.Options();
					o.inJustDecodeBounds = true;
					InputStream bounds = new FileInputStream(f);
					BitmapFactory.decodeStream(bounds, null, o);
					bounds.close();

					// Find the inSampleSize to shrink incoming jpegs,
					// just measuring the physical image.
					int width_tmp = o.outWidth, height_tmp = o.outHeight;
					while (true)
					{
						// Get the next dimensions
						if ((width_tmp / 2 < 120) || (height_tmp / 2 < 90))
						{
							break;
						}
						width_tmp /= 2;
						height_tmp /= 2;
						scale *= 2;
					}
				}
			}
			// decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			InputStream in = new FileInputStream(f);
			bitmap = BitmapFactory.decodeStream(in, null, o2);
			in.close();
			return bitmap;
		}
		catch (IOException e)
		{

		}
		return null;
	}

	// Used to display bitmap in the UI thread
	private class BitmapDisplayer implements Runnable
	{
		Bitmap bitmap;
		ImageView imageView;

		public BitmapDisplayer(Bitmap bitmap, ImageView imageView)
		{
			this.bitmap = bitmap;
			this.imageView = imageView;
		}

		@Override
		public void run()
		{
			if (bitmap != null)
			{
				imageView.setImageBitmap(bitmap);
			}
			else
			{
				imageView.setImageResource(mStubId);
			}
		}
	}
}

/*
 * Shows remote images in ImageViews through a single shared instance. displayImage first checks an
 * in-memory LRU cache keyed by the url, with "+compressed" added when compression is on. On a miss
 * it queues a load, and the inner Queue runs at most 10 AsyncTasks at a time. Each task decodes
 * the image from a file in the app cache directory, first downloading it with a bearer token if
 * the file cannot be decoded. It then caches and shows the bitmap, but only if the view's tag is
 * still that url. The access token is shared state: every load uses the latest non-null token
 * given to displayImage.
 */
package com.velvidor.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.velvidor.android.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Loads images into an <code>ImageView</code>, handling both memory
 * and disk caching.
 */
public class AuthorizedImageLoader {
	
	private static final String TAG = "ImageLoader";
    
    private static AuthorizedImageLoader sInstance;
    
    private Queue manualPhotoQueue;
    
    /**
     * Keys are the url, or the url plus "+compressed". Sizes are counted in bytes through sizeOf.
     */
    private LruCache<String, Bitmap> mCache;
    private File cacheDir;
    private int mStubId;
    /**
     * The token in effect is the last non-null one passed to displayImage. It is read when each
     * task runs, not when the photo is queued.
     */
    private String mAccessToken;
    
    /**
     * The limit is 4 * 1024 * 1024 = 4,194,304 bytes, because sizeOf measures bitmaps in bytes.
     */
    private final static int MEMORY_CACHE_SIZE = 4 * 1024 * 1024;
    
    /**
     * The first call builds the loader with the placeholder drawable. Later calls return that same
     * instance and ignore their context.
     */
    public static AuthorizedImageLoader getInstance(Context context) {
        if (sInstance == null)
            sInstance = new AuthorizedImageLoader(context, R.drawable.placeholder);
        
        return sInstance;
    }
    
    private AuthorizedImageLoader(Context context, int placeholderDrawableID) {
    	
    	this.mStubId = placeholderDrawableID;
    	this.manualPhotoQueue = new Queue();
    	
    	mCache = new LruCache<String, Bitmap>(MEMORY_CACHE_SIZE) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Example: a 360x270 bitmap at 4 bytes per pixel has 1440 row bytes, so it counts
                // as 1440 * 270 = 388,800 bytes. About ten such bitmaps fit in the cache.
                return value.getRowBytes() * value.getHeight();
            }
        };
        
        // make the cache directory in the app's cache storage
        cacheDir = context.getCacheDir();
        if(!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
    }

    /**
     * Shows the placeholder, compresses, and uses -1 as the scale, meaning the sample size is
     * computed from the image bounds.
     */
    public void displayImage(String url, ImageView imageView, String accessToken) {
    	displayImage(url, imageView, true, true, -1, accessToken);
    }
    
    public void displayImage(String url, ImageView imageView, boolean showStub, boolean compress, String accessToken) {
        displayImage(url, imageView, showStub, compress, -1, accessToken);
    }
    
    public void displayImage(String url, ImageView imageView, boolean showStub, boolean compress, int scale, String accessToken) {
    	
        // With a null view or url nothing happens, and the stored token is not updated either.
        if (imageView == null || url == null)
            return;
        
        // A null token keeps the token already stored, so loads that are queued or running still
        // authorize with it.
        if (accessToken != null)
        	this.mAccessToken = accessToken;
        
        // The tag is the value onPostExecute checks. Tagging the view with a new url makes any
        // earlier task for the view drop its result.
        imageView.setTag(url);
        
        String key = url;
        
        // For url u, a compressed request is cached under "u+compressed" and an uncompressed one
        // under "u". The two sizes never overwrite each other.
        if (compress) {
        	key += "+compressed";
        }
        
        Bitmap bitmap = mCache.get(key);
        
        if (bitmap != null) {
        	imageView.setImageBitmap(bitmap);
        	
        	// Load the next one in the queue if it's not empty.
        	this.manualPhotoQueue.restartQueue();
        } else {
        	addPhotoToQueue(url, imageView, showStub, compress, scale);
        }
    }
    
    private void addPhotoToQueue(String url, ImageView imageView, boolean showStub, boolean compress, int scale) {
    	
    	// queuePhoto may start the task at once, and the task's constructor may already show the
    	// placeholder. With showStub false, the view otherwise keeps its current content until the
    	// load ends.
    	queuePhoto(url, imageView, compress, scale);
        if (showStub)
            imageView.setImageResource(mStubId);
    }
    
    public void clearCache() {
        clearMemoryCache();
        clearFileCache();
    }
    
    public void clearMemoryCache() {
    }
    
    /**
     * Deletes every file directly inside the app's cache directory, not only images, because
     * images are written there with no subfolder.
     */
    public void clearFileCache() {
        File[] files = cacheDir.listFiles();
        
        for (File f : files)
            f.delete();
    }
    
    //Task for the queue
    private class PhotoToLoad {
        public String url;
        public ImageView imageView;
        boolean compressionNeeded;
        /**
         * -1 means decodeFile works out the sample size. Any other value is used as given.
         */
        int scale;
        
        public PhotoToLoad(String url, ImageView imageView, boolean compressionNeeded, int scale){
            this.url=url; 
            this.imageView=imageView;
            this.compressionNeeded = compressionNeeded;
            this.scale = scale;
        }
    }
    
	private void queuePhoto(String url, ImageView imageView, boolean compress, int scale) {
	    this.manualPhotoQueue.addToQueue(new PhotoToLoad(url, imageView, compress, scale));
	}
    
	/**
	 * The disk file is named by the decimal hashCode of the url, so the same url always maps to
	 * the same file. A decodable file is returned without any network call.
	 */
	public Bitmap getBitmap(String url, boolean compressionNeeded, int scale, String accessToken) {
		
        String filename = String.valueOf(url.hashCode());
        File f = new File(cacheDir, filename);
        
        // A missing file makes FileInputStream throw. An empty or undecodable file makes
        // decodeStream return null. In both cases the image is downloaded.
        Bitmap bitmap = decodeFile(f, compressionNeeded, scale);
        if (bitmap != null) {
        	return bitmap;
        }
     
        // Otherwise, fetch the image from the Web
        try {
            // Opening the stream creates or truncates the file before the request is sent.
            OutputStream os = new FileOutputStream(f);
            
            //Get response from server
            HttpClient httpclient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(url);
            httpGet.setHeader("Authorization", "Bearer " + accessToken);
            HttpResponse response = httpclient.execute(httpGet);
            
            InputStream is = response.getEntity().getContent();
            
            // The response body goes to disk first, and the bitmap is then decoded from that file.
            // The disk file always holds the full-size bytes, and compression is applied only when
            // decoding.
            IoUtils.CopyStream(is, os);
            os.close();
            
            bitmap = decodeFile(f, compressionNeeded, scale);
            
            return bitmap;            
            
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, network or decode, yields null. onPostExecute then shows the
            // placeholder.
            return null;
        }
     } 
	
	private Bitmap decodeFile(File f, boolean compressionNeeded, int overiddenScale){
        try {
        	
        	int scale;
        	
        	// An explicit scale wins, and the compressionNeeded flag is then ignored.
        	if (overiddenScale != -1) {
        		scale = overiddenScale;
        	} else {
	            BitmapFactory.Options o = new BitmapFactory.Options();
        	
        		if (compressionNeeded) {
		            // A bounds-only decode fills outWidth and outHeight without allocating pixels.
		            o.inJustDecodeBounds = true;
		            InputStream bounds = new FileInputStream(f);
		            BitmapFactory.decodeStream(bounds, null, o);
		            bounds.close();
		            
		            // Find the correct scale value. It should be the power of 2.
		            final int REQUIRED_WIDTH=360;
		            final int REQUIRED_HEIGHT=270;
		            int width_tmp=o.outWidth, height_tmp=o.outHeight;
		            scale=1;
		            // The image is halved while both halves stay at least 360x270. Example:
		            // 1600x1200 becomes 800x600 (scale 2), then 400x300 (scale 4). It stops there
		            // because 200 < 360, so the scale is 4.
		            while(true) {
		                if(width_tmp/2 < REQUIRED_WIDTH || height_tmp/2 < REQUIRED_HEIGHT) {
		                	break;
		                }
		                width_tmp/=2;
		                height_tmp/=2;
		                scale*=2;
		            }
        		} else {
        			// Without compression the image is decoded at full size.
        			scale = 1;
        		}
        	}
            
            //decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize=scale;
            InputStream in = new FileInputStream(f);
            Bitmap bm = BitmapFactory.decodeStream(in, null, o2);
            in.close();
            return bm;
            
        } catch (IOException e) {
        	// Covers both the bounds pass and the full decode. A missing file lands here.
        	return null;
        }
    }
	
	//Task for the queue
	
	private class Queue {
	    /**
	     * Photos wait in the list until they start, head first, with currentlyRunning capped by
	     * maxRunning.
	     */
	    private List<PhotoToLoad> photosToLoad =new ArrayList<PhotoToLoad>();
	    /**
	     * Counts tasks that have started but not reached onPostExecute. It is raised in addToQueue
	     * and restartQueue, and lowered in removeFromQueue.
	     */
	    private int currentlyRunning;
	    private static final int maxRunning = 10;
	    
		/**
		 * Called once by each finished load, whose url has already left the list.
		 */
		public void removeFromQueue(String url) {
			// Frees one slot, then lets restartQueue hand it to at most one waiting photo.
			this.currentlyRunning -= 1;
			
			//Activate the next one in the queue if the queue is not empty
			restartQueue();
		}
			
	    public void restartQueue() {
			if (photosToLoad.size() > 0) {
				// Starts only the head of the list, one photo per call.
				if (this.currentlyRunning < maxRunning) {
					PhotoToLoad photo = photosToLoad.remove(0);
					new ImageLoadAsyncTask(photo.imageView).execute(photo);
				this.currentlyRunning += 1;
				}
			}
		}
		
		public void addToQueue(PhotoToLoad photo) {
			// The photo goes to the tail, but the one started below is the head. The oldest
			// waiting photo runs first, not necessarily this one.
			photosToLoad.add(photo);
			//If the queue is not empty, and if there are less than 10 images running,
			//then start the first one.
			if (photosToLoad.size() > 0) {
				if (this.currentlyRunning < maxRunning) {
					PhotoToLoad ph = photosToLoad.remove(0);
					new ImageLoadAsyncTask(ph.imageView).execute(ph);
					this.currentlyRunning += 1;
				}
			
			}
		}
	}
	
	/**
	 * Runs getBitmap off the UI thread, then applies the result to the view on the UI thread.
	 */
	private class ImageLoadAsyncTask extends AsyncTask<PhotoToLoad, Void, Bitmap> {
	    
	    private ImageView imageView;
	    /**
	     * key is the raw url, compared with the view's tag. cacheKey adds "+compressed" when
	     * needed, matching the key used in displayImage.
	     */
	    private String key;
	    private String cacheKey;
	    
	    public ImageLoadAsyncTask(ImageView imageView) {
	        this.imageView = imageView;
	        
	        BitmapDrawable d = (BitmapDrawable) imageView.getDrawable();
	        
	        // show the placeholder if nothing is displayed yet
	        if ((d == null || d.getBitmap() == null) || imageView.getTag() == null) {
	            this.imageView.setImageResource(mStubId);
	        }
	    }
	    
	    protected Bitmap doInBackground(PhotoToLoad... pls) {
	    	
	    	PhotoToLoad pl = pls[0]; 
	        String key = pl.url;
	        
	        this.key = key;
	        
	        // Reads mAccessToken when the task runs, so a newer token from a later displayImage
	        // call is used.
	        Bitmap bitmap = getBitmap(pl.url, pl.compressionNeeded, pl.scale, mAccessToken);
        	
        	if (pl.compressionNeeded) {
        		key += "+compressed";
        	}
        	this.cacheKey = key;
	        
	        return bitmap;
	    }
	 
	    @Override
	    protected void onPostExecute(Bitmap bitmap) {
	        super.onPostExecute(bitmap);
	        
	        // The view now shows another url, so the result is neither shown nor cached. The slot
	        // is still freed so the queue keeps moving.
	        if (this.imageView.getTag() != this.key) {
	        	manualPhotoQueue.removeFromQueue(this.key);
	        	return;
	        }
	        
	        // The slot is freed before the image is set, which may start the next waiting task.
	        manualPhotoQueue.removeFromQueue(this.key);
	        
	        if (bitmap != null) {
	            this.imageView.setImageBitmap(bitmap);
	            synchronized (mCache) {
	                // Stored under cacheKey, so a later displayImage call with the same url and
	                // compress flag is a memory hit.
	                mCache.put(this.cacheKey, bitmap);
	            }
	        } else {
	            this.imageView.setImageResource(mStubId);
	            // Clearing the tag makes any other task still running for this view discard its
	            // result.
	            this.imageView.setTag(null);
	        }
	    }
	}
	
}

/*
 * Provides one shared Picasso instance whose downloader keeps each fully downloaded image as a
 * file in app storage, named from the URL's hash code. A load first decodes the stored file, and
 * only when that yields nothing does it fetch over HTTP, with up to three attempts. Each download
 * streams its bytes to the file and decodes the bitmap from that file. addToCache writes a bitmap
 * the caller already holds under the same naming, so a later load finds it. with must run before
 * addToCache, because the downloader is created there.
 */
package com.obdarex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import com.obdarex.utils.FileUtils;
import com.squareup.picasso.Downloader;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageLoader {
	private static Picasso sPicasso;
	private static ObdarexImageDownloader mDownloader;
	
    /**
     * Builds the Picasso instance with the caching downloader on the first call and returns that
     * same instance afterwards, so only the context from the first call is kept.
     */
    public static Picasso with(Context context) {
        if (sPicasso == null) {
            Picasso.Builder builder = new Picasso.Builder(context);
            mDownloader = new ObdarexImageDownloader(context);
            builder.downloader(mDownloader);
            
            sPicasso = builder.build();
        }
        
        return sPicasso;
    }
    
    /**
     * Writes bm to the cache file for imageURL so a later load of that URL is served from disk. It
     * needs with to have run first, because mDownloader is only assigned there.
     */
    public static void addToCache(String imageURL, Bitmap bm) {
    	mDownloader.cacheImage(imageURL, bm);
    }
    
    public static class ObdarexImageDownloader implements Downloader
    {
    	private Context mContext;
    	
    	public ObdarexImageDownloader(Context context)
    	{
    		mContext = context;
    	}
    	
		/**
		 * The localCacheOnly flag is not consulted, so a cache miss always leads to a download. It
		 * returns null when the cache and all three attempts give no bitmap.
		 */
		@Override
		public Response load(Uri uri, boolean localCacheOnly)
				throws IOException {
			String url = uri.toString();
			Bitmap bm = get(url);
			
			boolean fromCache = bm != null;
			
			if (!fromCache)
			{
				// try to download 3 times
				for (int i = 0; (bm == null) && (i < 3); i++)
				{
					bm = downloadImage(url);
					// The 100 ms pause comes only between failed attempts, so three failures cost
					// two pauses, about 200 ms plus the request time.
					if ((bm == null) && (i + 1 < 3))
					{
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							// ignore
						}
					}
				}
			}
			
			// fromCache was fixed before downloading, so a downloaded bitmap is reported as not
			// from cache even though it has just been written to disk.
			return (bm == null) ? null : new Response(bm, fromCache);
		}
		
        /**
         * This builds the same "img_" plus hash-code name as createCachedFileName; for example, a
         * URL whose hashCode is -42 maps to "img_-42". Two URLs with equal hash codes share one
         * file.
         */
        public File getCachedFileName(String imageURL) {
        	String fileName = "img_" + imageURL.hashCode();
        	
        	return FileUtils.getOutputMediaFile(mContext, fileName, false);
        }
    
	    private Bitmap downloadImage(String imageURL)
	    {
	    	Bitmap retVal = null;
	
			try 
			{
				URL imageUrl = new URL(imageURL);
				
				HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();				
			    // Connect and read each time out after 5 seconds. Any failure is logged and yields
			    // null, which lets load retry.
			    conn.setConnectTimeout(5000);
			    conn.setReadTimeout(5000);
			    conn.setDoInput(true);
			    conn.connect();
			    
				try
				{
					InputStream is = conn.getInputStream();
					
					// The network stream is copied to the cache file, and the bitmap is decoded
					// from that file rather than from the stream.
					retVal = decodeStream(is, imageURL);
					
					is.close();
				}
				catch(Exception ex)
				{
					Logger.l(ex);
				}
				
				conn.disconnect();
			} 
			catch (Exception e) 
			{
				Logger.l(e);
			}
			
			return retVal;
	    }
	    
	    private Bitmap get(String imageURL) 
	    {
	    	Bitmap retVal = null;
	    	boolean isEmpty = TextUtils.isEmpty(imageURL);
	    	
	    	try
	    	{
	    		if (!isEmpty)
	    		{
	    	    	// Opening a missing cache file throws FileNotFoundException, which the outer
	    	    	// catch swallows, so a cache miss simply returns null.
	    	    	InputStream is = openCacheFileInput(imageURL);
	    	    	
	    	    	if (is != null)
	    	    	{
	    				try
	    				{
	    					retVal = BitmapFactory.decodeStream(is);
	    				}
	    				catch(Exception ex)
	    				{
	    					Logger.l(ex);
	    				}
	    				
	    				is.close();
	    	    	}
	    		}
	    	}
	    	catch(Exception err)
	    	{
	    		// ignore exception
	    	}
	    	
	    	return retVal;
		}
	    
	    private Bitmap decodeStream(InputStream is, String url) 
	    {
	    	Bitmap retVal = null;
	    	
			try
			{
				retVal = cacheImage(url, is);
			}
			catch(Exception ex)
			{
				Logger.l(ex);
			}
			
			return retVal;
	    }
	    
        private File createCachedFileName(String imageURL) {
        	String fileName = "img_" + imageURL.hashCode();
        	
        	return FileUtils.getOutputMediaFile(mContext, fileName);
        }
     
        private FileOutputStream openCacheFileOutput(String url) throws FileNotFoundException {
        	return new FileOutputStream(createCachedFileName(url));
        }
     
        private FileInputStream openCacheFileInput(String url) throws FileNotFoundException {
        	return new FileInputStream(createCachedFileName(url));
        }
        
	    /**
	     * Copies the stream in 4 KB chunks until read returns -1 at end of stream, then reopens
	     * the file to decode it. The caller's stream is closed here.
	     */
	    private Bitmap cacheImage(String url, InputStream is)
	    {
	        byte[] buffer = new byte[4096];
	        Bitmap retVal = null;
	        boolean complete = false;
	    
	        try
	        {
				FileOutputStream out = openCacheFileOutput(url);
				
				if (out != null)
				{
			        try
			        {
				        int n = is.read(buffer);
				        
				        while (n > 0) 
				        {
				            out.write(buffer, 0, n); 
				            n = is.read(buffer);
				        }
				        complete = true;
			        }
			        catch(Exception ex)
			        {
			        	Logger.l(ex);
			        }

			        out.close();
				}
		        
		        is.close();
	        }
	        catch(Exception ex)
	        {
	        	Logger.l(ex);
	        }
	        
	        // A partial write is deleted so a later get cannot decode a truncated file, and the
	        // null result tells load to retry.
	        if (!complete)
	        {
	        	createCachedFileName(url).delete();
	        	return null;
	        }
	        
	        try
	        {
		        FileInputStream in = openCacheFileInput(url);
		        
		        if (in != null)
		        {
		        	retVal = BitmapFactory.decodeStream(in);
		        	
		        	in.close();
		        }
	        }
	        catch(Exception ex)
	        {
	        	Logger.l(ex);
	        }
	        
            return retVal;	        
	    }
	    
	    /**
	     * The URL, not the bitmap, decides the format: PNG only when the URL ends in ".png" in any
	     * letter case, otherwise JPEG, both at quality 100.
	     */
	    private void cacheImage(String url, Bitmap bm)
	    {
	        try
	        {
				FileOutputStream out = openCacheFileOutput(url);
				
				if (url.toLowerCase().endsWith(".png"))
				{
					bm.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				else
				{
					bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
				}
				
				out.close();
	        }
	        catch(Exception ex)
	        {
	        	Logger.l(ex);
	        }
	    }
    }
}

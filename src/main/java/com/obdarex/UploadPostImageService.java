/*
 * A started service that uploads one picture post per start request. It reads the post fields and
 * an image file path from the intent, scales the image and sends it through SetImagePost. While
 * the call runs, a background thread drives a progress notification from elapsed time alone. The
 * call's completion listener shows the completion message and stops the service for that start id.
 * updateNotification and clearNotification are synchronized and share mUploadDone, so the
 * completion message stays the last state shown.
 */
package com.obdarex;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.obdarex.api.APIMethod;
import com.obdarex.api.methods.obdarex.SetImagePost;
import com.obdarex.utils.ImageUtils;
import com.lorlalia.R;

public class UploadPostImageService extends Service {
	public static String EXTRA_OID = "oid";
	public static String EXTRA_PRIVACY = "privacy";
	public static String EXTRA_QUESTION = "question";
	public static String EXTRA_ANSWER_TYPE = "answerType";
	public static String EXTRA_BUBBLES = "bubbles";
	public static String EXTRA_FACEBOOK_SHARE = "facebookShare";

	public static String EXTRA_IMAGE = "image";
	
	private NotificationManager mNotificationManager;
	private NotificationCompat.Builder mBuilder;
	/**
	 * Set once the call completes; it is read and written only inside the synchronized
	 * notification methods.
	 */
	private boolean mUploadDone;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		if (intent != null)
		{
			String oid = intent.getStringExtra(EXTRA_OID);
			int privacy = intent.getIntExtra(EXTRA_PRIVACY, 0);
			String question = intent.getStringExtra(EXTRA_QUESTION);
			boolean shareToFacebook = intent.getBooleanExtra(EXTRA_FACEBOOK_SHARE, false);
			String[] bubbles = intent.getStringArrayExtra(EXTRA_BUBBLES);
			
			String fileName = intent.getStringExtra(EXTRA_IMAGE);
			// Scaled with limits of 600 by 600. If this gives null, no upload or notification
			// starts for this request.
			Bitmap bm = ImageUtils.getScaledImage(fileName, 600, 600);
			if(null != bm)
			{
				SetImagePost method = new SetImagePost(UploadPostImageService.this, 
						bm, oid, privacy, question, 0, bubbles, shareToFacebook);
				method.setListener(new APIMethod.APIMethodListener() {
					
					@Override
					public void onPreCall() {
					}
					
					@Override
					public void onPostCall(APIMethod method) {
						clearNotification();
					    // stopSelf with this start id stops the service only if no later start
					    // request has arrived, so a newer upload is not cut short.
					    stopSelf(startId);						
					}
					
					@Override
					public void onCancelled() {
					}
				});
				method.call();
				
				// Started right after call, the thread runs until the method reports done or
				// cancelled.
				ProgressUpdater progress = new ProgressUpdater(method);
				progress.start();
				
				startNotification();
			}
			
			return 1;
		}
		
		return 0;
	}
	
	private class ProgressUpdater extends Thread
	{
	    int mOldValue;
		private SetImagePost mMethod;
		
		public ProgressUpdater(SetImagePost method)
		{
			mMethod = method;
		}
		
		@Override
		public void run()
		{
			long started = System.currentTimeMillis();
			
			while (!mMethod.isCancelled() && !mMethod.isDone())
			{
				float delayValue = System.currentTimeMillis() - started;
				float delayMax = 4000; // assumed upload duration in ms
				
				float progress = delayValue / delayMax;
				
				// Progress is elapsed time over 4 seconds, capped at 100, whatever the real
				// transfer state; for example, it shows 25 after 1 second and 100 after 4 seconds
				// or more.
				int value = (int)(progress * 100);
				if (value > 100)
				{
					value = 100;
				}
				
				// Only changed values are posted, so there is at most one update per percent step.
				if (value != mOldValue)
				{
					mOldValue = value;
					updateNotification(value);
				}
			}
		}
	}
	
	private void startNotification()
	{
		try
		{
		    mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		    mBuilder = new NotificationCompat.Builder(this);
		    mBuilder.setContentTitle("Picture Upload");
		    mBuilder.setContentText("Upload in progress");
		    mBuilder.setSmallIcon(R.drawable.ic_launcher);
	        mBuilder.setProgress(100, 0, false);
			// Later updates and the completion notice reuse id 0, so each replaces the one shown
			// before.
			mNotificationManager.notify(0, mBuilder.build());
		}
		catch(Exception ex){}
	}
	
	private synchronized void updateNotification(int progress)
	{
		try
		{
		    // A tick that comes after clearNotification would bring the progress back.
		    if (mUploadDone) return;
		    mBuilder.setProgress(100, progress, false);
		    mNotificationManager.notify(0, mBuilder.build());
		}
		catch(Exception ex){}
	}
	
	private synchronized void clearNotification()
	{
		mUploadDone = true;
		try
		{
		    mBuilder.setContentText("Upload complete");
			
		    // A max of zero removes the progress bar and leaves the completion text.
		    mBuilder.setProgress(0, 0, false);
		    mNotificationManager.notify(0, mBuilder.build());
		}
		catch(Exception ex){}
	}
}

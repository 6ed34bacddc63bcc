package com.obdarex.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.obdarex.App;
import com.obdarex.Globals;
import com.obdarex.Pref;
import com.obdarex.api.APIMethod;
import com.obdarex.api.data.GlobalString;
import com.obdarex.api.methods.GetGlobals;
import com.obdarex.api.methods.WakeUp;
import com.obdarex.api.methods.user.UserInit;
import com.obdarex.utils.CancelableThread;
import com.obdarex.utils.Dialogs;
import com.obdarex.utils.NetworkUtils;
import com.obdarex.utils.StringUtils;
import com.facebook.Session;
import com.lorlalia.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Splash screen flow: each resume calls WakeUp, unless the update dialog is already up. The WakeUp
 * response either shows an update dialog or starts InitThread, and no response starts InitThread
 * too. InitThread then opens MainActivity (user init succeeded), WelcomeActivity (no user, or init
 * returned no response), or an error dialog that restarts this activity.
 */
public class SplashActivity extends BaseActivity {

	public static final String EXTRA_NOTIFICATION = "notification";
	public static final String EXTRA_MESSAGE = "message";

	private Dialog mErrorDialog;
	private InitThread mInitThread;
	private boolean mUpdateDialogShown;
	private String mFBScope;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		
		try {
			((App)getApplication()).trackScreen("Splash");
			((App)getApplication()).trackMixpanel("SplashView", new JSONObject());
		}
		catch (Exception e) {}

		//show error message if needed
		String message = getIntent().getStringExtra(EXTRA_MESSAGE);
		if (!StringUtils.isEmpty(message)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(message);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
				}
			});
			mErrorDialog = builder.show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Once the update dialog is up, init waits for its buttons. Coming back from the opened
		// link does not call WakeUp again or show a second dialog.
		if (!mUpdateDialogShown) {
			wakeUp();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		//stop InitThread
		if (mInitThread != null) {
			// A cancelled thread can still finish its waits, but onInitDone checks isCancelled and
			// isPaused, so it never navigates after pause. The next onResume starts over with a
			// fresh WakeUp.
			mInitThread.cancel();
			mInitThread = null;
		}

		//dismiss error dialog
		if (mErrorDialog != null) {
			mErrorDialog.dismiss();
			mErrorDialog = null;
		}
	}

	private void wakeUp() {
		WakeUp method = new WakeUp(this);
		method.setListener(new APIMethod.APIMethodListener() {
			@Override
			public void onPreCall() {
			}

			@Override
			public void onPostCall(APIMethod method) {
				WakeUp.WakeUpResponse response = ((WakeUp)method).getResponse();
				if (response != null) {
					//save fb scope
					mFBScope = response.getFacebookScope();

					//process hashes
					updateHashes(response.getHashes());

					//process base URL
					String baseURL = response.getBaseURL();
					if (!TextUtils.isEmpty(baseURL)) {
						APIMethod.updateBaseURL(baseURL);
					}

					//save profile and video URL
					String profileURL = response.getProfileURL();
					if (!StringUtils.isEmpty(profileURL)) {
						Pref.setPrefString("profile_url", profileURL);
					}
					String videoURL = response.getVideoURL();
					if (!StringUtils.isEmpty(videoURL)) {
						Pref.setPrefString("video_url", videoURL);
					}

					//handle response actions
					processResponseActions(response);
				} else if (!isPaused() && mInitThread == null) {
					// no answer after the retries: init runs without a scope and ends in the error dialog
					mInitThread = new InitThread();
					mInitThread.start();
				}
			}

			@Override
			public void onCancelled() {
			}
		});
		method.call();
	}

	private void processResponseActions(WakeUp.WakeUpResponse response) {
		response.shoudlClearClientCache();

		//show update dialog
		if (!showUpdateDialog(response)) {
			//do initialization
			if (!isPaused() && mInitThread == null) {
				mInitThread = new InitThread();
				mInitThread.start();
			}
		} else {
			//dialog shown, won't do anything
			mUpdateDialogShown = true;
		}
	}

	/**
	 * Returns true only when a dialog was really shown. When paused, or when the message is empty,
	 * it returns false; the caller then starts init right away unless paused, in which case the
	 * next resume calls WakeUp again, or unless an earlier WakeUp already started it.
	 */
	private boolean showUpdateDialog(WakeUp.WakeUpResponse response) {
		boolean result = false;
		if (!isPaused()) {
			String message = response.getMessage();
			if (!StringUtils.isEmpty(message)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setCancelable(false);  //don't use back key to close popup
				builder.setMessage(message);
				String[] downloadData = response.getDownloadButton();
				if (downloadData != null) {
					// Each button array is {label, value}. A non-empty value is opened as a URI;
					// an empty one continues init (see UpdateDialogAction).
					builder.setPositiveButton(downloadData[0], new UpdateDialogAction(downloadData[1]));
				}
				String[] skipData = response.getSkipButton();
				if (skipData != null) {
					builder.setNegativeButton(skipData[0], new UpdateDialogAction(skipData[1]));
				}
				builder.show();

				result = true;
			}
		}
		return result;
	}

	private void updateHashes(HashMap<String, String> hashes) {
		// The flag is set before the background load runs. Every later start compares hashes even
		// if this first load fails.
		boolean loadAll = !Pref.getPrefBoolean("load_globals_from_cache");
		if (loadAll) {
			//no cache, just request everything
			Pref.setPrefBoolean("load_globals_from_cache", true);  //now it's processed once cache exists
			final ArrayList<String> allHashes = new ArrayList<String>();
			// On the first run every type the server lists is fetched, whatever its hash.
			for (String type : hashes.keySet()) {
				allHashes.add(type);
			}

			//read cache
			new Thread(new Runnable() {
				@Override
				public void run() {
					GetGlobals method = new GetGlobals(getApplicationContext(), allHashes);

					//read from cache, in background
					method.readCache(getApplicationContext());

					//handle cached data
					ArrayList<GetGlobals.GlobalsStringsResult> gloabls = method.getStrings();
					// Cached strings are applied first, from this background thread, so lists are
					// filled before the server answers. The server result then overwrites them.
					handleGlobalsResponse(gloabls);

					//load from server
					getUpdatedGlobals(allHashes);
				}
			}).start();
		}
		else {
			//check which hashes changed since last app start
			ArrayList<String> updateHashes = new ArrayList<String>();
			for (String type : hashes.keySet()) {
				String hash = hashes.get(type);

				//check if is updated
				String cachedHash = Pref.getPrefString("hash_" + type);
				// A type is refetched when it has no stored hash or its hash differs. Types stored
				// locally but missing from the response are left alone.
				if (TextUtils.isEmpty(cachedHash) || !cachedHash.equals(hash)) {
					updateHashes.add(type);
				}
			}

			//don't do request for nothing
			if (!updateHashes.isEmpty()) {
				getUpdatedGlobals(updateHashes);
			}
		}
	}

	private void getUpdatedGlobals(ArrayList<String> updateHashes) {
		GetGlobals method = new GetGlobals(getApplicationContext(), updateHashes);
		method.setListener(new APIMethod.APIMethodListener() {
			@Override
			public void onPreCall() {
			}

			@Override
			public void onPostCall(APIMethod method) {
				ArrayList<GetGlobals.GlobalsStringsResult> gloabls = ((GetGlobals)method).getStrings();
				handleGlobalsResponse(gloabls);
			}

			@Override
			public void onCancelled() {
			}
		});
		method.call();
	}

	private void handleGlobalsResponse(ArrayList<GetGlobals.GlobalsStringsResult> gloabls) {
		// Expects a non-null list; an empty one changes nothing.
		if (!gloabls.isEmpty()) {
			//update globals
			String[] updatedTypes = new String[gloabls.size()];
			// Parallel arrays: updatedTypes[i] names the type whose strings are strings[i].
			ArrayList<GlobalString>[] strings = new ArrayList[gloabls.size()];
			for (int i = 0; i < updatedTypes.length; i++) {
				updatedTypes[i] = gloabls.get(i).mType;
				strings[i] = gloabls.get(i).mStrings;
			}
			Globals.getInstance().updateLists(updatedTypes, strings);

			//save hashes to cache
			for (GetGlobals.GlobalsStringsResult gsr : gloabls) {
				// A hash is stored only for types just applied. An unchanged server hash then
				// skips that type on the next start.
				Pref.setPrefString("hash_" + gsr.mType, gsr.mHash);
			}

			// Load icons
			for (GetGlobals.GlobalsStringsResult gsr : gloabls) {
				for (GlobalString gs : gsr.mStrings) {
					if (gs.isURL()){
						Globals.getInstance().getGlobalIcon(gs.mValue);
					}
				}
			}
		}
	}

	private class UpdateDialogAction implements DialogInterface.OnClickListener {
		private String mValue;

		public UpdateDialogAction(String value) {
			mValue = value;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// An empty button value means "skip": init continues in place of opening a link.
			if (!TextUtils.isEmpty(mValue)) {
				Intent intent = new Intent("android.intent.action.VIEW");
				intent.setData(Uri.parse(mValue));
				startActivity(intent);

				// The splash closes after handing off the URI, so returning does not resume the
				// splash.
				finish();
			}
			else {
				mInitThread = new InitThread();
				mInitThread.start();
			}
		}
	}

	/**
	 * Class to perform initialization.
	 * At the end startMainActivity or startWelcomeActivity is called, or an error message is shown.
	 */
	private class InitThread extends CancelableThread {
		private static final long MIN_SHOW_TIME = 2000;    //show splash at least 2s

		private boolean mDone;
		private boolean mNetworkError;
		private UserInit.UserInitResponse mUserInitResponse;

		@Override
		public void run() {
			//mark start time
			long startTime = System.currentTimeMillis();

			//perform user init
			int loginType = -1;
			String userId = null;
			String userToken = null;

			//check obdarex user
			if (!StringUtils.isEmpty(Pref.getPrefString("obdarex_user_id"))) {
				loginType = 1;
				userId = Pref.getPrefString("obdarex_user_id");
				userToken = Pref.getPrefString("obdarex_user_token");
			}
			//check fb user
			else if (!StringUtils.isEmpty(Pref.getPrefString("fb_user_id"))) {
				//retrieve session from cache if needed
				if (Session.getActiveSession() == null) {
					Session.openActiveSessionFromCache(getApplicationContext());
				}

				//check if session is open
				if (Session.getActiveSession() != null) {
					loginType = 0;
					userId = Pref.getPrefString("fb_user_id");
					userToken = Session.getActiveSession().getAccessToken();
				}
			}

			//if user logged in we can call init
			if (-1 != loginType) {
				initUser(loginType, userId, userToken);
			}

			//before we continue we wait a min amount of time
			waitMinShowTime(startTime);

			//check if init was done
			if (mUserInitResponse != null) {
				//we have result and can start MainActivity
				onInitDone();
			}
			else {
				//we have to move to SignUp flow.
				//before we start we need to wait for fb scope.
				long startWaitTime = System.currentTimeMillis();
				// mFBScope is set only by the WakeUp response on the UI thread. This polls every
				// 500 ms for up to 10 s. Worst case with a stalled init: about 20 s plus 10 s.
				final long WAIT_FOR_FB_SCOPE = 10000;
				while (TextUtils.isEmpty(mFBScope) && System.currentTimeMillis() - startWaitTime < WAIT_FOR_FB_SCOPE) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
					}
				}

				//make sure we can continue
				if (TextUtils.isEmpty(mFBScope)) {
					// Without a scope sign-up cannot continue. The error dialog relaunches the
					// splash in a cleared task, starting the whole sequence over.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (!isPaused()) {
								Dialogs.showDefaultErrorMessage(SplashActivity.this, new Runnable() {
									@Override
									public void run() {
										Intent intent = new Intent(SplashActivity.this, SplashActivity.class);
										intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
										intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(intent);
										finish();
										overridePendingTransition(0, 0);
									}
								});
							}
						}
					});
				}
				else {
					//we have result and can start WelcomeActivity
					onInitDone();	
				}				
			}
		}

		private void onInitDone() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!isPaused() && !isCancelled()) {
						if (mUserInitResponse != null) {
							startMainActivity();
						}
						else {
							// mNetworkError is set only when initUser timed out. If no login was
							// tried, device connectivity alone decides between the error and
							// WelcomeActivity.
							if (mNetworkError || !NetworkUtils.isNetworkAvail(getApplicationContext())) {
								Dialogs.showDefaultErrorMessage(SplashActivity.this, new Runnable() {
									@Override
									public void run() {
										Intent intent = new Intent(SplashActivity.this, SplashActivity.class);
										intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
										intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(intent);
										finish();
										overridePendingTransition(0, 0);
									}
								});
							}
							else {
								startWelcomeActivity(mFBScope);
							}
						}
					}
				}
			});
		}

		private void initUser(int loginType, String userId, String userToken) {
			UserInit method = new UserInit(SplashActivity.this, loginType, userId, userToken);
			method.setListener(new APIMethod.APIMethodListener() {
				@Override
				public void onPreCall() {
				}

				@Override
				public void onPostCall(APIMethod method) {
					// mDone is set even when the response is null, which ends the wait. A null
					// response leads to the sign-up path.
					mDone = true;
					mUserInitResponse = ((UserInit)method).getResponse();
				}

				@Override
				public void onCancelled() {
				}
			}); 
			method.call();

			//we have to block thread until init was done
			long waitStartTime = System.currentTimeMillis();
			final long MAX_WAIT_TIME = 20000;  //no response after 20s? Just exit..
			// Polls every 300 ms for up to 20 s; the request itself runs asynchronously.
			while (!mDone && (System.currentTimeMillis() - waitStartTime) < MAX_WAIT_TIME) {
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
				}
			}

			//if no reponse was received we just exit.
			if (!mDone) {
				// After a timeout the request is cancelled and the failure is reported as a
				// network error.
				mNetworkError = true;
				method.cancel();
			}
		}

		private void waitMinShowTime(long startTime) {
			// Example: init took 500 ms, so the splash sleeps another 1500 ms. Past 2000 ms there
			// is no extra wait.
			long delta = System.currentTimeMillis() - startTime;
			if (delta < MIN_SHOW_TIME) {
				try { Thread.sleep(MIN_SHOW_TIME - delta); } catch (InterruptedException e) {}
			}
		}

		private void startWelcomeActivity(String fbScope) {
			Intent intent = new Intent(SplashActivity.this, WelcomeActivity.class);
			intent.putExtra("fb_scope", fbScope);
			startActivity(intent);
			finish();
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}

		private void startMainActivity() {
			//save init response
			((App)getApplication()).setObject("init_response", mUserInitResponse);

			//save user data
			String userId = mUserInitResponse.getObdarexId();
			if (!StringUtils.isEmpty(userId)) {
				Pref.setPrefString("obdarex_user_id", userId);
			}
			String userToken = mUserInitResponse.getObdarexToken();
			if (!StringUtils.isEmpty(userToken)) {
				Pref.setPrefString("obdarex_user_token", userToken);
			}

			//start main activity
			Intent intent = new Intent(SplashActivity.this, MainActivity.class);
			// Forwards the notification extra unchanged. The cast selects the Parcelable overload
			// of putExtra.
			intent.putExtra("notification", (Parcelable) getIntent().getParcelableExtra("notification"));
			startActivity(intent);
			finish();
		}
	}
}

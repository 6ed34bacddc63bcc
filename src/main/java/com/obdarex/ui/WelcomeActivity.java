/*
 * Runs the login screen: tapping start first requires acceptance on an approval layer, remembered
 * in preferences, and then SignUpTask opens a Facebook session and fetches the user's id with a me
 * request. onConnectDone sends that id and the session's access token to the UserInit API call. A
 * successful init response is stored on the App object, its id and token are saved to preferences,
 * a GetUser call is started to attach analytics properties, and MainActivity replaces this screen.
 * Failures show an error dialog that restarts this activity on a cleared task. mPendingInit holds
 * an init result that arrived while paused until onResume, and onDestroy cancels mSignUpTask so
 * late callbacks do nothing.
 */
package com.obdarex.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdarex.App;
import com.obdarex.Logger;
import com.obdarex.Pref;
import com.obdarex.api.APIMethod;
import com.obdarex.api.data.ObdarexUser;
import com.obdarex.api.methods.user.GetUser;
import com.obdarex.api.methods.user.UserInit;
import com.obdarex.utils.AppUtils;
import com.obdarex.utils.Dialogs;
import com.obdarex.utils.FontUtils;
import com.obdarex.utils.SafeOnClickListener;
import com.obdarex.utils.StringUtils;
import com.obdarex.utils.ViewUtils;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.lorlalia.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class WelcomeActivity extends BaseActivity {

	/**
	 * Replaced on each connect that passes the approval check; onDestroy cancels it and drops the
	 * reference.
	 */
	private SignUpTask mSignUpTask; // can be null
	/**
	 * Set only when UserInit finishes while the activity is paused; onResume consumes it.
	 */
	private UserInit mPendingInit; // can be null
	/**
	 * Holds a comma-separated permission list: "email,public_profile" becomes two permissions, and
	 * an absent or empty extra requests none.
	 */
	public static final String EXTRA_FB_SCOPE = "fb_scope";
	private View mApproveLayer;
	private View mLoading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_welcome);
		resizeLayout();
		
		mApproveLayer = findViewById(R.id.approve);
		
		mLoading = findViewById(R.id.loading);
		// The loading overlay takes every click, so views beneath it can't be tapped while sign-in
		// runs.
		mLoading.setOnClickListener(new SafeOnClickListener() {
			@Override
			public void handleOnClick(View v) {
				// don't do anything
			}
		});
		
		ViewGroup v = (ViewGroup)findViewById(R.id.start);
		FontUtils.setFontForChilds(v,FontUtils.Font.SEMI_BOLD);
		v.setOnClickListener(new SafeOnClickListener() {
			@Override
			public void handleOnClick(View v) {
				connect();
			}
		});
		
		TextView tv2 = (TextView)findViewById(R.id.watch_the_video);
		tv2.setTypeface(FontUtils.getFont(this,FontUtils.Font.REGULAR));
		tv2.setOnClickListener(new SafeOnClickListener() {
			@Override
			public void handleOnClick(View v) {
				// Nothing happens when the stored URL is empty, and a failed launch, such as no
				// app able to open it, is only logged.
				String url = Pref.getPrefString("video_url");
				if(!StringUtils.isEmpty(url)) {
					try{
						Intent i = new Intent(Intent.ACTION_VIEW)
						.setData(Uri.parse(url));
						startActivity(i);	
					} catch(Exception e) {
						Logger.l(e);
					}
				}
			}
		});
		
		View footer = findViewById(R.id.footer);
		footer.setOnClickListener(new SafeOnClickListener() {
			@Override
			public void handleOnClick(View v) {
				// don't do anything
			}
		});

		((App)getApplication()).trackScreen("Login");
	}

	@Override
	public void onResume() {
		super.onResume();
		if(mPendingInit != null) {
			// Cleared before handling so the same result is never handled on a later resume.
			UserInit pending = mPendingInit;
			mPendingInit = null;
			handleInitResult(pending);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.l("WelcomeActivity onDestroy");
		showProgress(false);
		if(mSignUpTask != null) {
			// Cancelling only sets a flag: the session and request keep running, but their
			// callbacks skip the result.
			mSignUpTask.cancel();
			mSignUpTask = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.l("onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards the login result to the active session so its status callback fires; without
		// this a login finished in another activity never completes.
		if(Session.getActiveSession() != null)
			Session.getActiveSession().onActivityResult(this, requestCode,
					resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Back closes the approval layer first; only a second press leaves the screen.
		if(mApproveLayer.getVisibility() == View.VISIBLE)
			mApproveLayer.setVisibility(View.GONE);
		else
			super.onBackPressed();
	}
	
	private void resizeLayout() {
		ViewUtils.getScreenSize(this);

		TextView tv = (TextView)findViewById(R.id.logo_text);
		tv.setTypeface(FontUtils.getFont(this,FontUtils.Font.REGULAR));
	}

	private void connect() {
		// False until the user taps OK on the approval layer, which stores true and calls connect
		// again so this check passes.
		boolean confirm = Pref.getPrefBoolean("approved_facebook");
		if(!confirm) {
			showApproveLayer();
		} else {
			// Analytics errors are swallowed so they never stop the login.
			try{((App)getApplication()).trackMixpanel("LoginStart",new JSONObject());} catch(Exception e) {}
			mSignUpTask = new SignUpTask();
			mSignUpTask.connect();
		}
	}

	private void showApproveLayer() {
		mApproveLayer.setVisibility(View.VISIBLE);
		// Swallows clicks so the start button beneath the layer can't be reached.
		mApproveLayer.setOnClickListener(new SafeOnClickListener() {
			@Override
			public void handleOnClick(View v) {
				// don't do anything
			}
		});
		TextView tv = (TextView)mApproveLayer.findViewById(R.id.never_publish);
		tv.setTypeface(FontUtils.getFont(WelcomeActivity.this,FontUtils.Font.SEMI_BOLD));

		TextView cancel = (TextView)mApproveLayer.findViewById(R.id.cancel);
		cancel.setTypeface(FontUtils.getFont(WelcomeActivity.this,FontUtils.Font.BOLD));
		cancel.setOnClickListener(new SafeOnClickListener() {
			@Override
			public void handleOnClick(View v) {
				mApproveLayer.setVisibility(View.GONE);
			}
		});
		TextView ok = (TextView)mApproveLayer.findViewById(R.id.ok);
		ok.setTypeface(FontUtils.getFont(WelcomeActivity.this,FontUtils.Font.BOLD));
		ok.setOnClickListener(new SafeOnClickListener() {
			@Override
			public void handleOnClick(View v) {
				mApproveLayer.setVisibility(View.GONE);
				Pref.setPrefBoolean("approved_facebook",true);
				connect();
			}
		});
	}

	private void showProgress(boolean show) {
		Logger.l("showProgress: " + show);
		mLoading.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	private void showSignUpError() {
		try{
			JSONObject props = new JSONObject();
			props.put("Success", false);
			((App)getApplication()).trackMixpanel("LoginEnd", props);
		} catch (Exception e) {}

		showProgress(false);
		// The dialog's action restarts this activity on a cleared task with no transition,
		// discarding all sign-in state.
		Dialogs.showDefaultErrorMessage(this,new Runnable() {
			@Override
			public void run() {
				Intent i = new Intent(WelcomeActivity.this,
						WelcomeActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				finish();
				overridePendingTransition(0,0);		}
		});
	}

	/**
	 * Drives one login attempt; both its session callback and its me-request callback check
	 * mCancelled before acting.
	 */
	private class SignUpTask {

		private Request mGetUserRequest; // can be null
		private Session.StatusCallback mSessionCallback;
		/**
		 * Set once by cancel and never reset, so a cancelled task stays inert.
		 */
		private boolean mCancelled;

		public SignUpTask() {
		}

		public void cancel() {
			Logger.l("cancel signup task");
			mCancelled = true;
		}

		public void connect() {
			mSessionCallback = new Session.StatusCallback() {

				@Override
				public void call(Session session, SessionState state,
						Exception e) {
					Logger.l("call: " + session + ", state=" + state + ",e=" + e);
					// An opened session fetches user details; a user-cancelled login just hides
					// the progress, any other exception shows the error dialog, and other states
					// without an exception are ignored.
					if(!mCancelled) {
						if (session != null && session.isOpened()) {
							getUserDetails(session);
						} else if(e != null) {
							if (!(e instanceof FacebookOperationCanceledException)) {
								showSignUpError();
							} else {
								showProgress(false);
							}
						}
					} else {
						Logger.l("cancelled");
					}
				}
			};

			boolean useDialogSignup = false;
			Pref.setPrefBoolean("use_dialog_signup",false);
			if(!useDialogSignup) {
				if(!AppUtils.isAppExists(getApplicationContext(),"com.facebook.katana")) {
					// Facebook app not installed
				} else {
					// Facebook app installed
				}
			}

			List<String> permissions = new ArrayList<String>();
			String scope = getIntent().getStringExtra(EXTRA_FB_SCOPE);
			if(!TextUtils.isEmpty(scope)) {
				// Split without trimming, so "email, x" keeps the leading space in " x".
				String[] permissionsArray = scope.split(",");
				permissions = Arrays.asList(permissionsArray);
			}
			// Passing true lets the SDK show its login UI; results come back through
			// onActivityResult.
			Session.openActiveSession(WelcomeActivity.this, true, permissions,
					mSessionCallback);
		}

		private void getUserDetails(final Session session) {
			Logger.l("getUserDetails");

			// Shown here, hidden again by showSignUpError, onDestroy or a user-cancelled login.
			showProgress(true);
			try {
				mGetUserRequest = Request.newMeRequest(session, new Request.GraphUserCallback() {

					@Override
					public void onCompleted(GraphUser user, Response response) {
						// get Me request
						if(!mCancelled) {
							FacebookRequestError error = response.getError();
							// A request error and a missing or empty user id both end in the error
							// dialog.
							if(error != null) {
								showSignUpError();
							} else {
								String fbUserId = null;
								if(user != null)
									fbUserId = user.getId();
								if(!TextUtils.isEmpty(fbUserId)) {
									// The id is kept in preferences and sent with the active
									// session's current access token.
									Pref.setPrefString("fb_user_id", fbUserId);
									onConnectDone(fbUserId,Session.getActiveSession().getAccessToken());
								} else {
									showSignUpError();
								}
							}
						} 
					}
				});

				mGetUserRequest.executeAsync();
			} catch(Exception e) {
				Logger.l(e);
				showSignUpError();
			}
		}
	}

	private void onConnectDone(String fbUserId, String fbAccessToken) {
		try{
			JSONObject props = new JSONObject();
			props.put("Success", true);
			((App)getApplication()).trackMixpanel("LoginEnd", props);
		} catch (Exception e) {}
		// Reports a successful login to analytics before the server init call.
		final UserInit userInit = new UserInit(this,0,fbUserId,fbAccessToken);
		userInit.setListener(new APIMethod.APIMethodListener() {
			@Override
			public void onPreCall() {
			}
			@Override
			public void onPostCall(APIMethod method) {
				// While paused, the result is kept and handled when the screen resumes.
				if(!isPaused())
					handleInitResult((UserInit)method);
				else
					mPendingInit = (UserInit)method;
			}
			@Override
			public void onCancelled() {
			}					
		});
		userInit.call();	
	}

	private void handleInitResult(UserInit method) {
		// A null response means the init call failed.
		if(method.getResponse() != null)
			startMainActivity(method.getResponse());
		else
			showSignUpError();
	}
	
	private void startMainActivity(UserInit.UserInitResponse userInitResponse) {
		((App)getApplication()).setObject("init_response",userInitResponse);
		// An empty id or token leaves any earlier value in preferences unchanged.
		String obdarexUserId = userInitResponse.getObdarexId();
		if(!StringUtils.isEmpty(obdarexUserId))
			Pref.setPrefString("obdarex_user_id",obdarexUserId);
		String obdarexUserToken = userInitResponse.getObdarexToken();
		if(!StringUtils.isEmpty(obdarexUserToken))
			Pref.setPrefString("obdarex_user_token",obdarexUserToken);
		
		// Started without waiting; MainActivity opens at once and this callback may finish after
		// this screen is gone.
		bindSuperPropsToUser(userInitResponse);
		
		Intent i = new Intent(WelcomeActivity.this,
				MainActivity.class);
		startActivity(i);
		finish();
		overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
	}

	private void bindSuperPropsToUser(final UserInit.UserInitResponse userInitResponse) {
		// Uses the id from the init response; call errors are ignored and only a successful result
		// sets analytics properties.
		GetUser getUserApi = new GetUser(this,userInitResponse.getObdarexId());
		getUserApi.setListener(new APIMethod.APIMethodListener() {
			@Override
			public void onPreCall() {}
			@Override
			public void onPostCall(APIMethod method) {
				if(!method.hasError()) {
					ObdarexUser obdarexUser = ((GetUser)method).getUser();
					((App)getApplicationContext()).trackMixpanelSuperProps(obdarexUser,userInitResponse.getGender());
				}
			}
			@Override
			public void onCancelled() {}
		});
		getUserApi.call();
	}
}

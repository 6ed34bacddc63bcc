package com.obdarex.api;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import com.obdarex.App;
import com.obdarex.Logger;
import com.obdarex.api.methods.obdarex.SetImagePost;
import com.obdarex.api.methods.obdarex.SetImageShare;
import com.obdarex.api.methods.user.SetProfileImage;
import com.obdarex.ui.SplashActivity;
import com.obdarex.utils.VersionUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each subclass supplies the path, request type and parsing for one endpoint. An instance tracks
 * its own retry count, cancel state and response.
 */
public abstract class APIMethod {

	/**
	 * Run server in debug
	 */
	public static final boolean DEBUG = false;

	/**
	 * Run server in staging
	 */
	public static final boolean STAGING = false;

	/**
	 * API Listener
	 */
	public interface APIMethodListener {
		/**
		 * Called before call is sent
		 */
		public void onPreCall();
		
		/**
		 * Called when complete
		 */
		public void onPostCall(APIMethod method);
		
		public void onCancelled();
	}

	/**
	 * Progress listener for upload
	 */
	public interface APIMethodProgressListener {
		public void onProgressUpdated(float progress);
	}

	private static final String SERVER_DEBUG = "10.171.198.44:8003";
	
	private static final String SERVER_PROD = "services.api.example";
	
	private static final String SERVER = DEBUG ? SERVER_DEBUG : SERVER_PROD;
	
	private static final boolean USE_SSL = true;
	
	private static final String CONTENT_TYPE = "application/json";

	private static final String HTTP_PROTOCOL = USE_SSL ? "https" : "http";
	
	protected static final int REQUEST_GET = 0;
	protected static final int REQUEST_POST = 1;
	protected static final int REQUEST_PUT = 2;
	protected static final int REQUEST_DELETE = 4;

	protected static String URL_BASE = HTTP_PROTOCOL + "://" + SERVER + "/api.v1";

	/**
	 * Update base URL 
	 * @param baseURL
	 */
	public static void updateBaseURL(String baseURL) {
		// Only calls made after this pick up the new base.
		URL_BASE = baseURL;
	}

	private APIMethodListener mListener;
	private APIMethodProgressListener mProgressListener;
	
	private boolean mCacheOnly;
	private boolean mCacheable;
	private boolean mCancelled;
	private boolean mDone;
	private Context mContext;
	private JSONObject mParams;
	private JSONObject mResponse;
	private RequestParams mRequestParams;
	private int mRetryCount;
	private ProgressDialog mProgress;

	/**
	 * One client is shared by all methods, so timeouts and cancellation affect every call.
	 */
	private static AsyncHttpClient sClient = getClient();
	private static long sRestart403Time;
	/** Handlers of calls in flight: the library's own handler holds them only weakly. */
	private static final java.util.Set<APIResponseHandler> sPending = java.util.Collections.synchronizedSet(new java.util.HashSet<APIResponseHandler>());

	/**
	 * Initialize method
	 * @param context
	 */
	public APIMethod(Context context) {
		mContext = context;
		mParams = new JSONObject();
		mResponse = new JSONObject();
		mRequestParams = new RequestParams();
	}

	/**
	 * Get resource path
	 * @return
	 */
	protected abstract String getPath();
	
	/**
	 * Get request type (REQUEST_GET | REQUEST_POST | REQUEST_PUT | REQUEST_DELETE)
	 * @return
	 */
	protected abstract int getRequestType();

	/**
	 * Parse response
	 * @param response
	 */
	protected abstract boolean parse(JSONObject response) throws JSONException;

	/**
	 * Call the method
	 */
	public void call() {
		if (mListener != null) mListener.onPreCall();
		
		// The timeout is set on the client shared by every method. Image uploads get 80 s and
		// everything else 10 s, and the setting holds for later requests until the next call
		// changes it.
		if (this instanceof SetImageShare 
				|| this instanceof SetImagePost
				|| this instanceof SetProfileImage) {
			sClient.setTimeout(80000);
		} else {
			sClient.setTimeout(10000);
		}

		String path = getPath();
		String url = URL_BASE;
		// Absolute paths are used unchanged. Relative ones get a "t" timestamp so every request
		// URL is distinct, for example "/user?id=5" becomes URL_BASE + "/user?id=5&t=12345".
		if (path.startsWith("http")) {
			url = path;
		} else {
			url += path + (path.contains("?") ? "&" : "?") + "t=" + System.currentTimeMillis();
		}
		
		
		Logger.l(getRequestTypeName() + ": " + url);
		
		// This must run before mParams is serialized below, or the defaults would be missing from
		// the body.
		addDefaultParams();
		
		String params = mParams.toString();
		
		if (!(this instanceof SetProfileImage)) Logger.l("params: " + params);
		
		if (TextUtils.isEmpty(url)) {
			if (mListener != null)  mListener.onPostCall(this);
			return;
		}

		//Skip the network when only cached data is wanted
		if (!mCacheOnly) {
			try {
				StringEntity entity = new StringEntity(params, "utf-8");
				Header[] headers = getHeaders();
				for (int i = 0; i < headers.length; i++) {
					Logger.l("header: " + headers[i].getName() + "=" + headers[i].getValue());
				}
				
				// GET carries mRequestParams as the query. POST and PUT send the JSON built from
				// mParams, and DELETE sends neither. Any other type sends nothing and the listener
				// is never completed.
				switch (getRequestType()) {
					case REQUEST_GET:
						sClient.get(mContext, url, getHeaders(), mRequestParams, new APIResponseHandler());
						break;
						
					case REQUEST_POST:
						sClient.post(mContext, url, getHeaders(), entity, CONTENT_TYPE, new APIResponseHandler());
						break;
	
					case REQUEST_PUT:
						sClient.put(mContext, url, getHeaders(), entity, CONTENT_TYPE, new APIResponseHandler());
						break;
	
					case REQUEST_DELETE:
						sClient.delete(mContext, url, headers, new APIResponseHandler());
						break;
	
					default:
						break;
				}
			} catch (UnsupportedEncodingException e) {
				Logger.l(e);
			}
		}
	}

	/**
	 * Set listener (onPreCall, onPostCall, onCancelled)
	 * @param listener
	 */
	public void setListener(APIMethodListener listener) {
		mListener = listener;
	}
	
	/**
	 * Set progress updates listener
	 * @param listener
	 */
	public void setProgressListener(APIMethodProgressListener listener) {
		mProgressListener = listener;
	}

	/**
	 * Cancel the request
	 */
	public void cancel() {
		if (mListener != null ) {
			mListener.onCancelled();
		}
		if (mProgress != null) mProgress.dismiss();
		
		mCancelled = true;
		//abort underlying HTTP request if any
		try {
			Logger.l("try to abort request");
			// cancelRequests stops all requests the shared client holds for this context, not only
			// this one.
			sClient.cancelRequests(mContext, true);
		} catch (Exception e) {
			Logger.l(e);
		}
	}
	
	/**
	 * Return true if call was cancelled
	 * @return
	 */
	public boolean isCancelled() {
		return mCancelled;
	}
	
	public boolean isCacheable() {
		return mCacheable;
	}

	/**
	 * Set the call as cacheable
	 */
	public void setCacheable() {
		mCacheable = true;
	}
	
	/**
	 * Indicate the API call will only use cache
	 * @param cacheOnly
	 */
	public void setCacheOnly(boolean cacheOnly) {
		mCacheOnly = cacheOnly;
	}

	/**
	 * Return true if API call result in error, or no reponse data
	 * @return
	 */
	public boolean hasError() {
		// Errors are a null response after retries run out, or a non-null "errorCode" in the
		// response.
		return mResponse == null || (mResponse.has("errorCode") && !mResponse.isNull("errorCode"));
	}

	/**
	 * @return
	 */
	public int getErrorCode() {
		return mResponse == null ? 0 : mResponse.optInt("errorCode");
	}

	/**
	 * @return
	 */
	public String getMessageBody() {
		return mResponse == null ? "" : mResponse.optString("messageBody");
	}

	/**
	 * @return
	 */
	public String getMessageHeader() {
		return mResponse.optString("messageHeader");
	}

	/**
	 * @return
	 */
	public int getMessageType() {
		return mResponse.optInt("messageType");
	}
	
	/**
	 * Show dialog while waiting
	 * @param context
	 * @param message
	 */
	public void showProgressDialog(Context context, int message) {
		mProgress = ProgressDialog.show(context, null, context.getString(message));
		mProgress.setCancelable(true);
		// Backing out of the dialog cancels the call the same way cancel() does.
		mProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				cancel();
			}
		});
	}

	/**
	 * Return request done
	 * @return
	 */
	public boolean isDone() {
		return mDone;
	}

	/**
	 * Return active context 
	 * @return
	 */
	protected Context getContext() {
		return mContext;
	}

	/**
	 * Return params
	 * @return
	 */
	protected JSONObject getParams() {
		return mParams;
	}

	/**
	 * Get content type
	 * @return
	 */
	protected String getContentType() {
		return CONTENT_TYPE;
	}

	/**
	 * Get human readable request method name 
	 * @return
	 */
	protected String getRequestTypeName() {
		String name = "";
		switch (getRequestType()) {
			case REQUEST_GET:
				name = "get";
				break;
				
			case REQUEST_POST:
				name = "post";
				break;

			case REQUEST_PUT:
				name = "put";
				break;

			case REQUEST_DELETE:
				name = "delete";
				break;
		}
		
		return name;
	}

	/**
	 * Get header list
	 * @return
	 */
	protected Header[] getHeaders() {
		ArrayList<Header> list = new ArrayList<Header>();
		list.add(new BasicHeader("Content-Type", CONTENT_TYPE));
		
		// Paths containing ".svc" get no device or user headers. They receive appVersion and
		// platform in the body instead, added by addDefaultParams().
		if (!getPath().contains(".svc")) {
			list.add(new BasicHeader("device", ((App) mContext.getApplicationContext()).getDeviceId_2()));
			list.add(new BasicHeader("valId", ((App) mContext.getApplicationContext()).getUserId_2()));
			list.add(new BasicHeader("token", ((App) mContext.getApplicationContext()).getUserToken()));
			list.add(new BasicHeader("platform", "1"));
			list.add(new BasicHeader("version", VersionUtils.getVersion(getContext())));
		}
		
		Header[] headers = new Header[list.size()];
		list.toArray(headers);
		
		return headers;
	}

	/**
	 * Add boolean parameter to request
	 * @param key
	 * @param value
	 */
	protected void addParams(String key, boolean value) {
		try {
			mParams.put(key, value);
			mRequestParams.put(key, Boolean.valueOf(value));
		} catch (Exception e) {
			Logger.l(e);
		}
	}

	/**
	 * Add string parameter to request
	 * @param key
	 * @param value
	 */
	protected void addParams(String key, String value) {
		try {
			mParams.put(key, value);
			mRequestParams.put(key, value);
		} catch (Exception e) {
			Logger.l(e);
		}
	}

	/**
	 * Add integer parameter to request
	 * @param key
	 * @param value
	 */
	protected void addParams(String key, int value) {
		try {
			mParams.put(key, Integer.valueOf(value));
			mRequestParams.put(key, Integer.valueOf(value));
		} catch (Exception e) {
			Logger.l(e);
		}
	}

	/**
	 * Add floating point parameter
	 * @param key
	 * @param value
	 */
	protected void addParams(String key, float value) {
		try {
			// Float, double and long values go out as strings, while int and boolean keep their
			// JSON types.
			mParams.put(key, String.valueOf(value));
			mRequestParams.put(key, String.valueOf(value));
		} catch (Exception e) {
			Logger.l(e);
		}
	}

	/**
	 * Add double parameter
	 * @param key
	 * @param value
	 */
	protected void addParams(String key, double value) {
		try {
			mParams.put(key, String.valueOf(value));
			mRequestParams.put(key, String.valueOf(value));
		} catch (Exception e) {
			Logger.l(e);
		}
	}

	/**
	 * Add long parameter
	 * @param key
	 * @param value
	 */
	protected void addParams(String key, long value) {
		try {
			mParams.put(key, String.valueOf(value));
			mRequestParams.put(key, String.valueOf(value));
		} catch (Exception e) {
			Logger.l(e);
		}
	}

	/**
	 * Add integer parameter to request
	 * @param key
	 * @param values
	 */
	protected void addParams(String key, int[] values) {
		try {
			// Arrays and JSON values go only into the JSON body, not mRequestParams, so a GET does
			// not carry them. A null array is ignored.
			if (values != null) {
				JSONArray array = new JSONArray();
				for (int i = 0; i < values.length; i++) {
					array.put(values[i]);
				}
				mParams.put(key, array);
			}
		} catch (Exception e) {
			Logger.l(e);
		}
	}

	/**
	 * Add object array as parameter to request
	 * @param key
	 * @param values
	 */
	protected void addParams(String key, Object[] values) {
		try {
			JSONArray array = new JSONArray();
			// A null array or null element throws, the exception is logged, and the key is left
			// out.
			for (int i = 0; i < values.length; i++) {
				array.put(values[i].toString());
			}
			mParams.put(key, array);
		} catch (Exception e) {
			Logger.l(e);
		}
	}

	/**
	 * Add JSONArray as parameter
	 * @param key
	 * @param jsonArray
	 */
	protected void addParams(String key, JSONArray jsonArray) {
		try {
			mParams.put(key, jsonArray);
		} catch (Exception e) {
			Logger.l(e);
		}
	}

	/**
	 * Add json object as paramater
	 * @param key
	 * @param jsonObject
	 */
	protected void addParams(String key, JSONObject jsonObject) {
		try {
			mParams.put(key, jsonObject);
		} catch (Exception e) {
			Logger.l(e);
		}
	}

	/**
	 * Add object array as parameter to request
	 * @param key
	 * @param values
	 */
	protected void addParams(String key, ArrayList<Object> values) {
		try {
			JSONArray array = new JSONArray();
			for (int i = 0; i < values.size(); i++) {
				array.put(values.get(i).toString());
			}
			mParams.put(key, array);
		} catch (Exception e) {
			Logger.l(e);
		}
	}

	/**
	 * Add JSON array as parameter
	 * @param key
	 * @param values
	 */
	protected void addJSONParams(String key, JSONObject[] values) {
		try {
			JSONArray array = new JSONArray();
			for (int i = 0; i < values.length; i++) {
				array.put(values[i]);
			}
			mParams.put(key, array);
		} catch (Exception e) {
			Logger.l(e);
		}
	}

	/**
	 * Add JSON array as parameter
	 * @param key
	 * @param values
	 */
	protected void addJSONParams(String key, ArrayList<JSONObject> values) {
		try {
			JSONArray array = new JSONArray();
			for (int i = 0; i < values.size(); i++) {
				array.put(values.get(i));
			}
			mParams.put(key, array);
		} catch (Exception e) {
			Logger.l(e);
		}
	}

	/**
	 * Get string value from json, return empty string if not found
	 * @param json
	 * @param key
	 * @return
	 */
	protected String getString(JSONObject json, String key) {
		return json.optString(key);
	}

	/**
	 * Get int value from json, return 0 if not found
	 * @param json
	 * @param key
	 * @return
	 */
	protected int getInt(JSONObject json, String key) {
		return json.optInt(key);
	}

	/**
	 * Get boolean value from json, return false if not found
	 * @param json
	 * @param key
	 * @return
	 */
	protected boolean getBoolean(JSONObject json, String key) {
		return json.optBoolean(key);
	}


	/**
	 * Get float value from json, return NaN if not found
	 * @param json
	 * @param key
	 * @return
	 */
	protected float getFloat(JSONObject json, String key) {
		// A missing key yields NaN, which stays NaN after the cast.
		return (float)json.optDouble(key);
	}

	/**
	 * Add default params
	 */
	private void addDefaultParams() {
		if (getPath().contains(".svc")) {
			// Defaults are added only when absent, so values a subclass already set take
			// precedence.
			if (!mParams.has("appVersion")) addParams("appVersion", VersionUtils.getVersion(getContext()));
			if (!mParams.has("platform")) addParams("platform", 1);
		}		
	}

	/**
	 * Get http client
	 * @return
	 */
	private static AsyncHttpClient getClient() {
		if (sClient == null) {
			sClient = new AsyncHttpClient();

			//the default socket factory verifies certificates and host names

			sClient.setTimeout(10000);
		}

		return sClient;
	}

	/**
	 * API response handler
	 */
	private class APIResponseHandler extends AsyncHttpResponseHandler {
		public APIResponseHandler() {
			// Without a strong reference, a garbage collection before the main thread handles the
			// response drops it silently, and the listener is never called.
			sPending.add(this);
		}

		@Override
		public void onFinish() {
			sPending.remove(this);
		}

		@Override
		public void onProgress(int bytesWritten, int totalSize) {
			if (mProgressListener != null) {
				Logger.l("onProgress: " + bytesWritten + ", totalSize=" + totalSize);
				// The fraction runs from 0 to 1, for example 512 of 2048 bytes gives 0.25.
				mProgressListener.onProgressUpdated((float)bytesWritten/totalSize);
			}
		}
		
		@Override
		public void onSuccess(String response) {
			mDone = true;
			// mDone is set even for a cancelled call, but a cancelled call never reaches
			// onPostCall.
			if (mCancelled) return;
			
			Logger.l("onSuccess: " + response);
			if (!TextUtils.isEmpty(response)) {
				// The literal token <null> is removed and "null" becomes "" in the body text before
				// it is parsed.
				response = response.replace("<null>", "").replace("\"null\"", "\"\"");
			}
			
			try {
				// If parsing throws, mResponse keeps its previous value (an empty object on a
				// first call), and the listener is still told the call finished.
				mResponse = new JSONObject(response);
				parse(mResponse);
			} catch (Exception e) {
				Logger.l(e);
			}
			
			isCacheable();
			
			if (mCancelled) return;

			if (mListener != null) {
				mListener.onPostCall(APIMethod.this);
			}
			
			if (mProgress != null) mProgress.dismiss();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			Logger.l("onFailure: " + statusCode + ", url=" + getPath());
			
			if (mCancelled) return;
			
			if (403 == statusCode) {
				mDone = true;
				// sRestart403Time is shared by all instances. When several requests get 403
				// together, only the first within 3000 ms restarts the app. The rest are only
				// marked done, and their listeners never get onPostCall.
				long elapsed = System.currentTimeMillis() - sRestart403Time;
				if (elapsed > 3000) {
					sRestart403Time = System.currentTimeMillis();

					//abort all current requests and restart the app at the splash activity
					sClient.cancelRequests(getContext(), true);
					if (getContext() instanceof Activity) {
						((App) getContext().getApplicationContext()).clearCache();

						//Get message
						String message = "";
						// The message is the JSON "messageBody" when the body parses and has that
						// key. Otherwise it is the raw body text, and it is empty when there is no
						// body.
						if (responseBody != null) {
							message = new String(responseBody);
							try {
								JSONObject json = new JSONObject(message);
								message = json.getString("messageBody");
							} catch (Exception e) {
								//Do nothing
							}
						}

						Activity activity = (Activity) getContext();

						Intent i = new Intent(activity, SplashActivity.class);
						i.putExtra("message", message);
						// Together these flags leave the splash activity as the only one in a new
						// task. overridePendingTransition(0, 0) suppresses the transition
						// animation.
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						activity.startActivity(i);
						activity.finish();
						activity.overridePendingTransition(0, 0);
					} else {
						Logger.l("Context not Activity");
					}
				}
			} else {
				//Retry 
				Logger.l("onFailure " + error.toString());
				// Post-increment means retries happen while the count is 0, 1 and 2. That gives
				// three retries and four attempts in all. After the fourth failure mResponse
				// becomes null, so hasError() reports true.
				if (mRetryCount++ < 3) {
					Logger.l("retry (" + getPath() + " #" + mRetryCount);
					call();
				} else {
					mDone = true;
					mResponse = null;
					if (mListener != null) mListener.onPostCall(APIMethod.this);
					
					if (mProgress != null) mProgress.dismiss();
				}
			}
		}
	}

}

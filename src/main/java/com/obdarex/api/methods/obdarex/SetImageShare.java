/*
 * Uploads a bitmap for an existing item and reads back a share URL. As in SetImagePost, the image
 * is JPEG-compressed at quality 100 and Base64-encoded before it is sent as fileContent.
 * getShareURL returns null until parse has run.
 */
package com.obdarex.api.methods.obdarex;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import com.obdarex.App;
import com.obdarex.Logger;
import com.obdarex.api.APIMethod;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class SetImageShare extends APIMethod {

	private String mShareURL;

	public SetImageShare(Context context, String oid, Bitmap bm) {
		super(context);
		// bm must be non-null, because its size is read here before compression.
		Logger.l("SetImageShare: " + bm.getWidth() + "x" + bm.getHeight());
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		byte[] b = baos.toByteArray();

		String encodedImage = Base64.encodeToString(b, Base64.DEFAULT);

		// The oid argument is sent under the itemId key.
		addParams("itemId", oid);
		addParams("fileContent", encodedImage);
		addParams("valId", ((App)context.getApplicationContext()).getUserId_2());
		addParams("token", ((App)context.getApplicationContext()).getUserToken());
		addParams("device", ((App)context.getApplicationContext()).getDeviceId_2());
	}

	public String getShareURL() {
		return mShareURL;
	}
	
	@Override
	protected int getRequestType() {
		return REQUEST_POST;
	}
	
	@Override
	protected String getPath() {
		return "/WCFObdarex.svc/setImageShare";
	}

	@Override
	protected boolean parse(JSONObject response) throws JSONException {
		// The URL is read from shareUrl and is an empty string when the key is missing.
		mShareURL = response.optString("shareUrl");
		return true;
	}
	

}

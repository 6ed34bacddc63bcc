/*
 * Uploads a bitmap as a new post with a question and its answer options, plus privacy and a
 * post-on-Facebook flag. The image is JPEG-compressed at quality 100, Base64-encoded and sent as
 * fileContent together with the other params. parse reads nothing from the reply.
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

public class SetImagePost extends APIMethod {
	/**
	 * These constants are for the answersType and privacy params. The constructor passes any int
	 * through without checking it against them.
	 */
	public static final int ANSWER_TYPE_BUBBLE = 0;
	public static final int ANSWER_TYPE_TEXT = 1;

	public static final int PRIVACY_FRIENDS = 0;
	public static final int PRIVACY_ALL = 1;

	public SetImagePost(Context context, Bitmap bm, String oid, int privacy, String question, int answersType, String[] answerCollection, boolean postOnFacebook) {
		super(context);
		
		// bm must be non-null, because its width and height are read here before compression.
		Logger.l("SetImagePost: " + bm.getWidth() + "x" + bm.getHeight());
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Quality 100 gives the largest JPEG output, and Base64 encoding then grows the payload by
		// about a third.
		bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		byte[] b = baos.toByteArray();

		// Base64.DEFAULT inserts line breaks every 76 characters, so fileContent is a multi-line
		// string.
		String encodedImage = Base64.encodeToString(b, Base64.DEFAULT);

		addParams("oid", oid);
		// itemType is fixed at 9 for every request this class builds.
		addParams("itemType", 9);
		addParams("fileContent", encodedImage);
		addParams("privacy", privacy);
		addParams("question", question);
		addParams("answersType", answersType);
		// A null answerCollection leaves answersCollection out of the request entirely instead of
		// sending null.
		if (answerCollection != null)
			addParams("answersCollection", answerCollection);
		addParams("postOnFacebook", postOnFacebook);
		
		addParams("valId", ((App)context.getApplicationContext()).getUserId_2());
		addParams("token", ((App)context.getApplicationContext()).getUserToken());
		addParams("device", ((App)context.getApplicationContext()).getDeviceId_2());
	}

	@Override
	protected int getRequestType() {
		return REQUEST_POST;
	}
	
	@Override
	protected String getPath() {
		return "/WCFObdarex.svc/setImagePost";
	}

	@Override
	protected boolean parse(JSONObject response) throws JSONException {
		return true;
	}
	

}

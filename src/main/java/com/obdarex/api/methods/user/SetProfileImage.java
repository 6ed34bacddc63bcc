/*
 * Uploads a bitmap as the user's profile picture. The bitmap is compressed to JPEG at full
 * quality, Base64-encoded and sent as a string field alongside the credentials, and the reply is
 * ignored.
 */
package com.obdarex.api.methods.user;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import com.obdarex.App;
import com.obdarex.Logger;
import com.obdarex.api.APIMethod;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * set profile image for user
 *
 */
public class SetProfileImage extends APIMethod {



    public SetProfileImage(Context context, Bitmap bm) {
        super(context);

        // Only the dimensions are logged, not the image data.
        Logger.l("SetProfileImage: "+bm.getWidth()+"x"+bm.getHeight());

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 100 keeps the most detail but gives the largest upload. The whole image is
        // encoded in memory inside the constructor, so a large bitmap costs time and memory on the
        // calling thread.
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos); //bm is the bitmap object
        byte[] byteArrayImage = baos.toByteArray();

        // The DEFAULT flag wraps the Base64 text with line breaks, and the receiving side has to
        // accept them.
        String encodedImage = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);

        addParams("fileContent", encodedImage);
        addParams("valId", ((App) context.getApplicationContext()).getUserId_2());
        addParams("token", ((App) context.getApplicationContext()).getUserToken());
        addParams("device", ((App) context.getApplicationContext()).getDeviceId_2());
    }

    @Override
    protected int getRequestType() {
        return REQUEST_POST;
    }

    @Override
    protected String getPath() {
        return "/WCFUser.svc/setProfileImage";
    }

    @Override
    protected boolean parse(JSONObject result) throws JSONException {

        return true;
    }
}

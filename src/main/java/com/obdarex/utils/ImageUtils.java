package com.obdarex.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.obdarex.Logger;

public class ImageUtils {

  /**
   * Load an image, scale it appropriately to avoid out-of-memory-exceptions, and read the image's EXIF data to correct the rotation.
   */
  public static Bitmap getScaledImage(String fileName, int destWidth, int destHeight) {
    BitmapFactory.Options opts = new BitmapFactory.Options();
    // The first decode reads only the dimensions.
    opts.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(fileName, opts);

    // scale down to avoid out-of-memory
    int width = Math.min(opts.outWidth, opts.outHeight);
    int height = Math.max(opts.outWidth, opts.outHeight);
    int scaleWidth = width / destWidth;
    int scaleHeight = height / destHeight;
    int scale = Math.max(scaleWidth, scaleHeight);

    if (scale < 1)
      scale = 1;
    // if screen size is close to actual width/height, lets scale down a bit to save some memory
    if (1 == scale && Math.max(width, height) > 1500)
      scale = 4;

    Logger.l("getScaledImage scale = " + scale + ", w=" + width + ",h=" + height);

    opts.inJustDecodeBounds = false;
    opts.inSampleSize = scale;
    Bitmap bm = BitmapFactory.decodeFile(fileName, opts);

    // check if we need to rotate the image
    try {
      ExifInterface exif = new ExifInterface(fileName);
      int imageWidth = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
      int imageHeight = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
      int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
      int angle = 0;

      // 270 always rotates. 90 rotates only when the EXIF width exceeds the height. Every other
      // orientation is left as decoded.
      if (ExifInterface.ORIENTATION_ROTATE_270 == orientation)
        angle = 270;
      else if (imageWidth > imageHeight && ExifInterface.ORIENTATION_ROTATE_90 == orientation)
        angle = 90;
      if (angle != 0) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        Bitmap rotated = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
        // The source is recycled only once a rotated copy exists.
        if (rotated != null) {
          bm.recycle();
          bm = rotated;
        }
      }
    }
    catch (Exception e) {
      Logger.l(e);
    }

    return bm;
  }

  // Resolves the file path of an image picked from the KitKat gallery
  @TargetApi(19)
  public static String getKitKatGalleryImage(Context c, Uri uri) {
    // Returns "" when no row matches or the query fails.
    String retVal = "";
    // The document id must contain a colon. The part after it is the MediaStore image id.
    String id = DocumentsContract.getDocumentId(uri).split(":")[1];
    String[] column = { MediaStore.Images.Media.DATA };

    try {
      String sel = MediaStore.Images.Media._ID + "=?";
      Cursor cursor = c.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, sel, new String[] { id }, null);
      int columnIndex = cursor.getColumnIndex(column[0]);

      try {
        if (cursor.moveToFirst()) {
          retVal = cursor.getString(columnIndex);
        }
      }
      catch (Exception e) {
        Logger.l(e);
      }

      cursor.close();
    }
    catch (Exception e) {
      Logger.l(e);
    }

    return retVal;
  }
}

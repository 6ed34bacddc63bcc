/*
 * File helpers: saving a bitmap as JPEG, renaming a file within its directory, and building paths
 * in the app's external cache folder, falling back to the external storage root, with optional
 * creation of an empty file.
 */
package com.obdarex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.obdarex.Logger;

import java.io.File;
import java.io.FileOutputStream;

public class FileUtils {

  public static String save(Context context, Bitmap bm, String fileName) {
    String retVal = null;
    File file;

    // allow using absolute path for fileName
    if (fileName.contains("/"))
      file = new File(fileName);
    else
      file = getOutputMediaFile(context, fileName);

    // file is null when external storage is unmounted or the file could not be created, and the
    // method then returns null.
    if (file != null) {
      try {
        FileOutputStream stream = new FileOutputStream(file);
        if (stream != null) {
          try {
            // Quality 100. A compression error is logged, yet the path is still returned.
            bm.compress(Bitmap.CompressFormat.JPEG, 100, stream);
          }
          catch (Exception e) {
            Logger.l(e);
          }
        }
        stream.close();
        retVal = file.getAbsolutePath();
      }
      catch (Exception e) {
        Logger.l(e);
      }
    }

    return retVal;
  }

  public static String renameFile(String oldName, String newName) {
    File file = new File(oldName);

    if (file.exists()) {
      // The new name is placed in the old file's directory. Null is returned when the source is
      // missing or the rename fails.
      String s = file.getParent() + "/" + newName;
      if (file.renameTo(new File(s))) {
        Logger.l("rename: " + oldName + " to " + s);
        return s;
      }
    }

    return null;
  }

  public static String getMediaFileName(Context context, String fileName) {
    String s = null;

    // Returns null when external storage is not mounted. Otherwise it prefers the app's external
    // cache folder and falls back to the storage root when that folder is null.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      File sdCardPath = Environment.getExternalStorageDirectory();

      // if running on 2.2+ use cache dir
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
        File externalCacheDir = context.getExternalCacheDir();
        if (externalCacheDir != null)
          sdCardPath = externalCacheDir;
      }
      if (sdCardPath != null)
        s = sdCardPath + "/" + fileName;
    }

    return s;
  }

  public static File getOutputMediaFile(Context context, String fileName) {
    return getOutputMediaFile(context, fileName, true);
  }

  /**
   * Returns the file if it exists. Otherwise it creates an empty file when createIfNeeded is true
   * and returns it only if it now exists, and returns null in every other case.
   */
  public static File getOutputMediaFile(Context context, String fileName, boolean createIfNeeded) {
    String path = getMediaFileName(context, fileName);

    if (!TextUtils.isEmpty(path)) {
      File file = new File(path);
      if (file.exists())
        return file;

      // not found, check if we need to create it
      if (createIfNeeded) {
        try {
          file.createNewFile();
        }
        catch (Exception e) {
          Logger.l(e);
        }
        if (file.exists())
          return file;
      }
    }

    return null;
  }
}

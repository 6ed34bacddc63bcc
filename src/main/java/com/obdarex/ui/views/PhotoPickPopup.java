/*
 * Popup that shows the device's photos, newest first, in a horizontal Gallery with a camera tile
 * before them. prepare starts a MediaStore loader, and its result creates the PhotosAdapter. open
 * and markLastViewedAsSelected use that adapter, so a load must finish before either runs. Tapping
 * a tile reports it through OnPhotoViewListener, and the host answers with
 * markLastViewedAsSelected; tapping a tile's check mark toggles the selection. Either way,
 * onUsePhoto runs 200 ms later, closes the popup and passes the selected Uri, possibly null, to
 * OnImageSelectedListener.
 */
package com.obdarex.ui.views;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdarex.ImageLoader;
import com.obdarex.Logger;
import com.obdarex.ui.BaseActivity;
import com.obdarex.utils.FontUtils;
import com.obdarex.utils.SafeOnClickListener;
import com.obdarex.utils.SafeOnItemClickListener;
import com.obdarex.utils.ViewUtils;
import com.lorlalia.R;

import java.io.File;

public class PhotoPickPopup extends LinearLayout {
  /**
   * Loader ID; initLoader with an ID that already exists reuses that loader and its last result.
   */
  private static final int LOADER_PHOTOS = 1;

  public interface OnImageSelectedListener {
    /**
     * Receives the chosen photo's file path as a Uri, or null when nothing is selected.
     */
    void onImageSelected(Uri fileName);
  }

  public interface OnPhotoViewListener {
    /**
     * Called with null for the camera tile and with the photo's path Uri otherwise.
     */
    void onPhotoView(Uri fileName);
  }

  private Gallery mGallery;
  private TextView mCancel;
  private PhotosAdapter mAdapter;
  private OnImageSelectedListener mOnImageSelectedListener;
  private OnPhotoViewListener mOnPhotoViewListener;
  /**
   * Cursor row of the last tapped photo, or -1 when there is no tap left to answer.
   */
  private int mLastPhotoViewedIndex = -1;

  public PhotoPickPopup(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Clears any earlier selection and scrolls back to the first tile, the camera.
   */
  public void open() {
    setVisibility(VISIBLE);
    mAdapter.clearSelected();
    mGallery.setSelection(0);
  }

  public void close() {
    setVisibility(GONE);
  }

  public void prepare(BaseActivity activity) {
    loadLatestPhotos(activity);
  }

  public void setOnImageSelectedListener(OnImageSelectedListener listener) {
    mOnImageSelectedListener = listener;
  }

  public void setOnPhotoViewListener(OnPhotoViewListener listener) {
    mOnPhotoViewListener = listener;
  }

  public boolean isOpened() {
    return getVisibility() == VISIBLE;
  }

  /**
   * Answers a tile tap. true selects that row and delivers it after 200 ms; false clears the
   * selection. The index is then reset, so a second call does nothing.
   */
  public void markLastViewedAsSelected(boolean uploadImage) {
    if (mLastPhotoViewedIndex >= 0) {
      if (uploadImage) {
        mAdapter.setSelected(mLastPhotoViewedIndex, uploadImage);
        postDelayed(new Runnable() {
          @Override
          public void run() {
            onUsePhoto();
          }
        }, 200);
      } else {
        mAdapter.clearSelected();
      }

      mLastPhotoViewedIndex = -1;
    }
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    mGallery = (Gallery) findViewById(R.id.gallery);
    alignGalleryToLeft();

    mCancel = (TextView) findViewById(R.id.pick_photo_cancel);
    mCancel.setTypeface(FontUtils.getFont(getContext(), FontUtils.Font.REGULAR));
    mCancel.setOnClickListener(new SafeOnClickListener() {
      @Override
      public void handleOnClick(View v) {
        close();
      }
    });

    setVisibility(GONE);
  }


  private void loadLatestPhotos(BaseActivity activity) {
    activity.getSupportLoaderManager().initLoader(LOADER_PHOTOS, null, new LoaderManager.LoaderCallbacks<Cursor>() {
      @Override
      public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String orderBy = MediaStore.Images.Media.DATE_TAKEN + " DESC";
        // A null projection and selection return every column of every external image, sorted by
        // DATE_TAKEN descending.
        return new CursorLoader(getContext().getApplicationContext(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            null, null, null, orderBy);
      }

      @Override
      public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        onPhotosLoaded(data);
      }

      @Override
      public void onLoaderReset(Loader<Cursor> loader) {
      }
    });
  }

  /**
   * A null cursor is ignored; each non-null result replaces both the adapter and the click
   * listener.
   */
  private void onPhotosLoaded(Cursor c) {
    if (c != null) {
      Logger.l("photos: " + c.getCount());

      mAdapter = new PhotosAdapter(getContext().getApplicationContext(), c);
      mGallery.setAdapter(mAdapter);
      mGallery.setOnItemClickListener(new SafeOnItemClickListener() {
        @Override
        public void handleOnClick(AdapterView<?> parent, View view, int position, long id) {
          // Gallery position 0 is the camera tile, so position p maps to cursor row p - 1.
          // Example: tapping position 3 stores row 2 and reports that row's path.
          mLastPhotoViewedIndex = position;

          if (mLastPhotoViewedIndex == 0) {
            onCameraClick();
          } else {
            mLastPhotoViewedIndex = position - 1;
            onPhotoClicked(mAdapter.getImageFileName(position - 1));
          }
        }
      });
    }
  }

  private void onCameraClick() {
    if (mOnPhotoViewListener != null) mOnPhotoViewListener.onPhotoView(null);
  }

  private void onPhotoClicked(Uri fileName) {
    if (mOnPhotoViewListener != null) mOnPhotoViewListener.onPhotoView(fileName);
  }

  private void onUsePhoto() {
    Uri fileName = mAdapter.getSelectedImage();
    close();
    if (mOnImageSelectedListener != null) mOnImageSelectedListener.onImageSelected(fileName);
  }

  /**
   * Pulls the Gallery left with a negative margin; thumbSize uses the same formula as
   * PhotosAdapter.mPhotoSize. Example: a width of 1080 px, with 5 dp as 15 px, gives thumbSize
   * (1080 - 60) / 4 = 255 and deltaX 1080 - 255 - 30 = 795, so the left margin becomes -795.
   */
  private void alignGalleryToLeft() {
    WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    int width = wm.getDefaultDisplay().getWidth();
    int spacing = ViewUtils.dipToPixels(getContext(), 5);
    int thumbSize = (ViewUtils.getScreenSize(getContext()).x - (spacing * 4) ) / 4;

    int realSpacing = ViewUtils.dipToPixels(getContext(), 5);
    int deltaX;

    if (width <= thumbSize) {
      deltaX = width / 2 - thumbSize / 2 - realSpacing;
    } else {
      deltaX = width - thumbSize - (realSpacing * 2);
    }

    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) mGallery.getLayoutParams();
    mlp.setMargins(-deltaX, mlp.topMargin, mlp.rightMargin, mlp.bottomMargin);
  }

  /**
   * Cursor adapter with one extra leading tile. It holds the single selected image Uri that all
   * rows compare against.
   */
  private class PhotosAdapter extends CursorAdapter {
    private LayoutInflater mInflater;
    private int mPhotoSize;
    private Uri mSelectedImage;

    public PhotosAdapter(Context context, Cursor c) {
      super(context, c, true);
      mInflater = LayoutInflater.from(context);
      int spacing = ViewUtils.dipToPixels(context, 5);
      // Fits four thumbnails with 5 dp spacing across the screen width; every tile is a square of
      // this size.
      mPhotoSize = (ViewUtils.getScreenSize(context).x - (spacing * 4) ) / 4;
    }

    public void clearSelected() {
      mSelectedImage = null;
      notifyDataSetChanged();
    }

    /**
     * Selects the path at cursor row index; an out-of-range index leaves the selection unchanged.
     */
    public void setSelected(int index, boolean isChecked) {
      Cursor c = getCursor();
      if (c.moveToPosition(index)) {
        mSelectedImage = Uri.parse(c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA)));

        notifyDataSetChanged();
      }
    }

    public Uri getImageFileName(int index) {
      Cursor c = getCursor();
      // Returns null for a row outside the cursor.
      return c.moveToPosition(index) ?
          Uri.parse(c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA))) : null;
    }

    public Uri getSelectedImage() {
      return mSelectedImage;
    }

    @Override
    public int getCount() {
      // One more than the row count, for the camera tile.
      return getCursor().getCount() + 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

      View retVal;

      // The camera tile has its own layout. Other positions shift down by one, so CursorAdapter
      // moves to row position - 1 and builds the view with newView and bindView.
      if (position == 0) {
        if (convertView == null) {
          convertView = mInflater.inflate(R.layout.view_gallery_pick_camera, null);
          convertView.setLayoutParams(new Gallery.LayoutParams(mPhotoSize, mPhotoSize));
        }
        retVal = convertView;
      } else {
        retVal = super.getView(position - 1, convertView, parent);
      }

      return retVal;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
      ViewHolder holder = (ViewHolder) view.getTag();
      String fileName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
      ImageView image = holder.mImage;
      try {
        int width, height;
        // The thumbnail keeps the photo's aspect ratio at a fixed width. Example: a 4000 by 3000
        // photo with a 255 tile gives ratio 0.75 and a 255 by 191 request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
          // We know more than ICS, lucky us, use the MediaStore DB
          width = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns.WIDTH));
          height = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns.HEIGHT));
        } else {
          // Older platforms: decode only the image bounds from the file
          BitmapFactory.Options options = new BitmapFactory.Options();
          // inJustDecodeBounds fills outWidth and outHeight without loading the pixels.
          options.inJustDecodeBounds = true;
          BitmapFactory.decodeFile(fileName, options);
          width = options.outWidth;
          height = options.outHeight;
        }

        // A zero width or height, such as from a failed bounds decode, skips loading the
        // thumbnail.
        if (width != 0 && height != 0) {
          float whRatio = (float) height / (float) width;
          ImageLoader.with(context).load(new File(fileName)).resize(mPhotoSize, (int) (mPhotoSize * whRatio)).into(image);

        }
      } catch (Exception e) {
        // A failure here is only logged; the check mark below is still set.
        Logger.l(e);
      }

      Uri fileNameUri = Uri.parse(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)));

      // The tag carries this row's path to the shared check-mark click listener created in
      // newView.
      holder.mCheck.setTag(fileNameUri);
      if (mSelectedImage != null && mSelectedImage.equals(fileNameUri)) {
        holder.mCheck.setImageResource(R.drawable.img_checked);
      } else {
        holder.mCheck.setImageResource(R.drawable.img_unchecked);
      }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
      View retVal = mInflater.inflate(R.layout.view_gallery_pick_image, null);
      retVal.setLayoutParams(new Gallery.LayoutParams(mPhotoSize, mPhotoSize));
      ImageView image = (ImageView) retVal.findViewById(R.id.image);
      ImageView check = (ImageView) retVal.findViewById(R.id.check);
      check.setImageResource(R.drawable.img_unchecked);
      check.setOnClickListener(new SafeOnClickListener() {
        @Override
        public void handleOnClick(View v) {
          Uri fileName = (Uri) v.getTag();
          // Tapping the selected photo's check clears the selection, and tapping any other selects
          // it. onUsePhoto still delivers 200 ms later, so a cleared selection is delivered as
          // null.
          if (mSelectedImage != null && mSelectedImage.equals(fileName)) {
            mSelectedImage = null;
          } else {
            mSelectedImage = fileName;
          }
          notifyDataSetChanged();

          v.postDelayed(new Runnable() {
            @Override
            public void run() {
              onUsePhoto();
            }
          }, 200);
        }
      });

      ViewHolder holder = new ViewHolder();
      holder.mImage = image;
      holder.mCheck = check;
      retVal.setTag(holder);
      return retVal;
    }

    private class ViewHolder {
      ImageView mImage;
      ImageView mCheck;
    }

  }
}

/*
 * Shows a photo, from either a URL or a local file, and lets the user crop it with an overlay.
 * When the image view reports the displayed image size, the overlay is limited to the image's
 * vertical extent. Save takes the rendered view, cuts out the overlay's rectangle, stores it as
 * profile.jpg and reports RESULT_OK; Cancel or a failed crop closes without setting a result.
 */
package com.obdarex.ui;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.obdarex.ImageLoader;
import com.obdarex.Logger;
import com.obdarex.ui.views.CropOverlayView;
import com.obdarex.ui.views.SizeAwareImageView;
import com.obdarex.utils.FileUtils;
import com.obdarex.utils.FontUtils;
import com.obdarex.utils.SafeOnClickListener;
import com.obdarex.utils.ViewUtils;
import com.lorlalia.R;
import com.squareup.picasso.Callback;

public class CropPhotoActivity extends BaseActivity {

	public static final String EXTRA_IMAGE_FILENAME = "image_filename";
	private ProgressDialog mDialog;
	private SizeAwareImageView mImage;
	private CropOverlayView mCropView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crop_photo);

		mCropView = (CropOverlayView) findViewById(R.id.overlay);

		String fileName = getIntent().getStringExtra(EXTRA_IMAGE_FILENAME);
		setImage(fileName);

		Button save = (Button) findViewById(R.id.save);
		save.setTypeface(FontUtils.getFont(this, FontUtils.Font.BOLD));
		save.setOnClickListener(new SafeOnClickListener() {
			@Override
			public void handleOnClick(View v) {
				crop();
				finish();
			}
		});
		Button cancel = (Button) findViewById(R.id.cancel);
		cancel.setTypeface(FontUtils.getFont(this, FontUtils.Font.BOLD));
		cancel.setOnClickListener(new SafeOnClickListener() {
			@Override
			public void handleOnClick(View v) {
				finish();
			}
		});
	}

	private void setImage(final String fileName) {
		mImage = (SizeAwareImageView) findViewById(R.id.image);
		mImage.setOnImageSizeSetListener(new SizeAwareImageView.OnImageSizeSetListener() {

			@Override
			public void onImageSizeSet(int origWidth, int origHeight,
					int actualWidth, int actualHeight, float scaleX, float scaleY) {
				Logger.l("actualWidth="+actualWidth+", actualHeight="+actualHeight);
				int imageHeight = mImage.getHeight();
				// The view centres the image vertically, so a 600-pixel image in a 1000-pixel view
				// spans 200 to 800.
				int topY = imageHeight/2 - actualHeight/2;
				int bottomY = imageHeight/2 + actualHeight/2;
				Logger.l("topY="+topY+", bottomY="+bottomY);
				mCropView.setBounds(topY, bottomY);

			}
		});

		// Remote images load asynchronously behind a progress dialog, which is dismissed on
		// success or on error.
		if(fileName.startsWith("http")) {
			mDialog = ProgressDialog.show(this, null, getString(R.string.loading));

			ImageLoader.with(getApplicationContext())
			   .load(fileName)
			   .into(mImage, new Callback() {
				
				@Override
				public void onSuccess() {
					mDialog.dismiss();
				}
				
				@Override
				public void onError() {
					mDialog.dismiss();
				}
			});
		} else {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// The first pass reads only the dimensions, without allocating pixels.
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(fileName, opts);
	
			Point screenSize = ViewUtils.getScreenSize(this);
			// The shorter and longer sides are compared with screen width and height, whatever the
			// photo's orientation.
			int width = Math.min(opts.outWidth, opts.outHeight);
			int height = Math.max(opts.outWidth, opts.outHeight);
			int destWidth = screenSize.x;
			int destHeight = screenSize.y;
	
			// Integer division: a 3000x4000 photo on a 1080x1920 screen gives 2 and 2, so the
			// scale is 2.
			int scaleWidth = width / destWidth;
			int scaleHeight = height / destHeight;
			int scale = Math.max(scaleWidth, scaleHeight);
			if (scale < 1) {
				scale = 1;
			}
	
			// Images that fit the screen but exceed 1500 pixels on their long side are still
			// sampled by 4; e.g. 1600x1200 on a 1440x2560 screen gives 0, which is clamped to 1,
			// then raised to 4.
			if (1 == scale && (Math.max(width, height) > 1500)) {
				scale = 4;
			}
	
			Logger.l("crop scale = " + scale + ", w=" + width + ",h=" + height);
	
			opts.inJustDecodeBounds = false;
			// The decoder keeps one pixel out of every scale pixels along each dimension.
			opts.inSampleSize = scale;
			Bitmap bm = BitmapFactory.decodeFile(fileName, opts);
	
			try {
				ExifInterface exif = new ExifInterface(fileName);
				int imageWidth = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
				int imageHeight = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
				Logger.l("imageWidth: " + imageWidth + ", imageHeight: " + imageHeight  + ", orientation: " + orientation);
	
				int angle = 0;
				// EXIF orientation 8 turns 270 degrees, 6 turns 90 degrees and 3 turns 180
				// degrees.
				if (8 == orientation) {
					angle = 270;
				} else if (6 == orientation) {
					angle = 90;
				} else if (3 == orientation) {
					angle = 180;
				}
				if (angle != 0) {
					Matrix matrix = new Matrix();
					matrix.postRotate(angle);
	
					Bitmap rotated = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
	
					// The original is recycled only once a rotated copy exists; if reading EXIF
					// throws, the unrotated bitmap is shown.
					if (rotated != null) {
						bm.recycle();
						bm = rotated;
					}
				}
			} catch (Exception e) {
				Logger.l(e);
			}
			mImage.setImageBitmap(bm);
		}
	}

	private void crop() {
		Bitmap croppedImage = null;
		try {
			Rect r = mCropView.getRect();

			mImage.setDrawingCacheEnabled(true);
			// The crop works on the view as it is drawn, so the overlay's rect is in view
			// coordinates and nothing is scaled back to the file's size.
			Bitmap bm = mImage.getDrawingCache();
			croppedImage = Bitmap.createBitmap(bm, r.left, r.top, r.width(),
					r.height());
			bm.recycle();
			mImage.setDrawingCacheEnabled(false);
		} catch (Exception e) {
			Logger.l(e);
		}

		// If anything above threw, no file is written and no result is set.
		if (croppedImage != null) {
			FileUtils.save(this, croppedImage, "profile.jpg");
			croppedImage.recycle();

			setResult(RESULT_OK);
		}
		onBackPressed();
	}
}

/*
 * Shows one image full screen with pinch-zoom. A URL is loaded through ImageLoader behind a
 * progress dialog; a local file is decoded at reduced size and rotated by its EXIF orientation.
 * When the intent marks the view selectable, a check button is shown. Finishing then returns
 * RESULT_OK with a Boolean that tells whether the check or the close button ended it; otherwise
 * the activity simply finishes. mCheck's tag carries that choice from the click handlers to
 * finishMe.
 */
package com.obdarex.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdarex.ImageLoader;
import com.obdarex.Logger;
import com.obdarex.utils.FontUtils;
import com.obdarex.utils.FontUtils.Font;
import com.obdarex.utils.SafeOnClickListener;
import com.obdarex.utils.ViewUtils;
import com.lorlalia.R;
import com.squareup.picasso.Callback;

import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoViewActivity extends BaseActivity {

	public static final String EXTRA_IMAGE_FILENAME = "image_filename";
	public static final String EXTRA_SELECTABLE = "selectable";
	public static final String RESULT_SELECTED = "result_selected";
	
	private ImageView mImage;
	private TextView mCheck;
	private ProgressDialog mDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_view);
		
		// A missing or empty file name ends the activity before any view is set up, so no listener
		// or image is attached.
		String fileName = getIntent().getStringExtra(EXTRA_IMAGE_FILENAME);
		if (TextUtils.isEmpty(fileName)){
			finish();
			return;
		}
		
		setImage(fileName);
		
		TextView closeButton = (TextView) findViewById(R.id.close);
		closeButton.setTypeface(FontUtils.getFont(this, Font.REGULAR));
		closeButton.setOnClickListener(new SafeOnClickListener() {
			@Override
			public void handleOnClick(View v) {
				// finishMe reads this tag, so it must be set before finishMe runs; close records
				// false and the check button records true.
				mCheck.setTag(false);
				finishMe();
			}
		});
		mCheck = (TextView)findViewById(R.id.check);
		mCheck.setTypeface(FontUtils.getFont(this, Font.BOLD));
		
		if (getIntent().getBooleanExtra(EXTRA_SELECTABLE, false)) {
			mCheck.setVisibility(View.VISIBLE);
			mCheck.setOnClickListener(new SafeOnClickListener() {
				@Override
				public void handleOnClick(View v) {
					mCheck.setTag(true);
					finishMe();
				}
			});
		} else {
			mCheck.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onBackPressed(){
		// Back goes through finishMe so that a selectable view still sets its result from whatever
		// the last click stored in the tag.
		finishMe();
	}
	
	private void finishMe(){
		if (getIntent().getBooleanExtra(EXTRA_SELECTABLE, false)) {
			Intent data = new Intent();
			data.putExtra(RESULT_SELECTED, (Boolean)mCheck.getTag());
			setResult(RESULT_OK, data);
		}
		finish();
	}
	
	@SuppressWarnings("deprecation")
	private void setImage(String fileName){
		mImage = (ImageView) findViewById(R.id.image);

		// The prefix test also matches https URLs; anything else is treated as a local file path.
		if (fileName.startsWith("http")){
			mDialog = ProgressDialog.show(this, null, getString(R.string.loading));
			ImageLoader.with(getApplicationContext()).load(fileName).into(mImage, new Callback() {
				
				@Override
				public void onSuccess() {
					mDialog.dismiss();
					onLoadImageDone();
				}
				
				@Override
				public void onError() {
					// On error the dialog is closed, but no zoom attacher is added and the view
					// keeps whatever it already showed.
					mDialog.dismiss();
				}
			});
		} else {
			// Optimize size
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// This first pass only reads the image dimensions into outWidth and outHeight, without
			// allocating pixels.
			opts.inJustDecodeBounds = true;
			
			BitmapFactory.decodeFile(fileName, opts);
			Point screenSize = ViewUtils.getScreenSize(this);
			
			// We take the smallest number, both witdth or height, to not decrease under that size!
			int width = Math.min(opts.outWidth, opts.outHeight);
			int height = Math.max(opts.outWidth, opts.outHeight);
			
			// Target size is 70% of the screen
			int reqWidth = (int)(screenSize.x * 0.7f);
			int reqHeight = (int)(screenSize.y * 0.7f);

			// Integer division floors each ratio. For example, a 4000x3000 photo on a 1080x1920
			// screen gives targets 756 and 1344 and ratios 3000/756 = 3 and 4000/1344 = 2, so the
			// larger one, 3, is used.
			int widthSampleSize = width/reqWidth;
			int heightSampleSize = height/reqHeight;
			
			int inSampleSize = Math.max(widthSampleSize, heightSampleSize);
			
			// Images smaller than the target give a ratio of 0, which is raised to 1 so the file
			// is decoded at full size.
			if (inSampleSize < 1){
				inSampleSize = 1;
			}
			
			opts.inJustDecodeBounds = false;
			opts.inSampleSize = inSampleSize;
			
			Bitmap bm;
			bm = BitmapFactory.decodeFile(fileName, opts);
			// Fix orientation
			try {
				ExifInterface exif = new ExifInterface(fileName);
				int w = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
				int h = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
				int exif_orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
				
				int rotation = 0;
				// Only two EXIF values rotate the image: ROTATE_270 always, and ROTATE_90 only
				// when the stored EXIF width exceeds its height; every other value leaves the
				// bitmap as decoded.
				if (ExifInterface.ORIENTATION_ROTATE_270 == exif_orientation){
					rotation = 270;
				} else if (w > h && ExifInterface.ORIENTATION_ROTATE_90 == exif_orientation){
					rotation = 90;
				}
				// Does we need to turn the image?
				if (rotation != 0){
					Matrix matrix = new Matrix();
					matrix.postRotate(rotation);
					Bitmap rotatedBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
					// The source bitmap is recycled only once the rotated copy exists, so the view
					// is never handed a recycled bitmap.
					if (rotatedBitmap != null){
						bm.recycle();
						bm = rotatedBitmap;
					}
				}
			} catch (Exception e) {
				// Any EXIF read or rotation failure is logged, and the unrotated bitmap is still
				// shown below.
				Logger.l(e);
			}
			
			mImage.setImageBitmap(bm);
			onLoadImageDone();
			
		}
		
	}
	
	/**
	 * Called once the image is in the view, so the attacher works on the drawable that was just
	 * set.
	 */
	private void onLoadImageDone(){
		// Attach zoom/pan gestures to the image
		new PhotoViewAttacher(mImage);
	}
}

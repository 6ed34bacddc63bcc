/*
 * Lets the user pick an image from the device's external media store, newest taken first, and
 * returns its file path as a Uri in the result Intent. A support-library loader queries
 * MediaStore, and each finished load goes to onPhotosLoaded, which builds a CursorAdapter over the
 * cursor and wires the grid. The adapter kept in mAdapter is shared by the grid and the click
 * listener, which reads the tapped row's DATA path through it. Cells are square at a quarter of
 * the screen width, and each image is scaled to that width keeping its aspect ratio.
 */
package com.obdarex.ui;

import android.content.Context;
import android.content.Intent;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.obdarex.ImageLoader;
import com.obdarex.Logger;
import com.obdarex.ui.views.Header;
import com.obdarex.utils.SafeOnClickListener;
import com.obdarex.utils.SafeOnItemClickListener;
import com.obdarex.utils.ViewUtils;
import com.lorlalia.R;

import java.io.File;

public class ImageGalleryActivity extends BaseActivity {
	/**
	 * initLoader with this id reuses an existing loader instead of starting a new query.
	 */
	private static final int LOADER_PHOTOS = 0;
	private PhotosAdapter mAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_facebook_gallery);
		Header header = (Header)findViewById(R.id.header);
		header.setTitle(R.string.pick_image, false);
		header.showBackButton(true, new SafeOnClickListener() {
			@Override
			public void handleOnClick(View v) {
				onBackPressed();
			}
		});
		
		loadContent();
	}
	
	private void loadContent() {
		getSupportLoaderManager().initLoader(LOADER_PHOTOS, null, new LoaderManager.LoaderCallbacks<Cursor>() {
			@Override
			public Loader<Cursor> onCreateLoader(int id, Bundle args) {
				// A null projection returns every column, which covers the DATA, WIDTH and HEIGHT
				// columns the adapter reads.
				return new CursorLoader(getApplicationContext(),
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						null, null, null,
						MediaStore.Images.Media.DATE_TAKEN + " DESC");
			}
			
			@Override
			public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
				// Every finished load, reloads included, builds a fresh adapter and click listener
				// over the new cursor.
				onPhotosLoaded(c);
			}
			
			@Override
			public void onLoaderReset(Loader<Cursor> loader) {
				
			}
		});
	}
	
	private void onPhotosLoaded(Cursor c) {
		Logger.l("photos: " + c.getCount());
		mAdapter = new PhotosAdapter(this, c);
		GridView grid = (GridView)findViewById(R.id.container);
		grid.setAdapter(mAdapter);
		grid.setOnItemClickListener(new SafeOnItemClickListener() {
			@Override
			public void handleOnClick(AdapterView<?> parent, View view, int position, long id) {
				Intent result = new Intent();
				// getImageFileName gives null when the position cannot be reached, leaving the
				// result Intent with no data.
				result.setData(mAdapter.getImageFileName(position));
				setResult(RESULT_OK, result);
				finish();
			}
		});
		findViewById(R.id.loading).setVisibility(View.GONE);
	}
	
	private class PhotosAdapter extends CursorAdapter {
		private LayoutInflater mInflater;
		private int mPhotoSize;
		
		public PhotosAdapter(Context context, Cursor c) {
			// The true argument is CursorAdapter's autoRequery flag.
			super(context, c, true);
			mInflater = LayoutInflater.from(context);
			int padding = ViewUtils.dipToPixels(context, 5);
			mPhotoSize = (ViewUtils.getScreenSize(context).x - 4 * padding) / 4;
		}
		
		/**
		 * Moves the adapter's own cursor to the position and parses its DATA file path as a Uri;
		 * null if the move fails.
		 */
		public Uri getImageFileName(int position) {
			Cursor c = getCursor();
			if(c.moveToPosition(position))
				return Uri.parse(c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA)));
			return null;
		}
		
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			String fileName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
			
			ImageView imageView = (ImageView)view;
			try {
				int imageFileWidth = 0;
				int imageFileHeight = 0;
				
				// From API 16 on the stored WIDTH and HEIGHT columns are read; earlier versions
				// read the size from the file itself.
				if(Build.VERSION.SDK_INT >= 16) {
					imageFileWidth = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.WIDTH));
					imageFileHeight = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT));
				}
				else {
					BitmapFactory.Options options = new BitmapFactory.Options();
					// With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight
					// without decoding pixels.
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(fileName, options);
					imageFileWidth = options.outWidth;
					imageFileHeight = options.outHeight;
				}
				// A zero size means the dimensions are unknown, so no image is loaded, a load
				// still running for the recycled view is cancelled and the view is cleared.
				if(imageFileWidth == 0 || imageFileHeight == 0) {
					ImageLoader.with(getApplicationContext()).cancelRequest(imageView);
					imageView.setImageDrawable(null);
					return;
				}
				
				// E.g. a 4000x3000 image in 255 px cells: ratio 0.75, so it is resized to 255 x
				// (int)191.25 = 191.
				float heightWidthRatio = 1f * imageFileHeight / imageFileWidth;
				
				ImageLoader.with(getApplicationContext())
					.load(new File(fileName))
					.resize(mPhotoSize, (int)(heightWidthRatio * mPhotoSize))
					.into(imageView);
			} catch (Exception e) {
				Logger.l(e);
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// The fixed square size is applied only here, since bindView reuses views created by
			// this method.
			ImageView imageView = (ImageView)mInflater.inflate(R.layout.view_fb_gallery_item, null);
			imageView.setLayoutParams(new AbsListView.LayoutParams(mPhotoSize, mPhotoSize));
			return imageView;
		}
	}
}

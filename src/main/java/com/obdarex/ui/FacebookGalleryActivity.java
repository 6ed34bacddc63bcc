/*
 * Lets the user pick a photo from their Facebook profile-pictures album and hands its full-size
 * URL back to the caller as the result Intent's data. Startup first makes sure a Facebook session
 * is active. It then takes the album id cached in Pref or looks it up through a Graph API
 * "me/albums" request, caching what it finds. The album's photos are fetched asynchronously and
 * turned into Photo thumbnail/source pairs, then shown on the UI thread in a grid of square cells
 * a quarter of the screen wide. Tapping a cell sets RESULT_OK and finishes.
 */
package com.obdarex.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.obdarex.ImageLoader;
import com.obdarex.Logger;
import com.obdarex.Pref;
import com.obdarex.ui.views.Header;
import com.obdarex.utils.SafeOnClickListener;
import com.obdarex.utils.SafeOnItemClickListener;
import com.obdarex.utils.ViewUtils;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.lorlalia.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookGalleryActivity extends BaseActivity {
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
        // With no active session, one is restored from cache if possible; if that still leaves
        // none, the activity finishes without setting a result.
        if(Session.getActiveSession() == null) {
        	Session.openActiveSessionFromCache(this);
        	//finish if session is null
        	if(Session.getActiveSession() == null)
        		finish();
        	else
        		doLoadAlbums();
        }
        else {
        	doLoadAlbums();
        }
	}
	
	private void doLoadAlbums() {
		long albumId = Pref.getPrefLong("profile_album_id");
		// Any positive cached id skips the albums request entirely; an id is only stored after a
		// profile album was found.
		if(albumId > 0)
			getPhotos(albumId);
    	else {
    		Request r = Request.newGraphPathRequest(Session.getActiveSession() , "me/albums", new Request.Callback() {
				@Override
				public void onCompleted(Response response) {
					JSONArray albums = null;
					// Any failure here, including a response without a graph object or without a
					// "data" array, returns without touching the views.
					try {
						GraphObject go = response.getGraphObject();
						JSONObject inner = go.getInnerJSONObject();
						albums = inner.optJSONArray("data");
						if(albums == null)
							return;
					} catch (Exception e) {
						return;
					}
					
					try {
						long albumId = getProfileAlubmId(albums);
						if(albumId > 0) {
							Pref.setPrefLong("profile_album_id", albumId);
							getPhotos(albumId);
						}
						else {
							// When no album is typed "profile", the loading indicator is swapped
							// for the empty-gallery text.
							findViewById(R.id.loading).setVisibility(View.GONE);
							findViewById(R.id.empty_gallery_text).setVisibility(View.VISIBLE);
						}
					} catch (Exception e) {
						try {
							Logger.l(e);
						} catch (Exception ex) {}
					}
				}
			});
    		r.executeAsync();
    	}
	}
	
	/**
	 * Returns the id of the first album whose "type" is "profile", or 0 when none matches; an
	 * album object without "type" or "id" makes getString/getLong throw JSONException, which the
	 * caller logs.
	 */
	private long getProfileAlubmId(JSONArray albums) throws JSONException {
		for(int i = 0 ; i < albums.length() ; i++) {
			JSONObject album = albums.optJSONObject(i);
			if(album != null && album.getString("type").equals("profile")) {
				return album.getLong("id");
			}
		}
		return 0;
	}
	
	private void getPhotos(long  albumId) {
		// The Graph path is the numeric id followed by "/photos", so album 12345 requests
		// "12345/photos".
		Request r = Request.newGraphPathRequest(Session.getActiveSession() , albumId + "/photos", new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				try {
					GraphObject go = response.getGraphObject();
					JSONObject inner = go.getInnerJSONObject();
					JSONArray photo = inner.optJSONArray("data");
					if(photo == null)
						return;
					
					try {
						final ArrayList<Photo> photos = getPhotos(photo);
						// onPhotosLoaded changes views, so it is posted to the UI thread rather
						// than run from the request callback.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								onPhotosLoaded(photos);
							}
						});
					} catch (Exception e) {
						Logger.l(e);
					}
				} catch (Exception e) {
				}
			}
		});
		r.executeAsync();
	}
	
	/**
	 * Entries that are not JSON objects are skipped; missing "picture" or "source" keys give
	 * optString's default instead of throwing.
	 */
	private  ArrayList<Photo> getPhotos(JSONArray photo) {
		ArrayList<Photo> retVal = new ArrayList<Photo>();
		for(int i = 0 ; i < photo.length() ; i++) {
			JSONObject jsonPhoto = photo.optJSONObject(i);
			if(jsonPhoto != null) {
				Photo p = new Photo();
				p.mThumbURL = jsonPhoto.optString("picture");
				p.mImageURL = jsonPhoto.optString("source");
				retVal.add(p);
			}
		}
		return retVal;
	}
	
	private void onPhotosLoaded(ArrayList<Photo>photos) {
		GridView grid = (GridView)findViewById(R.id.container);
		grid.setAdapter(new PhotosAdapter(this, photos));
		grid.setOnItemClickListener(new SafeOnItemClickListener() {
			@Override
			public void handleOnClick(AdapterView<?> parent, View view, int position, long id) {
				// The result carries the full-size "source" URL, not the thumbnail, parsed as the
				// Intent's data Uri.
				Photo p = (Photo)parent.getItemAtPosition(position);
				Intent result = new Intent();
				result.setData(Uri.parse(p.mImageURL));
				setResult(RESULT_OK, result);
				finish();
			}
		});
		findViewById(R.id.loading).setVisibility(View.GONE);
	}
	
	private class Photo {
		public String mThumbURL;
		public String mImageURL;
	}
	
	private class PhotosAdapter extends BaseAdapter {
		private ArrayList<Photo> mPhotos;
		private LayoutInflater mInflater;
		private int mPhotoSize;
		private int mPadding;
		
		public PhotosAdapter(Context context, ArrayList<Photo> photos) {
			mPhotos = photos;
			mPadding = ViewUtils.dipToPixels(context, 5);
			// Four cells per row: e.g. a 1080 px wide screen where 5 dip is 15 px gives (1080 -
			// 60) / 4 = 255 px per side.
			mPhotoSize = (ViewUtils.getScreenSize(context).x - 4 * mPadding) / 4;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mPhotos.size();
		}

		@Override
		public Object getItem(int position) {
			return mPhotos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView = null;
			// A recycled view already carries the square layout params, so only fresh inflations
			// need them set.
			if(convertView == null) {
				imageView = (ImageView)mInflater.inflate(R.layout.view_fb_gallery_item, null);
				imageView.setLayoutParams(new AbsListView.LayoutParams(mPhotoSize, mPhotoSize));
			}
			else {
				imageView = (ImageView)convertView;
			}
			
			// Each bind starts a thumbnail load into the view, recycled or not.
			ImageLoader.with(getApplicationContext()).load(mPhotos.get(position).mThumbURL).into(imageView);
			return imageView;
		}
	}
}

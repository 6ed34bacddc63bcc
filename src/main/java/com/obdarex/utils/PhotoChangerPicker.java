/*
 * Lets a fragment pick, crop and upload a profile photo. showPicker starts one of three sources,
 * each with request code PICK_IMAGE. The host fragment must forward its onActivityResult to
 * handleOnActivityResult. That method resolves the chosen image to a path or URL string and starts
 * CropPhotoActivity with CROP_IMAGE. A successful crop reads profile.jpg, tells the listener and
 * uploads the photo through SetProfileImage; the one live upload is held in mUploadImageThread.
 */
package com.obdarex.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.obdarex.Logger;
import com.obdarex.api.APIMethod;
import com.obdarex.api.methods.user.SetProfileImage;
import com.obdarex.ui.CropPhotoActivity;
import com.obdarex.ui.FacebookGalleryActivity;
import com.obdarex.ui.ImageGalleryActivity;
import com.lorlalia.R;

import java.io.File;

public class PhotoChangerPicker {

	private PhotoPickerListener mListener;
	private Fragment mFragment;
	/**
	 * All three sources share PICK_IMAGE and are told apart only by what their result carries.
	 */
	private static final int CROP_IMAGE = 5;
	private static final int PICK_IMAGE = 0;
	private SetProfileImage mUploadImageThread;

	public PhotoChangerPicker(Fragment fragment, PhotoPickerListener listener) {
		this.mFragment = fragment;
		this.mListener = listener;
	}

	public void showPicker() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mFragment.getActivity());
		builder.setTitle(R.string.pick_photo);
		builder.setItems(R.array.photo_options, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// Indexes follow the order of the entries in R.array.photo_options.
				switch (item) {
				case 0:
					pickFromFacebook();
					break;
				case 1:
					pickFromGallery();
					break;
				case 2:
					takePhoto();
					break;
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// cancel
			}
		});

		builder.show();
	}

	public void pickFromFacebook() {
		try {
			Intent intent = new Intent(mFragment.getActivity(), FacebookGalleryActivity.class);
			mFragment.startActivityForResult(intent, PICK_IMAGE);
		} catch (Exception e) {
			Logger.l(e);
		}
	}

	public void pickFromGallery() {
		try {
			Intent intent = new Intent(mFragment.getActivity(), ImageGalleryActivity.class);
			mFragment.startActivityForResult(intent, PICK_IMAGE);
		} catch (Exception e) {
			Logger.l(e);
		}
	}

	public void takePhoto() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes its shot to this temp file through EXTRA_OUTPUT; a null file is
		// reported as an unmounted SD card, and no camera is started.
		File file = FileUtils.getOutputMediaFile(mFragment.getActivity(), "temp_profile.jpg", true);
		if (null != file) {
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
			intent.putExtra("android.intent.extra.screenOrientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			mFragment.startActivityForResult(intent, PICK_IMAGE);
		} else {
			showErrorMessage(R.string.sd_card_not_mounted, R.string.check_sd_card);
		}
	}

	public void handleOnActivityResult(int requestCode, int resultCode, Intent data) {

		// A detached fragment has no activity to start intents or query content with, so the
		// result is dropped.
		if (null == mFragment.getActivity()) {
			return;
		}

		if (requestCode == PICK_IMAGE) {
			// With EXTRA_OUTPUT set, the camera returns no data Intent, so a null Intent with
			// RESULT_OK is taken as a camera shot. A null Intent with any other result code does
			// nothing.
			if (data == null && Activity.RESULT_OK == resultCode) {
				File file = FileUtils.getOutputMediaFile(mFragment.getActivity(), "temp_profile.jpg", false);
				if (null != file) {
					Intent intent = new Intent(mFragment.getActivity(), CropPhotoActivity.class);
					intent.putExtra("image_filename", file.getAbsolutePath());
					mFragment.startActivityForResult(intent, CROP_IMAGE);
				}
			} else if (data != null && data.getData() != null) {
				Uri uri = data.getData();
				// A string starting with "/" is used as a file path, an http or https scheme is
				// passed on as a URL, and anything else is looked up as a content URI.
				if (uri.toString().startsWith("/")) {
					Intent intent = new Intent(mFragment.getActivity(), CropPhotoActivity.class);
					intent.putExtra("image_filename", uri.toString());
					mFragment.startActivityForResult(intent, CROP_IMAGE);
				} else if (null != uri.getScheme() && uri.getScheme().contains("http")) {
					Intent intent = new Intent(mFragment.getActivity(), CropPhotoActivity.class);
					intent.putExtra("image_filename", uri.toString());
					mFragment.startActivityForResult(intent, CROP_IMAGE);
				} else {
					String fileName = null;
					Cursor cursor = mFragment.getActivity().getContentResolver()
							.query(uri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
					if (cursor != null) {
						if (cursor.moveToFirst()) {
							fileName = cursor.getString(0);
						}
						cursor.close();
						// The document-id lookup is tried only when the DATA query returned a
						// cursor but no name.
						if (TextUtils.isEmpty(fileName)) {
							fileName = getKitKatGalleryImage(uri);
						}
					}
					// If both lookups come back empty, including the empty string from
					// getKitKatGalleryImage, no crop is started.
					if (!TextUtils.isEmpty(fileName)) {
						Intent intent = new Intent(mFragment.getActivity(), CropPhotoActivity.class);
						intent.putExtra("image_filename", fileName);
						mFragment.startActivityForResult(intent, CROP_IMAGE);
					}
				}
			}
		} else if (CROP_IMAGE == requestCode) {
			if (Activity.RESULT_OK == resultCode) {
				File file = FileUtils.getOutputMediaFile(mFragment.getActivity(), "profile.jpg");
				if (null != file) {
					if (null != mListener) {
						mListener.onPhotoPickDone(file.getAbsolutePath());
					}
					uploadImage(file);
				}
			}
			// The camera temp file is deleted after every crop result, successful or not.
			File file = FileUtils.getOutputMediaFile(mFragment.getActivity(), "temp_profile.jpg", false);
			if (null != file) {
				file.delete();
			}
		}
	}

	private void showErrorMessage(int title, int message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mFragment.getActivity());
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}

	/**
	 * Maps a documents-provider URI to a file path: it takes the part of the document id after the
	 * colon ("image:42" gives 42) and queries MediaStore images for that _ID. Any failure, such as
	 * a non-document URI or an id without a colon, is logged and returns the empty string.
	 */
	private String getKitKatGalleryImage(Uri uri) {
		String retVal = "";
		String[] column = { MediaStore.Images.Media.DATA };
		String sel = MediaStore.Images.Media._ID + "=?";
		try {
			String wholeID = DocumentsContract.getDocumentId(uri);
			// Expects an id of the form "type:id" and keeps only the part after the colon.
			String id = wholeID.split(":")[1];

			Cursor cursor = mFragment.getActivity().getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, sel, new String[] { id }, null);

			int columnIndex = cursor.getColumnIndex(column[0]);

			try {
				if (cursor.moveToFirst()) {
					retVal = cursor.getString(columnIndex);
				}
			} catch (Exception e) {
				Logger.l(e);
			}
			cursor.close();
		} catch (Exception e) {
			Logger.l(e);
		}
		return retVal;
	}

	/**
	 * Any earlier upload is cancelled first, so at most one SetProfileImage is held. If the file
	 * cannot be decoded, onPhotoUploadStarted has already fired, but no upload runs and no finish
	 * callback follows.
	 */
	private void uploadImage(File file) {
		if (null != mListener) {
			mListener.onPhotoUploadStarted();
		}
		if (null != mUploadImageThread) {
			mUploadImageThread.cancel();
			mUploadImageThread = null;
		}
		Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath());
		if (null != bm) {
			mUploadImageThread = new SetProfileImage(mFragment.getActivity(), bm);
			mUploadImageThread.setListener(new APIMethod.APIMethodListener() {
				@Override
				public void onPreCall() {
				}

				@Override
				public void onPostCall(APIMethod method) {
					// The field is read at callback time, so the result is suppressed if the
					// instance held then has been cancelled; success is reported as the inverse of
					// hasError.
					if (!mUploadImageThread.isCancelled() && null != mListener) {
						mListener.onPhotoUploadFinished(!method.hasError());
					}
				}

				@Override
				public void onCancelled() {
				}
			});

			mUploadImageThread.call();
			bm.recycle();
		}
	}

	public interface PhotoPickerListener {
		public void onPhotoPickDone(String photoPath);

		public void onPhotoUploadStarted();

		public void onPhotoUploadFinished(boolean success);
	}
}

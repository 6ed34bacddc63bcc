package com.obdarex.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lorlalia.R;

public class Dialogs {

	/**
	 * The app's standard error dialog: Retry runs onRetry (when not null), Cancel only closes it.
	 */
	public static void showDefaultErrorMessage(Activity activity, final Runnable onRetry) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(R.string.error_detault_title);
		builder.setMessage(R.string.error_default_message);
		builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (onRetry != null) onRetry.run();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {}
		});
		builder.show();
	}
}

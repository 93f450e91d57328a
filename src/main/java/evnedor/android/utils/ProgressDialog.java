/*
 * Subclass of the platform progress dialog. Its static show method creates, configures and
 * displays a dialog in one call.
 */
package evnedor.android.utils;

import android.content.Context;
import android.content.DialogInterface.OnCancelListener;

public class ProgressDialog extends android.app.ProgressDialog {

	public ProgressDialog(Context context) {
		super(context);
	}

	/**
	 * The cancel listener may be null, and is only called when cancelable is true and the user
	 * cancels.
	 */
	public static ProgressDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable, OnCancelListener cancelListener) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(indeterminate);
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(cancelListener);
		dialog.show();
		return dialog;
	}
}

/*
 * Builds a one-button alert from a title, a message and a button label. newInstance packs the
 * three strings into the fragment's arguments bundle and keeps the click listener in a field.
 * onCreateDialog later reads both back to build the platform AlertDialog, so the arguments must be
 * set before the fragment is shown.
 */
package com.dallalio.traumachirurgie;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * An alert with a title, a message and one button that closes it.
 */
public class AlertDialogFragment extends DialogFragment {
	private DialogInterface.OnClickListener mListener;

	/**
	 * The listener, which may be null, is told when the button is pressed.
	 */
	public static AlertDialogFragment newInstance(String title,
			String message, DialogInterface.OnClickListener listener,
			String buttonTitle) {
		Bundle arguments = new Bundle();
		arguments.putString("title", title);
		arguments.putString("message", message);
		arguments.putString("buttonTitle", buttonTitle);

		AlertDialogFragment fragment = new AlertDialogFragment();
		fragment.setArguments(arguments);
		fragment.mListener = listener;
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// With a null listener the button still appears, and pressing it only closes the dialog,
		// as a positive button of an AlertDialog does.
		return new AlertDialog.Builder(getActivity())
				.setTitle(getArguments().getString("title"))
				.setMessage(getArguments().getString("message"))
				.setPositiveButton(getArguments().getString("buttonTitle"),
						mListener).create();
	}
}

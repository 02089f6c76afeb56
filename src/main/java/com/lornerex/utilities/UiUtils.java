/*
 * Wraps common Android feedback: indeterminate progress dialogs, toasts and a share chooser for
 * text. The progress and toast helpers also come in variants that take a string resource id,
 * resolve it through the context, and then delegate to the string version.
 */
package com.lornerex.utilities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.lornerex.windsurf.R;

public class UiUtils {
	/**
	 * Levels a caller can attach to a message that is shown through showSeverityToast.
	 */
	public enum Severity {
		WARNING, MINOR, MAJOR, FATAL
	}

	public static ProgressDialog createProgressDialogRes(Context context, int resId) {
		return createProgressDialog(context, context.getString(resId));
	}

	public static ProgressDialog createCancelableProgressDialogRes(Context context, int resId) {
		return createCancelableProgressDialog(context, context.getString(resId));
	}

	public static ProgressDialog createProgressDialog(Context context, String text) {
		return showProgressDialog(context, text, false);
	}

	public static ProgressDialog createCancelableProgressDialog(Context context, String text) {
		return showProgressDialog(context, text, true);
	}

	/**
	 * Every create method ends up here. The dialog is built, made indeterminate and shown before
	 * it is returned, so callers receive a visible dialog and must dismiss it themselves.
	 */
	public static ProgressDialog showProgressDialog(Context context, String text, boolean cancelable) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage(text);
		dialog.setCancelable(cancelable);
		dialog.setIndeterminate(true);
		dialog.show();
		return dialog;
	}

	/**
	 * Sends the text as a plain-text ACTION_SEND wrapped in a chooser titled with the share string
	 * resource, so the user picks the receiving app.
	 */
	public static void shareText(Context context, String text) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		intent.setType("text/plain");
		context.startActivity(Intent.createChooser(
				intent, context.getResources().getText(R.string.share)));
	}

	public static void showToastRes(Context context, int resId, int timeMillis) {
		showToast(context, context.getString(resId), timeMillis);
	}

	public static void showShortToastRes(Context context, int resId) {
		showShortToast(context, context.getString(resId));
	}

	public static void showShortToast(Context context, String toast) {
		showToast(context, toast, Toast.LENGTH_SHORT);
	}

	/**
	 * timeMillis goes to Toast.makeText as its duration argument; showShortToast supplies
	 * Toast.LENGTH_SHORT here.
	 */
	public static void showToast(Context context, String toast, int timeMillis) {
		Toast.makeText(context, toast, timeMillis).show();
	}

	public static void showSeverityToastRes(Context context, int resId, Severity severity) {
		showSeverityToast(context, context.getString(resId), severity);
	}

	/**
	 * Each of the four cases calls showShortToast, so the severity does not change how the message
	 * appears.
	 */
	public static void showSeverityToast(Context context, String toast, Severity severity) {
		switch (severity) {
		case WARNING:
			showShortToast(context, toast);
			break;

		case MINOR:
			showShortToast(context, toast);
			break;

		case MAJOR:
			showShortToast(context, toast);
			break;

		case FATAL:
			showShortToast(context, toast);
			break;
		}
	}
}

/*
 * Builds AlertDialogs from resource IDs: an edit dialog around a given view, item lists that close
 * on an outside tap, and a message box with a single dismiss button. Each method only returns the
 * built dialog; showing it is up to the caller.
 */
package me.ixvera.chatbase.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class DialogFactory {
	public static Dialog createEditNameDialog(Context context, int titleId,
			View view, int confirmStr, int cancelStr,
			DialogInterface.OnClickListener selflistener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(titleId);
		// Making the view focusable and requesting focus lets it take input as soon as the dialog
		// opens.
		view.setFocusable(true);
		view.requestFocus();
		builder.setView(view);
		// Both buttons report to the same listener, which tells them apart by the button argument:
		// BUTTON_NEGATIVE or BUTTON_POSITIVE.
		builder.setNegativeButton(confirmStr, selflistener);
		builder.setPositiveButton(cancelStr, selflistener);
		return builder.create();
	}

	public static Dialog createDialog(Context context, int ids,
			DialogInterface.OnClickListener selflistener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// ids is an array resource. The listener receives the index of the tapped item.
		builder.setItems(ids, selflistener);
		Dialog dialog = builder.create();
		// A tap outside the dialog cancels it without calling the listener.
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	// 设置Dialog提示窗体
	public static Dialog createDialog(Context context, int id, int titleId,
			int btnStringId, int messageId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(id);
		builder.setTitle(titleId);
		builder.setMessage(messageId);
		// A null listener means the button only dismisses the dialog.
		builder.setNegativeButton(btnStringId, null);
		return builder.create();
	}

	/**
	 * Builds the same kind of item-list dialog as createDialog(Context, int, OnClickListener),
	 * with outside-tap cancel.
	 */
	public static Dialog createAgeSelectDialog(Context mContext, int ids,
			DialogInterface.OnClickListener selflistener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setItems(ids, selflistener);
		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}
}

/*
 * A Dialog in the given theme whose only content is a plain, spinning ProgressBar with no text.
 */
package com.selbevo.ykphone;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

public class MyProgressDialog extends Dialog {
	public MyProgressDialog(Context context, int theme) {
		super(context, theme);
		setContentView(new ProgressBar(context));
	}
}

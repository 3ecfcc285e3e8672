package com.mellelia.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows toasts on the main thread, so that background threads can show them too.
 */
public class ToastHandler {

	private Context context;
	private Handler handler = new Handler(Looper.getMainLooper());

	public ToastHandler(Context context) {
		this.context = context;
	}

	public void showToast(final String text, final int duration) {
		handler.post(new Runnable() {
			public void run() {
				Toast.makeText(context, text, duration).show();
			}
		});
	}
}

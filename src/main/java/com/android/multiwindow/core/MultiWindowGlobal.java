/*
 * Hooks that a WindowManagerGlobal can call when a view is added or laid out again. As written,
 * adding a view changes nothing, and a layout update returns the params it was given.
 */
package com.android.multiwindow.core;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Display;
import android.view.IWindowManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import java.util.ArrayList;

public class MultiWindowGlobal {
	static final String TAG = "MultiWindowGlobal";
	static final boolean DEBUG_ZJY = false;
	private Context mContext;
	private IWindowManager mWindowManager;
	private WindowManagerGlobal mWindowManagerGlobal;

	/**
	 * Discards its message, so nothing is logged.
	 */
	static void LOGD(String msg) {
	}

	public MultiWindowGlobal(WindowManagerGlobal windowManagerGlobal) {
		mWindowManagerGlobal = windowManagerGlobal;
	}

	/**
	 * Only checks whether the configuration enables multi-window; neither branch changes the view,
	 * the params or the given lists.
	 */
	public void addView(View view, WindowManager.LayoutParams wparams, Display display, Window parentWindow, Configuration config, ArrayList<WindowManager.LayoutParams> mParams, ArrayList<View> mViews) {
		if (config != null && config.enableMultiWindow()) {
			// No special placement is done for multi-window views
		}
	}

	/**
	 * Ignores the view, the list and the index, and hands back the same params object it received.
	 */
	public WindowManager.LayoutParams updateViewLayout(View view, WindowManager.LayoutParams wparams, ArrayList<WindowManager.LayoutParams> mParams, int index) {
		return wparams;
	}
}

package com.priterex.booklib;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the app's activities: gives them the GlobalApp that holds the shared state.
 */
public class MyActivity extends FragmentActivity {

	public GlobalApp getApp() {
		return (GlobalApp) getApplication();
	}
}

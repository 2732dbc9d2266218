package com.priterex.booklib;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the app's activities: gives them the GlobalApp that holds the shared state.
 */
public class MyActivity extends FragmentActivity {

	/** Unread marks cleared here and in the activities this one started. */
	int Cleared = 0;

	public GlobalApp getApp() {
		return (GlobalApp) getApplication();
	}

	/** Counts cleared unread marks; their total travels back as the result code. */
	void AddCleared(int Num) {
		if (Num <= 0) return;
		Cleared += Num;
		setResult(Cleared);
	}
}

package com.priterex.booklib;

import android.content.Context;
import android.util.AttributeSet;

/**
 * TextView that uses the app-wide default font and size. The application object must be a
 * GlobalApp.
 */
public class MyTextView extends android.widget.TextView {

	void Init(Context context) {
		GlobalApp GApp = (GlobalApp) context.getApplicationContext(); 
		
		setTypeface(GApp.DefTextFont);
		
		setTextSize(GApp.DefTextSize);
	}
	
	public MyTextView(Context context) {
		super(context);
	
		Init(context);
	}
	 
	public MyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		Init(context);
	}

	public MyTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		Init(context);
	}
}

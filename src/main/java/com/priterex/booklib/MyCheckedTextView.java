/*
 * A checked text view that applies GlobalApp's default typeface and text size in each of its
 * constructors, so the application context must be a GlobalApp.
 */
package com.priterex.booklib;

import android.content.Context;
import android.util.AttributeSet;

public class MyCheckedTextView extends android.widget.CheckedTextView {

	/**
	 * Runs after the superclass constructor, so these values replace any font or size set through
	 * XML attributes.
	 */
	void Init(Context context) {
		GlobalApp GApp = (GlobalApp) context.getApplicationContext(); 
		
		setTypeface(GApp.DefTextFont);
		
		setTextSize(GApp.DefTextSize);
	}
	
	public MyCheckedTextView(Context context) {
		super(context);
	
		Init(context);
	}
	 
	public MyCheckedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		Init(context);
	}

	public MyCheckedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		Init(context);
	}
		
	public void setText(CharSequence text, BufferType type) {
		super.setText(text, type);
	}
}

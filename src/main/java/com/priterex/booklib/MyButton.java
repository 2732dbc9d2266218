/*
 * A button that, in each constructor, applies the default typeface and text size stored on
 * GlobalApp, so the application context must be a GlobalApp.
 */
package com.priterex.booklib;

import android.content.Context;
import android.util.AttributeSet;

public class MyButton extends android.widget.Button {

	/**
	 * Runs after the superclass constructor, so it overrides any typeface or size given in XML
	 * attributes.
	 */
	void Init(Context context) {
		GlobalApp GApp = (GlobalApp) context.getApplicationContext(); 
		
		setTypeface(GApp.DefTextFont);
		
		setTextSize(GApp.DefTextSize);
		
	}
	
	public MyButton(Context context) {
		super(context);
		
		Init(context);
	}
	 
	public MyButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		Init(context);
	}

	public MyButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		Init(context);
	}
		
	public void setText(CharSequence text, BufferType type) {
		super.setText(text, type);
	}
}

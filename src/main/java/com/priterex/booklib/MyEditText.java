/*
 * A text field that applies GlobalApp's default typeface and text size, plus a 1.4 line-spacing
 * multiplier, in each of its constructors.
 */
package com.priterex.booklib;

import android.content.Context;
import android.util.AttributeSet;

public class MyEditText extends android.widget.EditText {

	/**
	 * Runs after the superclass constructor, so it overrides the font, size and spacing given in
	 * XML.
	 */
	void Init(Context context) {
		GlobalApp GApp = (GlobalApp) context.getApplicationContext(); 
		
		setTypeface(GApp.DefTextFont);
		
		setTextSize(GApp.DefTextSize);
		
		setLineSpacing(0, 1.4F);
		
	}
	
	public MyEditText(Context context) {
		super(context);
	
		Init(context);
	}
	 
	public MyEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		Init(context);
	}

	public MyEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		Init(context);
	}
		
	public void setText(CharSequence text, BufferType type) {
		super.setText(text, type);
	}
}

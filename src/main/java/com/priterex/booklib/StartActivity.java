/*
 * Shows a full-screen splash image and opens MainPageActivity after SPLASH_TIME ms or when the
 * image is tapped, then finishes itself. The Clicked flag and the timer cancel keep the two paths
 * from both launching it.
 */
package com.priterex.booklib;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import java.util.Timer;
import java.util.TimerTask;

public class StartActivity extends MyActivity {
    private Handler handler;
    private Timer timer;
	/**
	 * Delay in milliseconds before the automatic switch.
	 */
	int SPLASH_TIME = 4000;
	boolean Clicked = false;

	@Override
    public void onCreate (Bundle savedInstanceState) {
		// Must come before setContentView, since window features cannot be requested once content
		// is set.
		requestWindowFeature (Window.FEATURE_NO_TITLE);
	    super.onCreate (savedInstanceState);
	    getWindow ().setFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    setContentView (R.layout.activity_start);
	    
	    ImageView v = (ImageView) findViewById(R.id.ImageView1);
	    v.setOnClickListener(new View.OnClickListener() {

	        @Override
	        public void onClick (View view) {
    	    Clicked = true;
	        if (timer != null) timer.cancel();
    		startActivity (new Intent (StartActivity.this, MainPageActivity.class));
    		finish ();
	        }
	    });

	    handler = new Handler ();
	    // Timer tasks run on a background thread, so the launch is posted to the main thread
	    // through the Handler created in onCreate.
	    TimerTask timerTask = new TimerTask () {
	        public void run () {
	            handler.post (new Runnable () {
	                public void run () {
	                	// A tap can land after the task fired but before this runs, and the flag
	                	// stops a second launch.
	                	if (!Clicked)
	                	{
	            		startActivity (new Intent (StartActivity.this, MainPageActivity.class));
	            		finish ();
	                	}
	                }
	            });
	        }
	    };
	    timer = new Timer ();
	    timer.schedule (timerTask, SPLASH_TIME);
    }

	@Override
    public void onBackPressed () {
		// The flag stops a timer that already fired; onDestroy cancels the timer.
		Clicked = true;
        finish ();
    }

	@Override
	protected void onDestroy () {
		super.onDestroy ();
		timer.cancel ();
	}

}

package com.priterex.booklib.audio;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.priterex.booklib.BookInfoClass;
import com.priterex.booklib.MyActivity;
import com.priterex.booklib.R;

import java.io.IOException;

/**
 * Plays the downloaded audio of the "BookInfo" page, with play and pause, a seek bar and the
 * elapsed and total time.
 */
public class PlayerActivity extends MyActivity implements SeekBar.OnSeekBarChangeListener {
	MediaPlayer Player = new MediaPlayer();
	SeekBar ProgressBar;
	TextView CurTimeLabel, TotalTimeLabel;
	Button PlayBtn;
	Handler handler = new Handler();
	Utilities Utils = new Utilities();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player);
		BookInfoClass BookInfo = (BookInfoClass) getIntent().getSerializableExtra("BookInfo");
		setTitle(BookInfo.Title);
		ProgressBar = (SeekBar) findViewById(R.id.player_seekbar);
		CurTimeLabel = (TextView) findViewById(R.id.player_cur_time);
		TotalTimeLabel = (TextView) findViewById(R.id.player_total_time);
		PlayBtn = (Button) findViewById(R.id.player_play);
		ProgressBar.setOnSeekBarChangeListener(this);
		PlayBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Player.isPlaying()) {
					Player.pause();
					PlayBtn.setText(R.string.play);
				} else {
					Player.start();
					PlayBtn.setText(R.string.pause);
				}
			}
		});
		Player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				PlayBtn.setText(R.string.play);
			}
		});
		String FilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getApp().getAppKey()
				+ "/audio/" + BookInfo.BookKey + "/" + BookInfo.BookPageNo + ".mp3";
		try {
			Player.setDataSource(FilePath);
			Player.prepare();
			Player.start();
			PlayBtn.setText(R.string.pause);
			TotalTimeLabel.setText(Utils.milliSecondsToTimer(Player.getDuration()));
			handler.post(UpdateTimeTask);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	Runnable UpdateTimeTask = new Runnable() {
		public void run() {
			long CurDuration = Player.getCurrentPosition();
			CurTimeLabel.setText(Utils.milliSecondsToTimer(CurDuration));
			ProgressBar.setProgress(Utils.getProgressPercentage(CurDuration, Player.getDuration()));
			handler.postDelayed(this, 100);
		}
	};

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		handler.removeCallbacks(UpdateTimeTask);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		Player.seekTo(Utils.progressToTimer(seekBar.getProgress(), Player.getDuration()));
		handler.post(UpdateTimeTask);
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(UpdateTimeTask);
		Player.release();
		super.onDestroy();
	}
}

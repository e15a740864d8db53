/*
 * Plays the video at the launching intent's data URI, with play, pause and stop buttons and a
 * slider that follows playback and can seek it. A 50 ms Timer reads the VideoView position while
 * playing and moves the slider, and moving the slider seeks the video. m_needsLoading records
 * whether the URI must be set again before starting, which is needed after stop. onCreate starts
 * playback once the layout is built, and onDestroy terminates the timer.
 */
package com.lorvafen.airmobility.client.android.activity;

import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.ui.HorizontalSlider;
import com.lorvafen.airmobility.client.android.utils.Timer;
import com.lorvafen.airmobility.client.utils.StringUtils;

public class VideoActivity extends CustomActivity implements HorizontalSlider.OnProgressChangeListener {
	private VideoView m_videoView;
	/**
	 * True at first and after stop, because stopPlayback releases the player and the URI must be
	 * set again before the next start.
	 */
	private boolean m_needsLoading = true;
	private HorizontalSlider m_slider;
	private ImageButton m_playButton, m_pauseButton, m_stopButton;
	private LinearLayout m_layout;
	private Timer m_progressTimer = new Timer(Timer.MILLISECOND_UNIT,50) {
		@Override
		protected void doProcess() {//keeps the slider in step with playback
			if (m_slider != null && m_videoView != null && m_videoView.isPlaying()) {
				// For example, 30000 ms into a 120000 ms video gives 0.25, which with a slider
				// maximum of 1000 sets the progress to 250.
				double n = ((double)m_videoView.getCurrentPosition())/(double)m_videoView.getDuration();
				m_slider.setProgress((int)(n * m_slider.getMax()));
			}
		}
	};

	@Override
	protected void onCreate(Bundle a_bundle)
	{
		super.onCreate(a_bundle);
		
		LayoutInflater inflater = getLayoutInflater();
		m_layout = (LinearLayout) inflater.inflate(R.layout.video_view, null);
		m_videoView = (VideoView)m_layout.findViewById(R.id.surface_view);
		m_slider = (HorizontalSlider)m_layout.findViewById(R.id.slider);
		m_playButton = (ImageButton)m_layout.findViewById(R.id.play);
		m_pauseButton = (ImageButton)m_layout.findViewById(R.id.pause);
		m_stopButton = (ImageButton)m_layout.findViewById(R.id.stop);
		m_slider.setProgress(0);
		m_slider.setOnProgressChangeListener(this);
		m_videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer m) {
				// The timer only updates while playing, so it can stop short of the end;
				// completion pins the slider to its maximum.
				if(m_slider != null) m_slider.setProgress(m_slider.getMax());
			}
		});
		m_playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				playVideo();
			}
		});
		m_pauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(m_videoView != null) {
					// Pause acts as a toggle: pressed while paused, it resumes through playVideo.
					if(m_videoView.isPlaying()) m_videoView.pause();
					else playVideo();
				}
			}
		});
		m_stopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(m_videoView != null) {
					m_videoView.stopPlayback();
					m_slider.setProgress(0);
					m_needsLoading = true;
				}
			}
		});

		setContentView(m_layout);		
		runOnUiThread(new Runnable() {
			public void run() {
				playVideo();
			}
		});
	}
	@Override
	public void onProgressChanged(View v, int progress) {
		// Seeks only while playing. For example, progress 500 of 1000 on a 120000 ms video seeks
		// to 60000 ms.
		if(m_slider != null && m_videoView != null && m_videoView.isPlaying()) {
			double n = ((double)progress)/(double)m_slider.getMax();
			int time = (int)(n * m_videoView.getDuration());
			m_videoView.seekTo(time);
		}
	}

	private void playVideo() {
		try
		{
			// The URI is set only on first play or after stop, so play after pause resumes from
			// the current position.
			if(m_needsLoading) m_videoView.setVideoURI(getIntent().getData());
			// The progress timer is started only when it is not already running, so repeated play
			// presses reuse it.
			if(!m_progressTimer.isAlive()) m_progressTimer.start();
			m_needsLoading = false;
			m_videoView.start();
			m_videoView.requestFocus();
		}
		catch (Exception e)
		{
			// Any failure to load or start is shown as an error dialog with an OK button, and the
			// activity stays open.
			new AlertDialog.Builder(this)
				.setTitle(R.string.error)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(StringUtils.getErrorDisplay(e))
				.setNegativeButton(R.string.okay,null)
				.show();
		}
	}
	
	@Override
	protected  void onDestroy() {
		// Terminated before super.onDestroy so the timer stops polling a view that is being torn
		// down.
		if(m_progressTimer != null) m_progressTimer.terminate();
		super.onDestroy();
	}
}

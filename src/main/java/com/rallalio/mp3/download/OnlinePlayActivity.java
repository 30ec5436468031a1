/*
 * Plays one song of the site and shows its lyric. A background thread resolves the real file link
 * with Util.getRealUrl, prepares the player on it and fetches the lyric. It then posts one
 * runnable to the UI thread, which hides the progress bar and either shows the lyric and starts
 * playback or shows an error text. The player is created with the activity and released in
 * onDestroy.
 */
package com.rallalio.mp3.download;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.rallalio.mp3.download.util.Util;

/**
 * Plays a song of the site from its real link and shows its lyric. Started from the search
 * screen with the extras songname, singer, album, lyricUrl and downloadUrl.
 */
public class OnlinePlayActivity extends Activity {
	private MediaPlayer player = new MediaPlayer();
	private TextView txtLyric;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.onlineplay);
		final Bundle extras = getIntent().getExtras();
		((TextView) findViewById(R.id.txtSongName)).setText(extras
				.getString("songname") + " - " + extras.getString("singer"));
		txtLyric = (TextView) findViewById(R.id.txtLyric);
		// The links are resolved and the song buffered off the main thread.
		new Thread() {
			@Override
			public void run() {
				String lyric;
				try {
					// Util.getLyric returns "" rather than throwing, so only a failed link lookup
					// or prepare reaches the catch.
					player.setDataSource(Util.getRealUrl(extras.getString("downloadUrl")));
					player.prepare();
					lyric = Util.getLyric(extras.getString("lyricUrl"));
				} catch (Exception e) {
					// null marks the failure for the UI thread; an empty lyric still counts as
					// success and plays.
					lyric = null;
				}
				// A second, final copy is needed because lyric is assigned in two places and the
				// anonymous Runnable can capture only final locals.
				final String shown = lyric;
				runOnUiThread(new Runnable() {
					public void run() {
						findViewById(R.id.progress_bar_online).setVisibility(View.GONE);
						if (shown == null) {
							txtLyric.setText(R.string.unable_get_song);
						} else {
							txtLyric.setText(shown);
							// Playback starts only here, after prepare has succeeded on the
							// background thread.
							player.start();
						}
					}
				});
			}
		}.start();
	}

	@Override
	protected void onDestroy() {
		player.release();
		super.onDestroy();
	}
}

/*
 * Checks the online player against the local site. play builds OnlinePlayActivity with a song's
 * extras, checks the title line and waits until the progress bar is hidden, which happens only
 * once the background work is done. A known id shows the lyric and plays, and an unknown id shows
 * the unable_get_song text.
 */
package com.rallalio.mp3.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OnlinePlayTest {
	private OnlinePlayActivity play(String downloadUrl) throws Exception {
		Host.startSite();
		Intent song = new Intent().putExtra("songname", "Yesterday").putExtra("singer", "The Beatles")
				.putExtra("album", "Help!").putExtra("lyricUrl", "lyric.so?id=0")
				.putExtra("downloadUrl", downloadUrl);
		final OnlinePlayActivity activity = Robolectric.buildActivity(OnlinePlayActivity.class, song)
				.setup().get();
		assertEquals("Yesterday - The Beatles",
				((TextView) activity.findViewById(R.id.txtSongName)).getText().toString());
		// The bar is hidden only by the runnable posted after the background thread ends, so GONE
		// means the lyric or error text is already set.
		Host.waitFor(() -> activity.findViewById(R.id.progress_bar_online).getVisibility() == View.GONE);
		return activity;
	}

	private String lyric(OnlinePlayActivity activity) {
		return ((TextView) activity.findViewById(R.id.txtLyric)).getText().toString();
	}

	@Test
	public void playsTheSongsLinkAndShowsItsLyric() throws Exception {
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// The registered source is the link that getRealUrl is expected to read from down.so?id=0,
		// so the player can be prepared on it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://mp3.sogou.com/mp3/0.mp3"),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		OnlinePlayActivity activity = play("down.so?id=0");
		assertEquals("\nYesterday, all my troubles seemed so far away\nNow it looks as though they are here to stay",
				lyric(activity));
		// The activity's player is built as a field initializer, so it is the first MediaPlayer
		// created in this test.
		assertTrue(players.get(0).isPlaying());
	}

	@Test
	public void unknownSongIsReported() throws Exception {
		// The site has no song 99, so a step in the background thread throws and the activity
		// takes the null-lyric path.
		OnlinePlayActivity activity = play("down.so?id=99");
		assertEquals(activity.getString(R.string.unable_get_song), lyric(activity));
	}
}

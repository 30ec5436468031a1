/*
 * Tests the music library screen and headset buttons against a media store registered in the test.
 * mediaStore serves one row per id and registers playback info for each song's content URI. setUp
 * resets the shared MusicVariable state, records every MediaPlayer created, and adds a
 * low-priority MEDIA_BUTTON receiver that records broadcasts passed on by the app. Robolectric
 * only records startService, so deliverStartedService hands each recorded intent to one
 * MusicService instance. The tests check which song plays, pause state, previous and next
 * wrapping, and the empty-library and control-off cases.
 */
package com.rallalio.mp3.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Media;
import android.view.KeyEvent;
import android.widget.ListView;

import com.rallalio.mp3.download.util.Globals;
import com.rallalio.mp3.download.util.MusicVariable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every MediaPlayer made during a test, in creation order; the last one is the service's
	 * current player.
	 */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
	/**
	 * One controller is kept across deliveries, so the same MusicService instance and its player
	 * handle every intent.
	 */
	private ServiceController<MusicService> music;
	/**
	 * Media-button broadcasts that reached the low-priority receiver.
	 */
	private final List<Intent> passedOn = new ArrayList<Intent>();

	/** The phone's media store, holding songs of the given ids, titled "Song <id>". */
	private void mediaStore(final int... ids) {
		// The provider is registered under the media store's authority, so the app's queries
		// resolve to it whatever the uri.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
			public boolean onCreate() {
				return true;
			}

			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
				// addRow needs exactly as many values as the projection has columns, so these six
				// values must match the app's query in number and order.
				MatrixCursor cursor = new MatrixCursor(projection);
				// An empty ids list gives an empty cursor.
				for (int id : ids) {
					cursor.addRow(new Object[] { "Song " + id, 1000, "Artist", id, id + ".mp3", "/music/" + id + ".mp3" });
				}
				return cursor;
			}

			public String getType(Uri uri) {
				return null;
			}

			public Uri insert(Uri uri, ContentValues values) {
				return null;
			}

			public int delete(Uri uri, String selection, String[] args) {
				return 0;
			}

			public int update(Uri uri, ContentValues values, String selection, String[] args) {
				return 0;
			}
		});
		for (int id : ids) {
			// Media info lets the service's player be prepared on each song's content URI, with a
			// duration of 1000 and no preparation delay.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
					ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, id)),
					new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
	}

	@Before
	public void setUp() {
		// The static state survives between tests in one JVM; resetting it keeps a song paused or
		// played earlier from being taken as current.
		MusicVariable.IDS = null;
		MusicVariable.FLAG = 0;
		MusicVariable.PLAYID = 0;
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		IntentFilter after = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
		// At priority -1 this receiver gets the ordered broadcast only after receivers of higher
		// priority, and only if none of them aborted it.
		after.setPriority(-1);
		app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				passedOn.add(intent);
			}
		}, after);
	}

	/** The host's part: the music service gets the intent that the app started it with. */
	private void deliverStartedService() {
		// This is null when the app started no service; the check then fails with a
		// NullPointerException.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(Globals.MUSIC_SERVICE, started.getAction());
		// The first delivery builds and creates the service; later ones only swap the intent on
		// the same controller.
		music = music == null ? Robolectric.buildService(MusicService.class, started).create()
				: music.withIntent(started);
		// startCommand calls onStartCommand, whose default implementation calls onStart.
		music.startCommand(0, 1);
	}

	private void press(int keyCode) {
		app.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
				new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)), null);
		// Idling the main looper runs the receivers of the broadcast.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean playing() {
		// This throws when no player has been created yet.
		return players.get(players.size() - 1).isPlaying();
	}

	@Test
	public void libraryListsSongsAndPlaysTheTappedOne() {
		mediaStore(21, 22);
		StartActivity home = Robolectric.buildActivity(StartActivity.class).setup().get();
		home.findViewById(R.id.btnLibrary).performClick();
		MusicListActivity library = Robolectric.buildActivity(MusicListActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		ListView songs = (ListView) library.findViewById(R.id.songsList);
		assertEquals(2, songs.getAdapter().getCount());
		assertEquals("Song 22", songs.getAdapter().getItem(1));
		// Row 1 is position 1, and IDS is {21, 22}, so the service plays id 22.
		shadowOf(songs).performItemClick(1);
		deliverStartedService();
		assertEquals(Globals.STATE_PLAY, MusicVariable.FLAG);
		assertEquals(22, MusicVariable.PLAYID);
		assertTrue(playing());
	}

	@Test
	public void emptyLibraryShowsEmpty() {
		// An empty store makes the library screen show its empty dialog.
		mediaStore();
		Robolectric.buildActivity(MusicListActivity.class).setup();
		assertEquals(app.getString(R.string.empty),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void headsetButtonsPlayPauseAndSkip() {
		mediaStore(31, 32, 33);
		// With FLAG reset, the first hook press asks the service to play, and position 0 is id 31.
		press(KeyEvent.KEYCODE_HEADSETHOOK);
		deliverStartedService();
		assertEquals(31, MusicVariable.PLAYID);
		assertTrue(playing());
		// Now FLAG is the play state, so the same button pauses.
		press(KeyEvent.KEYCODE_HEADSETHOOK);
		deliverStartedService();
		assertEquals(Globals.STATE_PAUSE, MusicVariable.FLAG);
		assertFalse(playing());
		// With shuffle left off, previous from position 0 of 3 gives (0-1+3)%3 = 2, which is id
		// 33. Next then gives (2+1)%3 = 0, which is id 31 again.
		press(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		deliverStartedService();
		assertEquals(33, MusicVariable.PLAYID);
		press(KeyEvent.KEYCODE_MEDIA_NEXT);
		deliverStartedService();
		assertEquals(31, MusicVariable.PLAYID);
		assertTrue(playing());
		// With control on, the app's receiver kept every press from reaching the low-priority
		// receiver.
		assertTrue(passedOn.isEmpty());
	}

	@Test
	public void headsetWithEmptyLibraryWarns() {
		mediaStore();
		press(KeyEvent.KEYCODE_HEADSETHOOK);
		assertEquals("Music library is empty!", ShadowToast.getTextOfLatestToast());
		// A receiver has no window to show a dialog in.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// No service start is recorded for an empty library.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void headsetControlOffPassesTheBroadcastOn() {
		mediaStore(41);
		// commit writes the preference synchronously, so the receiver reads it on the next press.
		app.getSharedPreferences(Globals.MUSIC_HEADSET_CONTROL, Context.MODE_PRIVATE).edit()
				.putBoolean("status", false).commit();
		press(KeyEvent.KEYCODE_HEADSETHOOK);
		assertEquals(1, passedOn.size());
		assertNull(shadowOf(app).getNextStartedService());
	}
}

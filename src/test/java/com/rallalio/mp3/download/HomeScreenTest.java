/*
 * Checks the home screen, StartActivity. It looks for the ad view's log entries and checks that
 * the headset-control box starts checked and stays unchecked once saved. It also checks the
 * screens or intents that the search, rate and library buttons start, and that back goes to the
 * phone's home. start builds a fresh activity each time. click returns the next started activity,
 * or null when none was started.
 */
package com.rallalio.mp3.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
	private StartActivity start() {
		return Robolectric.buildActivity(StartActivity.class).setup().get();
	}

	private Intent click(StartActivity home, int button) {
		home.findViewById(button).performClick();
		return shadowOf(home).getNextStartedActivity();
	}

	@Test
	public void homeScreenShowsAdAndSavesHeadsetControl() {
		StartActivity home = start();
		// The ad is checked only through log output under the AdView tag.
		assertFalse(ShadowLog.getLogsForTag("AdView").isEmpty());
		CheckBox receive = (CheckBox) home.findViewById(R.id.receive);
		assertTrue(receive.isChecked());
		receive.setChecked(false);
		// The default given here is true, so reading false proves that the unchecked state was
		// written.
		assertFalse(home.getSharedPreferences("com.rallalio.mp3.download.headsetControl",
				Context.MODE_PRIVATE).getBoolean("status", true));
		// A second StartActivity reads the saved value back into the box.
		assertFalse(((CheckBox) start().findViewById(R.id.receive)).isChecked());
	}

	@Test
	public void searchButtonOpensSearchWithoutSearching() {
		Intent search = click(start(), R.id.btnSearch);
		assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
		// The download service is bound before SearchActivity is built, as in the other tests that
		// use that screen.
		Host.bindDownloadService();
		Robolectric.buildActivity(SearchActivity.class, search).setup();
		// Without a songname extra no search runs, so no dialog of any kind is shown.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void rateButtonOpensStorePage() {
		Intent rate = click(start(), R.id.btnPingji);
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=com.rallalio.mp3.download", rate.getDataString());
		// A phone with no store app: the tap opens nothing and the home screen stays.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// checkActivities(true) makes an unresolved startActivity throw. Getting null here shows
		// that StartActivity handles that failure itself and starts nothing.
		assertNull(click(start(), R.id.btnPingji));
	}

	@Test
	public void libraryButtonOpensMusicList() {
		Intent library = click(start(), R.id.btnLibrary);
		assertEquals(MusicListActivity.class.getName(), library.getComponent().getClassName());
	}

	@Test
	public void backGoesHome() {
		StartActivity home = start();
		// Back starts the home intent rather than just finishing the screen.
		home.onBackPressed();
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, intent.getAction());
		assertTrue(intent.hasCategory(Intent.CATEGORY_HOME));
	}
}

/*
 * Robolectric tests that drive SearchActivity through its search box, button, list adapter and
 * scroll listener, against the site Host starts before each test. Each test first calls open or
 * search, since cell and the wait helpers read the activity and list fields those set. Results
 * arrive off the UI thread, so the tests poll through Host.waitFor until the row count or latest
 * toast matches. Steps that swap in another HttpServer stop it in finally and call Host.startSite
 * again, so later steps reach the normal site.
 */
package com.rallalio.mp3.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rallalio.mp3.download.util.Util;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	private SearchActivity activity;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		Host.startSite();
		Host.bindDownloadService();
	}

	private void open(Intent intent) {
		// setup() runs the activity through create, start and resume, so its views exist before
		// findViewById.
		activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
		list = (ListView) activity.findViewById(R.id.mp3List);
	}

	private void search(String keyword) {
		// Every search opens a new activity, so each search starts from an empty list.
		open(new Intent());
		((EditText) activity.findViewById(R.id.etxtSearch)).setText(keyword);
		activity.findViewById(R.id.btnSearching).performClick();
	}

	private String cell(int row, int id) {
		// Builds the row with no recycled view, so the text comes from the adapter's data, not
		// from what is on screen.
		View view = list.getAdapter().getView(row, null, list);
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private void waitForRows(final int rows) throws InterruptedException {
		// The adapter is checked for null first, since the list may have none until results
		// arrive.
		Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
	}

	private void waitForToast(final int message) throws InterruptedException {
		Host.waitFor(() -> activity.getString(message).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void searchListsSongSingerAlbumAndSize() throws Exception {
		search("beatles");
		waitForRows(3);
		assertEquals("Yesterday", cell(0, R.id.music));
		assertEquals("The Beatles", cell(0, R.id.singer));
		assertEquals("Help!", cell(0, R.id.album));
		assertEquals("0.1M", cell(0, R.id.size));
	}

	@Test
	public void searchReportsNoResultOtherPageAndNoNetwork() throws Exception {
		search("nothing like this");
		waitForToast(R.string.noQuery);

		// A 200 answer without result markup must give linked_server_failure, not the noQuery
		// toast of a real empty result.
		HttpServer portal = Host.siteAnswering(200, "<html>Please log in to the hotel network</html>");
		try {
			search("beatles");
			waitForToast(R.string.linked_server_failure);
		} finally {
			portal.stop(0);
			Host.startSite();
		}

		HttpServer failing = Host.siteAnswering(502, "");
		try {
			search("beatles");
			waitForToast(R.string.linkFailure);
			// After the 502 failure, the latest dialog must no longer be showing.
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		} finally {
			failing.stop(0);
			Host.startSite();
		}

		// Clears earlier toasts, so the linkFailure toast from the 502 step cannot satisfy the
		// check below.
		ShadowToast.reset();
		// There is no wait before the assertion, so with no active network the toast must appear
		// during the click itself.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		search("beatles");
		assertEquals(activity.getString(R.string.linkFailure), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aRowMissingItsLinkIsDroppedFromEveryList() throws Exception {
		String page = Util.requestByGet(
				"http://mp3.sogou.com/music.so?pf=mp3&query=beatles&w=02009900&dr=1&page=1");
		// The closing quote in the pattern strips the download link of song id 1 only, so ids such
		// as 10 or 11 keep theirs.
		HttpServer changed = Host.siteAnswering(200, page.replace("down.so?id=1'", "'"));
		try {
			search("beatles");
			waitForRows(1);
		} finally {
			changed.stop(0);
			Host.startSite();
		}
		assertEquals("Yesterday", cell(0, R.id.music));
		assertEquals("0.1M", cell(0, R.id.size));
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void scrollingToTheEndAppendsTheNextPage() throws Exception {
		search("track");
		waitForRows(30);
		AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
		// First visible row 20 plus 10 visible rows equals the 30 rows in total, which puts the
		// last row on screen.
		scroll.onScroll(list, 20, 10, 30);
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// The rows on screen stay as they are until the page has come in on the UI thread.
		for (int i = 0; i < 20; i++) {
			assertEquals(30, list.getAdapter().getCount());
			// Twenty checks 50 ms apart hold the count at 30 for about a second.
			Thread.sleep(50);
		}
		waitForRows(60);
		assertEquals("Track 1", cell(0, R.id.music));
		// Row 30 holds the first song of page 2, so the new page is appended after page 1 rather
		// than replacing it.
		assertEquals("Track 31", cell(30, R.id.music));
		// 50 + 10 = 60 reaches the end again; the third page adds a single row, making 61.
		scroll.onScroll(list, 50, 10, 60);
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitForRows(61);
		assertEquals("Track 61", cell(60, R.id.music));
	}

	@Test
	public void songnameExtraSearchesAtOnce() throws Exception {
		// The songname extra both fills the search box and starts a search with no click.
		open(new Intent().putExtra("songname", "Hey Jude"));
		assertEquals("Hey Jude", ((EditText) activity.findViewById(R.id.etxtSearch)).getText().toString());
		waitForRows(1);
		assertEquals("Hey Jude", cell(0, R.id.music));
	}

	@Test
	public void backCallsTheSmartWallAdAndCloses() {
		open(new Intent());
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// The Airpush stub writes one log line under that tag per startSmartWallAd call, so
		// exactly one call was made.
		assertEquals(1, ShadowLog.getLogsForTag("Airpush").size());
		assertTrue(activity.isFinishing());
	}
}

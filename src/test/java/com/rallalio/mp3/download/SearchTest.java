package com.rallalio.mp3.download;

import static org.junit.Assert.assertEquals;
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

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;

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
		activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
		list = (ListView) activity.findViewById(R.id.mp3List);
	}

	private void search(String keyword) {
		open(new Intent());
		((EditText) activity.findViewById(R.id.etxtSearch)).setText(keyword);
		activity.findViewById(R.id.btnSearching).performClick();
	}

	private String cell(int row, int id) {
		View view = list.getAdapter().getView(row, null, list);
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private void waitForRows(final int rows) throws InterruptedException {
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

		HttpServer portal = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		portal.createContext("/", exchange -> {
			byte[] page = "<html>Please log in to the hotel network</html>".getBytes();
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		portal.start();
		System.setProperty("http.proxyPort", String.valueOf(portal.getAddress().getPort()));
		try {
			search("beatles");
			waitForToast(R.string.linked_server_failure);
		} finally {
			portal.stop(0);
			Host.startSite();
		}

		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		search("beatles");
		assertEquals(activity.getString(R.string.linkFailure), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void scrollingToTheEndAppendsTheNextPage() throws Exception {
		search("track");
		waitForRows(30);
		AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
		scroll.onScroll(list, 20, 10, 30);
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitForRows(60);
		assertEquals("Track 1", cell(0, R.id.music));
		assertEquals("Track 31", cell(30, R.id.music));
	}

	@Test
	public void songnameExtraSearchesAtOnce() throws Exception {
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
		assertEquals(1, ShadowLog.getLogsForTag("Airpush").size());
		assertTrue(activity.isFinishing());
	}
}

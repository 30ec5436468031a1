/*
 * Tests the actions dialog that a tap on a download manager row opens. Item 0 cancels a running
 * download, which then leaves the queue and has its partial file deleted. Item 2 retries a failed
 * one, shown by a second failure toast. Item 1 closes the manager and opens search for the song's
 * name. Items are put straight into QueueList.queueList, and rows are found by their queue-id
 * text. Finally, a row whose item has left the queue is tapped.
 */
package com.rallalio.mp3.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.rallalio.mp3.download.util.Queue;
import com.rallalio.mp3.download.util.QueueList;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class QueueActionsTest {
	private DownLoadManage manager;

	/** Taps the manager's row of the queue item, once it shows, and chooses an action. */
	private void act(int queueId, int action) throws InterruptedException {
		// The row index from row() is used as the adapter position for the click.
		shadowOf(list()).performItemClick(row(queueId));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
	}

	private ListView list() {
		return (ListView) manager.findViewById(R.id.downloadList);
	}

	/** The manager's row of the queue item, once it shows. */
	private int row(int queueId) throws InterruptedException {
		final ListView list = list();
		// A one-element array lets the lambda write the found row, since it can capture only final
		// locals.
		final int[] row = { -1 };
		Host.waitFor(() -> {
			// Only laid-out children are scanned, and the child index equals the adapter position
			// only while the list is scrolled to the top. The last match wins.
			for (int i = 0; i < list.getChildCount(); i++) {
				TextView id = (TextView) list.getChildAt(i).findViewById(R.id.downloadQueueId);
				if (id.getText().toString().equals(String.valueOf(queueId))) {
					row[0] = i;
				}
			}
			return row[0] >= 0;
		});
		return row[0];
	}

	@Test
	public void deleteCancelsResearchSearchesRedownloadRetries() throws Exception {
		Host.startSite();
		Host.bindDownloadService();
		QueueList.queueList.put(5, DownloadManagerTest.missingSong(5, "Lost Song"));
		// The wait lasts until the service marks item 5 as failed.
		Host.waitFor(() -> QueueList.queueList.get(5).getError());

		// A transfer that stalls half way, until the test lets it go on.
		CountDownLatch stalled = new CountDownLatch(1);
		HttpServer slow = Host.stalledFile(stalled, new AtomicInteger());
		Queue running = DownloadManagerTest.missingSong(6, "Long Song");
		running.setUrl("http://127.0.0.1:" + slow.getAddress().getPort() + "/long.mp3");
		final File partial = new File(running.getSavePath());
		QueueList.queueList.put(6, running);
		// A non-empty partial file means the transfer has reached the stalled half.
		Host.waitFor(() -> partial.length() > 0);

		manager = Robolectric.buildActivity(DownLoadManage.class).setup().get();
		act(6, 0);
		// Cancel sets the flag at once, while the download is still blocked.
		assertTrue(running.isCancel());
		// After the release the download can move on; the wait then checks that item 6 has left
		// the queue and its partial file is gone.
		stalled.countDown();
		Host.waitFor(() -> !QueueList.queueList.containsKey(6) && !partial.exists());
		slow.stop(0);

		// The count is taken first so that the wait needs a new toast, not the earlier failure.
		int failures = ShadowToast.shownToastCount();
		act(5, 2);
		Host.waitFor(() -> ShadowToast.shownToastCount() == failures + 1);
		assertEquals("Lost Song download failed", ShadowToast.getTextOfLatestToast());

		act(5, 1);
		Intent research = shadowOf(manager).getNextStartedActivity();
		assertEquals(SearchActivity.class.getName(), research.getComponent().getClassName());
		assertEquals("Lost Song", research.getStringExtra("songname"));
		// Opening the search also finishes the manager.
		assertTrue(manager.isFinishing());

		// The row of an item gone from the queue before the list was refreshed: a tap does nothing.
		int gone = row(5);
		QueueList.queueList.remove(5);
		// The test passes only if this tap throws nothing.
		shadowOf(list()).performItemClick(gone);
	}
}

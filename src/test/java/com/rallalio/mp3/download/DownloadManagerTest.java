/*
 * Drives the download manager screen with queue items put straight into the shared
 * QueueList.queueList, relying on the bound download service to process them. An item whose file
 * the site lacks must raise a failure toast and show one row with its name, queue id and "File not
 * found". A transfer that stalls half way must also fail, with a single request made to the
 * server.
 */
package com.rallalio.mp3.download;

import static org.junit.Assert.assertEquals;

import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.rallalio.mp3.download.util.Queue;
import com.rallalio.mp3.download.util.QueueList;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
	/** A queued song whose file the site does not have. */
	static Queue missingSong(int id, String name) {
		// The url is a file path that the local site has no file for, so the download fails. The
		// save path is <external storage>/MP3Download/<name>.mp3.
		Queue item = new Queue();
		item.setId(id);
		item.setName(name);
		item.setLyric("");
		item.setUrl("http://mp3.sogou.com/mp3/999.mp3");
		item.setSavePath(Environment.getExternalStorageDirectory() + "/MP3Download/" + name + ".mp3");
		return item;
	}

	@Test
	public void managerFollowsTheQueueAndShowsAFailedDownload() throws Exception {
		Host.startSite();
		// A service destroyed and created again: one download loop goes on.
		Robolectric.buildService(DownLoadService.class).create().destroy();
		Host.bindDownloadService();
		DownLoadManage manager = Robolectric.buildActivity(DownLoadManage.class).setup().get();
		final ListView list = (ListView) manager.findViewById(R.id.downloadList);

		QueueList.queueList.put(5, missingSong(5, "Lost Song"));
		// Host.waitFor idles the main looper between checks, so the service's toasts and the
		// manager's refreshes get to run.
		Host.waitFor(() -> "Lost Song download failed".equals(ShadowToast.getTextOfLatestToast()));
		// The adapter stays null until the manager first shows the queue.
		Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1
				&& "File not found".equals(text(list, R.id.percetText)));
		assertEquals("Lost Song", text(list, R.id.downloadText));
		assertEquals("5", text(list, R.id.downloadQueueId));

		// A transfer that stops sending half way fails once the read times out.
		AtomicInteger requests = new AtomicInteger();
		CountDownLatch done = new CountDownLatch(1);
		HttpServer stalled = Host.stalledFile(done, requests);
		Queue item = missingSong(7, "Stalled Song");
		item.setUrl("http://127.0.0.1:" + stalled.getAddress().getPort() + "/stalled.mp3");
		QueueList.queueList.put(7, item);
		Host.waitFor(() -> "Stalled Song download failed".equals(ShadowToast.getTextOfLatestToast()));
		// Exactly one request shows that the timed-out download was not retried.
		assertEquals(1, requests.get());
		// Releasing the latch lets the server's blocked handler finish, so stop(0) is not left
		// waiting on it.
		done.countDown();
		stalled.stop(0);
	}

	/**
	 * The view for row 0 is built fresh from the adapter, so it can be read without layout. Only
	 * single-row lists fit the fixed index.
	 */
	static String text(ListView list, int id) {
		return ((TextView) list.getAdapter().getView(0, null, list).findViewById(id)).getText().toString();
	}
}

package com.rallalio.mp3.download;

import static org.junit.Assert.assertEquals;

import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.rallalio.mp3.download.util.Queue;
import com.rallalio.mp3.download.util.QueueList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
	/** A queued song whose file the site does not have. */
	static Queue missingSong(int id, String name) {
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
		Host.bindDownloadService();
		DownLoadManage manager = Robolectric.buildActivity(DownLoadManage.class).setup().get();
		final ListView list = (ListView) manager.findViewById(R.id.downloadList);

		QueueList.queueList.put(5, missingSong(5, "Lost Song"));
		Host.waitFor(() -> "Lost Song download failed".equals(ShadowToast.getTextOfLatestToast()));
		Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1
				&& "File not found".equals(text(list, R.id.percetText)));
		assertEquals("Lost Song", text(list, R.id.downloadText));
		assertEquals("5", text(list, R.id.downloadQueueId));
	}

	static String text(ListView list, int id) {
		return ((TextView) list.getAdapter().getView(0, null, list).findViewById(id)).getText().toString();
	}
}

/*
 * Runs a whole download from the search screen. It searches "Yesterday", taps the single result
 * and chooses the first dialog item. It then waits for notification 99 to read Complete and checks
 * the saved song's size, the lyric file, the media-scanner broadcast and where the notification
 * leads. Finally it points the proxy at a server that answers 502 and repeats the tap, expecting
 * the toast that the address cannot be fetched.
 */
package com.rallalio.mp3.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	@Test
	public void downloadSavesSongAndLyricAndEndsInComplete() throws Exception {
		Host.startSite();
		DownLoadService service = Host.bindDownloadService();
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
				new Intent().putExtra("songname", "Yesterday")).setup().get();
		final ListView list = (ListView) search.findViewById(R.id.mp3List);
		Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		shadowOf(list).performItemClick(0);
		// The first dialog item is the one that starts the download.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

		NotificationManager notifications = (NotificationManager) service
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Host.waitFor(() -> {
			Notification shown = shadowOf(notifications).getNotification(99);
			// The notification's RemoteViews are inflated with apply so its progress text can be
			// read.
			return shown != null && "Complete".equals(((TextView) shown.contentView.apply(service, null)
					.findViewById(R.id.percetText)).getText().toString());
		});
		File folder = new File(Environment.getExternalStorageDirectory(), "MP3Download");
		// The expected length is (int)(0.1 * 1024 * 1024), which truncates 104857.6 to 104857
		// bytes.
		assertEquals((int) (0.1 * 1024 * 1024), new File(folder, "Yesterday-The Beatles.mp3").length());
		// The leading newline comes from Util.getLyric cutting from the first <br>.
		assertEquals("\nYesterday, all my troubles seemed so far away\nNow it looks as though they are here to stay",
				new String(Files.readAllBytes(new File(folder, "lyric/Yesterday-The Beatles.txt").toPath())));
		assertTrue(shadowOf(service.getApplication()).getBroadcastIntents().stream().anyMatch(sent ->
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(sent.getAction())
						&& Uri.fromFile(new File(folder, "Yesterday-The Beatles.mp3")).equals(sent.getData())));
		// The item's completion intent, which opens the home screen unless it is set otherwise.
		Intent tapped = shadowOf(shadowOf(notifications).getNotification(99).contentIntent).getSavedIntent();
		assertEquals(StartActivity.class.getName(),
				service.getPackageManager().resolveActivity(tapped, 0).activityInfo.name);

		// siteAnswering changes only the proxy port, so the rest of this test reaches the 502
		// server. Host.startSite sets the port back for later tests.
		HttpServer failing = Host.siteAnswering(502, "");
		shadowOf(list).performItemClick(0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// startsWith is used because the toast carries more text after this phrase.
		Host.waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Address can not get the song"));
		failing.stop(0);
	}
}

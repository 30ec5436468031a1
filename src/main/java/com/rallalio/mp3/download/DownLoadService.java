/*
 * Runs a single background thread that serves the shared queue map one entry at a time. Each pass
 * broadcasts a snapshot of the queue, takes the first entry not marked failed, streams its URL to
 * its save path, writes its lyric file, and then removes it, unless it failed without being
 * cancelled. Progress, completion and failure are posted through a Handler so that one
 * notification is updated off the download thread, and a failure also shows a toast. Screens read
 * the broadcast snapshots and change entries in the map, which the loop checks between chunks.
 */
package com.rallalio.mp3.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.rallalio.mp3.download.util.Queue;
import com.rallalio.mp3.download.util.QueueList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DownLoadService extends Service {

	public static final String HIPPO_SERVICE_IDENTIFIER = "MP3.lyc.DownLoad.Service";
	private static final int DOWNLOAD_BUFFER_SIZE = 1024 * 10;
	private static final String TAG = "MP3_DownLoad_Service";
	private static final int NOTIFIID = 99;
	private static final int DOWNLOAD_EXCEPTION_NOTIFY = 6;
	private static final int UPDATE_NOTIFY_COMPLETE = 4;
	private static final int UPDATE_NOTIFY_PROGRESS = 3;
	private NotificationManager nManager;
	// The one download loop of the process; a service created again leaves it running.
	private static Thread downLoadThread;

	// Binder
	private Binder serviceBinder = new DownLoadServiceBinder();

	public class DownLoadServiceBinder extends Binder {
		public DownLoadService getService() {
			return DownLoadService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return serviceBinder;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		nManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Replaces the shared map each time the service is created, so entries from an earlier map
		// are not carried over. The screens change it on the main thread while the loop reads it.
		QueueList.queueList = new ConcurrentHashMap<Integer, Queue>();
		// A thread left running from an earlier instance keeps serving, so only one loop exists,
		// but the map above has already been replaced.
		if (downLoadThread != null && downLoadThread.isAlive()) {
			return;
		}
		downLoadThread = new Thread() {

			@Override
			public void run() {
				downLoad();
			}

		};
		downLoadThread.start();
	}

	// Download Thread
	private void downLoad() {
		// Each pass handles at most one entry and then sleeps for half a second.
		while (true) {
			broadcastQueue();
			if (QueueList.queueList.size() > 0) {
				Queue queue = null;
				Set<Integer> keysSet = QueueList.queueList.keySet();

				Iterator iter = keysSet.iterator();

				// Takes the first eligible entry in the map's iteration order, which for a
				// ConcurrentHashMap follows hashing and not insertion.
				while (iter.hasNext()) {
					Object key = iter.next();
					Queue item = QueueList.queueList.get(key);
					// Failed items are skipped and stay in the map until they are deleted or reset
					// through ReDownload. An item deleted since its key was read is gone.
					if (item != null && !item.getError()) {
						queue = item;
						break;
					}
				}

				if (queue != null) {
					// Marks the entry as active so that Delete in the manage screen cancels it
					// instead of removing it.
					queue.setDowning(true);
					Notification notify = newNotification(queue.getName(),
							Notification.FLAG_NO_CLEAR, 100);

					updateProgressBar(queue.getId(), UPDATE_NOTIFY_PROGRESS, 0,
							notify);

					InputStream in = null;
					OutputStream out = null;
					HttpURLConnection conn = null;

					File file = new File(queue.getSavePath());
					File folder = new File(file.getParent());

					// Creates the parent folders so that opening the output file does not fail on
					// a missing directory.
					folder.mkdirs();

					try {
						conn = (HttpURLConnection) new URL(queue.getUrl())
								.openConnection();

						// A connect or read that stalls for more than five seconds throws, and the
						// entry is then marked failed below.
						conn.setConnectTimeout(5000);
						conn.setReadTimeout(5000);

						in = conn.getInputStream();
						out = new FileOutputStream(file);

						byte[] buf = new byte[DOWNLOAD_BUFFER_SIZE];
						int numread = 0;
						long size = conn.getContentLength();
						QueueList.queueList.get(queue.getId()).setFileLength(
								size);
						long downSize = 0;
						int lastPercent = 0;
						float fileSize = size;
						while (true) {

							if (-1 == (numread = in.read(buf))) {
								break;
							}
							out.write(buf, 0, numread);
							downSize += numread;
							QueueList.queueList.get(queue.getId()).setDownSize(
									downSize);

							// Float division gives the share done: 512000 of 2048000 bytes is
							// 0.25, stored as 25.
							int nPer = (int) ((downSize / fileSize) * 100);
							QueueList.queueList.get(queue.getId()).setNowPercent(nPer);

							long now = System.currentTimeMillis();
							// The notification is redrawn only when the percent rises and the
							// current millisecond is a multiple of five, which thins out updates.
							if (nPer > lastPercent) {
								lastPercent = nPer;
								if (now % 5 == 0) {
									updateProgressBar(queue.getId(),
											UPDATE_NOTIFY_PROGRESS, nPer,
											notify);
								}
							}

							// Checked after every chunk; a cancel deletes the partial file, and
							// the entry is removed after the loop.
							if (QueueList.queueList.get(queue.getId()).isCancel()) {
								nManager.cancel(NOTIFIID);
								file.delete();
								break;
							}

							if (now % 5 == 0) {
								broadcastQueue();
							}
						}

						if (!QueueList.queueList.get(queue.getId()).isCancel()) {
							out.flush();
							// A non-empty completion intent replaces the tap target of the
							// notification.
							if (queue.getCompleteIntent() != null
									&& !"".equals(queue.getCompleteIntent())) {
								notify.contentIntent = PendingIntent
										.getActivity(
												getApplicationContext(),
												0,
												new Intent(queue
														.getCompleteIntent()),
												PendingIntent.FLAG_UPDATE_CURRENT);

							}
							// Asks the media scanner to pick up the new file.
							sendBroadcast(new Intent(
									Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
											.fromFile(file)));


                  //Save Lyric
							if (queue.getLyric().length() > 5) {
								File fLyric = new File(queue.getLyricPath());
								File lyricFolder = new File(fLyric.getParent());
								lyricFolder.mkdirs();
								OutputStream oLyric = new FileOutputStream(fLyric);
								byte[] lyricBuf = queue.getLyric().getBytes();
								try {
									oLyric.write(lyricBuf);
								} finally {
									oLyric.close();
								}

							}
							updateProgressBar(queue.getId(),
									UPDATE_NOTIFY_COMPLETE, 100, notify);

						} else {
							nManager.cancel(NOTIFIID);
						}
					} catch (Exception e) {
						// Any failure marks the entry as failed, switches the notification to its
						// error form and posts a toast through mHandler; errors raised while doing
						// this are dropped.
						try {
							updateProgressBar(queue.getId(),
									DOWNLOAD_EXCEPTION_NOTIFY, 100, notify);
							QueueList.queueList.get(queue.getId()).setError(true);
							Message msg = new Message();
							msg.what = 1;
							Bundle b = new Bundle();
							b.putString("NAME", QueueList.queueList
									.get(queue.getId()).getName());
							msg.setData(b);
							mHandler.sendMessage(msg);
						} catch (Exception e1) {
						}
					} finally {
						try {
							conn.disconnect();
							out.close();
							in.close();

						} catch (IOException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
					try {
						// A finished entry is removed, a cancelled one is removed even if it
						// failed, and a failed one that was not cancelled stays for Delete or
						// ReDownload.
						if (!QueueList.queueList.get(queue.getId()).getError()
								|| QueueList.queueList.get(queue.getId()).isCancel()) {
							QueueList.queueList.remove(queue.getId());
						}
					} catch (Exception e) {
					}
				}

			}

			// Every 0.5s to check
			try {
				Thread.sleep(500);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}
	}

	public Map<Integer, Queue> getQueueList() {
		return QueueList.queueList;
	}

	private void updateProgressBar(int id, int what, int arg1, Notification n) {
		// Percent goes in arg1, the queue id in arg2 and the notification in obj, for
		// handleMessage to unpack.
		Message msg = Message.obtain(handler, what, arg1, id, n);
		handler.sendMessage(msg);
	}

	/**
	 * Created as a field during construction, so its messages run on the thread that created the
	 * service instead of the download thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// Every download uses id NOTIFIID, so a new download's notification replaces the
			// previous one.
			Notification notify = (Notification) msg.obj;

			switch (msg.what) {
			case UPDATE_NOTIFY_PROGRESS:
				int progress = msg.arg1;
				notify.contentView.setProgressBar(R.id.downloadProgress, 100,
						progress, false);
				notify.contentView.setTextViewText(R.id.percetText, "" + progress + "%");
				nManager.notify(NOTIFIID, notify);
				break;
			case UPDATE_NOTIFY_COMPLETE:
				// Auto-cancel lets the finished notification be swiped away, which FLAG_NO_CLEAR
				// from newNotification had blocked.
				notify.flags = Notification.FLAG_AUTO_CANCEL;
				notify.contentView.setProgressBar(R.id.downloadProgress, 100,
						100, false);
				// A tap opens DownLoadManage as set in newNotification, or the item's completion
				// intent that the download thread set.
				notify.contentView.setTextViewText(R.id.percetText, "Complete");
				nManager.notify(NOTIFIID, notify);
				break;
			case DOWNLOAD_EXCEPTION_NOTIFY:
				notify.flags = Notification.FLAG_AUTO_CANCEL;
				notify.icon = android.R.drawable.stat_notify_error;
				notify.contentView.setImageViewResource(R.id.downloadImg,
						android.R.drawable.stat_sys_warning);
				notify.contentView.setTextViewText(R.id.percetText, "Connection Error");
				notify.contentView
						.setTextColor(R.id.downloadText, Color.RED);
				// After a failure a tap always opens the manage screen, where ReDownload is
				// offered.
				notify.contentIntent = PendingIntent.getActivity(
						getApplicationContext(), 0, new Intent(
								DownLoadService.this, DownLoadManage.class),
						PendingIntent.FLAG_UPDATE_CURRENT);
				nManager.notify(NOTIFIID, notify);
				break;
			}
			super.handleMessage(msg);
		}

	};

	/**
	 * Every download gets a fresh notification with a zero progress bar scaled to max and the
	 * title as both ticker and label.
	 */
	private Notification newNotification(String ticker, int flag, int max) {
		Notification notification = new Notification(
				android.R.drawable.stat_sys_download, ticker,
				System.currentTimeMillis());// Creat Notification
		notification.flags = flag;

		notification.contentView = new RemoteViews(this.getPackageName(),
				R.layout.downloadprogress);// Set layout of View

		notification.contentView.setProgressBar(R.id.downloadProgress, max, 0,
				false);
		notification.contentView.setTextViewText(R.id.downloadText, ticker);// Set title

		Context cxt = this.getApplicationContext();
		Intent downloadManage = new Intent(this, DownLoadManage.class);
		downloadManage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(cxt, 0,
				downloadManage, PendingIntent.FLAG_UPDATE_CURRENT);

		notification.contentIntent = pendingIntent;

		return notification;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Cancels the download notification, posted under NOTIFIID, while a non-cancelled item is
		// queued.
		Iterator<Map.Entry<Integer,Queue>> it = QueueList.queueList.entrySet().iterator();
        while (it.hasNext())

	    {

       Map.Entry<Integer,Queue> entry = it.next();

       Queue downloading = entry.getValue();

		   // For a queue of three entries with one cancelled, cancel is called twice under the
		   // same id.
		   if(!downloading.isCancel()){
					nManager.cancel(NOTIFIID);}
            }
        return super.onUnbind(intent);
	}

	/**
	 * Sends the whole queue as parallel lists, one index per entry, with the cancel flags under
	 * the key channel.
	 */
	private void broadcastQueue() {

		ArrayList<String> songNames = new ArrayList<String>();
		ArrayList<Integer> queueIds = new ArrayList<Integer>();
		ArrayList<Integer> percents = new ArrayList<Integer>();
		ArrayList<Integer> cancelFlags = new ArrayList<Integer>();
		ArrayList<Integer> downingFlags = new ArrayList<Integer>();
		ArrayList<Integer> errorFlags = new ArrayList<Integer>();

		Intent downIntent = new Intent(
				DownLoadService.HIPPO_SERVICE_IDENTIFIER);

		Set<Integer> keysSet = QueueList.queueList.keySet();

		Iterator iter = keysSet.iterator();

		while (iter.hasNext()) {
			int cancelFlag, downingFlag, errorFlag;
			cancelFlag = 0;
			downingFlag = 0;
			errorFlag = 0;
			Object key = iter.next();

			Queue data = QueueList.queueList.get(key);
			// A key removed after the key set was read gives null and is skipped.
			if (data == null) {
				continue;
			}

			songNames.add(data.getName());
			queueIds.add(data.getId());
			percents.add(data.getNowPercent());

			if (data.isCancel()) {
				cancelFlag = 1;
			}
			if (data.isDowning()) {
				downingFlag = 1;
			}
			if (data.getError()) {
				errorFlag = 1;
			}

			cancelFlags.add(cancelFlag);
			downingFlags.add(downingFlag);
			errorFlags.add(errorFlag);

		}

		downIntent.putStringArrayListExtra("songName", songNames);
		downIntent.putIntegerArrayListExtra("id", queueIds);
		downIntent.putIntegerArrayListExtra("channel", cancelFlags);
		downIntent.putIntegerArrayListExtra("progress", percents);
		downIntent.putIntegerArrayListExtra("downing", downingFlags);
		downIntent.putIntegerArrayListExtra("error", errorFlags);

		this.sendBroadcast(downIntent);

	}

	/**
	 * Shows the failure toast on the thread that created the service, with the name the download
	 * thread put in the message.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 1:
				String name = msg.getData().getString("NAME");
				Toast.makeText(getApplicationContext(),
						name + " download failed", Toast.LENGTH_LONG).show();
				break;
			}
		}

	};
}

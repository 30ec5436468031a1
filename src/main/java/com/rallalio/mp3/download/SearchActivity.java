/*
 * Searches a remote music site by keyword and lets the user queue a result for download. A search
 * starts a GetReturnHandler thread, which builds the page URL, fetches the HTML and posts it to
 * listHandler. On the UI thread, getResultList appends each result to six parallel lists, so index
 * i in every list describes the same song, and the list view is then rebuilt over them.
 * startSearch empties the lists first, while ListScrollListener raises pageCount and fetches again
 * so that the next page is appended. Picking a row starts a StartDownLoad thread that puts a Queue
 * item into the shared QueueList.queueList map.
 */
package com.rallalio.mp3.download;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.OgyuXvVZ.nmtBeyCJ72053.Airpush;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.rallalio.mp3.download.util.Queue;
import com.rallalio.mp3.download.util.QueueList;
import com.rallalio.mp3.download.util.Util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Search screen: sends a keyword query to the site, scrapes the result HTML into parallel lists
 * (one entry per song at the same index), and pages in more results when the list is scrolled to
 * the end.
 */
public class SearchActivity extends Activity {

	/**
	 * URL-encoded keyword of the last fetch; GetReturnHandler compares the current keyword with it
	 * to decide whether paging restarts at 1.
	 */
	private String oldKeyword = "";
	private String urlPath = "";
	private String errorMsg = "";
	/**
	 * Set by the worker when a request fails, or by getResultList when a page has no results;
	 * listHandler then shows errorMsg and clears the flag.
	 */
	private boolean isNetError;
	private EditText etxtSearch;
	private ImageButton btnSearching;
	private ImageButton btnNext, btnPrev;
	/**
	 * Parallel result lists, all indexed by row; each fresh search replaces them with new empty
	 * lists, and each further page appends to them.
	 */
	private ArrayList<String> songnameArray;
	private ArrayList<String> downloadUrlArray;
	private ArrayList<String> lyricUrlArray;
	private ArrayList<String> singerArray;
	private ArrayList<String> albumArray;
	private ArrayList<String> sizeArray;
	private TextView txtPage;
	private static String FIRST_PAGE = "FIRST";
	private DownLoadService downLoadService;
	private final String serviceClassName = "com.rallalio.mp3.download.DownLoadService";
	/**
	 * allCount is the total the page reports and allPage the page count derived from it at 30
	 * results a page; pageCount is the page to fetch next, and lastitem is the index just past the
	 * last visible row.
	 */
	private int allCount = 0, allPage = 0;
	private int pageCount = 1, lastitem = 0;
	private ProgressDialog proDialog;
	/**
	 * Index, within the last parsed page, of its final complete row; it is used to scroll the
	 * rebuilt list back near where the new rows start.
	 */
	private int lastAddCount = 0;
	private ListView list = null;
	private String songName;
	private SearchListAdapter adapter = null;

	/**
	 * Forces the next fetch back to page 1 even when the keyword is unchanged.
	 */
	private boolean btnSearchIsClick = false;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Starts an ad only on the first key-down event of a back press, not on auto-repeats, and
		// then lets the default handling run.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			new Airpush(this).startSmartWallAd();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search);

		AdView adView = (AdView) findViewById(R.id.adView);
		adView.loadAd(new AdRequest());

		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Checks up to 30 running services for the download service class.
		List<RunningServiceInfo> serviceList = activityManager
				.getRunningServices(30);
		boolean isStart = Util.ServiceIsStart(serviceList, serviceClassName);

		if (!isStart) {// if service is running, don't apply bindService method
			Intent serviceIntent = new Intent(SearchActivity.this,
					DownLoadService.class);
			bindService(serviceIntent, serviceConnection,
					Context.BIND_AUTO_CREATE);
		}

		songnameArray = new ArrayList<String>();

		btnSearching = (ImageButton) findViewById(R.id.btnSearching);
		etxtSearch = (EditText) findViewById(R.id.etxtSearch);
		// Makes the search field as wide as the display, less 45 pixels.
		etxtSearch.setWidth(getWindowManager().getDefaultDisplay().getWidth() - 45);
		btnSearching.setOnClickListener(new ButtonListener(etxtSearch,
				FIRST_PAGE));

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// With no extras, as when StartActivity opens this screen, getExtras returns null and the
		// resulting exception is caught, so no search starts until the button is pressed.
		try {
			songName = extras.getString("songname");
			etxtSearch.setText(songName);
			startSearch();
		} catch (Exception ex) {

		}
	}

	private void startSearch() {
		// New lists, so a new search never mixes with rows from the previous keyword; the adapter
		// set up later is given these new lists.
		songnameArray = new ArrayList<String>();
		singerArray = new ArrayList<String>();
		albumArray = new ArrayList<String>();
		downloadUrlArray = new ArrayList<String>();
		lyricUrlArray = new ArrayList<String>();
		sizeArray = new ArrayList<String>();

		if (!Util.isNetworkAvailable(getApplicationContext())) {
			Toast.makeText(SearchActivity.this,
					getString(R.string.linkFailure), Toast.LENGTH_LONG).show();
		} else {
			// The dialog is cancelable; listHandler dismisses it once the worker posts a result or
			// a failure.
			proDialog=ProgressDialog.show(SearchActivity.this, "Connection",
					getString(R.string.loading), true, true);
			proDialog.setIcon(android.R.drawable.ic_dialog_info);
			Thread getReturnThread = new Thread(new GetReturnHandler());
			getReturnThread.start();
		}
	}
	
	
	@Override
	public void onDestroy() {
		try{
			this.finish();
			unbindService(serviceConnection);
		}catch(Exception ex){}
		super.onDestroy();
	}

	/**
	 * Holds the bound service instance while connected and clears it on disconnect.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
			downLoadService = null;
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			downLoadService = ((DownLoadService.DownLoadServiceBinder) service)
					.getService();
		}
	};

	/**
	 * Runs on the UI thread once GetReturnHandler has fetched a page (msg.obj) or set isNetError;
	 * the page is parsed here, so the lists the adapter reads change only on this thread.
	 */
	Handler listHandler = new Handler() {
		public void handleMessage(Message msg) {
			// A null obj means the worker's request failed, so there is nothing to parse.
			if (msg.obj != null) {
				getResultList((String) msg.obj);
			}
			if (proDialog != null) {
				try {
					proDialog.dismiss();
				} catch (Exception e) {
				}
			}
			if (isNetError) {
				Toast.makeText(SearchActivity.this, errorMsg,
						Toast.LENGTH_LONG).show();
				isNetError = false;
			} else {
				try {
					list = (ListView) findViewById(R.id.mp3List);
					list.setVisibility(View.GONE);
						list.setAdapter(new SearchListAdapter(
								SearchActivity.this, songnameArray, singerArray,
								albumArray, sizeArray));
						// After a further page, selects a row just before the first new one: with
						// 30 rows on each of two pages, size 60 and lastAddCount 29 give 60 - 29 -
						// 4 = 27, three rows above row 30.
						if (pageCount > 1) {
							list.setSelection(songnameArray.size()
									- lastAddCount - 4);
						}
					list.setVisibility(View.VISIBLE);
					list.setOnItemClickListener(new ListItemClickListener());
					list.setOnScrollListener(new ListScrollListener());
				} catch (Exception ex) {
					Toast.makeText(SearchActivity.this,
							getString(R.string.search_data_falied),
							Toast.LENGTH_LONG).show();
				}
			}

		}
	};

	/**
	 * Fills the six lists from one result page. A parse exception drops the row it stopped in from
	 * every list and ends the page; the page counts as no results when it gave no whole row.
	 */
	private void getResultList(String returnStr) {

		int start = returnStr.indexOf("<!--m-->");
		// Without the result-row marker the page holds no results, so one of the two messages is
		// chosen from text found on the page.
		if (start == -1) {
			isNetError = true;
			if (returnStr.indexOf("没有找到") != -1) {
				// get.... has no answers
				errorMsg = getString(R.string.noQuery);
			} else if (returnStr.indexOf("搜狗") == -1) {
				errorMsg = getString(R.string.linked_server_failure);
				// Good internet server is needed.
			} else {
				errorMsg = getString(R.string.noQuery);
			}
		} else {
			// Size is appended last in each row, so the length of sizeArray counts whole rows;
			// comparing against this value later tells whether the page added any.
			int rowsBefore = sizeArray.size();
			try {
				// 17 is the length of the count marker, so the substring starts at the number, for
				// example 1,234, which becomes 1234 once the comma is removed.
				String countStr = returnStr.substring(returnStr
						.indexOf("<!--resultbarnum:") + 17);
				countStr = countStr.substring(0, countStr.indexOf("-->"));
				allCount = Integer.valueOf(countStr.trim().replace(",", ""));
				// Rounded up: 95 results give allPage 4, the last page holding 5.
				allPage = (allCount + 29) / 30;
				// Skips the 8 characters of the first marker; each piece left after splitting
				// holds one result row.
				String[] strList = returnStr.substring(start + 8).split(
						"<!--m-->");
				for (int i = 0; i < strList.length; i++) {
					// 16 is the length of this marker, so tempStr starts at the song name, which
					// ends at the next closing anchor tag.
					start = strList[i].indexOf("action=\"listen\">");
					String tempStr = strList[i].substring(start + 16);
					// songname
					String songname = tempStr.substring(0,
							tempStr.indexOf("</a>"));
					// Removes the highlight font tags that wrap matched words.
					songname = songname
							.replace(
									"<font style=\"color:red;text-decoration:underline;\">",
									"").replace("</font>", "");
					songnameArray.add(songname);

					// singer
					start = tempStr.indexOf("showSinger=t");
					// Moves to the singer link and then past the end of its opening tag.
					tempStr = tempStr.substring(start);
					tempStr = tempStr.substring(tempStr.indexOf(">") + 1);
					int end = tempStr.indexOf("</a>");
					String singer = tempStr.substring(0, end);
					singer = singer.replace(
							"<font style=\"color:red;text-decoration:underline;\">",
							"").replace("</font>", "");
					singerArray.add(singer);

					// album
					tempStr = tempStr.substring(tempStr.indexOf("<a") + 1);
					tempStr = tempStr.substring(tempStr.indexOf(">") + 1);
					end = tempStr.indexOf("</a>");
					String album = tempStr.substring(0, end);
					album = album
							.replace(
									"<font style=\"color:red;text-decoration:underline;\">",
									"").replace("</font>", "");
					albumArray.add(album);

					// download url
					start = tempStr.indexOf("down.so");
					tempStr = tempStr.substring(start);
					// The URL runs from the download marker up to the next comma, with the two
					// characters before that comma dropped.
					String downloadUrl = tempStr.substring(0,
							tempStr.indexOf(",") - 2);
					downloadUrlArray.add(downloadUrl);

					// lyric url
					start = tempStr.indexOf("lyric.so");
					// An empty string keeps the lyric list aligned when a row has no lyric link.
					if (start > 0) {
						tempStr = tempStr.substring(start);
						end = tempStr.indexOf("\"");
						String lyricUrl = tempStr.substring(0, end);
						lyricUrlArray.add(lyricUrl);
					} else {
						lyricUrlArray.add("");
					}

					// songsize
					tempStr = tempStr.substring(tempStr.indexOf("nowrap") + 7);
					String size = tempStr.substring(0,
							tempStr.indexOf("M") + 1);
					sizeArray.add(size);
					// Holds the index of the last whole row, which is 29 for a full page of 30.
					lastAddCount = i;
				}
				strList = null;
			} catch (Exception e) {
				// The five other lists may each hold one more entry than sizeArray; clearing the
				// tail of each sublist cuts it back to that length, so every index still lines up.
				int rows = sizeArray.size();
				for (List<String> column : Arrays.asList(songnameArray, singerArray,
						albumArray, downloadUrlArray, lyricUrlArray)) {
					column.subList(rows, column.size()).clear();
				}
				if (rows == rowsBefore) {
					isNetError = true;
					errorMsg = getString(R.string.noQuery);
				}
			}
		}
	}

	/**
	 * Worker that builds the query URL, fetches one page and posts it, or the failure, to
	 * listHandler.
	 */
	class GetReturnHandler implements Runnable {
		public void run() {
			urlPath = "http://mp3.sogou.com/music.so?pf=mp3&query=*&w=02009900&dr=1&page=";
			String getReturnStr = "";
			String keyWord = etxtSearch.getText().toString();
			try {
				// Encodes the keyword in the GB2312 charset; if that charset were unsupported, the
				// raw text would be used instead.
				keyWord = URLEncoder.encode(keyWord, "gb2312");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			// A new keyword or a button press restarts at page 1; otherwise the pageCount raised
			// by the scroll listener is kept.
			if (!keyWord.equals(oldKeyword) || btnSearchIsClick) {
				pageCount = 1;
			}
			btnSearchIsClick = false;
			// The query template's asterisk becomes the encoded keyword, and the page number is
			// appended after it.
			urlPath = urlPath.replace("*", keyWord);
			if (pageCount == 0) {
				pageCount = 1;
			}
			urlPath += String.valueOf(pageCount);
			oldKeyword = keyWord;
			try {
				getReturnStr = Util.requestByGet(urlPath);
				Message message = new Message();
				message.obj = getReturnStr;
				Thread.sleep(200);
				listHandler.sendMessage(message);
			} catch (Exception e) {
				// An empty message still reaches listHandler, which then dismisses the dialog and
				// shows this text.
				errorMsg = getString(R.string.linkFailure);
				isNetError = true;
				listHandler.sendMessage(new Message());
			}
		}
	}

	class ButtonListener implements android.view.View.OnClickListener {
		EditText et;
		String page;

		public ButtonListener(EditText et, String page) {
			this.et = et;
			this.page = page;
		}

		public void onClick(View v) {
			// The flag makes GetReturnHandler start at page 1 even when the keyword is unchanged.
			btnSearchIsClick = true;
			startSearch();
		}
	}

	/**
	 * Runs on its own thread and builds a Queue entry from one row's values for the shared queue
	 * map; if any step throws, it shows a toast on the UI thread instead.
	 */
	class StartDownLoad implements Runnable {
		String tSongName = "";
		String tAlbum = "";
		String tSinger = "";
		String tDownloadUrl = "";
		String tLyricUrl = "";

		public StartDownLoad(String songName, String album, String singer,
				String downloadUrl, String lyricUrl) {
			tSongName = songName;
			tAlbum = album;
			tSinger = singer;
			tDownloadUrl = downloadUrl;
			tLyricUrl = lyricUrl;
		}

		public void run() {
			try {
				// resolve the real download link from the download page
				tDownloadUrl = Util.getRealUrl(tDownloadUrl);
				String lyric = Util.getLyric(tLyricUrl);

				// Queue ids run from 1 to 10000, one not in the queue yet.
				int id;
				do {
					id = (int) (Math.random() * 10000) + 1;
				} while (QueueList.queueList.containsKey(id));

				Queue item = new Queue();
				item.setId(id);
				item.setName(tSongName);
				item.setAlbum(tAlbum);
				item.setArtist(tSinger);
				item.setLyric(lyric);
				// The file name is the song and singer joined by a dash, for example Song-Artist,
				// and is used for both the mp3 and the lyric txt under MP3Download on external
				// storage.
				String fileName = fileNamePart(tSongName) + "-"
						+ fileNamePart(tSinger);
				item.setLyricPath(Environment.getExternalStorageDirectory()
						.getPath()
						+ "/MP3Download/lyric/"
						+ fileName + ".txt");
				item.setSavePath(Environment.getExternalStorageDirectory()
						.getPath()
						+ "/MP3Download/" + fileName + ".mp3");
				item.setUrl(tDownloadUrl);
				// The entry goes into the map only after every field is set.
				QueueList.queueList.put(id, item);
			} catch (Exception ex) {
				ex.printStackTrace();
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(
								SearchActivity.this,
								"Address can not get the song, please choose other search results or search again",
								Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
	}

	public class ListItemClickListener implements
			AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					SearchActivity.this);
			// The row is kept in a field because the dialog callback runs later and reads it from
			// there.
			SearchActivity.this.position = position;
			try {
				builder.setTitle(songnameArray.get(position));
			} catch (Exception e) {
				Toast.makeText(
						SearchActivity.this,
						"Address can not get the song, please choose other search results or search again",
						Toast.LENGTH_SHORT).show();
			}
			CharSequence[] items = { "Download" };

			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					int i = SearchActivity.this.position;
					switch (item) {
					case 0:
						try {
							Toast.makeText(
									SearchActivity.this,
									"(" + songnameArray.get(i)
											+ ") has been added to the download list",
									Toast.LENGTH_SHORT).show();
							// Each value is taken at the tapped index; an index out of range in
							// any list throws, and the exception is swallowed.
							Thread startDownLoadThread = new Thread(
									new StartDownLoad(songnameArray.get(i),
											albumArray.get(i),
											singerArray.get(i),
											downloadUrlArray.get(i),
											lyricUrlArray.get(i)));
							startDownLoadThread.start();
						} catch (Exception ex) {
						}

						break;
					case 1:
						// online play
						try {
							Intent intent = new Intent();
							intent.setClass(SearchActivity.this,
									OnlinePlayActivity.class);
							Bundle mBundle = new Bundle();
							mBundle.putString("songname", songnameArray.get(i));
							mBundle.putString("singer", singerArray.get(i));
							mBundle.putString("album", albumArray.get(i));
							mBundle.putString("lyricUrl", lyricUrlArray.get(i));
							mBundle.putString("downloadUrl",
									downloadUrlArray.get(i));
							intent.putExtras(mBundle);
							startActivity(intent);
						} catch (Exception ex) {
							Toast.makeText(
									SearchActivity.this,
									"Address can not get the song, please choose other search results or search again",
									Toast.LENGTH_SHORT).show();
						}
						break;
					}
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Row last tapped in the list, set in onItemClick.
	 */
	private int position;

	/**
	 * Replaces slashes, backslashes and NUL characters with underscores, so a song or singer
	 * cannot add path segments; AC/DC becomes AC_DC.
	 */
	private static String fileNamePart(String name) {
		return name.replace('/', '_').replace('\\', '_').replace('\0', '_');
	}

	class ListScrollListener implements AbsListView.OnScrollListener {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Index just past the last visible row; it equals the item count once the last row
			// shows, as in 20 + 10 with 30 items.
			lastitem = firstVisibleItem + visibleItemCount;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Loads the next page only when the list is idle, its last row is visible
			// and pages remain.
			if (pageCount < allPage && scrollState == SCROLL_STATE_IDLE
					&& lastitem == view.getCount()) {
				// pageCount is raised before the fetch, and GetReturnHandler keeps it because the
				// keyword is unchanged and the button flag is clear, so the next page's rows are
				// appended.
				pageCount++;
				if (!Util.isNetworkAvailable(getApplicationContext())) {
					Toast.makeText(SearchActivity.this,
							getString(R.string.linkFailure), Toast.LENGTH_LONG)
							.show();
				} else {
					proDialog = ProgressDialog.show(SearchActivity.this,
							"Connection", "loading...", true, true);
					proDialog.setIcon(android.R.drawable.ic_dialog_info);
					Thread getReturnThread = new Thread(new GetReturnHandler());
					getReturnThread.start();
				}

			}
		}

	}
}

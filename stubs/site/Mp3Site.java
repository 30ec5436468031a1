/*
 * Stand-in for the MP3 site that the app searches (http://mp3.sogou.com/), which is gone. It
 * answers proxy-style requests on 127.0.0.1, so the app keeps its URLs and the JVM's
 * http.proxyHost/http.proxyPort point it here. Pages are built from a song list file, one song a
 * line: name, singer, album, size (such as 3.5M) and the lyric's lines split by "|", separated by
 * tabs. Run: java stubs/site/Mp3Site.java PORT SONGS
 */
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Mp3Site {
	private static final Charset GB2312 = Charset.forName("GB2312");
	private static final int PAGE_SIZE = 30;
	private static final String FILE_URL = "http://mp3.sogou.com/mp3/";

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
		System.out.println("MP3 site stand-in on 127.0.0.1:" + server.getAddress().getPort());
	}

	public static HttpServer start(int port, Path songList) throws IOException {
		List<String[]> songs = new ArrayList<String[]>();
		for (String line : Files.readAllLines(songList, StandardCharsets.UTF_8)) {
			if (!line.trim().isEmpty()) {
				songs.add(line.split("\t", 5));
			}
		}
		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> answer(exchange, songs));
		server.start();
		return server;
	}

	private static void answer(HttpExchange exchange, List<String[]> songs) throws IOException {
		URI uri = exchange.getRequestURI();
		Map<String, String> query = new HashMap<String, String>();
		if (uri.getRawQuery() != null) {
			for (String pair : uri.getRawQuery().split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], GB2312) : "");
			}
		}
		String path = uri.getPath();
		byte[] body = null;
		if (path.equals("/music.so")) {
			body = resultPage(songs, query).getBytes(GB2312);
		} else {
			String id = path.startsWith("/mp3/") ? path.substring(5).replace(".mp3", "")
					: query.get("id");
			String[] song = null;
			try {
				song = songs.get(Integer.parseInt(id));
			} catch (RuntimeException notListed) {
				path = ""; // answered 404
			}
			if (path.equals("/down.so")) {
				body = ("<html><body><div class=\"dlinfo\"><a href=\"" + FILE_URL + id
						+ ".mp3\">" + song[0] + "</a></div></body></html>").getBytes(GB2312);
			} else if (path.equals("/lyric.so") && song.length > 4) {
				body = ("<html><body><div class=\"lyrbox\"><br>"
						+ song[4].replace("|", "<br>") + "</div></body></html>").getBytes(GB2312);
			} else if (path.startsWith("/mp3/")) {
				// Unlike a real MP3, the file is all zero bytes, sized from the listed megabytes:
				// 3.5M gives 3.5 × 1048576 = 3670016 bytes, with no audio.
				body = new byte[(int) (Double.parseDouble(song[3].replace("M", "")) * 1024 * 1024)];
			}
		}
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			if (body != null) {
				out.write(body);
			}
		}
	}

	/**
	 * One page of 30 matches in the markup that SearchActivity.getResultList reads.
	 */
	private static String resultPage(List<String[]> songs, Map<String, String> query) {
		String keyword = query.getOrDefault("query", "").toLowerCase();
		List<Integer> matches = new ArrayList<Integer>();
		for (int i = 0; i < songs.size(); i++) {
			String[] song = songs.get(i);
			if ((song[0] + "\n" + song[1] + "\n" + song[2]).toLowerCase().contains(keyword)) {
				matches.add(i);
			}
		}
		StringBuilder page = new StringBuilder("<html><head><title>搜狗音乐</title></head><body>");
		if (matches.isEmpty()) {
			return page.append("没有找到相关的歌曲</body></html>").toString();
		}
		page.append("<!--resultbarnum:").append(matches.size()).append("--><table>");
		int first = (Integer.parseInt(query.getOrDefault("page", "1")) - 1) * PAGE_SIZE;
		for (int i = first; i < Math.min(first + PAGE_SIZE, matches.size()); i++) {
			int id = matches.get(i);
			String[] song = songs.get(id);
			page.append("<!--m--><tr><td><a href=\"#\" action=\"listen\">").append(song[0])
					.append("</a></td><td><a href=\"music.so?showSinger=t\">").append(song[1])
					.append("</a></td><td><a href=\"music.so?album=t\">").append(song[2])
					.append("</a></td><td><a href=\"#\" onclick=\"dl('down.so?id=").append(id)
					.append("'),0\">Download</a>");
			if (song.length > 4) {
				page.append(" <a href=\"lyric.so?id=").append(id).append("\">Lyric</a>");
			}
			page.append("</td><td nowrap>").append(song[3]).append("</td></tr>");
		}
		return page.append("</table></body></html>").toString();
	}
}

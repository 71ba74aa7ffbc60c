/*
 * Stand-in for the app's web service (the backend), on this machine. It reads its channels, shows,
 * daily schedule and timeline posts from backend-data.json beside this file and answers the app's
 * JSON POSTs under "data": new user ids, channel infos, the programs with their accounts and the
 * guide's end, the grid of a time window, stored user updates and logged calls. It also serves
 * plain placeholder pictures and the timeline page with the members the app's script calls.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {
	public static final int PORT = 8765;

	/** Every request body, in order, with its action under "action". */
	public final List<JSONObject> requests = Collections.synchronizedList(new ArrayList<JSONObject>());
	private final JSONObject data;
	private final HttpServer server;
	private final String base;
	private int lastUid = 0;

	public BackendServer(int port) throws IOException, JSONException {
		data = new JSONObject(new String(Files.readAllBytes(new File("stubs/standin/backend-data.json").toPath()), StandardCharsets.UTF_8));
		base = "http://localhost:" + port + "/";
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			}
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The actions asked so far, in order. */
	public List<String> actions() {
		List<String> actions = new ArrayList<String>();
		synchronized (requests) {
			for (JSONObject request : requests) {
				actions.add(request.optString("action"));
			}
		}
		return actions;
	}

	private void handle(HttpExchange exchange) throws IOException, JSONException {
		String path = exchange.getRequestURI().getPath();
		if (path.startsWith("/pictures/")) {
			send(exchange, 200, "image/png", picture(path));
			return;
		}
		if (path.startsWith("/timeline")) {
			send(exchange, 200, "text/html; charset=utf-8", timelinePage().getBytes(StandardCharsets.UTF_8));
			return;
		}
		String action = path.substring(1);
		InputStream in = exchange.getRequestBody();
		String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		JSONObject request = body.isEmpty() ? new JSONObject() : new JSONObject(body);
		requests.add(request.put("action", action));
		JSONObject answer = answer(action, request);
		if (answer == null) {
			send(exchange, 404, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
			return;
		}
		send(exchange, 200, "application/json", new JSONObject().put("data", answer).toString().getBytes(StandardCharsets.UTF_8));
	}

	private synchronized JSONObject answer(String action, JSONObject request) throws JSONException {
		switch (action) {
		case "uid":
			if (!request.optString("adduser").equals("true")) {
				return null;
			}
			return new JSONObject().put("uid_str", String.valueOf(++lastUid));
		case "channel_infos":
			JSONArray channels = new JSONArray();
			for (int i = 0; i < data.getJSONArray("channels").length(); i++) {
				channels.put(channel(data.getJSONArray("channels").getJSONObject(i)));
			}
			return new JSONObject().put("channels", channels);
		case "programs":
			JSONArray shows = new JSONArray();
			for (int i = 0; i < data.getJSONArray("shows").length(); i++) {
				shows.put(show(data.getJSONArray("shows").getJSONObject(i)));
			}
			long guideEnd = LocalDate.now().plusDays(data.getInt("guideDays")).atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
			return new JSONObject().put("shows", shows).put("maxGuideDate_timestamp", guideEnd).put("accounts", data.getJSONObject("accounts"));
		case "grid":
			return grid(Long.parseLong(request.getString("fromDate_timestamp_str")), Long.parseLong(request.getString("duration_str")));
		case "update_user":
		case "external_call":
			return new JSONObject().put("result", "ok");
		default:
			return null;
		}
	}

	private JSONObject channel(JSONObject channel) throws JSONException {
		return new JSONObject().put("idChannel", channel.getInt("idChannel")).put("channelName", channel.getString("channelName"))
				.put("channelImage", base + "pictures/channel-" + channel.getInt("idChannel") + ".png");
	}

	private JSONObject show(JSONObject show) throws JSONException {
		String id = show.getString("idShow");
		JSONObject result = new JSONObject(show.toString());
		result.remove("type");
		result.put("lists", new JSONArray().put(item(1, "Tous")).put(item(2, show.getString("type"))).put(item(3, "Mes amis")));
		result.put("buttons", new JSONArray().put(item(1, "Twitter")).put(item(2, "Facebook")).put(item(3, "Médias")));
		result.put("pictureDefault", base + "pictures/show-" + id + "-default.png");
		result.put("pictureSmartphone", base + "pictures/show-" + id + "-smartphone.png");
		result.put("pictureTablet", base + "pictures/show-" + id + "-tablet.png");
		return result;
	}

	private static JSONObject item(int id, String name) throws JSONException {
		return new JSONObject().put("id", id).put("name", name);
	}

	private JSONObject findShow(String id) throws JSONException {
		JSONArray shows = data.getJSONArray("shows");
		for (int i = 0; i < shows.length(); i++) {
			if (shows.getJSONObject(i).getString("idShow").equals(id)) {
				return shows.getJSONObject(i);
			}
		}
		throw new JSONException("no show " + id);
	}

	/** Each channel with the programs of its daily schedule that overlap [from, from + duration). */
	private JSONObject grid(long from, long duration) throws JSONException {
		ZoneId zone = ZoneId.systemDefault();
		LocalDate day = java.time.Instant.ofEpochSecond(from).atZone(zone).toLocalDate();
		JSONArray channels = new JSONArray();
		JSONArray channelList = data.getJSONArray("channels");
		for (int c = 0; c < channelList.length(); c++) {
			JSONObject channel = channel(channelList.getJSONObject(c));
			JSONArray slots = data.getJSONObject("schedule").getJSONArray(String.valueOf(channel.getInt("idChannel")));
			JSONArray episodes = new JSONArray();
			for (int s = 0; s < slots.length(); s++) {
				JSONArray slot = slots.getJSONArray(s);
				long start = epoch(day, slot.getString(0), zone);
				long end = epoch(day, slot.getString(1), zone);
				if (start < from + duration && end > from) {
					episodes.put(show(findShow(slot.getString(2))).put("diffusion_timestamp", start).put("endDiffusion_timestamp", end));
				}
			}
			channels.put(channel.put("episodes", episodes));
		}
		return new JSONObject().put("channels", channels);
	}

	private static long epoch(LocalDate day, String time, ZoneId zone) {
		if (time.equals("24:00")) {
			return day.plusDays(1).atStartOfDay(zone).toEpochSecond();
		}
		return day.atTime(LocalTime.parse(time)).atZone(zone).toEpochSecond();
	}

	/** A plain placeholder picture: one solid colour, taken from the picture's name. */
	private static byte[] picture(String path) throws IOException {
		boolean channel = path.contains("channel-");
		BufferedImage image = new BufferedImage(channel ? 64 : 320, channel ? 64 : 180, BufferedImage.TYPE_INT_RGB);
		int colour = 0x404040 | (path.hashCode() & 0xBFBFBF);
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				image.setRGB(x, y, colour);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private String timelinePage() throws JSONException {
		return "<html><head><meta charset=\"utf-8\"></head><body><div id=\"timeline\"></div><script>\n"
				+ "var POSTS = " + data.getJSONObject("posts") + ";\n"
				+ "function links(post) { var html = ''; (post.commands || []).forEach(function (c) {"
				+ " html += ' <a href=\"/timeline/' + c + '\">' + c.split(':')[2] + '</a>'; }); return html; }\n"
				+ "var Application = { params: null,\n"
				+ " Init: function (params) { Application.params = params; return 1; },\n"
				+ " Timeline: {\n"
				+ "  Load: function (options) { var p = Application.params, html = '';\n"
				+ "   (POSTS[p.showId_str] || []).forEach(function (post) {\n"
				+ "    if (p.lists.indexOf(post.list) >= 0 && options.buttons.indexOf(post.button) >= 0) html += '<p>' + post.text + links(post) + '</p>'; });\n"
				+ "   document.getElementById('timeline').innerHTML = html; },\n"
				+ "  LoadFacebookPostWithComments: function (id) { var html = '';\n"
				+ "   (POSTS[Application.params.showId_str] || []).forEach(function (post) {\n"
				+ "    if (post.id === id) { html = '<p>' + post.text + links(post) + '</p>';"
				+ " (post.comments || []).forEach(function (c) { html += '<p>' + c + '</p>'; }); } });\n"
				+ "   document.getElementById('timeline').innerHTML = html; } } };\n"
				+ "</script></body></html>";
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}

package olow.speedtest;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ss.OLOApplication;

/**
 * The speed-test HTTP API. Its address is a setting (PrefsStore.getApiUrl): the app names no host
 * of its own, and without the setting no request is made. Paths below are relative to it.
 * Requests are GETs, or POSTs of form fields; a call returns the response body, or "error" when
 * the request fails. Responses are JSON: the session's settings in one object, the server list
 * as an array.
 */
public class SpeedtestApi
{
	public static String primaryApiUrl = "/init";
	public static String ipLookupUrl = "/ip";
	public static String configUrl = "/config";

	private static String baseUrl()
	{
		Context context = OLOApplication.Companion.getContext();
		return context == null ? "" : PrefsStore.getApiUrl(context);
	}

	/** Form fields from name, value pairs. */
	private static String form(Object... pairs)
	{
		Uri.Builder builder = new Uri.Builder();
		for (int i = 0; i < pairs.length; i += 2)
		{
			builder.appendQueryParameter((String) pairs[i], String.valueOf(pairs[i + 1]));
		}
		return builder.build().getEncodedQuery();
	}

	private static String request(String url, String body)
	{
		if (url == null || !url.startsWith("http"))
		{
			return "error";
		}
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			if (body != null)
			{
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream out = connection.getOutputStream())
				{
					out.write(body.getBytes(StandardCharsets.UTF_8));
				}
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				return "error";
			}
			try (InputStream in = connection.getInputStream())
			{
				ByteArrayOutputStream text = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) > 0)
				{
					text.write(buffer, 0, n);
				}
				return text.toString("UTF-8").trim();
			}
		}
		catch (IOException | RuntimeException e)
		{
			return "error";
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}

	public static String fetchUrl(String url)
	{
		return request(baseUrl() + url, null);
	}

	/** Opens the session: the client's IP, ISP and the settings the service sends. */
	public static String initSession(String url, String country, String networkCountry, String packageName, String deviceId)
	{
		return request(baseUrl() + url, form("country", country, "net_country", networkCountry, "app", packageName, "device", deviceId));
	}

	/** The test servers for the network's country, a JSON array. */
	public static String fetchServers(String networkCountry, String packageName)
	{
		return request(baseUrl() + "/servers?" + form("country", networkCountry, "app", packageName), null);
	}

	/** The background test's settings and the client's IP, ISP and provider, in one object. */
	public static String fetchConfig(String url, String networkName, String country, String language, String deviceId)
	{
		return request(baseUrl() + url, form("network", networkName, "country", country, "lang", language, "device", deviceId));
	}

	/** The test servers for the country, a JSON array, as fetchServers gives them. */
	public static String fetchServerList(String country, String language)
	{
		return request(baseUrl() + "/servers?" + form("country", country, "lang", language), null);
	}

	/** Tells the service where the client of the session response is. */
	public static String sendLocation(String response, double longitude, double latitude)
	{
		return request(baseUrl() + "/location", form("ip", parseIp(response), "lon", longitude, "lat", latitude));
	}

	/** The result of a test; the answer is the result's page. */
	public static String postMeshResult(String deviceId, String ping, String jitter, String download, String upload, boolean fixedServer, boolean foreground, double longitude, double latitude, double accuracy, int provider, String testData)
	{
		return request(baseUrl() + "/result", form("device", deviceId, "ping", ping, "jitter", jitter, "download", download, "upload", upload,
				"fixed_server", fixedServer, "foreground", foreground, "lon", longitude, "lat", latitude, "acc", accuracy, "provider", provider, "data", testData));
	}

	/** The result for the mobile results service; the answer is the result's page. */
	public static String postMobileResult(String deviceId, String ping, String jitter, String download, String upload, String deviceJson)
	{
		return request(baseUrl() + "/mobile-result", form("device", deviceId, "ping", ping, "jitter", jitter, "download", download, "upload", upload, "data", deviceJson));
	}

	/** The result for the address the service named in its settings (posturl), with its key. */
	public static String postResult(String url, String deviceId, String ping, String jitter, String download, String upload, String appId, String isp, String provider, double longitude, double latitude, double accuracy, int locationProvider, String testData, String comment, String key)
	{
		return request(url, form("device", deviceId, "ping", ping, "jitter", jitter, "download", download, "upload", upload, "appid", appId,
				"isp", isp, "org", provider, "lon", longitude, "lat", latitude, "acc", accuracy, "provider", locationProvider, "data", testData,
				"comment", comment, "key", key));
	}

	/** The test's figures and device data; the answer may name a rating (statid) of the ISP. */
	public static String postDeviceStats(double longitude, double latitude, double accuracy, int provider, int appId, int ping, int download, int upload, String testData, String country, boolean submit, int background, String deviceId)
	{
		return request(baseUrl() + "/stats", form("lon", longitude, "lat", latitude, "acc", accuracy, "provider", provider, "appid", appId,
				"ping", ping, "download", download, "upload", upload, "data", testData, "country", country, "submit", submit,
				"background", background, "device", deviceId));
	}

	/** One phase's figure: type latency, download or upload. */
	public static String postAndroidResult(String type, String country, double longitude, double latitude, double accuracy, int provider, long startTime, int appId, int value, long size, boolean failed, int threads, String osRelease, int versionCode, String testData, int serverFallback, int background)
	{
		return request(baseUrl() + "/phase", form("type", type, "country", country, "lon", longitude, "lat", latitude, "acc", accuracy,
				"provider", provider, "start", startTime, "appid", appId, "value", value, "size", size, "failed", failed, "threads", threads,
				"os", osRelease, "version", versionCode, "data", testData, "fallback", serverFallback, "background", background));
	}

	private static JSONObject object(String response)
	{
		try
		{
			return new JSONObject(response);
		}
		catch (JSONException | NullPointerException e)
		{
			return new JSONObject();
		}
	}

	public static String parseIsp(String response) { return object(response).optString("isp", ""); }
	public static String parseIp(String response) { return object(response).optString("ip", ""); }
	public static String parseOrg(String response) { return object(response).optString("org", ""); }
	public static String parseProvider(String response) { return object(response).optString("provider", ""); }
	public static String parsePostUrl(String response) { return object(response).optString("posturl", ""); }
	public static String parsePostKey(String response) { return object(response).optString("postkey", ""); }

	// Without a value each setting keeps PrefsStore's default.
	public static int parseVoteInterval(String response) { return object(response).optInt("voteinterval", 3); }
	public static double parseSocketTimeout(String response) { return object(response).optDouble("sockettimeout", 2.0); }
	public static int parseMeshInterval(String response) { return object(response).optInt("mesh_interval", 30); }
	public static int parseMeshThreshold(String response) { return object(response).optInt("mesh_threshold", 40); }
	public static int parseCrowdInterval(String response) { return object(response).optInt("crowd_interval", 172800); }
	public static int parseCrowdNetType(String response) { return object(response).optInt("crowd_net_type", 1); }
	public static int parseCrowdState(String response) { return object(response).optInt("crowd_state", 1); }
	public static int parsePolicyWindow(String response) { return object(response).optInt("policy_window", 1); }
	public static int parseShowAds(String response) { return object(response).optInt("showads", 1); }
	public static int parsePort(String response) { return object(response).optInt("port", 0); }
	// The background test's settings; 0 when the answer names none.
	public static int parseTestInterval(String response) { return object(response).optInt("test_interval", 0); }
	public static int parseUploadThreads(String response) { return object(response).optInt("upload_threads", 0); }
	public static int parseDownloadThreads(String response) { return object(response).optInt("download_threads", 0); }
	public static int parseUploadTime(String response) { return object(response).optInt("upload_time", 0); }
	public static int parseDownloadTime(String response) { return object(response).optInt("download_time", 0); }
	public static int parseTargetCount(String response) { return object(response).optInt("target_count", 0); }
	public static int parsePingCount(String response) { return object(response).optInt("ping_count", 0); }
	public static int parsePingTimeout(String response) { return object(response).optInt("ping_timeout", 0); }
	/** -1 when the answer names no rating. */
	public static int parseStatId(String response) { return object(response).optInt("statid", -1); }

	/**
	 * Fills `servers` from the server list (a JSON array of id, name, sponsor, host, port, rank,
	 * lat, lon) with their distances from the client, and keeps the list as the cached copy. A
	 * text that is not such a list leaves `servers` as it was. True when the chosen server
	 * (pref tests_server) is not in the new list.
	 */
	public static boolean loadServers(Context context, String data, ArrayList<Server> servers, double longitude, double latitude)
	{
		ArrayList<Server> loaded = new ArrayList<>();
		try
		{
			JSONArray list = new JSONArray(data);
			for (int i = 0; i < list.length(); i++)
			{
				JSONObject entry = list.getJSONObject(i);
				String host = entry.getString("host");
				loaded.add(new Server(entry.getInt("id"), entry.optString("name"), host, entry.optString("sponsor"),
						new ServerAddress(host, entry.getInt("port")), latitude, longitude, entry.optInt("rank", 0), false,
						entry.optDouble("lat", 0), entry.optDouble("lon", 0)));
			}
		}
		catch (JSONException | NullPointerException e)
		{
			return false;
		}
		servers.clear();
		servers.addAll(loaded);
		PrefsStore.setFireprobeServersData(context, data);

		String selected = PrefsStore.getTestsServer(context);
		if (selected.equals("-1"))
		{
			return false;
		}
		for (Server server : loaded)
		{
			if (String.valueOf(server.getId()).equals(selected))
			{
				return false;
			}
		}
		return true;
	}

	/** True for a whole number in decimal digits. */
	public static boolean isNumeric(String text)
	{
		return text != null && text.matches("-?\\d+");
	}
}

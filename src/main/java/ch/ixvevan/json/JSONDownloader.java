package ch.ixvevan.json;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Fetches one JSON object from the server. It blocks, so it must run off the UI thread.
 */
public class JSONDownloader {

	/**
	 * GETs the url. Returns null when the request or the parse fails.
	 */
	public JSONObject getJSONFromUrl(String url) {
		return getJSONFromUrl(url, null);
	}

	/**
	 * POSTs body as JSON when it is not null, else GETs. Returns null when the request or the
	 * parse fails.
	 */
	public JSONObject getJSONFromUrl(String url, JSONObject body) {
		try {
			HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
			urlConnection.setConnectTimeout(20000);
			urlConnection.setReadTimeout(20000);
			urlConnection.setRequestProperty("Accept", "application/json");
			if (body != null) {
				urlConnection.setRequestMethod("POST");
				urlConnection.setRequestProperty("Content-type", "application/json");
				urlConnection.setDoOutput(true);
				OutputStream out = urlConnection.getOutputStream();
				out.write(body.toString().getBytes("UTF-8"));
				out.close();
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
			StringBuilder content = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				content.append(line).append("\n");
			}
			reader.close();
			return new JSONObject(content.toString());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}

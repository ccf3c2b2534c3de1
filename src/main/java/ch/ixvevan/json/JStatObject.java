/*
 * Collects statistic entries one at a time through addStat and wraps them with the device uuid in
 * toJsonObject. The Date overload formats the date and then delegates to the String overload,
 * which appends one entry to data.
 */
package ch.ixvevan.json;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Usage statistics of one device, as JSONStatSender posts them: {"uuid": ..., "data": [{"type",
 * "idType", "date", "action"}, ...]}. Action 1 is a favourite added, 2 removed, 3 a discount used.
 */
public class JStatObject {
	private String uuid;
	private JSONArray data = new JSONArray();
	/**
	 * 24-hour pattern in the default time zone; Locale.ENGLISH keeps the digits ASCII whatever the
	 * device language is.
	 */
	private SimpleDateFormat formatterDateHour = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

	public JStatObject(String uuid) {
		this.uuid = uuid;
	}

	public void addStat(String type, int idType, Date date, int action) {
		addStat(type, idType, formatterDateHour.format(date), action);
	}

	public void addStat(String type, int idType, String date, int action) {
		try {
			JSONObject stat = new JSONObject();
			stat.put("type", type);
			stat.put("idType", idType);
			stat.put("date", date);
			stat.put("action", action);
			// Entries keep the order in which addStat was called.
			data.put(stat);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public boolean hasStatistics() {
		// Lets a caller skip sending when no entry was added.
		return data.length() > 0;
	}

	public JSONObject toJsonObject() {
		JSONObject jObj = new JSONObject();
		try {
			jObj.put("uuid", uuid);
			jObj.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jObj;
	}
}

/*
 * Applies server JSON to the local database through DatabaseHelper: updateDB writes each sync
 * section and then the deletions, and updateStatistics refreshes per-item statistics. Each section
 * is handled on its own, so one bad or absent key only skips its own table.
 */
package ch.ixvevan.json;

import android.content.Context;

import ch.ixvevan.database.DatabaseHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {
	private Context context;
			
	/**
	 * The context is kept only to fetch the DatabaseHelper instance on each call.
	 */
	public JSONParser(Context context){
		this.context = context;
	}
	
	/**
	 * getJSONArray throws JSONException for a missing or non-array key; each try block catches it
	 * so the remaining sections still apply.
	 */
	public void updateDB(JSONObject jObj){
		DatabaseHelper db = DatabaseHelper.getInstance(context);
		
		try {
			// Countries and cities are written before venues, and all inserts and updates come
			// before the four removal calls.
			db.insertOrUpdateCountries(jObj.getJSONArray("country"));
		} catch (JSONException e1) {		
			e1.printStackTrace();
		}

		try {
			db.insertOrUpdateCities(jObj.getJSONArray("city"));
		} catch (JSONException e1) {			
			e1.printStackTrace();
		}
		
		try {
			db.insertOrUpdateVenues(jObj.getJSONArray("venues"));
		} catch (JSONException e1) {			
			e1.printStackTrace();
		}

		try {
			db.insertOrUpdateCoupons(jObj.getJSONArray("coupons"));
		} catch (JSONException e1) {			
			e1.printStackTrace();
		}
		
		try {
			// Runs after the coupon inserts of the same payload.
			db.updateCouponsLimitValues(jObj.getJSONArray("limitedCoupons"));
		} catch (JSONException e1) {			
			e1.printStackTrace();
		}
		
		try {
			db.insertOrUpdateOffers(jObj.getJSONArray("offers"));
		} catch (JSONException e1) {			
			e1.printStackTrace();
		}
		
		try {
			db.insertOrUpdateEvents(jObj.getJSONArray("events"));
		} catch (JSONException e1) {			
			e1.printStackTrace();
		}
		
		try {
			db.insertOrUpdateContest(jObj.getJSONArray("contests"));
		} catch (JSONException e1) {			
			e1.printStackTrace();
		}
		
		try {
			db.removeCoupons(jObj.getJSONArray("deletedCoupons"));
		} catch (JSONException e1) {			
			e1.printStackTrace();
		}
		
		try {
			db.removeEvents(jObj.getJSONArray("deletedEvents"));
		} catch (JSONException e1) {			
			e1.printStackTrace();
		}
		
		try {
			db.removeOffers(jObj.getJSONArray("deletedOffers"));
		} catch (JSONException e1) {			
			e1.printStackTrace();
		}
		
		try {
			db.removeContests(jObj.getJSONArray("deletedContests"));
		} catch (JSONException e1) {			
			e1.printStackTrace();
		}
		
	}
	
	/**
	 * Unlike updateDB, checks has() first, so absent keys are skipped silently; a present key
	 * holding a non-array still throws and is printed.
	 */
	public void updateStatistics(JSONObject jObj){
		DatabaseHelper db = DatabaseHelper.getInstance(context);
		

		try {
			if(jObj.has("venues")){
				db.updateVenueStatistic(jObj.getJSONArray("venues"));
			}
		} catch (JSONException e1) {			
			e1.printStackTrace();
		}
		
		try {
			if(jObj.has("coupons")){
				db.updateCouponStatistic(jObj.getJSONArray("coupons"));
			}
		} catch (JSONException e1) {			
			e1.printStackTrace();
		}
		
		try {
			if(jObj.has("offers")){
				db.updateOfferStatistic(jObj.getJSONArray("offers"));
			}
		} catch (JSONException e1) {			
			e1.printStackTrace();
		}
		
		try {
			if(jObj.has("contests")){
				db.updateContestStatistic(jObj.getJSONArray("contests"));
			}
		} catch (JSONException e1) {			
			e1.printStackTrace();
		}
		
		try {
			if(jObj.has("events")){
				db.updateEventStatistic(jObj.getJSONArray("events"));
			}
		} catch (JSONException e1) {			
			e1.printStackTrace();
		}
	}

	
}

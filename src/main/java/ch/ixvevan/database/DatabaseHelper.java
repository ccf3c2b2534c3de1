/*
 * Keeps a local SQLite copy of venues with their coupons, offers, events and contests, plus
 * countries, cities and usage statistics, behind one shared helper obtained from getInstance.
 * Server data arrives as JSONArray batches in the insertOrUpdate, remove, limit and
 * update...Statistic methods, which upsert or delete rows by id. The read methods join each item
 * table with venue and turn cursor rows into list items or full detail objects. Dates are written
 * and parsed through formatterDateHour, whose layout matches SQLite's datetime() text, so the date
 * filters compare stored strings directly. The static appContext, set by the first getInstance
 * call, supplies string resources and preferences.
 */
package ch.ixvevan.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import ch.ixvevan.global.DistanceComparatorItems;
import ch.ixvevan.json.JStatObject;
import ch.ixvevan.listview.ContestItem;
import ch.ixvevan.listview.CouponItem;
import ch.ixvevan.listview.EmptyItem;
import ch.ixvevan.listview.EventItem;
import ch.ixvevan.listview.ILItem;
import ch.ixvevan.listview.OfferItem;
import ch.ixvevan.listview.SectionItem;
import ch.ixvevan.listview.VenueItem;
import ch.ixvevan.ixvevan.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseHelper extends SQLiteOpenHelper {

  /**
   * Application context stored by the first getInstance call. The section titles in the list
   * builders and the preference reset in onUpgrade read it, because onUpgrade receives no context
   * of its own.
   */
  private static Context appContext;
	
	/**
	 * The single helper instance. getInstance creates it lazily and then reuses it, so every
	 * caller shares one SQLiteOpenHelper and the database it keeps open.
	 */
	private static DatabaseHelper sInstance;
  /**
   * Writes and reads text in the same layout as SQLite's datetime() output: four-digit year first,
   * then a 24-hour clock. Stored values therefore sort and compare correctly as plain strings in
   * the WHERE and ORDER BY clauses below. Locale.ENGLISH keeps the digits ASCII whatever the
   * device locale is.
   */
  private SimpleDateFormat formatterDateHour = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

  // Database Version
  private static final int DATABASE_VERSION = 4;

  // Database Name
  private static final String DATABASE_NAME = "ixvevan.db";
  
  /**
   * The column order fixes the cursor indexes read by each CouponItem constructor call, from 0
   * name to 13 icon_url. Callers append a WHERE clause that joins coupon.venue_id to
   * venue.venue_id; without that clause the two-table FROM pairs every coupon with every venue.
   * The trailing space lets the clause follow directly.
   */
  private static final String SELECT_COUPON_FOR_CELL = "SELECT coupon.name, coupon.description, coupon.percentage, coupon.coupon_id, coupon.venue_id, coupon.date, coupon.discount_limit, coupon.discount_limit_counter, " +
  		                                                  "coupon.personal_c_number, coupon.amount, coupon.currency, coupon.viewed, venue.user_id, venue.icon_url FROM coupon, venue ";
  /**
   * Cursor indexes for OfferItem: 0 name, 1 price, 2 discounted_price, 3 offer_id, 4 venue_id, 5
   * date, 6 currency, 7 viewed, 8 user_id, 9 icon_url. As with coupons, callers must add the venue
   * join.
   */
  private static final String SELECT_OFFER_FOR_CELL = "SELECT offer.name, offer.price, offer.discounted_price, offer.offer_id, offer.venue_id, offer.date, offer.currency, offer.viewed, venue.user_id, " +
  		                                                "venue.icon_url FROM offer, venue ";
  /**
   * Index 3 is the event's date column, the event time, not expire_date. Index 5, discount_type,
   * is read as text by the EventItem calls.
   */
  private static final String SELECT_EVENT_FOR_CELL = "SELECT event.name, event.event_id, event.venue_id, event.date, event.event_category_id, event.discount_type, event.viewed, venue.user_id, venue.icon_url " +
  		                                                "FROM event, venue ";
  /**
   * Index 3 is expire_date, so ContestItem receives the expiry at the position where the other
   * item types receive their date column. code_required sits at 5 and viewed at 6.
   */
  private static final String SELECT_CONTEST_FOR_CELL = "SELECT contest.name, contest.contest_id, contest.venue_id, contest.expire_date, contest.discount_used, contest.code_required, "+
  																												"contest.viewed, venue.user_id, venue.icon_url FROM contest, venue ";
  
  /**
   * Table names shared by the DDL, the deletes and the updates. Many raw query strings spell the
   * same names literally, so renaming a table here also means editing those strings.
   */
  private static final String TABLE_VENUE = "venue";
  private static final String TABLE_OFFER = "offer";
  private static final String TABLE_COUPON = "coupon";
  private static final String TABLE_CONTEST = "contest";
  private static final String TABLE_EVENT = "event";
  private static final String TABLE_STATS = "stats";
  private static final String TABLE_COUNTRY = "country";
  private static final String TABLE_CITY = "city";
	
  /**
   * Returns the process-wide helper and builds it on the first call. That first call also stores
   * appContext; the context argument of any later call is ignored.
   */
  public static DatabaseHelper getInstance(Context context) {
    // Use the application context, which will ensure that you 
    // don't accidentally leak an Activity's context.
    if (sInstance == null) {
    	appContext = context.getApplicationContext();
      sInstance = new DatabaseHelper(context.getApplicationContext());
    }
    return sInstance;
  }

  /**
   * Constructor should be private to prevent direct instantiation.
   * make call to static method "getInstance()" instead.
   */
  private DatabaseHelper(Context context) {
    // A null cursor factory selects the default cursors. The name and version decide which file
    // opens and whether onCreate or onUpgrade runs.
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  /**
   * Runs when the file has no schema yet, and again from onUpgrade's rebuild path after dropAllDb.
   * Tables that are referenced are created before the tables that refer to them: country, city,
   * venue, then the four item tables; stats references nothing. The contest DDL sits in
   * createTableContest so the version-1 migration can reuse it.
   */
  @Override
  public void onCreate(SQLiteDatabase db) {
    String CREATE_COUNTRY_TABLE = "CREATE TABLE " + TABLE_COUNTRY + "(" + "country_id INTEGER PRIMARY KEY," +"name TEXT" +")";
    String CREATE_CITY_TABLE = "CREATE TABLE " + TABLE_CITY + "(" + "city_id INTEGER PRIMARY KEY," + "country_id INTEGER," + "name TEXT," + 
    																																 "FOREIGN KEY(country_id) REFERENCES "+ TABLE_COUNTRY +"(country_id)"+")";
    String CREATE_VENUE_TABLE = "CREATE TABLE " + TABLE_VENUE + "(" + "venue_id INTEGER PRIMARY KEY," + "user_id INTEGER," +"address TEXT," +"category_id INTEGER,"+
                                        "creation_date TEXT," + "description TEXT," + "email TEXT," + "facebook TEXT," + "favorite INTEGER," + "icon_url TEXT," +
                                        "latitude REAL," +"longitude REAL," + "modification_date TEXT," + "name TEXT," + "phone TEXT," + "twitter TEXT," + "type TEXT," + 
                                        "website TEXT," + "zip INTEGER," + "fav_usage INTEGER DEFAULT 0,"+ "city_id INTEGER," + 
                                        "FOREIGN KEY(city_id) REFERENCES " + TABLE_CITY + "(city_id)" +")";
    // getCoupon's coupon.* indexes assume this column order, from coupon_id at 0 to viewed at 23.
    // discount_used, favorite, viewed and personal_c_number default to 0, so a coupon inserted
    // from server data starts out unused, not a favourite and unseen.
    String CREATE_COUPON_TABLE = "CREATE TABLE " + TABLE_COUPON + "(" +"coupon_id INTEGER PRIMARY KEY," + "percentage INTEGER," + "best_deal INTEGER," + "date TEXT," +"creation_date TEXT," +"modification_date TEXT," +
                                       "description TEXT," + "image_url TEXT," + "discount_used INTEGER DEFAULT 0," + "fav_usage INTEGER DEFAULT 0," + "favorite INTEGER DEFAULT 0," + "discount_limit INTEGER," + "discount_limit_counter INTEGER,"+
                                       "personal_c_number INTEGER DEFAULT 0," +"venue_id INTEGER," + "latitude REAL," + "longitude REAL," + "location_description TEXT," + "electronic INTEGER," + "name TEXT," + "code_required INTEGER DEFAULT 0," +
                                       "amount REAL," + "currency TEXT," + "viewed INTEGER DEFAULT 0," + "FOREIGN KEY(venue_id) REFERENCES " + TABLE_VENUE + "(venue_id)" + ")";
		String CREATE_OFFER_TABLE = "CREATE TABLE " + TABLE_OFFER + "(" +"offer_id INTEGER PRIMARY KEY,"+ "name TEXT," + "image_url TEXT," +"best_deal INTEGER," + "date TEXT," + "creation_date TEXT," + "modification_date TEXT," + 
		                                "description TEXT," + "discount_used INTEGER DEFAULT 0," + "fav_usage INTEGER DEFAULT 0," + "price REAL," + 
                                    "discounted_price REAL," + "currency TEXT," + "favorite INTEGER DEFAULT 0," + "venue_id INTEGER," + "latitude REAL," + "longitude REAL," + "location_description TEXT," + 
                                    "viewed INTEGER DEFAULT 0,"+ "FOREIGN KEY(venue_id) REFERENCES " + TABLE_VENUE + "(venue_id)" + ")";
    String CREATE_EVENT_TABLE = "CREATE TABLE " + TABLE_EVENT + "(" +"event_id INTEGER PRIMARY KEY," +"name TEXT,"+"flyer_image_url TEXT,"+"best_deal INTEGER,"+"expire_date TEXT,"+ "creation_date TEXT," + "modification_date TEXT," +
                                        "date TEXT," + "description TEXT,"+ "discount_used INTEGER DEFAULT 0," + "fav_usage INTEGER DEFAULT 0," + "event_category_id INTEGER,"+"discount_type TEXT,"+ "discount_description TEXT,"+"discount_percentage INTEGER,"+
                                        "website TEXT," + "special_guest TEXT," + "favorite INTEGER DEFAULT 0," + "venue_id INTEGER," + "latitude REAL," + "longitude REAL," + "location_description TEXT," + "viewed INTEGER DEFAULT 0,"+ "FOREIGN KEY(venue_id) REFERENCES " + TABLE_VENUE + "(venue_id)" + ")";
    // addStatisticUsage writes these rows and getAllStatisticUsage reads them back by position: 1
    // action, 2 date, 3 type_id, 4 type.
    String CREATE_STATS_TABLE = "CREATE TABLE " + TABLE_STATS + "(" +"stats_id INTEGER PRIMARY KEY," +"action INTEGER,"+"date TEXT,"+"type_id INTEGER,"+"type TEXT" +")";
    
    // Turns on SQLite foreign-key enforcement for this connection before the tables with
    // REFERENCES clauses are created.
    db.execSQL("PRAGMA foreign_keys=ON;");
    db.execSQL(CREATE_COUNTRY_TABLE);
    db.execSQL(CREATE_CITY_TABLE);
    db.execSQL(CREATE_VENUE_TABLE);
    db.execSQL(CREATE_COUPON_TABLE);
    db.execSQL(CREATE_OFFER_TABLE);
    db.execSQL(CREATE_EVENT_TABLE);
    db.execSQL(CREATE_STATS_TABLE);
    createTableContest(db);
  }
  
  /**
   * Removes every table so that onCreate can rebuild from scratch. IF EXISTS lets it run on a file
   * from any older schema, including one that never had a contest table.
   */
  private void dropAllDb(SQLiteDatabase db){
    // child tables first
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_OFFER );
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_COUPON );
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTEST );
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_EVENT );
    
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_VENUE );
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_CITY );
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_COUNTRY );
    
    // stats has no references in either direction, so its place in this order does not matter.
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_STATS);    
  }
  
  /**
   * onCreate and the version-1 migration both call this. It builds the contest table with
   * code_required and viewed already present, which is why the later migration steps skip those
   * two columns when the old version is 1.
   */
  private void createTableContest(SQLiteDatabase db){
    String CREATE_CONTEST_TABLE = "CREATE TABLE " + TABLE_CONTEST + "(" +"contest_id INTEGER PRIMARY KEY,"+ "name TEXT," + "image_url TEXT," +"best_deal INTEGER," + "expire_date TEXT," + 
                                        "creation_date TEXT," + "modification_date TEXT," + "description TEXT," + "discount_used INTEGER DEFAULT 0," + "fav_usage INTEGER DEFAULT 0," + 
                                        "prize TEXT," + "sponsor TEXT," + "website TEXT," + "favorite INTEGER DEFAULT 0," + "venue_id INTEGER," + 
                                        "latitude REAL," + "longitude REAL," + "location_description TEXT," + "code_required INTEGER DEFAULT 0," + "viewed INTEGER DEFAULT 0," + 
                                        "FOREIGN KEY(venue_id) REFERENCES " +TABLE_VENUE + "(venue_id)" + ")";
    db.execSQL(CREATE_CONTEST_TABLE);
  }

  /**
   * Brings an older file up to DATABASE_VERSION and keeps its rows wherever a migration path
   * exists. Example from version 2: case 2 adds coupon.name, coupon.code_required and
   * contest.code_required, then falls into case 3, which adds amount, currency and viewed, and the
   * break ends the switch. A version with no case label goes to default and loses all local data.
   */
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {	 
    String ALTER_EVENT_TABLE = "ALTER TABLE event ";
    String ALTER_COUPON_TABLE = "ALTER TABLE coupon ";
    String ALTER_OFFER_TABLE = "ALTER TABLE offer ";
    String ALTER_CONTEST_TABLE = "ALTER TABLE contest ";
    
    // Column fragments shared by the cases below. Each is appended to one of the ALTER prefixes,
    // and SQLite's ALTER TABLE places the new column at the end of the table.
    String ADD_COLUMN_NAME = "ADD COLUMN name TEXT";
    String ADD_COLUMN_CODE_REQUIRED = "ADD COLUMN code_required INTEGER DEFAULT 0";
    String ADD_COLUMN_VIEWED = "ADD COLUMN viewed INTEGER DEFAULT 0";
    String ADD_COLUMN_COUPON_AMOUNT = "ADD COLUMN amount REAL";
    String ADD_COLUMN_COUPON_CURRENCY = "ADD COLUMN currency TEXT";
    // each known version falls through to apply all later migrations
    switch(oldVersion){
    // Although it is listed first, default matches only versions that have no case label: Java
    // selects a branch by value, not by position.
    default:
      dropAllDb(db);
      onCreate(db);
      // The static appContext supplies preferences here because onUpgrade receives no context.
      // getInstance sets it before any helper exists.
      SharedPreferences prefs = appContext.getApplicationContext().getSharedPreferences("com.unattimograffiti.graffiti", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putLong("lastDBUpdateDate", 0); // this will reset server contacting time as it will completely reconstruct DB 
      // commit writes synchronously, so the reset timestamp is on disk before the rebuilt tables
      // are used.
      editor.commit();
      // Without this break, the freshly created schema would fall into case 1 and try to add
      // columns that onCreate has already made.
      break;
    // Version 1 lacked the location columns on events, coupons and offers, coupon.name and
    // coupon.electronic, and the whole contest table. No break follows, so execution runs on
    // through case 2 and case 3.
    case 1:
      String ADD_COLUMN_LATITUDE = "ADD COLUMN latitude REAL";
      String ADD_COLUMN_LONGITUDE = "ADD COLUMN longitude REAL";
      String ADD_COLUMN_LOC_DESCRIPTION = "ADD COLUMN location_description TEXT";
      String ADD_COLUMN_ELECTRONIC = "ADD COLUMN electronic INTEGER";
      
      db.execSQL(ALTER_EVENT_TABLE + ADD_COLUMN_LATITUDE);
      db.execSQL(ALTER_EVENT_TABLE + ADD_COLUMN_LONGITUDE);
      db.execSQL(ALTER_EVENT_TABLE + ADD_COLUMN_LOC_DESCRIPTION);
      
      db.execSQL(ALTER_COUPON_TABLE + ADD_COLUMN_LATITUDE);
      db.execSQL(ALTER_COUPON_TABLE + ADD_COLUMN_LONGITUDE);
      db.execSQL(ALTER_COUPON_TABLE + ADD_COLUMN_LOC_DESCRIPTION);
      db.execSQL(ALTER_COUPON_TABLE + ADD_COLUMN_ELECTRONIC);
      db.execSQL(ALTER_COUPON_TABLE + ADD_COLUMN_NAME);
      
      db.execSQL(ALTER_OFFER_TABLE + ADD_COLUMN_LATITUDE);
      db.execSQL(ALTER_OFFER_TABLE + ADD_COLUMN_LONGITUDE);
      db.execSQL(ALTER_OFFER_TABLE + ADD_COLUMN_LOC_DESCRIPTION);
      // Creates the contest table in its current shape, code_required and viewed included.
      createTableContest(db);      
      
    case 2:
      // When starting from version 1, case 1 has just added coupon.name, and adding it a second
      // time would fail with a duplicate-column error. Only a start from version 2 needs it here.
      if(oldVersion != 1){
        db.execSQL(ALTER_COUPON_TABLE + ADD_COLUMN_NAME);
      }
      db.execSQL(ALTER_COUPON_TABLE + ADD_COLUMN_CODE_REQUIRED);
      // A contest table made by createTableContest in case 1 already has code_required, so only
      // older contest tables get the column.
      if(oldVersion != 1){
        db.execSQL(ALTER_CONTEST_TABLE + ADD_COLUMN_CODE_REQUIRED);
      }
      
    // Runs for starting versions 1, 2 and 3 alike, because no older coupon, event or offer table
    // has these columns.
    case 3:
      
      db.execSQL(ALTER_COUPON_TABLE + ADD_COLUMN_COUPON_AMOUNT);
      db.execSQL(ALTER_COUPON_TABLE + ADD_COLUMN_COUPON_CURRENCY);
      db.execSQL(ALTER_COUPON_TABLE + ADD_COLUMN_VIEWED);
      
      db.execSQL(ALTER_EVENT_TABLE + ADD_COLUMN_VIEWED);
      
      db.execSQL(ALTER_OFFER_TABLE + ADD_COLUMN_VIEWED);
      // Same guard as in case 2: the contest table created in case 1 already contains viewed.
      if(oldVersion != 1){
        db.execSQL(ALTER_CONTEST_TABLE + ADD_COLUMN_VIEWED);
      }
      break;
    }
  }
	
	
	/**
	 * Builds the home list from four independent query groups: best deals, users' favourites,
	 * ending within a day, created within a day. Each group is preceded by a SectionItem only when
	 * it returned rows. Because the groups are independent, one item can appear under more than
	 * one header. If all four are empty, a single EmptyItem is added, so the returned list always
	 * has at least one entry.
	 */
	public ArrayList<ILItem> getFeatured(){
		ArrayList<ILItem> itemList = new ArrayList<ILItem>();
		ArrayList<ILItem> tList;
		
		Resources res = appContext.getResources(); 
		
		tList = getItemsBestDeals();
		if(!tList.isEmpty()){	
			itemList.add(new SectionItem(res.getString(R.string.best_deals)));
			itemList.addAll(tList);
		}
		tList = getItemsUsersFavories();
		if(!tList.isEmpty()){	
			itemList.add(new SectionItem(res.getString(R.string.users_favorites)));
			itemList.addAll(tList);
		}
		// false keeps getItemsEndToday from adding per-type headers inside this single section.
		tList = getItemsEndToday(false);
		if(!tList.isEmpty()){	
			itemList.add(new SectionItem(res.getString(R.string.end_today)));
			itemList.addAll(tList);
		}
		tList = getItemsJustCreated();
		if(!tList.isEmpty()){	
			itemList.add(new SectionItem(res.getString(R.string.just_created)));
			itemList.addAll(tList);
		}
		// The placeholder lets the list show an empty state rather than no rows at all.
		if(itemList.isEmpty()){
		  itemList.add(new EmptyItem());
		}
		return itemList;
	}
	
	/**
	 * Returns up to three items of each type, ranked by fav_usage, in the order coupons, contests,
	 * events, offers, so twelve at most. fav_usage holds the server totals written by the
	 * update...Statistic methods. Each type's filter leaves out items the user has already used.
	 */
	public ArrayList<ILItem> getItemsUsersFavories(){
		ArrayList<ILItem> itemList = new ArrayList<ILItem>();  
  	   
  	  // Select query
  	  String query;
		  SQLiteDatabase db = this.getReadableDatabase();
  	                                          
  	  // Unlimited coupons (discount_limit 0) show until discount_used is set. Limited coupons show
  	  // until setPersonalCouponNumber stores a personal number. Example: a coupon with limit 50
  	  // and personal_c_number 0 passes; after it receives number 7 it drops out.
  	  query = SELECT_COUPON_FOR_CELL + "WHERE coupon.venue_id = venue.venue_id AND " +
        		                                                "((coupon.discount_limit = 0 AND coupon.discount_used = 0) OR (coupon.discount_limit != 0 AND coupon.personal_c_number == 0)) " +
                                              "ORDER BY coupon.fav_usage DESC LIMIT 3";
  	  Cursor cursor = db.rawQuery(query, null);     
  	                                             
  	  CouponItem c;
  	  // moveToFirst returns false on an empty result, so the do-while body never reads a row that
  	  // does not exist.
  	  if (cursor.moveToFirst()) {
  	    do {
  	    	c = null;
  	  		try {
  					// The arguments follow SELECT_COUPON_FOR_CELL's column order. The date at
  					// index 5 is parsed with formatterDateHour before the constructor runs.
  					c = new CouponItem(cursor.getString(0), cursor.getString(1), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4), formatterDateHour.parse(cursor.getString(5)), 
  		           cursor.getInt(6), cursor.getInt(7), cursor.getInt(8), cursor.getDouble(9), cursor.getString(10), cursor.getInt(11), cursor.getInt(12), cursor.getString(13));
  				} catch (ParseException e) {
  					e.printStackTrace();
  				}
  	    
  	      itemList.add(c);
  	    } while (cursor.moveToNext());
  	  }
  	  // Each cursor is closed before the variable is reused for the next query. The database stays
  	  // open because the shared helper owns it.
  	  cursor.close();
  	  
  	  
      // A contest drops out as soon as discount_used is nonzero, whether setContestUsed set it to
      // 1 or incrementContestRegistrationCount counted it up.
      query = SELECT_CONTEST_FOR_CELL + "WHERE contest.venue_id = venue.venue_id AND contest.discount_used = 0 "+ 
                                        "ORDER BY contest.fav_usage DESC LIMIT 3";
      cursor = db.rawQuery(query, null);
    
      ContestItem n;
      if (cursor.moveToFirst()) {
        do {
          n = null;
          try {
           
            n = new ContestItem(cursor.getString(0), cursor.getInt(1), cursor.getInt(2), formatterDateHour.parse(cursor.getString(3)), 
                                                          cursor.getInt(4), cursor.getInt(5), cursor.getInt(6), cursor.getInt(7), cursor.getString(8));
          } catch (ParseException e) {
            e.printStackTrace();
          }
        
          itemList.add(n);
        } while (cursor.moveToNext());
      }
      cursor.close();
      
      // Events, like offers below, are hidden by any nonzero discount_used, which setEventUsed
      // sets.
      query = SELECT_EVENT_FOR_CELL + "WHERE event.venue_id = venue.venue_id AND event.discount_used = 0 "+ 
                                        "ORDER BY event.fav_usage DESC LIMIT 3";
      cursor = db.rawQuery(query, null);
    
      EventItem e;
      if (cursor.moveToFirst()) {
        do {
          e = null;
          try {
           
            e = new EventItem(cursor.getString(0), cursor.getInt(1), cursor.getInt(2), formatterDateHour.parse(cursor.getString(3)), 
                                                          cursor.getInt(4), cursor.getString(5), cursor.getInt(6), cursor.getInt(7), cursor.getString(8));
          } catch (ParseException e1) {
            e1.printStackTrace();
          }
        
          itemList.add(e);
        } while (cursor.moveToNext());
      }
      cursor.close();

      query = SELECT_OFFER_FOR_CELL + " WHERE offer.venue_id = venue.venue_id AND offer.discount_used = 0 "+
                                                          "ORDER BY offer.fav_usage DESC LIMIT 3";
  	  cursor = db.rawQuery(query, null);
  	    
  	  OfferItem o;
  	  if (cursor.moveToFirst()) {
  	    do {
  	    	o = null;
  	  		try {
  					o = new OfferItem(cursor.getString(0), cursor.getDouble(1), cursor.getDouble(2), cursor.getInt(3), cursor.getInt(4), formatterDateHour.parse(cursor.getString(5)), 
  		                                                    cursor.getString(6), cursor.getInt(7), cursor.getInt(8), cursor.getString(9));
  				} catch (ParseException e1) {
  					e1.printStackTrace();
  				}
  	      
  	      itemList.add(o);
  	    } while (cursor.moveToNext());
  	  }
  	  cursor.close();
    return itemList;
	}
	
	/**
	 * Collects every item the server flagged best_deal = 1, with no limit. The used-state filters
	 * are those of getItemsUsersFavories, except that contests needing a code stay listed.
	 */
	public ArrayList<ILItem> getItemsBestDeals(){
		ArrayList<ILItem> itemList = new ArrayList<ILItem>();  
  	   
  	  // Select query
    SQLiteDatabase db = this.getReadableDatabase();
    String query; 
    
  	// best_deal is unqualified, but of the two joined tables only coupon has that column (venue
  	// has none), so SQLite resolves it to coupon. The same holds for each later query in this
  	// method.
  	query = SELECT_COUPON_FOR_CELL + "WHERE best_deal = 1 AND " +
                                        "coupon.venue_id = venue.venue_id AND " +
                                        "((coupon.discount_limit = 0 AND coupon.discount_used = 0) OR " +
                                        "(coupon.discount_limit != 0 AND coupon.personal_c_number == 0))";
    Cursor cursor = db.rawQuery(query, null);     
  	                                             
  	  CouponItem c;
  	  if (cursor.moveToFirst()) {
  	    do {
  	    	c = null;
  	  		try {
  	  			c = new CouponItem(cursor.getString(0), cursor.getString(1), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4), formatterDateHour.parse(cursor.getString(5)), 
  		           cursor.getInt(6), cursor.getInt(7), cursor.getInt(8), cursor.getDouble(9), cursor.getString(10), cursor.getInt(11), cursor.getInt(12), cursor.getString(13));
  				} catch (ParseException e) {
  					e.printStackTrace();
  				}
  	    
  	      itemList.add(c);
  	    } while (cursor.moveToNext());
  	  }
  	  cursor.close();
  	  
  	// A contest that requires a code stays listed even after use, because code_required = 1
  	// satisfies the OR on its own.
  	query = SELECT_CONTEST_FOR_CELL + "WHERE best_deal = 1 AND " +
  		                                     "contest.venue_id = venue.venue_id AND " +
  		                                     "(contest.discount_used = 0 OR " +
  		                                     "contest.code_required = 1)";
    cursor = db.rawQuery(query, null);
    
    ContestItem n;
    if (cursor.moveToFirst()) {
      do {
        n = null;
        try {
         
          n = new ContestItem(cursor.getString(0), cursor.getInt(1), cursor.getInt(2), formatterDateHour.parse(cursor.getString(3)), 
                                                        cursor.getInt(4), cursor.getInt(5), cursor.getInt(6), cursor.getInt(7), cursor.getString(8));
        } catch (ParseException e) {
          e.printStackTrace();
        }
        itemList.add(n);
      } while (cursor.moveToNext());
    }
    cursor.close();

    query = SELECT_EVENT_FOR_CELL + "WHERE best_deal = 1 AND " + 
                                    "event.venue_id = venue.venue_id AND " +
                                    "event.discount_used = 0";
    cursor = db.rawQuery(query, null);
    
    EventItem e;
    if (cursor.moveToFirst()) {
      do {
        e = null;
        try {
         
          e = new EventItem(cursor.getString(0), cursor.getInt(1), cursor.getInt(2), formatterDateHour.parse(cursor.getString(3)), 
                                                        cursor.getInt(4), cursor.getString(5), cursor.getInt(6), cursor.getInt(7), cursor.getString(8));
        } catch (ParseException e1) {
          e1.printStackTrace();
        }
        itemList.add(e);
      } while (cursor.moveToNext());
    }
    cursor.close();
    
  	query = SELECT_OFFER_FOR_CELL + "WHERE best_deal = 1 AND " + 
                                    "offer.venue_id = venue.venue_id AND "+
                                    "offer.discount_used = 0";
  	cursor = db.rawQuery(query, null);
  	    
  	OfferItem o;
  	if (cursor.moveToFirst()) {
  	  do {
  	    o = null;
  	  	try {
  		  o = new OfferItem(cursor.getString(0), cursor.getDouble(1), cursor.getDouble(2), cursor.getInt(3), cursor.getInt(4), formatterDateHour.parse(cursor.getString(5)), 
  		                    cursor.getString(6), cursor.getInt(7), cursor.getInt(8), cursor.getString(9));
  		} catch (ParseException e1) {
  			e1.printStackTrace();
  		  }
  	      
  	      itemList.add(o);
  	    } while (cursor.moveToNext());
  	  }
  	  cursor.close();
    return itemList;
	}
	
	/**
	 * Unlike getFeatured, both headers are always added, so an empty section still shows its
	 * title. Starred items come first, then favourite stores.
	 */
	public ArrayList<ILItem> getFavorites(){
		Resources res = appContext.getResources(); 
		ArrayList<ILItem> itemList = new ArrayList<ILItem>();
		itemList.add(new SectionItem(res.getString(R.string.items)));
		itemList.addAll(getItemsFavorites());
		itemList.add(new SectionItem(res.getString(R.string.store)));
		itemList.addAll(getVenueFavorites());
		return itemList;
	}
	
	/**
	 * Lists the stores the user marked as favourite. Each store's subtitle gives its total number
	 * of stored items across the four item tables.
	 */
	public ArrayList<ILItem> getVenueFavorites(){
		ArrayList<ILItem> venueList = new ArrayList<ILItem>();

		// Select query
		String query;
		SQLiteDatabase db = this.getReadableDatabase();
		
		// here it also count all items of merchants
		query = "SELECT name, user_id, venue_id, icon_URL, SUM(" +
								"(select count(*) from event where event.venue_id = venue.venue_id) +"+
							  "(select count(*) from offer where offer.venue_id = venue.venue_id) +"+
							  "(select count(*) from contest where contest.venue_id = venue.venue_id) +"+
							  "(select count(*) from coupon where coupon.venue_id = venue.venue_id)) AS total "+
				"FROM venue WHERE favorite = 1 GROUP BY venue_id ORDER BY venue.name DESC";
		// GROUP BY venue_id gives one row per venue because venue_id is the primary key, so SUM
		// adds nothing beyond the four correlated counts. Example: two events and one coupon give
		// total 3. Rows come out ordered by name, descending.
		Cursor cursor = db.rawQuery(query, null);
		String itemsString = appContext.getResources().getString(R.string.items);
		if (cursor.moveToFirst()) {
			do {
				// Column 4 is total. The subtitle is that count, a space and the R.string.items
				// text. The remaining arguments take 1 user_id, 2 venue_id and 3 icon_URL.
				VenueItem venue = new VenueItem(cursor.getString(0), cursor.getInt(4)+" "+itemsString, cursor.getInt(1), cursor.getInt(2), cursor.getString(3));
				venueList.add(venue);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return venueList;
	}
	
	/**
	 * Returns every starred item, in the order coupons, contests, events, offers, with no
	 * used-state or date filter. favorite = 1 is set by the addOrRemoveFavorite methods and by
	 * setPersonalCouponNumber.
	 */
	public ArrayList<ILItem> getItemsFavorites(){
		ArrayList<ILItem> itemList = new ArrayList<ILItem>();  
  	   
  	  // Select query
    SQLiteDatabase db = this.getReadableDatabase();
    String query; 
    
  	query = SELECT_COUPON_FOR_CELL + "WHERE coupon.favorite = 1 AND coupon.venue_id = venue.venue_id";
    Cursor cursor = db.rawQuery(query, null);     
  	                                             
  	  CouponItem c;
  	  if (cursor.moveToFirst()) {
  	    do {
  	    	c = null;
  	  		try {
  	  			c = new CouponItem(cursor.getString(0), cursor.getString(1), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4), formatterDateHour.parse(cursor.getString(5)), 
  		           cursor.getInt(6), cursor.getInt(7), cursor.getInt(8), cursor.getDouble(9), cursor.getString(10), cursor.getInt(11), cursor.getInt(12), cursor.getString(13));
  				} catch (ParseException e) {
  					e.printStackTrace();
  				}
  	    
  	      itemList.add(c);
  	    } while (cursor.moveToNext());
  	  }
  	  cursor.close();
  	  
  	query = SELECT_CONTEST_FOR_CELL + "WHERE contest.favorite = 1 AND contest.venue_id = venue.venue_id";
    cursor = db.rawQuery(query, null);
    
    ContestItem n;
    if (cursor.moveToFirst()) {
      do {
        n = null;
        try {
          n = new ContestItem(cursor.getString(0), cursor.getInt(1), cursor.getInt(2), formatterDateHour.parse(cursor.getString(3)), 
                                                        cursor.getInt(4), cursor.getInt(5), cursor.getInt(6), cursor.getInt(7), cursor.getString(8));
        } catch (ParseException e) {
          e.printStackTrace();
        }
        itemList.add(n);
      } while (cursor.moveToNext());
    }
    cursor.close();

    query = SELECT_EVENT_FOR_CELL + "WHERE event.favorite = 1 AND event.venue_id = venue.venue_id";
    cursor = db.rawQuery(query, null);
    
    EventItem e;
    if (cursor.moveToFirst()) {
      do {
        e = null;
        try {
          e = new EventItem(cursor.getString(0), cursor.getInt(1), cursor.getInt(2), formatterDateHour.parse(cursor.getString(3)), 
                                                        cursor.getInt(4), cursor.getString(5), cursor.getInt(6), cursor.getInt(7), cursor.getString(8));
        } catch (ParseException e1) {
          e1.printStackTrace();
        }
        itemList.add(e);
      } while (cursor.moveToNext());
    }
    cursor.close();
  	                                                         
  	query = SELECT_OFFER_FOR_CELL + "WHERE offer.favorite = 1 and offer.venue_id = venue.venue_id";
  	cursor = db.rawQuery(query, null);
  	    
  	OfferItem o;
  	if (cursor.moveToFirst()) {
  	  do {
  	    o = null;
  	  	try {
  		  o = new OfferItem(cursor.getString(0), cursor.getDouble(1), cursor.getDouble(2), cursor.getInt(3), cursor.getInt(4), formatterDateHour.parse(cursor.getString(5)), 
  		                    cursor.getString(6), cursor.getInt(7), cursor.getInt(8), cursor.getString(9));
  		} catch (ParseException e1) {
  			e1.printStackTrace();
  		  }
  	      
  	      itemList.add(o);
  	    } while (cursor.moveToNext());
  	  }
  	  cursor.close();
    	
    return itemList;
	}
	
	/**
	 * Selects items whose end time falls before this moment tomorrow in device local time. Items
	 * already past also match until removeExpiredItems deletes them. Coupons and offers are tested
	 * on date; events and contests on expire_date. When section is true, a header goes before each
	 * non-empty type group.
	 */
	public ArrayList<ILItem> getItemsEndToday(boolean section){
		ArrayList<ILItem> itemList = new ArrayList<ILItem>();
    Resources res = appContext.getResources(); 
  	   
  	  // Select query
    SQLiteDatabase db = this.getReadableDatabase();
    String query;
    
    // Example: called at 18:00, the bound is 18:00 tomorrow, so a coupon ending at 09:00 tomorrow
    // is included and one ending at 19:00 tomorrow is not. 'localtime' turns the bound into
    // wall-clock text in the same layout formatterDateHour writes.
    query = SELECT_COUPON_FOR_CELL + "WHERE date < datetime('now','localtime','+1 day') AND coupon.venue_id = venue.venue_id";
    Cursor cursor = db.rawQuery(query, null);     
  	                                             
    CouponItem c;
    if (cursor.moveToFirst()) {
      // The header is added inside the moveToFirst branch, so an empty group gets no header.
      if(section)
        itemList.add(new SectionItem(res.getString(R.string.coupons)));
      do {
        c = null;
        try {
          c = new CouponItem(cursor.getString(0), cursor.getString(1), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4), formatterDateHour.parse(cursor.getString(5)), 
               cursor.getInt(6), cursor.getInt(7), cursor.getInt(8), cursor.getDouble(9), cursor.getString(10), cursor.getInt(11), cursor.getInt(12), cursor.getString(13));
        } catch (ParseException e) {
          e.printStackTrace();
        }
    	    
        itemList.add(c);
      } while (cursor.moveToNext());
    }
    cursor.close();
  	  
  	// Contests are compared on expire_date, the same column removeExpiredItems uses for them.
  	query = SELECT_CONTEST_FOR_CELL + "WHERE expire_date < datetime('now','localtime','+1 day') AND contest.venue_id = venue.venue_id";
    cursor = db.rawQuery(query, null);
    
    ContestItem n;
    if (cursor.moveToFirst()) {
      if(section)
        itemList.add(new SectionItem(res.getString(R.string.contests)));
      do {
        n = null;
        try {
         
          n = new ContestItem(cursor.getString(0), cursor.getInt(1), cursor.getInt(2), formatterDateHour.parse(cursor.getString(3)), 
                                                        cursor.getInt(4), cursor.getInt(5), cursor.getInt(6), cursor.getInt(7), cursor.getString(8));
        } catch (ParseException e) {
          e.printStackTrace();
        }

        itemList.add(n);
      } while (cursor.moveToNext());
    }
    cursor.close();
  	  
    // For events the deadline is expire_date, not the event time in date.
    query = SELECT_EVENT_FOR_CELL + "WHERE expire_date < datetime('now','localtime','+1 day') AND event.venue_id = venue.venue_id";
    cursor = db.rawQuery(query, null);
    
    EventItem e;
    if (cursor.moveToFirst()) {
      if(section)
        itemList.add(new SectionItem(res.getString(R.string.events)));
      do {
        e = null;
        try {
          e = new EventItem(cursor.getString(0), cursor.getInt(1), cursor.getInt(2), formatterDateHour.parse(cursor.getString(3)), 
                                                        cursor.getInt(4), cursor.getString(5), cursor.getInt(6), cursor.getInt(7), cursor.getString(8));
        } catch (ParseException e1) {
          e1.printStackTrace();
        }
        itemList.add(e);
      } while (cursor.moveToNext());
    }
    cursor.close();
  	                                                         
    query = SELECT_OFFER_FOR_CELL + "WHERE date < datetime('now','localtime','+1 day') AND offer.venue_id = venue.venue_id";
    cursor = db.rawQuery(query, null);
    
    OfferItem o;
    if (cursor.moveToFirst()) {
      if(section)
        itemList.add(new SectionItem(res.getString(R.string.offers)));
      do {
        o = null;
        try {
          o = new OfferItem(cursor.getString(0), cursor.getDouble(1), cursor.getDouble(2), cursor.getInt(3), cursor.getInt(4), formatterDateHour.parse(cursor.getString(5)), 
                                                        cursor.getString(6), cursor.getInt(7), cursor.getInt(8), cursor.getString(9));
        } catch (ParseException e1) {
          e1.printStackTrace();
        }
        itemList.add(o);
      } while (cursor.moveToNext());
    }
    cursor.close();
  	  return itemList;
  }
	
	/**
	 * Both bounds are inclusive. end is bound first because it fills the "<= ?" placeholder, and
	 * start fills ">= ?". Events are matched on date (the event time) and contests on expire_date.
	 */
	public ArrayList<ILItem> getItemsWithDatesBoundary(Date start, Date end){
		// Both bounds are formatted with formatterDateHour, a layout that SQLite's datetime()
		// accepts, so both sides of each comparison are text of the same shape. Example: a start
		// at midnight and an end at 23:59:59 the same day return that day's items of all four
		// types.
		ArrayList<ILItem> itemList = new ArrayList<ILItem>();  
	   
	  // Select query
	  String query;
	  SQLiteDatabase db = this.getReadableDatabase();
	                                        
	  query = SELECT_COUPON_FOR_CELL + "WHERE date <= datetime(?) AND date >= datetime(?) AND coupon.venue_id = venue.venue_id";
    Cursor cursor = db.rawQuery(query, new String[]{formatterDateHour.format(end), formatterDateHour.format(start)});
	                                             
	  CouponItem c;
	  if (cursor.moveToFirst()) {
	    do {
	    	c = null;
	  		try {
	  			c = new CouponItem(cursor.getString(0), cursor.getString(1), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4), formatterDateHour.parse(cursor.getString(5)), 
	           cursor.getInt(6), cursor.getInt(7), cursor.getInt(8), cursor.getDouble(9), cursor.getString(10), cursor.getInt(11), cursor.getInt(12), cursor.getString(13));
				} catch (ParseException e) {
					e.printStackTrace();
				}
	    
	      itemList.add(c);
	    } while (cursor.moveToNext());
	  }
	  cursor.close();
	  
	query = SELECT_CONTEST_FOR_CELL + "WHERE expire_date <= datetime(?) AND expire_date >= datetime(?) AND contest.venue_id = venue.venue_id";
    cursor = db.rawQuery(query, new String[]{formatterDateHour.format(end), formatterDateHour.format(start)});
    
    ContestItem n;
    if (cursor.moveToFirst()) {
      do {
        n = null;
        try {
         
          n = new ContestItem(cursor.getString(0), cursor.getInt(1), cursor.getInt(2), formatterDateHour.parse(cursor.getString(3)), 
                                                        cursor.getInt(4), cursor.getInt(5), cursor.getInt(6), cursor.getInt(7), cursor.getString(8));
        } catch (ParseException e) {
          e.printStackTrace();
        }

        itemList.add(n);
      } while (cursor.moveToNext());
    }
    cursor.close();
	  
    query = SELECT_EVENT_FOR_CELL + "WHERE date <= datetime(?) AND date >= datetime(?) AND event.venue_id = venue.venue_id";
    cursor = db.rawQuery(query, new String[]{formatterDateHour.format(end), formatterDateHour.format(start)});
    
    EventItem e;
    if (cursor.moveToFirst()) {
      do {
        e = null;
        try {
         
          e = new EventItem(cursor.getString(0), cursor.getInt(1), cursor.getInt(2), formatterDateHour.parse(cursor.getString(3)), 
                                                        cursor.getInt(4), cursor.getString(5), cursor.getInt(6), cursor.getInt(7), cursor.getString(8));
        } catch (ParseException e1) {
          e1.printStackTrace();
        }
        itemList.add(e);
      } while (cursor.moveToNext());
    }
    cursor.close();
	   
	  query = SELECT_OFFER_FOR_CELL + "WHERE date <= datetime(?) AND date >= datetime(?) AND offer.venue_id = venue.venue_id";
    cursor = db.rawQuery(query, new String[]{formatterDateHour.format(end), formatterDateHour.format(start)});
    
    OfferItem o;
    if (cursor.moveToFirst()) {
      do {
        o = null;
        try {
          o = new OfferItem(cursor.getString(0), cursor.getDouble(1), cursor.getDouble(2), cursor.getInt(3), cursor.getInt(4), formatterDateHour.parse(cursor.getString(5)), 
                                                        cursor.getString(6), cursor.getInt(7), cursor.getInt(8), cursor.getString(9));
        } catch (ParseException e1) {
          e1.printStackTrace();
        }
          
        itemList.add(o);
      } while (cursor.moveToNext());
    }
    cursor.close();
	   return itemList;
	}
	
	/**
	 * The insertOrUpdate methods set creation_date on the device when a row is first stored, and
	 * updates never change it. "Just created" therefore means first stored locally within the last
	 * 24 hours, not created on the server. A full rebuild in onUpgrade makes every item new again.
	 * Each type is ordered newest first.
	 */
	public ArrayList<ILItem> getItemsJustCreated(){
    ArrayList<ILItem> itemList = new ArrayList<ILItem>();  
  	   
  	  // Select query
 	  String query;
 	  SQLiteDatabase db = this.getReadableDatabase();
  	                                          
  	  // Example: called at 10:00, a coupon first stored yesterday at 11:00 is included and one
  	  // stored yesterday at 09:00 is not.
  	  query = SELECT_COUPON_FOR_CELL + "WHERE coupon.creation_date > datetime('now','localtime','-1 day') AND coupon.venue_id = venue.venue_id " +
 		                                                   "ORDER BY coupon.creation_date DESC";
   	  Cursor cursor = db.rawQuery(query, null);     
  	                                                  
  	  CouponItem c;
  	  if (cursor.moveToFirst()) {
 	    do {
 	    	c = null;
 	  		try {
 	  			c = new CouponItem(cursor.getString(0), cursor.getString(1), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4), formatterDateHour.parse(cursor.getString(5)), 
 		           cursor.getInt(6), cursor.getInt(7), cursor.getInt(8), cursor.getDouble(9), cursor.getString(10), cursor.getInt(11), cursor.getInt(12), cursor.getString(13));
 				} catch (ParseException e) {
 					e.printStackTrace();
 				}
 	    
 	      itemList.add(c);
  	    } while (cursor.moveToNext());
  	  }
  	  cursor.close();
 
 	  query = SELECT_CONTEST_FOR_CELL + "WHERE contest.creation_date > datetime('now','localtime','-1 day') AND contest.venue_id = venue.venue_id " +
 		                                                   "ORDER BY contest.creation_date DESC";
    cursor = db.rawQuery(query, null);
    
    ContestItem n;
    if (cursor.moveToFirst()) {
      do {
        n = null;
        try {
         
          n = new ContestItem(cursor.getString(0), cursor.getInt(1), cursor.getInt(2), formatterDateHour.parse(cursor.getString(3)), 
                                                        cursor.getInt(4), cursor.getInt(5), cursor.getInt(6), cursor.getInt(7), cursor.getString(8));
        } catch (ParseException e) {
          e.printStackTrace();
        }

        itemList.add(n);
      } while (cursor.moveToNext());
    }
    cursor.close();

    query = SELECT_EVENT_FOR_CELL + "WHERE event.creation_date > datetime('now','localtime','-1 day') AND event.venue_id = venue.venue_id " +
        "ORDER BY event.creation_date DESC";
    cursor = db.rawQuery(query, null);

    EventItem e;
    if (cursor.moveToFirst()) {
      do {
        e = null;
        try {
         
          e = new EventItem(cursor.getString(0), cursor.getInt(1), cursor.getInt(2), formatterDateHour.parse(cursor.getString(3)), 
                                                        cursor.getInt(4), cursor.getString(5), cursor.getInt(6), cursor.getInt(7), cursor.getString(8));
        } catch (ParseException e1) {
          e1.printStackTrace();
        }
        itemList.add(e);
      } while (cursor.moveToNext());
    }
    cursor.close();
    
    query = SELECT_OFFER_FOR_CELL + "WHERE offer.creation_date > datetime('now','localtime','-1 day') AND offer.venue_id = venue.venue_id " +
         "ORDER BY offer.creation_date DESC";
    cursor = db.rawQuery(query, null);
    
    OfferItem o;
    if (cursor.moveToFirst()) {
      do {
        o = null;
        try {
          o = new OfferItem(cursor.getString(0), cursor.getDouble(1), cursor.getDouble(2), cursor.getInt(3), cursor.getInt(4), formatterDateHour.parse(cursor.getString(5)), 
                                                        cursor.getString(6), cursor.getInt(7), cursor.getInt(8), cursor.getString(9));
        } catch (ParseException e1) {
          e1.printStackTrace();
        }
          
        itemList.add(o);
      } while (cursor.moveToNext());
    }
    cursor.close();
  	  return itemList;
	}
	 
	/**
	 * Returns every item of one venue, in the order coupons, offers, events, contests, with no
	 * used, favourite or date filter. venue_id is an int, so concatenating it into the SQL adds
	 * only a number.
	 */
	public ArrayList<ILItem> getItemsWithVenueID(int venue_id){
		ArrayList<ILItem> itemList = new ArrayList<ILItem>();  
	   
	  // Select query
	  String query;
	  SQLiteDatabase db = this.getReadableDatabase();
	                                            
	  query = SELECT_COUPON_FOR_CELL + "WHERE coupon.venue_id = venue.venue_id AND coupon.venue_id = " + venue_id;
	  Cursor cursor = db.rawQuery(query, null);     
	                                               
	  CouponItem c;
	  if (cursor.moveToFirst()) {
	    do {
	      c = null;
	      try {
	        c = new CouponItem(cursor.getString(0), cursor.getString(1), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4), formatterDateHour.parse(cursor.getString(5)), 
           cursor.getInt(6), cursor.getInt(7), cursor.getInt(8), cursor.getDouble(9), cursor.getString(10), cursor.getInt(11), cursor.getInt(12), cursor.getString(13));
	      } catch (ParseException e) {
	        e.printStackTrace();
	      }
	      
	      itemList.add(c);
	    } while (cursor.moveToNext());
	  }
	  cursor.close();
	                                                          
	  query = SELECT_OFFER_FOR_CELL + " WHERE offer.venue_id = venue.venue_id AND offer.venue_id = " + venue_id;
	  cursor = db.rawQuery(query, null);
	      
	  OfferItem o;
	  if (cursor.moveToFirst()) {
	    do {
	      o = null;
	      try {
	        o = new OfferItem(cursor.getString(0), cursor.getDouble(1), cursor.getDouble(2), cursor.getInt(3), cursor.getInt(4), formatterDateHour.parse(cursor.getString(5)), 
	                          cursor.getString(6), cursor.getInt(7), cursor.getInt(8), cursor.getString(9));
	      } catch (ParseException e) {
	        e.printStackTrace();
	      }
	          
	      itemList.add(o);
	    } while (cursor.moveToNext());
	  }
	  cursor.close();
  
  query = SELECT_EVENT_FOR_CELL + " WHERE event.venue_id = venue.venue_id AND event.venue_id = " + venue_id;
  cursor = db.rawQuery(query, null);
  
  EventItem e;
  if (cursor.moveToFirst()) {
    do {
      e = null;
      try {
        e = new EventItem(cursor.getString(0), cursor.getInt(1), cursor.getInt(2), formatterDateHour.parse(cursor.getString(3)), 
                                                      cursor.getInt(4), cursor.getString(5), cursor.getInt(6), cursor.getInt(7), cursor.getString(8));
      } catch (ParseException e1) {
        e1.printStackTrace();
      }
      itemList.add(e);
    } while (cursor.moveToNext());
  }
  cursor.close();
      
  query = SELECT_CONTEST_FOR_CELL + " WHERE contest.venue_id = venue.venue_id AND contest.venue_id = " + venue_id;
  cursor = db.rawQuery(query, null);
  
  ContestItem n;
  if (cursor.moveToFirst()) {
    do {
      n = null;
      try {
        n = new ContestItem(cursor.getString(0), cursor.getInt(1), cursor.getInt(2), formatterDateHour.parse(cursor.getString(3)), 
                                                      cursor.getInt(4), cursor.getInt(5), cursor.getInt(6), cursor.getInt(7), cursor.getString(8));
      } catch (ParseException e1) {
        e1.printStackTrace();
      }
      itemList.add(n);
    } while (cursor.moveToNext());
  }
  cursor.close();
	  return itemList;
	}
	
    /**
     * Every coupon that has a stored venue, earliest end time first. Dates in formatterDateHour's
     * layout sort chronologically as text.
     */
    public ArrayList<ILItem> getAllCoupons(){
      ArrayList<ILItem> itemList = new ArrayList<ILItem>();  
  	   
  	  // Select query
 	  String query;
 	  SQLiteDatabase db = this.getReadableDatabase();
  	                                          
  	  query = SELECT_COUPON_FOR_CELL + "WHERE coupon.venue_id = venue.venue_id " +
 		                                                   "ORDER BY coupon.date";
   	  Cursor cursor = db.rawQuery(query, null);     
  	                                                  
  	  CouponItem c;
  	  if (cursor.moveToFirst()) {
 	    do {
 	    	c = null;
 	  		try {
 	  			c = new CouponItem(cursor.getString(0), cursor.getString(1), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4), formatterDateHour.parse(cursor.getString(5)), 
 		           cursor.getInt(6), cursor.getInt(7), cursor.getInt(8), cursor.getDouble(9), cursor.getString(10), cursor.getInt(11), cursor.getInt(12), cursor.getString(13));
 				} catch (ParseException e) {
 					e.printStackTrace();
 				}
 	    
 	      itemList.add(c);
  	    } while (cursor.moveToNext());
  	  }
  	  cursor.close();
  	  return itemList;
      }
    
    /**
     * Every contest with a stored venue, ordered by expire_date, soonest first.
     */
    public ArrayList<ILItem> getAllContests(){
      ArrayList<ILItem> itemList = new ArrayList<ILItem>();  
      
      // Select query
      String query;
      SQLiteDatabase db = this.getReadableDatabase();
      
      query = SELECT_CONTEST_FOR_CELL + "WHERE contest.venue_id = venue.venue_id "+ 
                                        "ORDER BY contest.expire_date";
      Cursor cursor = db.rawQuery(query, null);
    
      ContestItem n;
      if (cursor.moveToFirst()) {
        do {
          n = null;
          try {
           
            n = new ContestItem(cursor.getString(0), cursor.getInt(1), cursor.getInt(2), formatterDateHour.parse(cursor.getString(3)), 
                                                          cursor.getInt(4), cursor.getInt(5), cursor.getInt(6), cursor.getInt(7), cursor.getString(8));
          } catch (ParseException e) {
            e.printStackTrace();
          }
        
          itemList.add(n);
        } while (cursor.moveToNext());
      }
      cursor.close();
      return itemList;
      }
    
    /**
     * Every event with a stored venue, ordered by the event time in date rather than by its
     * expiry.
     */
    public ArrayList<ILItem> getAllEvents(){
      ArrayList<ILItem> itemList = new ArrayList<ILItem>();
      // Select query
      String query;
      SQLiteDatabase db = this.getReadableDatabase();
      
      query = SELECT_EVENT_FOR_CELL + "WHERE event.venue_id = venue.venue_id "+
                                        "ORDER BY event.date";
      Cursor cursor = db.rawQuery(query, null);
      
      EventItem e;
      if (cursor.moveToFirst()) {
        do {
          e = null;
          try {
            e = new EventItem(cursor.getString(0), cursor.getInt(1), cursor.getInt(2), formatterDateHour.parse(cursor.getString(3)), 
                                                          cursor.getInt(4), cursor.getString(5), cursor.getInt(6), cursor.getInt(7), cursor.getString(8));
          } catch (ParseException e1) {
            e1.printStackTrace();
          }
          itemList.add(e);
        } while (cursor.moveToNext());
      }
      cursor.close();
      return itemList;
      }
    
    /**
     * Every offer with a stored venue, ordered by date, earliest first.
     */
    public ArrayList<ILItem> getAllOffers(){
      ArrayList<ILItem> itemList = new ArrayList<ILItem>();  
      
      // Select query
      String query;
      SQLiteDatabase db = this.getReadableDatabase();
                                                     
      query = SELECT_OFFER_FOR_CELL + "WHERE offer.venue_id = venue.venue_id "+
                                          "ORDER BY offer.date";
      Cursor cursor = db.rawQuery(query, null);
      
      OfferItem o;
      if (cursor.moveToFirst()) {
        do {
          o = null;
          try {
            o = new OfferItem(cursor.getString(0), cursor.getDouble(1), cursor.getDouble(2), cursor.getInt(3), cursor.getInt(4), formatterDateHour.parse(cursor.getString(5)), 
                                                          cursor.getString(6), cursor.getInt(7), cursor.getInt(8), cursor.getString(9));
          } catch (ParseException e) {
            e.printStackTrace();
          }
          itemList.add(o);
        } while (cursor.moveToNext());
      }
      cursor.close();
      return itemList;
	}
 
	/**
	 * Ranks venues by their item count across the four tables. It keeps only venues with at least
	 * two items (total > 1), at most 25 of them. Example: a venue with 3 offers and 1 contest has
	 * total 4 and sorts above a venue with total 2; a venue with a single item is left out.
	 */
	public ArrayList<ILItem> getBestPartners(){
		ArrayList<ILItem> venueList = new ArrayList<ILItem>();

		// Select query
		String query;
		SQLiteDatabase db = this.getReadableDatabase();

		query = "SELECT name, user_id, venue_id, icon_URL, SUM("+
			      "(select count(*) from event where event.venue_id = venue.venue_id) +" +
					  "(select count(*) from offer where offer.venue_id = venue.venue_id) +"+
				    "(select count(*) from contest where contest.venue_id = venue.venue_id) +"+
					  "(select count(*) from coupon where coupon.venue_id = venue.venue_id)) AS total from venue "+
					  "GROUP BY venue_id HAVING total > 1 ORDER BY total DESC LIMIT 25";
		Cursor cursor = db.rawQuery(query, null);
		String itemsString = appContext.getResources().getString(R.string.items);
		VenueItem venue;
		if (cursor.moveToFirst()) {
	   	  do {
	   	    venue = new VenueItem(cursor.getString(0), cursor.getInt(4)+" "+itemsString, cursor.getInt(1), cursor.getInt(2), cursor.getString(3));
	   	    venueList.add(venue);
	   	  } while (cursor.moveToNext());
		}
		cursor.close();
		return venueList;
	}
	
	/**
	 * city.* expands to city_id, country_id and name, so the venue count lands at index 3. The
	 * inner join drops cities that have no stored venue; for the others the count is their number
	 * of venues.
	 */
	public List<City> getAllCities() {
		List<City> cityList = new ArrayList<City>();
		// Select query
		
		SQLiteDatabase db = this.getReadableDatabase();
  	    
		String  query =     "SELECT city.*, count(venue.venue_id) "+
							        "FROM city, venue WHERE city.city_id = venue.city_id "+
							        "GROUP BY city.city_id ORDER BY city.name";
		Cursor cursor = db.rawQuery(query, null);

	  if (cursor.moveToFirst()) {
	    do {
	    	// The ids are read as strings and parsed; the text form of an INTEGER column is its
	    	// decimal digits.
	    	City city = new City(Integer.parseInt(cursor.getString(0)), Integer.parseInt(cursor.getString(1)), cursor.getString(2), cursor.getInt(3));
	      cityList.add(city);
	    } while (cursor.moveToNext());
	  }
	  cursor.close();
	  return cityList;
	}

	/**
	 * Upserts each country by id. A malformed entry throws JSONException, the catch skips it and
	 * the loop moves on to the next entry.
	 */
	public void insertOrUpdateCountries(JSONArray countries) {
		JSONObject c;
		SQLiteDatabase db = this.getWritableDatabase();
		for(int i = 0; i<countries.length(); i++){
			try {
				c = countries.getJSONObject(i);
				ContentValues values = new ContentValues();
				values.put("country_id", c.getInt("country_id"));
				values.put("name", c.getString("name"));
				// replace overwrites the row that has the same id
				db.replace("country", null, values);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Same upsert-by-id as insertOrUpdateCountries, with each city's country_id kept so getVenue
	 * can join from city to country.
	 */
	public void insertOrUpdateCities(JSONArray cities) {
    JSONObject c;
    SQLiteDatabase db = this.getWritableDatabase();
    for(int i = 0; i<cities.length(); i++){
      try {
        c = cities.getJSONObject(i);
        ContentValues values = new ContentValues();
        values.put("city_id", c.getInt("city_id"));
        values.put("country_id", c.getInt("country_id"));
        values.put("name", c.getString("name"));
        // replace overwrites the row that has the same id
        db.replace("city", null, values);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

	/**
	 * COUNT(*) always yields exactly one row, so moveToFirst needs no check. Any count above zero
	 * means the id is stored.
	 */
	public boolean venueExist(int venue_id){
		int count = 0;
		boolean exist;

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor mCount = db.rawQuery("SELECT COUNT(*) FROM venue WHERE venue_id = "+venue_id, null);
		mCount.moveToFirst();
		count = mCount.getInt(0);
		if (count == 0) {
			exist = false;
			mCount.close();
		} else {
			mCount.close();
			exist = true;
		}
		return exist;
	}
	
	/**
	 * Returns name, latitude and longitude as strings, in that order, or an empty list when no
	 * venue has the id. Callers check size > 2 before using it. Items without their own location
	 * take these values, with the venue name as location_description.
	 */
	public List<String> getLocationInformationForVenue(int venue_id){
	  SQLiteDatabase db = this.getReadableDatabase();
    List<String> arrayList = new ArrayList<String>();  
    
	  Cursor cursor = db.rawQuery("SELECT name, latitude, longitude " +
	                                "FROM venue WHERE venue_id = "+ venue_id, null);
	  
	  if(cursor.moveToFirst()){
	    arrayList.add(cursor.getString(0));
      arrayList.add(cursor.getString(1));
      arrayList.add(cursor.getString(2));
    }
	  cursor.close();
    return arrayList;
	}
	
	public Hashtable<Integer, Integer> getNumberOfVenueForCategories(){
  	Hashtable<Integer, Integer> numberOfVenueForCategoriesList = new Hashtable<Integer, Integer>();  
  	   
  	  // Maps each category_id to its number of stored venues. A category with no venues has no key
  	  // at all rather than a zero.
  	  Cursor mCount = getReadableDatabase().rawQuery("SELECT category_id, count(venue_id) FROM `venue` GROUP BY (category_id)", null);
  	  if (mCount.moveToFirst()) {
  	    do {
  	    	numberOfVenueForCategoriesList.put(mCount.getInt(0), mCount.getInt(1));
  	    } while (mCount.moveToNext());
  	  }
  	  mCount.close();
  	return numberOfVenueForCategoriesList;
	}
	
	/**
	 * Sums the items per venue category over the four item tables; the category is the venue's,
	 * not the event's own event_category_id. The coupon query fills the table and each later query
	 * adds to an existing key or creates a new one. Example: category 7 with 2 coupons, 3 events
	 * and nothing else ends mapped to 5.
	 */
	public Hashtable<Integer, Integer> getNumberOfItemsForCategories(){
	  Hashtable<Integer, Integer> numberOfItemForCategoriesList = new Hashtable<Integer, Integer>();
	     
	    Cursor mCount;
	    SQLiteDatabase db = getReadableDatabase();
	    mCount = db.rawQuery("SELECT category_id, count(coupon_id) FROM coupon, `venue` WHERE coupon.venue_id = venue.venue_id GROUP BY (category_id)", null);
	    if (mCount.moveToFirst()) {
	      do {
	      	numberOfItemForCategoriesList.put(mCount.getInt(0), mCount.getInt(1));
	      } while (mCount.moveToNext());
	    }
	    mCount.close();
	    
	    mCount = db.rawQuery("SELECT category_id, count(event_id) FROM event, `venue` WHERE event.venue_id = venue.venue_id GROUP BY (category_id)", null);
      if (mCount.moveToFirst()) {
        do {
          // getInt(0) is read again for each lookup; it returns the same category each time
          // because the cursor stays on one row.
          if(numberOfItemForCategoriesList.containsKey(mCount.getInt(0))){
            numberOfItemForCategoriesList.put(mCount.getInt(0), mCount.getInt(1) + numberOfItemForCategoriesList.get(mCount.getInt(0)));
          } else {
            numberOfItemForCategoriesList.put(mCount.getInt(0), mCount.getInt(1));
          }
        } while (mCount.moveToNext());
      }
      mCount.close();
      
      mCount = db.rawQuery("SELECT category_id, count(offer_id) FROM offer, `venue` WHERE offer.venue_id = venue.venue_id GROUP BY (category_id)", null);
      if (mCount.moveToFirst()) {
        do {
          if(numberOfItemForCategoriesList.containsKey(mCount.getInt(0))){
            numberOfItemForCategoriesList.put(mCount.getInt(0), mCount.getInt(1) + numberOfItemForCategoriesList.get(mCount.getInt(0)));
          } else {
            numberOfItemForCategoriesList.put(mCount.getInt(0), mCount.getInt(1));
          }
        } while (mCount.moveToNext());
      }
      mCount.close();
      
      mCount = db.rawQuery("SELECT category_id, count(contest_id) FROM contest, `venue` WHERE contest.venue_id = venue.venue_id GROUP BY (category_id)", null);
      if (mCount.moveToFirst()) {
        do {
          if(numberOfItemForCategoriesList.containsKey(mCount.getInt(0))){
            numberOfItemForCategoriesList.put(mCount.getInt(0), mCount.getInt(1) + numberOfItemForCategoriesList.get(mCount.getInt(0)));
          } else {
            numberOfItemForCategoriesList.put(mCount.getInt(0), mCount.getInt(1));
          }
        } while (mCount.moveToNext());
      }
      mCount.close();
	
	  	return numberOfItemForCategoriesList;
	}
	
	/**
	 * The delete touches only the venue table. Items whose venue row is gone no longer satisfy the
	 * venue joins in the list queries.
	 */
	public void removeVenue(int venue_id) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_VENUE, "venue_id=?", new String[]{Integer.toString(venue_id)});
	}
	
	public ArrayList<ILItem> getNearestItems(double latitude, double longitude){
		Location locationA = new Location("UserLocation");
		locationA.setLatitude(latitude);
		locationA.setLongitude(longitude);
		ArrayList<ILItem> itemList = new ArrayList<ILItem>();  
		 
		// Select query
		String query;
		SQLiteDatabase db = this.getReadableDatabase();
		float distance;
		                                  
		// The event cell columns are followed by latitude and longitude at indexes 9 and 10, so
		// the exact distance can be worked out per row. Example: a point 0.1 degrees of latitude
		// away is about 11 km (one degree of latitude is roughly 111 km) and passes the 30 km
		// check.
		query = "SELECT event.name, event.event_id, event.venue_id, event.date, event.event_category_id, event.discount_type, event.viewed, venue.user_id, venue.icon_url, " +
		             "event.latitude, event.longitude from event, venue WHERE event.venue_id = venue.venue_id ORDER BY " +
		             "abs(event.latitude - (?)) + abs(event.longitude - (?)) LIMIT 65";
	  // The coordinates are bound as strings. SQLite converts numeric text in arithmetic, so the
	  // ordering uses their numeric values.
	  Cursor cursor = db.rawQuery(query, new String[]{Double.toString(latitude), Double.toString(longitude)});     
        if (cursor.moveToFirst()) {
            do {
                    Location locationB = new Location("EventLocation");
                    locationB.setLatitude(cursor.getDouble(9));
                    locationB.setLongitude(cursor.getDouble(10));
                    distance = locationA.distanceTo(locationB);
                    // Rows beyond 30 km are skipped but still counted in the 65 fetched, so far
                    // rows can take a table's slots without yielding items.
                    if(distance < 30000){
                        EventItem e = null;
                        try {
                            e = new EventItem(cursor.getString(0), cursor.getInt(1), cursor.getInt(2), formatterDateHour.parse(cursor.getString(3)), 
                                    cursor.getInt(4), cursor.getString(5), cursor.getInt(6), cursor.getInt(7), cursor.getString(8), distance);
                        } catch (ParseException e1) {
                            e1.printStackTrace();
                        }
	        
                        itemList.add(e);
                    }
                } while (cursor.moveToNext()); 
            }
        cursor.close();
            
        // The coupon cell columns plus coupon.latitude and coupon.longitude at 14 and 15. The
        // computed distance is passed as the constructor's last argument.
        query = "SELECT coupon.name, coupon.description, coupon.percentage, coupon.coupon_id, coupon.venue_id, coupon.date, coupon.discount_limit, coupon.discount_limit_counter, " +
	 		                                                  "coupon.personal_c_number, coupon.amount, coupon.currency, coupon.viewed, venue.user_id, venue.icon_url, coupon.latitude, coupon.longitude " +
	 		                                                  "FROM coupon, venue WHERE coupon.venue_id = venue.venue_id " +
                                "ORDER BY abs(coupon.latitude - (?)) + abs(coupon.longitude - (?)) LIMIT 65";
	    cursor = db.rawQuery(query, new String[]{Double.toString(latitude), Double.toString(longitude)});     
   	                                             
        if (cursor.moveToFirst()) {
             do {
                    Location locationB = new Location("CouponLocation");
                    locationB.setLatitude(cursor.getDouble(14));
                    locationB.setLongitude(cursor.getDouble(15));
                    distance = locationA.distanceTo(locationB);
                    
                    if(distance < 30000){
                        CouponItem c = null;
                        try {
                            c = new CouponItem(cursor.getString(0), cursor.getString(1), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4), formatterDateHour.parse(cursor.getString(5)), 
                                    cursor.getInt(6), cursor.getInt(7), cursor.getInt(8), cursor.getDouble(9), cursor.getString(10), cursor.getInt(11), cursor.getInt(12), cursor.getString(13), distance);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        itemList.add(c);
                    }
                } while (cursor.moveToNext());
            }
        cursor.close();
	  	    
        // The offer cell columns with latitude and longitude appended at 10 and 11.
        query = "SELECT offer.name, offer.price, offer.discounted_price, offer.offer_id, offer.venue_id, offer.date, offer.currency, offer.viewed, venue.user_id, " +
            "venue.icon_url, offer.latitude, offer.longitude FROM offer, venue WHERE offer.venue_id = venue.venue_id ORDER BY abs(offer.latitude - (?)) + abs(offer.longitude - (?)) LIMIT 65";
        cursor = db.rawQuery(query, new String[]{Double.toString(latitude), Double.toString(longitude)});
  	    
        if (cursor.moveToFirst()) {
            do {
                Location locationB = new Location("CouponLocation");
                locationB.setLatitude(cursor.getDouble(10));
                locationB.setLongitude(cursor.getDouble(11));
                distance = locationA.distanceTo(locationB);
                OfferItem o = null;
                if(distance < 30000){
                    try {
                        o = new OfferItem(cursor.getString(0), cursor.getDouble(1), cursor.getDouble(2), cursor.getInt(3), cursor.getInt(4), formatterDateHour.parse(cursor.getString(5)),
                                          cursor.getString(6), cursor.getInt(7), cursor.getInt(8), cursor.getString(9), distance);
                    } catch (ParseException e) {
                        e.printStackTrace();
    	        }
                    itemList.add(o);
                }
            }while (cursor.moveToNext());
        }
  	  cursor.close();
  	  
  	// The contest cell columns with latitude and longitude appended at 9 and 10; the date passed
  	// to ContestItem is again expire_date.
  	query = "SELECT contest.name, contest.contest_id, contest.venue_id, contest.expire_date, contest.discount_used, contest.code_required, contest.viewed, " +
  		"venue.user_id, venue.icon_url, contest.latitude, contest.longitude from contest, venue WHERE contest.venue_id = venue.venue_id ORDER BY " +
        "abs(contest.latitude - (?)) + abs(contest.longitude - (?)) LIMIT 65";
    cursor = db.rawQuery(query, new String[]{Double.toString(latitude), Double.toString(longitude)});
    if (cursor.moveToFirst()) {
      do {
        Location locationB = new Location("ContestLocation");
        locationB.setLatitude(cursor.getDouble(9));
        locationB.setLongitude(cursor.getDouble(10));
        distance = locationA.distanceTo(locationB);
        ContestItem c = null;
        if(distance < 30000){
          try {
            c = new ContestItem(cursor.getString(0), cursor.getInt(1), cursor.getInt(2), formatterDateHour.parse(cursor.getString(3)), 
                                                          cursor.getInt(4), cursor.getInt(5), cursor.getInt(6), cursor.getInt(7), cursor.getString(8), distance);
          } catch (ParseException e) {
            e.printStackTrace();
          }
          itemList.add(c);
        }
      }while (cursor.moveToNext());
    }
    cursor.close();
    // A single sort over all four groups interleaves the types by the distance each item carries.
    Collections.sort(itemList, new DistanceComparatorItems()); 
	  return itemList;
	}

	
	/**
	 * For each server venue, a nonzero disabled deletes the local row. Otherwise the row is
	 * updated if venueExist finds it, or inserted if not. An update carries only server fields
	 * plus modification_date, so favorite, fav_usage and creation_date keep their local values. A
	 * missing key throws JSONException, which skips only that venue.
	 */
	public void insertOrUpdateVenues(JSONArray venues) {
		JSONObject c;
	  SQLiteDatabase db = this.getWritableDatabase();
		for(int i = 0; i<venues.length(); i++){
			try {
				c = venues.getJSONObject(i);
				if(c.getInt("disabled") == 0){
				ContentValues values = new ContentValues();
		    values.put("venue_id",c.getInt("venue_id"));
		    values.put("user_id",c.getInt("user_id"));
		    values.put("address",c.getString("address"));
		    values.put("category_id",c.getInt("venue_category_id"));
		    values.put("description", c.getString("description"));
		    values.put("email",(c.getString("email")));
		    values.put("facebook",c.getString("facebook"));
		    values.put("icon_url",c.getString("icon"));
		    // lat, lng, zip and city_id arrive as strings. The REAL and INTEGER column types make
		    // SQLite store numeric text as numbers, which getVenue and the location lookups read
		    // back.
		    values.put("latitude",c.getString("lat"));
		    values.put("longitude",c.getString("lng"));
		    values.put("name",c.getString("name"));
		    values.put("phone",c.getString("phone"));
		    values.put("twitter",c.getString("twitter"));
		    values.put("type",c.getString("type"));
		    values.put("website",c.getString("website"));
		    values.put("zip",c.getString("zip"));
		    values.put("city_id", c.getString("city_id"));	    
		    // The existence check comes first because update and insert set different date
		    // columns: an update only refreshes modification_date.
		    if(venueExist(c.getInt("venue_id"))){
		    	values.put("modification_date", formatterDateHour.format(new Date()));
		    	db.update(TABLE_VENUE, values, "venue_id =?", new String[]{c.getString("venue_id")});
		    } else {
		    	// A new venue is no favourite store yet; an update keeps the user's choice.
		    	values.put("favorite", false);
		    	values.put("creation_date", formatterDateHour.format(new Date()));
		    	values.put("modification_date", formatterDateHour.format(new Date()));
		    	db.insert(TABLE_VENUE, null, values);
		    }
				} else{
          removeVenue(c.getInt("venue_id"));
        }
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Upserts coupons by coupon_id. currency, amount and percentage are written only when present,
	 * so an update keeps the old value of an absent field and an insert leaves it NULL. When the
	 * coupon's own location is null, it comes from the venue; for that fallback to fill anything,
	 * the venue must already be stored, so venues need inserting before their coupons.
	 */
	public void insertOrUpdateCoupons(JSONArray coupons) {
	  JSONObject c;
		SQLiteDatabase db = this.getWritableDatabase();
	  for(int i = 0; i<coupons.length(); i++){
		  try {
			  c = coupons.getJSONObject(i);
			  System.out.println(c.toString());
			  ContentValues values = new ContentValues();
			  values.put("coupon_id", c.getInt("coupon_id"));
			  values.put("venue_id", c.getInt("venue_id"));
			  values.put("date", c.getString("expiration_datetime"));
			  values.put("description", c.getString("description"));
			  values.put("best_deal", c.getInt("deal"));
			  values.put("image_url",(c.getString("image")));
			  values.put("discount_limit", c.getInt("limit"));
			  values.put("electronic", c.getInt("electronic"));
			  values.put("name", c.getString("name"));
			  values.put("code_required", c.getInt("request_code"));
			  if(!c.isNull("currency"))
			    values.put("currency", c.getString("currency"));
			  if(!c.isNull("amount"))
          values.put("amount", c.getDouble("amount"));
			  if(!c.isNull("percentage"))
          values.put("percentage", c.getInt("percentage"));
	      // A JSON null location takes the venue's name and coordinates. If the venue is not
	      // stored yet, the location columns are simply left out.
	      if(c.isNull("location")){
	        // use venue location
	        List<String> locationInformation = getLocationInformationForVenue(c.getInt("venue_id"));
	        if(locationInformation.size() > 2){
    	        values.put("location_description",locationInformation.get(0));
    	        values.put("latitude", Double.parseDouble(locationInformation.get(1)));
    	        values.put("longitude",Double.parseDouble(locationInformation.get(2)));
	        }
	      } else{
	          // location holds "latitude longitude" separated by one space. Example: "46.52 6.63"
	          // gives latitude 46.52 and longitude 6.63. A value with no space leaves both
	          // coordinates unset, while location_description is still written.
	          String[] coordinates = c.getString("location").split(" ");
	          if (coordinates.length > 1){
	            values.put("latitude",Double.parseDouble(coordinates[0]));
	            values.put("longitude",Double.parseDouble(coordinates[1]));	         
	          }
              values.put("location_description", c.getString("location_description"));
	      }
			  // Updating rather than replacing keeps the local columns that are not in values:
			  // favorite, discount_used, personal_c_number, viewed, fav_usage,
			  // discount_limit_counter and creation_date.
			  if(couponExist(c.getInt("coupon_id"))){
			    values.put("modification_date", formatterDateHour.format(new Date()));
			    db.update(TABLE_COUPON, values, "coupon_id =?", new String[]{c.getString("coupon_id")});
			  } else {
			    values.put("creation_date", formatterDateHour.format(new Date()));
			    values.put("modification_date", formatterDateHour.format(new Date()));
			    db.insert(TABLE_COUPON, null, values);
			  }
		  } catch (JSONException e) {
			  e.printStackTrace();
		  }
	  }
	}
	
	/**
	 * Writes only discount_limit_counter, taken from each entry's limit_counter. An id with no
	 * stored coupon updates zero rows and is otherwise ignored.
	 */
	public void updateCouponsLimitValues(JSONArray coupons) {
	  JSONObject c;
    SQLiteDatabase db = this.getWritableDatabase();
    for(int i = 0; i<coupons.length(); i++){
      try {
        ContentValues values = new ContentValues();
        c = coupons.getJSONObject(i);
        int coupon_id = c.getInt("coupon_id");
        values.put("discount_limit_counter", c.getInt("limit_counter"));
        db.update(TABLE_COUPON, values, "coupon_id = ?", new String[]{ Integer.toString(coupon_id)});
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }
	
	/**
	 * Same upsert and location rules as insertOrUpdateCoupons. url goes to website and
	 * request_code to code_required, while discount_used, favorite and viewed stay as the user
	 * left them.
	 */
	public void insertOrUpdateContest(JSONArray contest) {
    JSONObject c;
    SQLiteDatabase db = this.getWritableDatabase();
    for(int i = 0; i<contest.length(); i++){
      try {
        c = contest.getJSONObject(i);
        ContentValues values = new ContentValues();
        values.put("contest_id", c.getInt("contest_id"));
        values.put("venue_id", c.getInt("venue_id"));
        values.put("expire_date", c.getString("expiration_datetime"));
        values.put("name", c.getString("name"));
        values.put("description", c.getString("description"));
        values.put("best_deal", c.getInt("deal"));
        values.put("image_url",(c.getString("image")));
        values.put("sponsor", c.getString("sponsor"));
        values.put("prize", c.getString("prize"));
        values.put("website", c.getString("url"));
        values.put("code_required", c.getInt("request_code"));
        if(c.isNull("location")){
          // use venue location
          List<String> locationInformation = getLocationInformationForVenue(c.getInt("venue_id"));
          if(locationInformation.size() > 2){
              values.put("location_description",locationInformation.get(0));
              values.put("latitude", Double.parseDouble(locationInformation.get(1)));
              values.put("longitude",Double.parseDouble(locationInformation.get(2)));
          }
        } else{
            String[] coordinates = c.getString("location").split(" ");
            if (coordinates.length > 1){
              values.put("latitude",Double.parseDouble(coordinates[0]));
              values.put("longitude",Double.parseDouble(coordinates[1]));           
            }
            values.put("location_description", c.getString("location_description"));
        }
        
        if(contestExist(c.getInt("contest_id"))){
          values.put("modification_date", formatterDateHour.format(new Date()));
          db.update(TABLE_CONTEST, values, "contest_id =?", new String[]{c.getString("contest_id")});
        } else {
          values.put("creation_date", formatterDateHour.format(new Date()));
          values.put("modification_date", formatterDateHour.format(new Date()));
          db.insert(TABLE_CONTEST, null, values);
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }
	
  /**
   * Deletes one coupon by id; removeCoupons calls it for each entry.
   */
  private void removeCoupon(int coupon_id) {
	  SQLiteDatabase db = this.getWritableDatabase();
	  db.delete(TABLE_COUPON, "coupon_id=?", new String[]{Integer.toString(coupon_id)});
  }
  
  /**
   * Same single-row COUNT(*) check as venueExist, on the coupon table.
   */
  private boolean couponExist(int coupon_id){
    SQLiteDatabase db;
    int count = 0;
    boolean exist;

    db = this.getReadableDatabase();
    Cursor mCount = db.rawQuery("SELECT COUNT(*) FROM coupon WHERE coupon_id = "+coupon_id, null);
    mCount.moveToFirst();
    count = mCount.getInt(0);
    if (count == 0) {
      exist = false;
      mCount.close();
    } else {
      mCount.close();
      exist = true;
    }
    return exist;
  }
  
  /**
   * price and discounted_price arrive as strings and are stored in REAL columns, where SQLite
   * keeps numeric text as numbers for the getDouble reads. Unlike for coupons, currency is read
   * unconditionally here.
   */
  public void insertOrUpdateOffers(JSONArray offer) {
    JSONObject c;
    SQLiteDatabase db = this.getWritableDatabase();
    for(int i = 0; i<offer.length(); i++){
      try {
        c = offer.getJSONObject(i); 
        ContentValues values = new ContentValues();
        values.put("offer_id", c.getInt("offer_id"));
        values.put("venue_id", c.getInt("venue_id"));
        values.put("name", c.getString("name"));
        values.put("date", c.getString("expiration_datetime"));
        values.put("description", c.getString("description"));
        values.put("best_deal", c.getInt("deal"));
        values.put("currency", c.getString("currency"));
        values.put("price", c.getString("price"));
        values.put("discounted_price", c.getString("discounted_price"));
        values.put("image_url",(c.getString("image")));
        if(c.isNull("location")){
          // use venue location
          List<String> locationInformation = getLocationInformationForVenue(c.getInt("venue_id"));
          if(locationInformation.size() > 2){
            values.put("location_description",locationInformation.get(0));
            values.put("latitude", Double.parseDouble(locationInformation.get(1)));
            values.put("longitude",Double.parseDouble(locationInformation.get(2)));
          }
        } else{
          String[] coordinates = c.getString("location").split(" ");
          if (coordinates.length > 1){
            values.put("latitude",Double.parseDouble(coordinates[0]));
            values.put("longitude",Double.parseDouble(coordinates[1]));           
          }
          values.put("location_description", c.getString("location_description"));
        }
        // offerExist decides between update and insert, so user-side columns such as favorite and
        // discount_used survive each sync.
        if(offerExist(c.getInt("offer_id"))){
          values.put("modification_date", formatterDateHour.format(new Date()));
          db.update(TABLE_OFFER, values, "offer_id =?", new String[]{c.getString("offer_id")});
        } else {
          values.put("creation_date", formatterDateHour.format(new Date()));
          values.put("modification_date", formatterDateHour.format(new Date()));
          db.insert(TABLE_OFFER, null, values);
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }
  
  private void removeOffer(int offer_id) {
    SQLiteDatabase db = this.getWritableDatabase();
    db.delete(TABLE_OFFER, "offer_id=?", new String[]{Integer.toString(offer_id)});
  }
  
  private boolean offerExist(int offer_id){
    SQLiteDatabase db;
    int count = 0;
    boolean exist;

    db = this.getReadableDatabase();
    Cursor mCount = db.rawQuery("SELECT COUNT(*) FROM offer WHERE offer_id = "+offer_id, null);
    mCount.moveToFirst();
    count = mCount.getInt(0);
    if (count == 0) {
      exist = false;
      mCount.close();
    } else {
      mCount.close();
      exist = true;
    }
    return exist;
  }
  
  /**
   * date holds event_datetime and expire_date holds expiration_datetime. Lists, nearest items and
   * date ranges use date, while the end-today query and removeExpiredItems use expire_date.
   * discount_percentage is written only when present.
   */
  public void insertOrUpdateEvents(JSONArray events) {
    JSONObject c;
    SQLiteDatabase db = this.getWritableDatabase();
    for(int i = 0; i<events.length(); i++){
      try {
        c = events.getJSONObject(i);
        ContentValues values = new ContentValues();
        values.put("event_id", c.getInt("event_id"));
        values.put("venue_id", c.getInt("venue_id"));
        values.put("name", c.getString("name"));
        values.put("date", c.getString("event_datetime"));
        values.put("event_category_id", c.getString("category_id"));
        values.put("expire_date", c.getString("expiration_datetime"));
        values.put("description", c.getString("description"));
        values.put("best_deal", c.getInt("deal"));
        values.put("flyer_image_url",(c.getString("flyer")));
        values.put("discount_type",(c.getString("discount_type")));
        values.put("discount_description",(c.getString("discount_description")));
        if(!c.isNull("discount_percentage"))
          values.put("discount_percentage", c.getInt("discount_percentage"));
        values.put("website",(c.getString("website")));
        values.put("special_guest", c.getString("special_guest"));
        if(c.isNull("location")){
          // use venue location
          List<String> locationInformation = getLocationInformationForVenue(c.getInt("venue_id"));
          if(locationInformation.size() > 2){
              values.put("location_description",locationInformation.get(0));
              values.put("latitude", Double.parseDouble(locationInformation.get(1)));
              values.put("longitude",Double.parseDouble(locationInformation.get(2)));
          }
        } else{
            String[] coordinates = c.getString("location").split(" ");
            if (coordinates.length > 1){
              values.put("latitude",Double.parseDouble(coordinates[0]));
              values.put("longitude",Double.parseDouble(coordinates[1]));           
            }
            values.put("location_description", c.getString("location_description"));
        }
        // On update, creation_date stays untouched, so an edited event does not reappear as just
        // created.
        if(eventExist(c.getInt("event_id"))){
          values.put("modification_date", formatterDateHour.format(new Date()));
          db.update(TABLE_EVENT, values, "event_id =?", new String[]{c.getString("event_id")});
        } else {
          values.put("creation_date", formatterDateHour.format(new Date()));
          values.put("modification_date", formatterDateHour.format(new Date()));
          db.insert(TABLE_EVENT, null, values);
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }
  
  private void removeEvent(int event_id) {
    SQLiteDatabase db = this.getWritableDatabase();
    db.delete(TABLE_EVENT, "event_id=?", new String[]{Integer.toString(event_id)});
  }
  
  private boolean eventExist(int event_id){
    SQLiteDatabase db;
    int count = 0;
    boolean exist;

    db = this.getReadableDatabase();
    Cursor mCount = db.rawQuery("SELECT COUNT(*) FROM event WHERE event_id = "+event_id, null);
    mCount.moveToFirst();
    count = mCount.getInt(0);
    if (count == 0) {
      exist = false;
      mCount.close();
    } else {
      mCount.close();
      exist = true;
    }
    return exist;
  }
  
  private void removeContest(int contest_id) {
    SQLiteDatabase db = this.getWritableDatabase();
    db.delete(TABLE_CONTEST, "contest_id=?", new String[]{Integer.toString(contest_id)});
  }
  
  /**
   * Same single-row COUNT(*) check, on the contest table.
   */
  private boolean contestExist(int contest_id){
    SQLiteDatabase db;
    int count = 0;
    boolean exist;

    db = this.getReadableDatabase();
    Cursor mCount = db.rawQuery("SELECT COUNT(*) FROM contest WHERE contest_id = "+contest_id, null);
    mCount.moveToFirst();
    count = mCount.getInt(0);
    if (count == 0) {
      exist = false;
      mCount.close();
    } else {
      mCount.close();
      exist = true;
    }
    return exist;
  }
  
  /**
   * Entries may be JSON numbers or numeric strings: getString renders a number as text and
   * parseInt turns it back into an id. An unknown id deletes nothing.
   */
  public void removeContests(JSONArray list){
    String c;
    for(int i = 0; i<list.length(); i++){
      try {
        c = list.getString(i);
        removeContest(Integer.parseInt(c));
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }
  
  /**
   * Same per-id deletion as removeContests, applied to events.
   */
  public void removeEvents(JSONArray list){
    String c;
    for(int i = 0; i<list.length(); i++){
      try {
        c = list.getString(i);
        removeEvent(Integer.parseInt(c));
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }
  
  /**
   * Same per-id deletion as removeContests, applied to offers.
   */
  public void removeOffers(JSONArray list){
    String c;
    for(int i = 0; i<list.length(); i++){
      try {
        c = list.getString(i);
        removeOffer(Integer.parseInt(c));
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }
  
  /**
   * Same per-id deletion as removeContests, applied to coupons.
   */
  public void removeCoupons(JSONArray list){
    String c;
    for(int i = 0; i<list.length(); i++){
      try {
        c = list.getString(i);
        removeCoupon(Integer.parseInt(c));
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }
	
  /**
   * Reads coupon.* by position: 0 coupon_id through 23 viewed as in the coupon DDL, then 24
   * venue.user_id and 25 venue.name. Three columns are parsed as dates: 3 date, 4 creation_date, 5
   * modification_date. It returns null when the id or its venue is missing.
   */
  public Coupon getCoupon(int coupon_id){
    SQLiteDatabase db = this.getReadableDatabase();
    //select query
    Cursor cursor = db.rawQuery("SELECT coupon.*, venue.user_id, venue.name FROM coupon, venue " +
                                "WHERE coupon_id = "+ coupon_id+" "+
                                "AND coupon.venue_id = venue.venue_id", null);  
    
    Coupon c = null;
    // getCount is checked before moveToFirst, so an absent id skips construction and c stays null.
    if(cursor.getCount() > 0){
      cursor.moveToFirst();
      try {
        c = new Coupon(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), formatterDateHour.parse(cursor.getString(3)), 
                             formatterDateHour.parse(cursor.getString(4)), formatterDateHour.parse(cursor.getString(5)), cursor.getString(6), cursor.getString(7), cursor.getInt(8),
                             cursor.getInt(9), cursor.getInt(10), cursor.getInt(11), cursor.getInt(12), cursor.getInt(13), cursor.getInt(14), cursor.getDouble(15),
                             cursor.getDouble(16), cursor.getString(17), cursor.getInt(18), cursor.getString(19), cursor.getInt(20), cursor.getDouble(21), cursor.getString(22), 
                             cursor.getInt(23), cursor.getInt(24), cursor.getString(25));
      } catch (ParseException e) {
        e.printStackTrace();
      }
    }
    cursor.close();
    return c;
  }
	
  /**
   * Positions follow the offer DDL, from 0 offer_id to 18 viewed, then 19 user_id and 20 venue
   * name; 4, 5 and 6 are the three dates.
   */
  public Offer getOffer(int offer_id){
    SQLiteDatabase db = this.getReadableDatabase();
    //select query
    Cursor cursor = db.rawQuery("SELECT offer.*, venue.user_id, venue.name FROM offer, venue " +
                                "WHERE offer_id = "+ offer_id+" "+
                                "AND offer.venue_id = venue.venue_id", null);  
    
    Offer o = null;
    if(cursor.getCount() > 0){
      cursor.moveToFirst();
      try {
          o = new Offer(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3), formatterDateHour.parse(cursor.getString(4)), formatterDateHour.parse(cursor.getString(5)), 
                           formatterDateHour.parse(cursor.getString(6)), cursor.getString(7), cursor.getInt(8), cursor.getInt(9), cursor.getDouble(10),
                           cursor.getDouble(11), cursor.getString(12), cursor.getInt(13), cursor.getInt(14), cursor.getDouble(15), cursor.getDouble(16), 
                           cursor.getString(17), cursor.getInt(18), cursor.getInt(19), cursor.getString(20));
      } catch (ParseException e) {
          e.printStackTrace();
      }
    }
    cursor.close();
    return o;
  }
  
  /**
   * Four dates are parsed: 4 expire_date, 5 creation_date, 6 modification_date and 7 date. Index
   * 22 is viewed, 23 user_id and 24 the venue name.
   */
  public Event getEvent(int event_id){
    SQLiteDatabase db = this.getReadableDatabase();
    //select query
    Cursor cursor = db.rawQuery("SELECT event.*, venue.user_id, venue.name FROM event, venue " +
                                "WHERE event_id = "+ event_id+" "+
                                "AND event.venue_id = venue.venue_id", null);  
    
    Event e = null;
    if(cursor.getCount() > 0){
      cursor.moveToFirst();
      try {
        e = new Event(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3), formatterDateHour.parse(cursor.getString(4)), formatterDateHour.parse(cursor.getString(5)),
                          formatterDateHour.parse(cursor.getString(6)), formatterDateHour.parse(cursor.getString(7)), cursor.getString(8), cursor.getInt(9), cursor.getInt(10),
                          cursor.getInt(11), cursor.getString(12), cursor.getString(13), cursor.getInt(14), cursor.getString(15), cursor.getString(16), cursor.getInt(17), cursor.getInt(18),
                          cursor.getDouble(19), cursor.getDouble(20), cursor.getString(21), cursor.getInt(22), cursor.getInt(23), cursor.getString(24));
      } catch (ParseException e1) {
          e1.printStackTrace();
      }
    }
    cursor.close();
    return e;
  }
  
  /**
   * Positions follow the contest DDL up to 19 viewed, then 20 user_id and 21 venue name; 4 to 6
   * are the expire, creation and modification dates.
   */
  public Contest getContest(int contest_id){
    SQLiteDatabase db = this.getReadableDatabase();
    //select query
    Cursor cursor = db.rawQuery("SELECT contest.*, venue.user_id, venue.name FROM contest, venue " +
                                "WHERE contest_id = "+ contest_id+" "+
                                "AND contest.venue_id = venue.venue_id", null);  
    
    Contest c = null;
    if(cursor.getCount() > 0){
      cursor.moveToFirst();
      try {
        c = new Contest(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3), formatterDateHour.parse(cursor.getString(4)), 
            formatterDateHour.parse(cursor.getString(5)), formatterDateHour.parse(cursor.getString(6)), cursor.getString(7), cursor.getInt(8),
            cursor.getInt(9), cursor.getString(10), cursor.getString(11), cursor.getString(12), cursor.getInt(13), cursor.getInt(14), 
            cursor.getDouble(15), cursor.getDouble(16), cursor.getString(17), cursor.getInt(18), cursor.getInt(19), cursor.getInt(20), cursor.getString(21));
      } catch (ParseException e1) {
          e1.printStackTrace();
      }
    }
    cursor.close();
    return c;
  }
  
  /**
   * Joins the venue with its city and that city's country, so a venue whose city or country row is
   * missing returns null, as an unknown id does. venue.* fills indexes 0 to 20, city.name is 21
   * and country.name 22. Index 20, city_id, is not passed to Venue.
   */
  public Venue getVenue(int venue_id){
    SQLiteDatabase db = this.getReadableDatabase();
    //select query
    String query = "SELECT venue.*, city.name, country.name FROM venue, city, country " +
                                "WHERE venue.venue_id = "+ venue_id+" "+
                                "AND city.city_id = venue.city_id "+
                                "AND country.country_id = city.country_id";
    Cursor cursor = db.rawQuery(query, null);  
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    
    Venue venue = null;
    try {
      if(cursor.getCount() > 0){
        cursor.moveToFirst();
        venue = new Venue(Integer.parseInt(cursor.getString(0)), Integer.parseInt(cursor.getString(1)),
                                              cursor.getString(2), Integer.parseInt(cursor.getString(3)), formatter.parse(cursor.getString(4)),
                                              cursor.getString(5), cursor.getString(6), cursor.getString(7), Integer.parseInt(cursor.getString(8)), 
                                              cursor.getString(9), Double.parseDouble(cursor.getString(10)), Double.parseDouble(cursor.getString(11)), 
                                              formatter.parse(cursor.getString(12)), cursor.getString(13), cursor.getString(14), cursor.getString(15),
                                              cursor.getString(16), cursor.getString(17), cursor.getString(18), cursor.getInt(19), cursor.getString(21), 
                                              cursor.getString(22));
      }
    } catch (NumberFormatException e) {
      e.printStackTrace();
    } catch (ParseException e) {
      e.printStackTrace();
    }
    cursor.close();
    return venue;
  }

	/**
	 * Deletes every item whose end has passed in device local time: offers and coupons by date,
	 * events and contests by expire_date. Starred items are deleted too. Datetime() brings the
	 * stored text into the same shape as the bound; a value SQLite cannot read as a time becomes
	 * NULL, and its row is kept.
	 */
	public void removeExpiredItems(){
	  SQLiteDatabase db = this.getWritableDatabase();
	  db.delete(TABLE_OFFER, "Datetime(date) < Datetime('now','localtime')", null);
    db.delete(TABLE_COUPON, "Datetime(date) < Datetime('now','localtime')", null);
    db.delete(TABLE_EVENT, "Datetime(expire_date) < Datetime('now','localtime')", null);
    db.delete(TABLE_CONTEST, "Datetime(expire_date) < Datetime('now','localtime')", null);
	}
	
	/**
	 * ContentValues stores the boolean as 1 or 0, the form the favorite = 1 queries match.
	 */
	public void addOrRemoveFavoriteOffer(int offer_id, boolean favorite){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("favorite", favorite);
		db.update(TABLE_OFFER, values, "offer_id = ?", new String[]{Integer.toString(offer_id)});
	}
	
	/**
	 * Same favourite toggle as for offers, on the coupon table; setPersonalCouponNumber also sets
	 * this flag.
	 */
	public void addOrRemoveFavoriteCoupon(int coupon_id, boolean favorite){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("favorite", favorite);
		db.update(TABLE_COUPON, values, "coupon_id = ?", new String[]{Integer.toString(coupon_id)});
	}
  
  /**
   * Same favourite toggle, on the contest table.
   */
  public void addOrRemoveFavoriteContest(int contest_id, boolean favorite){
    SQLiteDatabase db = this.getWritableDatabase();
    ContentValues values = new ContentValues();
    values.put("favorite", favorite);
    db.update(TABLE_CONTEST, values, "contest_id = ?", new String[]{Integer.toString(contest_id)});
  }
  
  /**
   * Same favourite toggle, on the event table.
   */
  public void addOrRemoveFavoriteEvent(int event_id, boolean favorite){
    SQLiteDatabase db = this.getWritableDatabase();
    ContentValues values = new ContentValues();
    values.put("favorite", favorite);
    db.update(TABLE_EVENT, values, "event_id = ?", new String[]{Integer.toString(event_id)});
  }
  
  /**
   * Sets the flag that getVenueFavorites filters on; insertOrUpdateVenues never overwrites it on
   * update.
   */
  public void addOrRemoveFavoriteVenue(int venue_id, boolean favorite){
    SQLiteDatabase db = this.getWritableDatabase();
    ContentValues values = new ContentValues();
    values.put("favorite", favorite);
    db.update(TABLE_VENUE, values, "venue_id = ?", new String[]{Integer.toString(venue_id)});
  }
	
  /**
   * Stores discount_used = 1, while incrementContestRegistrationCount adds one to the same column,
   * so the value can exceed 1. Either way the discount_used = 0 filters then hide the contest,
   * except in best deals when code_required is 1.
   */
  public void setContestUsed(int contest_id){
    SQLiteDatabase db = this.getWritableDatabase();
    ContentValues values = new ContentValues();
    values.put("discount_used", true);
    db.update(TABLE_CONTEST, values, "contest_id = ?", new String[]{Integer.toString(contest_id)});
  }
  
	/**
	 * The increment happens inside SQLite in one statement, so the new value does not depend on a
	 * value read earlier. Example: 2 becomes 3.
	 */
	public void incrementContestRegistrationCount(int contest_id){
	  SQLiteDatabase db = this.getWritableDatabase();
	  db.execSQL("UPDATE " + TABLE_CONTEST + " SET discount_used = discount_used + 1 " +
	  		"WHERE contest_id=?", new String[]{Integer.toString(contest_id)});
	}
	
	/**
	 * Hides an unlimited coupon (discount_limit 0) from best deals and users' favourites. Limited
	 * coupons are filtered by personal_c_number instead, so this flag alone does not hide them.
	 */
	public void setCouponUsed(int coupon_id){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("discount_used", true);
		db.update(TABLE_COUPON, values, "coupon_id = ?", new String[]{Integer.toString(coupon_id)});
	}
	
	/**
	 * Any nonzero discount_used removes the offer from best deals and users' favourites; the other
	 * lists still show it.
	 */
	public void setOfferUsed(int offer_id){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("discount_used", true);
		db.update(TABLE_OFFER, values, "offer_id = ?", new String[]{Integer.toString(offer_id)});
	}
	
	/**
	 * Same effect for events: best deals and users' favourites drop the event once this flag is
	 * set.
	 */
	public void setEventUsed(int event_id){
	  SQLiteDatabase db = this.getWritableDatabase();
	  ContentValues values = new ContentValues();
	  values.put("discount_used", true);
	  db.update(TABLE_EVENT, values, "event_id = ?", new String[]{Integer.toString(event_id)});
	}
	
	/**
	 * Writes the given number into discount_limit_counter, the column that
	 * updateCouponsLimitValues also sets from server data; whichever write runs later wins.
	 */
	public void setLimitedCouponSoldout(int coupon_id, int valueSoldout){
	  SQLiteDatabase db = this.getWritableDatabase();
	  ContentValues values = new ContentValues();
	  values.put("discount_limit_counter", valueSoldout);
	  db.update(TABLE_COUPON, values, "coupon_id = ?", new String[]{Integer.toString(coupon_id)});
	}
	
	/**
	 * Assigning a personal number also stars the coupon, so it shows in getItemsFavorites. A
	 * non-zero number removes a limited coupon from best deals and users' favourites.
	 */
	public void setPersonalCouponNumber(int coupon_id, int pCouponNumber){
	  SQLiteDatabase db = this.getWritableDatabase();
	  ContentValues values = new ContentValues();
	  values.put("favorite", true);
	  values.put("personal_c_number", pCouponNumber);
	  db.update(TABLE_COUPON, values, "coupon_id = ?", new String[]{Integer.toString(coupon_id)});
	}
	
	/**
	 * viewed is read into every coupon cell at index 11. Inserts start it at 0 and updates leave
	 * it alone, so only a rebuild in onUpgrade clears it.
	 */
	public void setCouponViewed(int coupon_id){
	  SQLiteDatabase db = this.getWritableDatabase();
	  ContentValues values = new ContentValues();
	  values.put("viewed", true);
	  db.update(TABLE_COUPON, values, "coupon_id = ?", new String[]{Integer.toString(coupon_id)});
	}
	
  /**
   * Marks the contest seen; the cell queries read viewed at index 6.
   */
  public void setContestViewed(int contest_id){
    SQLiteDatabase db = this.getWritableDatabase();
    ContentValues values = new ContentValues();
    values.put("viewed", true);
    db.update(TABLE_CONTEST, values, "contest_id = ?", new String[]{Integer.toString(contest_id)});
  }
  
  /**
   * Marks the offer seen; the cell queries read viewed at index 7.
   */
  public void setOfferViewed(int offer_id){
    SQLiteDatabase db = this.getWritableDatabase();
    ContentValues values = new ContentValues();
    values.put("viewed", true);
    db.update(TABLE_OFFER, values, "offer_id = ?", new String[]{Integer.toString(offer_id)});
  }
  
  /**
   * Marks the event seen; the cell queries read viewed at index 6.
   */
  public void setEventViewed(int event_id){
    SQLiteDatabase db = this.getWritableDatabase();
    ContentValues values = new ContentValues();
    values.put("viewed", true);
    db.update(TABLE_EVENT, values, "event_id = ?", new String[]{Integer.toString(event_id)});
  }
	
  // Update the usage total of each venue
  public void updateVenueStatistic(JSONArray venues){
    // Each entry's total replaces fav_usage rather than being added to it. The update touches only
    // that column, so an id not stored locally changes nothing.
    ContentValues values;
	  JSONObject c;
   
	  SQLiteDatabase db = this.getWritableDatabase();
    for(int i = 0; i<venues.length(); i++){
      values = new ContentValues();
      try {
        c = venues.getJSONObject(i);
        values.put("fav_usage", c.getInt("total"));
        db.update(TABLE_VENUE, values, "venue_id = ?", new String[]{c.getString("venue_id")});
       } catch (JSONException e) {
         e.printStackTrace();
       }
    }
  }
  
  /**
   * The coupon fav_usage written here decides which three coupons getItemsUsersFavories returns.
   */
  public void updateCouponStatistic(JSONArray coupons){
    ContentValues values;
    JSONObject c;
   
    SQLiteDatabase db = this.getWritableDatabase();
    for(int i = 0; i<coupons.length(); i++){
      values = new ContentValues();
      try {
        c = coupons.getJSONObject(i);
        values.put("fav_usage", c.getInt("total"));
        db.update(TABLE_COUPON, values, "coupon_id = ?", new String[]{c.getString("coupon_id")});
       } catch (JSONException e) {
         e.printStackTrace();
       }
    }
  }

  /**
   * Same overwrite of fav_usage from total, keyed by event_id.
   */
  public void updateEventStatistic(JSONArray events){
    ContentValues values;
   
    SQLiteDatabase db = this.getWritableDatabase();
    for(int i = 0; i<events.length(); i++){
      values = new ContentValues();
      try {
        JSONObject e = events.getJSONObject(i);
        values.put("fav_usage", e.getInt("total"));
        db.update(TABLE_EVENT, values, "event_id = ?", new String[]{e.getString("event_id")});
       } catch (JSONException e) {
         e.printStackTrace();
       }
    }
  }
  
  /**
   * Same overwrite of fav_usage from total, keyed by offer_id.
   */
  public void updateOfferStatistic(JSONArray offers){
    ContentValues values;
    JSONObject o;
   
    SQLiteDatabase db = this.getWritableDatabase();
    for(int i = 0; i<offers.length(); i++){
      values = new ContentValues();
      try {
        o = offers.getJSONObject(i);
        values.put("fav_usage", o.getInt("total"));
        db.update(TABLE_OFFER, values, "offer_id = ?", new String[]{o.getString("offer_id")});
       } catch (JSONException e) {
         e.printStackTrace();
       }
    }
  }
  
  /**
   * Same overwrite of fav_usage from total, keyed by contest_id.
   */
  public void updateContestStatistic(JSONArray contest){
    ContentValues values;
    JSONObject o;
   
    SQLiteDatabase db = this.getWritableDatabase();
    for(int i = 0; i<contest.length(); i++){
      values = new ContentValues();
      try {
        o = contest.getJSONObject(i);
        values.put("fav_usage", o.getInt("total"));
        db.update(TABLE_CONTEST, values, "contest_id = ?", new String[]{o.getString("contest_id")});
       } catch (JSONException e) {
         e.printStackTrace();
       }
    }
  }
  
  /**
   * Deletes every stats row with no WHERE clause; the table itself stays in place.
   */
  public void removeAllStatisticData(){
    SQLiteDatabase db = this.getWritableDatabase();
    db.delete(TABLE_STATS, null, null);
  }
  
  /**
   * Appends one usage record. date is stored exactly as given, with no formatting here, and
   * stats_id is assigned by SQLite as the INTEGER PRIMARY KEY.
   */
  public void addStatisticUsage(String type, int idType, String date, int action){
    SQLiteDatabase db = this.getWritableDatabase();
    ContentValues values = new ContentValues();
    values.put("action", action);
    values.put("date", date);
    values.put("type_id", idType);
    values.put("type", type);
    db.insert(TABLE_STATS, null, values);
  }
  
  /**
   * Reads stats by position: 1 action, 2 date, 3 type_id, 4 type. addStat receives them as type,
   * type_id, date, action. Nothing is removed here; removeAllStatisticData does that.
   */
  public JStatObject getAllStatisticUsage(String uuid){
    // Select query
    SQLiteDatabase db = this.getReadableDatabase();
    String query = "SELECT * FROM "+TABLE_STATS;
    Cursor cursor = db.rawQuery(query, null);
    
    JStatObject jStatObject = new JStatObject(uuid);
    if (cursor.moveToFirst()) {
      do {
        jStatObject.addStat(cursor.getString(4), cursor.getInt(3), cursor.getString(2), cursor.getInt(1));
      } while (cursor.moveToNext());
    }
    cursor.close();
    return jStatObject;
  }
}

package ch.ixvevan.ixvevan;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ch.ixvevan.database.DatabaseHelper;
import ch.ixvevan.database.Event;
import ch.ixvevan.global.Global;
import ch.ixvevan.json.DownloaderAsyncTaskCompleteListener;
import ch.ixvevan.json.DownloaderData;
import ch.ixvevan.json.JSONStatSender;
import ch.ixvevan.json.JStatObject;

import com.flurry.android.FlurryAgent;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Shows one event, looked up by the EVENT_ID extra. If the event is not in the local database, it
 * starts a download and fills the screen when the download completes. It returns RESULT_OK to the
 * caller whenever it changed stored data, so the previous list can refresh.
 */
public class EventDetailActivity extends ActionBarActivity implements DownloaderAsyncTaskCompleteListener {

	/**
	 * Null until the event is found in the database or downloaded. The menu code disables every
	 * action while it is null.
	 */
	private Event event;
	private int eventID;
	/**
	 * Set in onCreateOptionsMenu. This can happen before or after the event is loaded, so both
	 * paths refresh the icons.
	 */
	private Menu menu;
	/**
	 * Read in finish() to decide whether to report RESULT_OK.
	 */
	private boolean needUpdatePreviousActivity;
	private ShareActionProvider mShareActionProvider;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_event_detail);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		//show the back arrow near home icon
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		this.needUpdatePreviousActivity = false;

		DatabaseHelper db = DatabaseHelper.getInstance(this);

		//get the Event object corresponding to the ID
		this.eventID = getIntent().getExtras().getInt("EVENT_ID", -1);
		event = db.getEvent(this.eventID);

		//set the title of the action bar
		setTitle("");

		// While the download runs, the screen stays empty and the menu items stay disabled.
		if(event == null){
			//the event is not in the database, fetch the data again
			new DownloaderData(this, this).execute();
			// Downloading changes the database, so the caller must reload its list.
			this.needUpdatePreviousActivity = true;

		}else{
			//fill the screen elements
			updateView();
		}
	}

	/**
	 * Update the view with the object properties
	 */
	private void updateView(){
		ImageView imageDetail =  (ImageView) findViewById(R.id.image_event_detail);
		TextView title = (TextView) findViewById(R.id.text_title_event);
		TextView date = (TextView) findViewById(R.id.text_date_event);
		TextView discountType = (TextView) findViewById(R.id.text_discount_type);
		TextView discountDescription = (TextView) findViewById(R.id.text_discount_description);
		TextView eventDescription = (TextView) findViewById(R.id.text_event_description);
		TextView specialGuestDescription = (TextView) findViewById(R.id.text_special_guest_description);
		TextView webSite = (TextView) findViewById(R.id.text_web_site);
		TextView locationDescription = (TextView) findViewById(R.id.text_location_description);
		Button useCouponButton = (Button) findViewById(R.id.button_use_discount);

		// 24-hour format in the default locale. The share text uses the same pattern.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

		//check if the view is not NULL before using it

		//load the image
		if(imageDetail != null){
			// Server base, then the user id, then the image file name under the 640x426 folder.
			// createShareIntent builds the same URL, so keep the two in sync.
			String url = String.format("%s/uploads/%d/events/640x426/%s", Global.HTTP_SERVER,
					event.getIdUser(), event.getImageURL());
			//load the image
			Picasso.with(this)
			.load(url)
			.placeholder(R.drawable.placeholder_detail)
			.into(imageDetail);

		}
		if(title != null)
			title.setText(event.getName());
		if(date != null)
			date.setText(sdf.format(event.getDate()));
		if(locationDescription != null)
			locationDescription.setText(event.getLocationDescription());
		if(discountType != null)
			discountType.setText(event.getDiscountType());
		if(discountDescription != null){

			//if a discount is available show it
			//otherwise hide the button and show a message

			if(event.getRawDiscountType().equals("no_discount")){
				discountDescription.setText(R.string.no_discount_avaiable);
				useCouponButton.setVisibility(View.GONE);
			}else{
				discountDescription.setText(event.getDiscountDescription());
			}
		}
		if(eventDescription != null)
			eventDescription.setText(event.getDescription());
		if(specialGuestDescription != null)
			specialGuestDescription.setText(event.getSpecialGuest());
		if(webSite != null)
			webSite.setText(event.getWebSite());

		//favorite or non-favorite icon
		if(this.menu != null)
			this.updateMenuIcons();

		//mark the event as viewed
		if(!event.isViewed()){
			// Stored only the first time, and the flag tells the caller its unread state changed.
			DatabaseHelper db = DatabaseHelper.getInstance(this);
			db.setEventViewed(eventID);
			needUpdatePreviousActivity = true;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.event_detail, menu);

		this.menu = menu;
		//set the icons and the enabled state of the menu items
		this.updateMenuIcons();

		return true;
	}

	// Call to update the share intent
	private void setShareIntent(Intent shareIntent) {
		if (mShareActionProvider != null) {
			mShareActionProvider.setShareIntent(shareIntent);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items not handled here go to the superclass, and its result is returned.
		boolean returnValue = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.action_position:
			openMap();
			break;
		case R.id.action_venue_profile:
			openVenueProfile();
			break;
		case R.id.action_favorite:
			addOrRemoveFavoriteEvent();
			break;
		default:
			returnValue = super.onOptionsItemSelected(item);
		}
		return returnValue;
	}

	private void openMap(){
		// Show the event position on a map
		String uriBegin = "geo:" + event.getLatitude() + "," + event.getLongitude();
		String query = event.getLatitude() + "," + event.getLongitude();
		// Encodes the comma between latitude and longitude for the query string.
		String encodedQuery = Uri.encode(query);
		String uriString = uriBegin + "?q=" + encodedQuery;
		Uri uri = Uri.parse(uriString);
		Intent mapIntent = new Intent(android.content.Intent.ACTION_VIEW, uri);
		startActivity(mapIntent);
	}

	/**
	 * Toggles the favorite state. The order is: database, in-memory object, server stat,
	 * analytics, toast, then the menu icon. The stat code sent with removal is 2, and with
	 * addition it is 1.
	 */
	@SuppressLint("DefaultLocale")
	private void addOrRemoveFavoriteEvent(){

		DatabaseHelper db = DatabaseHelper.getInstance(this);

		//remove the event from the favorites
		if(event.isFavorite()){
			db.addOrRemoveFavoriteEvent(event.getIdEvent(), false);
			//update the object
			event.setFavorite(false);

			//send the information to the server
			String android_id = Settings.Secure.getString(getBaseContext().getContentResolver(),
					Settings.Secure.ANDROID_ID); 
			JStatObject obj = new JStatObject(android_id);
			// The stat type is the class's simple name in lower case, using the default locale,
			// which is why the lint warning is suppressed.
			obj.addStat(event.getClass().getSimpleName().toLowerCase(), event.getIdEvent(), new Date(), 2);
			new JSONStatSender(db).execute(obj.toJsonObject());

			//log Flurry event
			Map<String, String> articleParams = new HashMap<String, String>();
			articleParams.put("Event_ID", Integer.toString(event.getIdEvent()));
			articleParams.put("Event_Name", event.getName());
			// The third argument makes this a timed analytics event.
			FlurryAgent.logEvent("Event_Removed_Favorites", articleParams, true);

			Toast.makeText(getApplicationContext(),
					R.string.event_removed_favorite,
					Toast.LENGTH_LONG).show();

		}else{
			db.addOrRemoveFavoriteEvent(event.getIdEvent(), true);
			//update the object
			event.setFavorite(true);

			//send the information to the server
			String android_id = Settings.Secure.getString(getBaseContext().getContentResolver(),
					Settings.Secure.ANDROID_ID); 
			JStatObject obj = new JStatObject(android_id);
			obj.addStat(event.getClass().getSimpleName().toLowerCase(), event.getIdEvent(), new Date(), 1);
			new JSONStatSender(db).execute(obj.toJsonObject());

			//log Flurry event
			Map<String, String> articleParams = new HashMap<String, String>();
			articleParams.put("Event_ID", Integer.toString(event.getIdEvent()));
			articleParams.put("Event_Name", event.getName());
			FlurryAgent.logEvent("Event_Added_Favorites", articleParams, true);

			Toast.makeText(getApplicationContext(),
					R.string.event_added_favorite,
					Toast.LENGTH_LONG).show();		
		}
		// Redraws the favorite icon after the state has flipped.
		this.updateMenuIcons();
	}

	/**
	 * Requires menu to be non-null. With no event, every action is disabled and the favorite icon
	 * shows the off state.
	 */
	private void updateMenuIcons(){

		MenuItem favoriteMenuItem = this.menu.findItem(R.id.action_favorite);
		MenuItem positionMenuItem = this.menu.findItem(R.id.action_position);
		MenuItem venueMenuItem = this.menu.findItem(R.id.action_venue_profile);
		MenuItem shareMenuItem = this.menu.findItem(R.id.menu_share);

		//if there is no event, disable every button!!
		if(this.event == null){
			favoriteMenuItem.setIcon(R.drawable.ic_favorite_no);
			favoriteMenuItem.setEnabled(false);
			venueMenuItem.setEnabled(false);
			shareMenuItem.setEnabled(false);
			positionMenuItem.setEnabled(false);

		}else{
			if(event.isFavorite())
				favoriteMenuItem.setIcon(R.drawable.ic_favorites);
			else
				favoriteMenuItem.setIcon(R.drawable.ic_favorite_no);

			favoriteMenuItem.setEnabled(true);
			venueMenuItem.setEnabled(true);
			shareMenuItem.setEnabled(true);
			positionMenuItem.setEnabled(true);

			// Locate MenuItem with ShareActionProvider
			MenuItem shareItem = this.menu.findItem(R.id.menu_share);

			// Fetch and store ShareActionProvider
			mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareItem);

			setShareIntent(createShareIntent());
		}
	}

	/**
	 * Click handler for the discount button. An already used discount only shows a notice.
	 * Otherwise, a confirmation dialog opens the code through its negative "open" button, while
	 * the positive button just closes.
	 */
	@SuppressLint("DefaultLocale")
	public void openDiscountActivity(View v){

		//if the discount has been already used
		//tell the user
		if(event.isDiscountUsed()){
			new AlertDialog.Builder(this)
			.setTitle(R.string.discount_code_used)
			.setMessage(R.string.discount_code_used_description)
			.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { 
				}
			})
			.setIcon(R.drawable.ic_launcher)
			.show();


			//show the discount
		}else{
			//show disclaimer and after show the discount
			new AlertDialog.Builder(this)
			.setTitle(R.string.show_coupon_code)
			.setMessage(R.string.show_couopn_code_description)
			.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { 
				}
			})
			.setNegativeButton(R.string.open, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { 

					// A raw type whose first underscore-separated token is "free" has no
					// percentage and gives "<type> <description>". Any other type gives "<type>
					// <percent>%, <description>", for example "<type> 20%, <description>" for 20.
					String[] split = event.getRawDiscountType().split("_");

					String discountDescription;
					//if the discount is a free gift 
					if(split[0].equals("free"))
						discountDescription = event.getDiscountType() + " " +
								event.getDiscountDescription();
					else
						discountDescription = event.getDiscountType() + 
						" " + event.getDiscountPercentage() + "%, " + 
						event.getDiscountDescription();

					//set the coupon as used
					DatabaseHelper db = DatabaseHelper.getInstance(EventDetailActivity.this);
					// Marked used in the database and in the object before the code screen opens.
					// Coming back therefore shows the used notice, and the stat with code 3 is
					// sent once.
					db.setEventUsed(event.getIdEvent());
					event.setDiscountUsed(true);

					//send information to the server
					String android_id = Settings.Secure.getString(getBaseContext().getContentResolver(),
							Settings.Secure.ANDROID_ID); 
					JStatObject obj = new JStatObject(android_id);
					obj.addStat(event.getClass().getSimpleName().toLowerCase(), event.getIdEvent(), new Date(), 3);
					new JSONStatSender(db).execute(obj.toJsonObject());

					//log Flurry event
					Map<String, String> articleParams = new HashMap<String, String>();
					articleParams.put("Event_ID", Integer.toString(event.getIdEvent()));
					articleParams.put("Event_Name", event.getName());
					FlurryAgent.logEvent("Discount_Used", articleParams, true);

					//open the new Activity
					Intent myIntent = new Intent(EventDetailActivity.this, DiscountCodeActivity.class);
					myIntent.putExtra("EXTRA_TITLE", event.getVenueName());
					myIntent.putExtra("EXTRA_DESCRIPTION", discountDescription);
					EventDetailActivity.this.startActivity(myIntent);
				}
			})
			.setIcon(R.drawable.ic_launcher)
			.show();
		}
	}

	private void openVenueProfile(){
		//start the new activity with information about the detail
		Intent myIntent = new Intent(this, VenueProfile.class);
		myIntent.putExtra("EXTRA_TITLE", event.getVenueName());
		myIntent.putExtra("VENUE_ID", event.getIdVenue());
		startActivity(myIntent);
	}

	/** Call to create share intent of this activity */
	private Intent createShareIntent(){

		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

		Uri imageUrl = Uri.parse(String.format("%s/uploads/%d/events/640x426/%s", Global.HTTP_SERVER,
				event.getIdUser(), event.getImageURL()));

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

		String description;

		if(this.event.getRawDiscountType().equals("no_discount")){
			description = getResources().getString(R.string.no_discount_avaiable);

		}else{
			String[] split = this.event.getRawDiscountType().split("_");

			//if the discount is a free gift 
			if(split[0].equals("free"))
				description =  this.event.getDiscountType() + " " +
						this.event.getDiscountDescription();
			else
				description = this.event.getDiscountType() + 
				" " + this.event.getDiscountPercentage() + "%, " + 
				this.event.getDiscountDescription();
		}

		shareIntent.setType("*/*");
		shareIntent.putExtra(Intent.EXTRA_STREAM, imageUrl);
		shareIntent.putExtra(Intent.EXTRA_TEXT, 
				(getString(R.string.share_name_event) + this.event.getVenueName() +
						" " + sdf.format(this.event.getDate()) + getString(R.string.share_event_present) +
						this.event.getName() + getString(R.string.share_event_discount) + description));

		return shareIntent;
	}

	@Override
	public void finish() {
		// Without this, the result stays at the default RESULT_CANCELED.
		if(needUpdatePreviousActivity){
			Intent returnIntent = new Intent();
			setResult(RESULT_OK,returnIntent);     
		}
		super.finish();
	}

	//called when the data has been downloaded from the server
	@Override
	public void onDownloaderTaskComplete() {

		// Called after the data has been downloaded from the server.
		DatabaseHelper db = DatabaseHelper.getInstance(this);

		//get the object from the database again
		this.event = db.getEvent(this.eventID);

		//if the event still doesn't exist go back
		if(this.event == null){
			// If the event still doesn't exist after the download, the screen is closed.
			this.onBackPressed();
			//otherwise show the event
		}else{
			//set the title of the action bar
			setTitle(event.getVenueName());
			// Also refreshes the menu icons if the menu already exists.
			this.updateView();
		}
	}
}

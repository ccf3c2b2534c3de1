/*
 * Shows one coupon taken from the local database by the id in the launching intent; when it isn't
 * stored yet, a download runs first and onDownloaderTaskComplete reloads it. updateView fills the
 * layout and, once the menu exists, updateMenuIcons refreshes the favorite, map, venue and share
 * items from the shared coupon field. Favorite toggles and discount use change the database and
 * the in-memory coupon, then send a stat and a Flurry event. openDiscountActivity picks among the
 * discount code screen, a code check, registration for result, or the GetLimitedCoupon server
 * request. needUpdatePreviousActivity gathers whether anything changed, and finish turns it into
 * RESULT_OK.
 */
package ch.ixvevan.ixvevan;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ch.ixvevan.database.Coupon;
import ch.ixvevan.database.DatabaseHelper;
import ch.ixvevan.global.FlurryLoggerHelper;
import ch.ixvevan.global.Global;
import ch.ixvevan.json.CodeAsyncTaskCompleteListener;
import ch.ixvevan.json.DownloaderAsyncTaskCompleteListener;
import ch.ixvevan.json.DownloaderData;
import ch.ixvevan.json.JSONCodeChecker;
import ch.ixvevan.json.JSONDownloader;
import ch.ixvevan.json.JSONStatSender;
import ch.ixvevan.json.JStatObject;

import com.flurry.android.FlurryAgent;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for both the data download and the code check, so those tasks report back
 * through onDownloaderTaskComplete and onCodeTaskComplete.
 */
public class CouponDetailActivity extends ActionBarActivity implements DownloaderAsyncTaskCompleteListener, CodeAsyncTaskCompleteListener {
	
	/**
	 * Fetched in updateMenuIcons and null until the menu has been built; setShareIntent skips the
	 * update while it is null.
	 */
	private ShareActionProvider mShareActionProvider;
	/**
	 * Null from onCreate until the download finishes when the coupon wasn't stored locally. Most
	 * methods dereference it without a check, so they rely on it having been loaded.
	 */
	private Coupon coupon;
	/**
	 * Kept from onCreateOptionsMenu. It is null before then, so updateView only refreshes the menu
	 * once it has been set.
	 */
	private Menu menu;
	/**
	 * Created and shown in GetLimitedCoupon.onPreExecute and dismissed in its onPostExecute.
	 */
	private ProgressDialog pDialog;
	/**
	 * Access code accepted by the code check. GetLimitedCoupon adds it to the request only when it
	 * is non-null and non-empty.
	 */
	private String code;
	/**
	 * Id read from the intent, -1 when the extra is absent. It is used again to reload the coupon
	 * after a download or a registration.
	 */
	private int couponID;
	/**
	 * Set when the coupon had to be downloaded, was first marked viewed, was used, or a limited
	 * request or registration ran. finish reports RESULT_OK only when it is set.
	 */
	private boolean needUpdatePreviousActivity;
	
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		needUpdatePreviousActivity = false;
		setContentView(R.layout.activity_coupon_detail);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// The home arrow is handled in onOptionsItemSelected, where it calls onBackPressed.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		DatabaseHelper db = DatabaseHelper.getInstance(this);
		
		Bundle extras = getIntent().getExtras();
		
		setTitle("");
		
		couponID = extras.getInt("COUPON_ID", -1);
		
		// A null result means the coupon isn't in the local database. DownloaderData then runs
		// with this activity as its listener. The view stays unfilled, and the menu stays disabled
		// because updateMenuIcons sees a null coupon.
		coupon = db.getCoupon(couponID);
		if (coupon == null) {
			new DownloaderData(this, this).execute();
			// Newly downloaded data may also change the list the user came from, so the caller is
			// told to refresh.
			needUpdatePreviousActivity = true;
		} else {
			updateView();
		}		
	}
	
	/**
	 * Updates the view according with the model coupon object
	 */
	private void updateView() {
		// Several of these views are null-checked before use below, so a layout that leaves some
		// of them out still works for those views.
		ImageView imageDetail = (ImageView) findViewById(R.id.image_coupon_detail);
		ImageView imageCouponPercentage = (ImageView) findViewById(R.id.image_coupon_percentage);
		TextView title = (TextView) findViewById(R.id.text_title_coupon);
		TextView venueName = (TextView) findViewById(R.id.text_title_venue);
		TextView expDate = (TextView) findViewById(R.id.text_expire_date);
		TextView detail = (TextView) findViewById(R.id.text_detail);
		TextView limited = (TextView) findViewById(R.id.text_coupon_limited);
		TextView locationDescription = (TextView) findViewById(R.id.text_location_description);
		
		Button buttonUseDiscount = (Button) findViewById(R.id.button_use_discount);
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		
		// We see if the code is free or limited
		
		String iconCoupon = "";
		
		// A limit of 0 means the coupon is unlimited, so the label and button keep their layout
		// defaults. A nonzero personal number means the user already holds one of the limited
		// coupons, so the number is shown and the button switches to using it.
		if (coupon.getLimit() != 0) {		
			if (coupon.getPersonalCNumber() != 0) {
				if (detail != null) {
					limited.setText(getString(R.string.coupon_limited_obtained) + " " + coupon.getPersonalCNumber());
				}
				buttonUseDiscount.setVisibility(View.VISIBLE);
				buttonUseDiscount.setText(R.string.use_coupon);
			} else {		
				// When the counter has reached the limit, the coupon is shown as sold out and the
				// button is hidden, so no request can start.
				if (coupon.getLimit() == coupon.getLimitCounter()) {
					if (detail != null)
						limited.setText(R.string.coupon_limited_soldout);
					buttonUseDiscount.setVisibility(View.GONE);
				} else {
					if (detail != null) {
						Locale currentLocale = getResources().getConfiguration().locale;
						// Shows how many are left, formatted for the device locale. For example,
						// limit 50 with counter 48 gives "..., only 2 available", and the button
						// then requests a personal number.
						limited.setText(getString(R.string.coupon_limited) + ", " + getString(R.string.only) + " " + NumberFormat.getNumberInstance(currentLocale).format(coupon.getLimit() - coupon.getLimitCounter()) + " " + getString(R.string.available));
					}		
					buttonUseDiscount.setVisibility(View.VISIBLE);
					buttonUseDiscount.setText(R.string.request_coupon);
				}
			}
		}
		
		// If the coupon is not percentage we get the cash
		if (coupon.getDiscountPercentage() == 0) {
			if (coupon.getCurrency() != null) {
				NumberFormat nf;
				if (coupon.getCurrency().equals("USD"))
					nf = NumberFormat.getCurrencyInstance(Locale.US);
				else if (coupon.getCurrency().equals("GBP"))
					nf = NumberFormat.getCurrencyInstance(Locale.UK);
				else if (coupon.getCurrency().equals("EUR"))
					nf = NumberFormat.getCurrencyInstance(Locale.GERMANY);
				else nf = NumberFormat.getCurrencyInstance(new Locale("", "CH"));
				// With no fraction digits, the amount is rounded to a whole number of the
				// currency.
				nf.setMaximumFractionDigits(0);		
				iconCoupon = nf.format(coupon.getAmount());
			}				
		} else if (coupon.getDiscountPercentage() == 100) {
			// If the coupon has a 100% discount we show free and not 100%
			iconCoupon = getString(R.string.free);			
		} else {
			// Any other percentage is shown as written, for example 25 becomes "25%".
			iconCoupon = coupon.getDiscountPercentage() + "%";
		} 
		
		// The label is drawn onto a 70 by 70 marker over the coupon icon; see createMarkerIcon.
		imageCouponPercentage.setImageDrawable(createMarkerIcon(getResources().getDrawable(R.drawable.coupon_icon), iconCoupon, 70, 70));
				
		// An empty or null name hides the title view instead of leaving a blank line.
		if (title != null) {
			if (coupon.getName() != null && !coupon.getName().isEmpty())
				title.setText(coupon.getName());
			else title.setVisibility(View.GONE);
		}	
		
		//Loading Images
		if (imageDetail != null) {
			// The image path is made of the server, the owner user id, a fixed 640x426 folder and
			// the stored file name. createShareIntent builds the same path for sharing.
			String url = String.format("%s/uploads/%d/coupons/640x426/%s", Global.HTTP_SERVER, coupon.getIdUser(), coupon.getImageURL());		
			Picasso.with(this)
			.load(url)
			.placeholder(R.drawable.placeholder_detail)
			.into(imageDetail);
		}
		
		if (venueName != null) {
			venueName.setText(coupon.getVenueName());
		}
		
		if (detail != null)
			detail.setText(coupon.getDescription());
		
		if (expDate != null)
			expDate.setText(getString(R.string.until) + " " + sdf.format(coupon.getExpireDate()));
		
		if (locationDescription != null) 
			locationDescription.setText(coupon.getLocationDescription());	
		
		// When the coupon was found in onCreate, this runs before the menu exists. In that case
		// onCreateOptionsMenu performs the icon update itself.
		if (menu != null) {
			updateMenuIcons();
		}
		
		// Only the first display marks the coupon viewed in the database and flags the caller to
		// refresh.
		if (!coupon.isViewed()) {
			DatabaseHelper db = DatabaseHelper.getInstance(this);
			db.setCouponViewed(couponID);
			needUpdatePreviousActivity = true;
		}
		
	}
	
	/**
	 * Returns two layers: the background drawable, and on top of it a transparent bitmap of the
	 * given size holding the centered text.
	 */
	private Drawable createMarkerIcon(Drawable backgroundImage,  String text, int width, int height) {
		
		// ARGB_8888 keeps an alpha channel, so pixels without text stay transparent and the
		// background layer shows through.
		Bitmap canvasBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		
		Canvas imageCanvas = new Canvas(canvasBitmap);
		
		Paint imagePaint = new Paint();
		
		imagePaint.setTextAlign(Paint.Align.CENTER);
		imagePaint.setTextSize(16);
		
		backgroundImage.draw(imageCanvas);
		
		// The x coordinate is the horizontal center because of Align.CENTER, and y is the text
		// baseline. With height 70 the baseline is 35 + 8 - 2 = 41, which puts 16-pixel text
		// roughly in the middle.
		imageCanvas.drawText(text, width / 2, height / 2 + 8 - 2, imagePaint);

		// Layer order decides drawing order, so the text bitmap is drawn over the background.
		LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{backgroundImage, new BitmapDrawable(getResources(), canvasBitmap)});
		
		return layerDrawable;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.coupon_detail, menu);
		
		// Stored so that a later updateView, after a download or a registration, can refresh the
		// icons.
		this.menu = menu;
		// If the coupon is still downloading, this disables every item until
		// onDownloaderTaskComplete calls updateView.
		updateMenuIcons();
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for the items handled here; any other item is passed to the superclass.
		boolean started = true;
		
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
			// A menu tap toggles the favorite with a toast. After a code is obtained, the toggle
			// runs without one.
			addOrRemoveFavoriteCoupon(true);
			break;
		default:
			started = super.onOptionsItemSelected(item);
			break;
		}
		
		return started;
	}
	
	/**
	 * Opens the geographical position of the venue in a map
	 */
	private void openMap() {	
		// The same latitude,longitude pair is given both as the geo point and as an encoded query.
		// For example, 47.37 and 8.54 give "geo:47.37,8.54?q=47.37%2C8.54".
		String uriBegin = "geo:" + coupon.getLatitude() + "," +  coupon.getLongitude();
		String query = coupon.getLatitude() + "," + coupon.getLongitude();
		String encodedQuery = Uri.encode(query);
		String uriString = uriBegin + "?q=" + encodedQuery;
		Uri uri = Uri.parse(uriString);
		Intent mapIntent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(mapIntent);
	}
	
	/**
	 * Opens a new activity showing the venue profile
	 */
	private void openVenueProfile() {
		// The venue name becomes the title of the next screen, and the venue id selects the
		// profile to show.
		Intent myIntent = new Intent(this, VenueProfile.class);
		myIntent.putExtra("EXTRA_TITLE", coupon.getVenueName());
		myIntent.putExtra("VENUE_ID", coupon.getIdVenue());
		startActivity(myIntent);
	}
	
	/**
	 * Add or removes the current coupon from the database as a favorite one
	 */
	@SuppressLint("DefaultLocale")
	private void addOrRemoveFavoriteCoupon(boolean showToast) {
		DatabaseHelper db = DatabaseHelper.getInstance(this);
		
		if(coupon.isFavorite()) {
			
			db.addOrRemoveFavoriteCoupon(coupon.getIdCoupon(), false);
			coupon.setFavorite(false);
			
			String android_id = Settings.Secure.getString(getBaseContext().getContentResolver(),
					Settings.Secure.ANDROID_ID); 
			JStatObject obj = new JStatObject(android_id);
			obj.addStat(coupon.getClass().getSimpleName().toLowerCase(), coupon.getIdCoupon(), new Date(), 2);
			new JSONStatSender(db).execute(obj.toJsonObject());
			
			Map<String, String> articleParams = new HashMap<>();
			articleParams.put("Coupon_ID", Integer.toString(coupon.getIdCoupon()));
			articleParams.put("Coupon_Name", coupon.getName());
			
			// The final true logs the event as a timed Flurry event.
			FlurryAgent.logEvent("Coupon_Removed_Favorites", articleParams, true);
			
			if (showToast)
				Toast.makeText(getApplicationContext(), R.string.coupon_removed_favorite, Toast.LENGTH_LONG).show();
		}
		else {
						
			db.addOrRemoveFavoriteCoupon(coupon.getIdCoupon(), true);
			coupon.setFavorite(true);
			
			String android_id = Settings.Secure.getString(getBaseContext().getContentResolver(),
					Settings.Secure.ANDROID_ID); 
			JStatObject obj = new JStatObject(android_id);
			obj.addStat(coupon.getClass().getSimpleName().toLowerCase(), coupon.getIdCoupon(), new Date(), 1);
			new JSONStatSender(db).execute(obj.toJsonObject());
			
			Map<String, String> articleParams = new HashMap<>();
			articleParams.put("Coupon_ID", Integer.toString(coupon.getIdCoupon()));
			articleParams.put("Coupon_Name", coupon.getName());
			
			FlurryAgent.logEvent("Coupon_Added_Favorites", articleParams, true);
			
			if (showToast)			
				Toast.makeText(getApplicationContext(), R.string.coupon_added_favorite, Toast.LENGTH_LONG).show();
		}	
		
		// Swaps the favorite icon to match the new state.
		updateMenuIcons();
	}
	
	/**
	 * Updates the icons from the menu
	 */
	private void updateMenuIcons() {
		// Requires the menu to have been created, so callers check the menu field first or run
		// after onCreateOptionsMenu.
		MenuItem favoriteMenuItem = menu.findItem(R.id.action_favorite);
		MenuItem positionMenuItem = menu.findItem(R.id.action_position);
		MenuItem venueMenuItem = menu.findItem(R.id.action_venue_profile);
		MenuItem shareMenuItem = menu.findItem(R.id.menu_share);
		
		// While the coupon is missing, every action that needs its data is disabled.
		if (coupon == null) {
			favoriteMenuItem.setIcon(R.drawable.ic_favorite_no);
			favoriteMenuItem.setEnabled(false);
			positionMenuItem.setEnabled(false);
			venueMenuItem.setEnabled(false);
			shareMenuItem.setEnabled(false);
		} else {
			
			if(coupon.isFavorite()) {
				favoriteMenuItem.setIcon(R.drawable.ic_favorites);
			}
			else {
				favoriteMenuItem.setIcon(R.drawable.ic_favorite_no);
			}
			
			favoriteMenuItem.setEnabled(true);			
			venueMenuItem.setEnabled(true);
			positionMenuItem.setEnabled(true);
			shareMenuItem.setEnabled(true);
			
			// Locate MenuItem with ShareActionProvider
			MenuItem item = menu.findItem(R.id.menu_share);
	
			// Fetch and store ShareActionProvider
			mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);	
		
			setShareIntent(createShareIntent());
		}
	}
	
	/**
	 * Asks to the user if he wants to like our page in Facebook, to rate our app or to share it
	 */
		public void askForShare() {
		    // Draws a number from 0 to 9. A user who hasn't liked the page is asked to like it for
		    // 0 to 6. Otherwise, a user who hasn't rated the app is asked to rate it for 0. Any
		    // remaining value below 8 offers sharing. For example, liked but not rated: 0 asks for
		    // a rating, 1 to 7 offer sharing, and 8 or 9 show nothing.
		    SharedPreferences pref = getApplicationContext().getSharedPreferences("com.unattimograffiti.graffiti", 0);
		    int randomInt = new Random().nextInt(10);
		    
		    boolean likedOnFacebook = pref.getBoolean("LikeAppFacebook", false);
		    boolean ratedApp = pref.getBoolean("RateAppStore", false);
		    if (!likedOnFacebook && randomInt < 7) {
		    	new AlertDialog.Builder(this)
			        .setTitle(R.string.facebook)
			        .setMessage(R.string.like_us_facebook)
			        .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {       
			            public void onClick(DialogInterface dialog, int which) {}
			        })
			        .setNegativeButton(R.string.like, new DialogInterface.OnClickListener() {       
			            public void onClick(DialogInterface dialog, int which) {
                            try {
                                // Tries the app-specific profile URI first. Any exception, such as
                                // no app handling that scheme, falls back to the web page.
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/000000000000000"));
                                startActivity(intent);
                            } catch (Exception e) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplepage/000000000000000")));
                            }
			            	
			            	FlurryLoggerHelper.logLikeFacebookApp("https://www.facebook.com/examplepage/000000000000000");
			            	
			            	//Saving preference
						    SharedPreferences pref = getApplicationContext().getSharedPreferences("com.unattimograffiti.graffiti", 0);
						    SharedPreferences.Editor editor = pref.edit();
						    // Both flags are saved with commit, so the like prompt is not shown
						    // again once chosen.
						    editor.putBoolean("sharedApp", true);
						    editor.putBoolean("LikeAppFacebook", true);
						    editor.commit();
			            }
			        })
			        .setIcon(R.drawable.ic_launcher)
			        .show();
		    } else if (!ratedApp && randomInt == 0) {
		    	new AlertDialog.Builder(this)
		        .setTitle(R.string.rate_app)
		        .setMessage(R.string.rate_app_description)
		        .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {       
		            public void onClick(DialogInterface dialog, int which) {}
		        })
		        .setNegativeButton(R.string.rate, new DialogInterface.OnClickListener() {       
		            public void onClick(DialogInterface dialog, int which) {
	            	
		            	final String appPackageName = getPackageName();
		            	
		            	try {
		            		// The store app's market URI is tried first, and the browser link is
		            		// used when no activity can handle it.
		            		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
		            	} catch (ActivityNotFoundException anfe) {
		            		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
		            	}
		            	
		            	FlurryLoggerHelper.logRateApp("http://play.google.com/store/apps/details?id=" + appPackageName);
		            	
		            	//Saving preference
					    SharedPreferences pref = getApplicationContext().getSharedPreferences("com.unattimograffiti.graffiti", 0);
					    SharedPreferences.Editor editor = pref.edit();
					    editor.putBoolean("sharedApp", true);
					    editor.putBoolean("RateAppStore", true);
					    editor.commit();
		            }
		        })
		        .setIcon(R.drawable.ic_launcher)
		        .show();
		    } else if (randomInt < 8) {
		    	new AlertDialog.Builder(this)
		        .setTitle(R.string.share)
		        .setMessage(R.string.share_description)
		        .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {       
		            public void onClick(DialogInterface dialog, int which) {}
		        })
		        .setNegativeButton(R.string.share, new DialogInterface.OnClickListener() {       
		            public void onClick(DialogInterface dialog, int which) {
		                // Offers the same share intent that the menu share item uses, through a
		                // chooser.
		                startActivity(Intent.createChooser(createShareIntent(), getString(R.string.share)));
		            }
		        })
		        .setIcon(R.drawable.ic_launcher)
		        .show();
		    } 
		}
	
	/**
	 * @param shareIntent Set the share intent of the activity
	 */
	private void setShareIntent(Intent shareIntent) {
		// Calls made before the menu exists are ignored. updateMenuIcons sets the intent again
		// once the provider is available.
		if (mShareActionProvider != null) {
			mShareActionProvider.setShareIntent(shareIntent);
		}
	}
	
	/**
	 * @return Returns the created share intent with default values when called
	 */
	private Intent createShareIntent() {
		// The value text follows the same rules as the label in updateView: amount in the chosen
		// currency, free at 100, otherwise a percentage. The expiry date uses the short date
		// format of the device locale.
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		Uri imageUrl = Uri.parse(String.format("%s/uploads/%d/coupons/640x426/%s", Global.HTTP_SERVER, coupon.getIdUser(), coupon.getImageURL()));
		String descr = null;
		if (coupon.getDiscountPercentage() == 0) {
			if (coupon.getCurrency() != null) {
				NumberFormat nf;
				if (coupon.getCurrency().equals("USD"))
					nf = NumberFormat.getCurrencyInstance(Locale.US);
				else if (coupon.getCurrency().equals("GBP"))
					nf = NumberFormat.getCurrencyInstance(Locale.UK);
				else if (coupon.getCurrency().equals("EUR"))
					nf = NumberFormat.getCurrencyInstance(Locale.GERMANY);
				else nf = NumberFormat.getCurrencyInstance(new Locale("", "CH"));
				nf.setMaximumFractionDigits(0);		
				descr = nf.format(coupon.getAmount());
			}				
		} else if (coupon.getDiscountPercentage() == 100) {
			descr = "Free";		
		} else {
			descr = coupon.getDiscountPercentage() + "%";
		}
		
		// The remote image address goes in EXTRA_STREAM, and the wildcard type lets any share
		// target accept it.
		shareIntent.setType("*/*");
		shareIntent.putExtra(Intent.EXTRA_STREAM, imageUrl);
		shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_name_coupon) + coupon.getVenueName() + ": " + descr + getString(R.string.share_until) + DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(coupon.getExpireDate()));		
		return shareIntent;
	}
	
	/**
	 * Opens the alert dialog when the user wants to see his free code
	 */
		@SuppressLint("DefaultLocale")
	private void openAlertForDiscount() {
		
			// A discount already used only shows an information dialog. Otherwise a confirmation
			// is shown, and choosing open marks the discount used before the code screen starts,
			// so later taps reach this first branch.
			if (coupon.isDiscountUsed()) {
				new AlertDialog.Builder(CouponDetailActivity.this)
				.setTitle(R.string.discount_code_used)
				.setMessage(R.string.discount_code_used_description)
				.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {}
				})
				.setIcon(R.drawable.ic_launcher)
				.show();
			} else {
			new AlertDialog.Builder(CouponDetailActivity.this)
			.setTitle(R.string.show_coupon_code)
			.setMessage(R.string.show_couopn_code_description)
			.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {}
			})
			.setNegativeButton(R.string.open, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
					// Stays null if the currency is null on a fixed-amount coupon, and is passed
					// to the code screen like that.
					String descriptionDiscount = null;
						
					if (coupon.getDiscountPercentage() == 0) {
						if (coupon.getCurrency() != null) {
							NumberFormat nf;
							if (coupon.getCurrency().equals("USD"))
								nf = NumberFormat.getCurrencyInstance(Locale.US);
							else if (coupon.getCurrency().equals("GBP"))
								nf = NumberFormat.getCurrencyInstance(Locale.UK);
							else if (coupon.getCurrency().equals("EUR"))
								nf = NumberFormat.getCurrencyInstance(Locale.GERMANY);
							else nf = NumberFormat.getCurrencyInstance(new Locale("", "CH"));
							nf.setMaximumFractionDigits(0);		
							descriptionDiscount = nf.format(coupon.getAmount());
						}				
					} else if (coupon.getDiscountPercentage() == 100) {
						descriptionDiscount = getString(R.string.free);
					} else {
						descriptionDiscount = coupon.getDiscountPercentage() + "%";
					}
					
					DatabaseHelper db = DatabaseHelper.getInstance(CouponDetailActivity.this);
					// The used flag is written to the database and to the object, so both this
					// screen and the caller see the change.
					db.setCouponUsed(coupon.getIdCoupon());
					coupon.setDiscountUsed(true);
					needUpdatePreviousActivity = true;
					
					String android_id = Settings.Secure.getString(getBaseContext().getContentResolver(),
			                Settings.Secure.ANDROID_ID); 
					JStatObject obj = new JStatObject(android_id);
					// Stat type 3 records that the discount was used.
					obj.addStat(coupon.getClass().getSimpleName().toLowerCase(), coupon.getIdCoupon(), new Date(), 3);
					new JSONStatSender(db).execute(obj.toJsonObject());
					
					Map<String, String> articleParams = new HashMap<>();
					articleParams.put("Coupon_ID", Integer.toString(coupon.getIdCoupon()));
					articleParams.put("Coupon_Name", coupon.getName());
					
					FlurryAgent.logEvent("Discount_Used", articleParams, true);
					
					Intent myIntent = new Intent(CouponDetailActivity.this, DiscountCodeActivity.class);
			        myIntent.putExtra("EXTRA_TITLE", coupon.getVenueName());
			        myIntent.putExtra("EXTRA_DESCRIPTION", descriptionDiscount);
			        // Only limited coupons that the user has obtained carry a personal number for
			        // the code screen.
			        if (coupon.getPersonalCNumber() != 0)
			        	myIntent.putExtra("EXTRA_PERSONAL_C_NUMBER", coupon.getPersonalCNumber());
			        startActivity(myIntent);
				}
			})
			.setIcon(R.drawable.ic_launcher)
			.show();
			
			}
	}

	/**
	 * Opens the Discount activity when the "Coupon use" button is clicked
	 * @param v Current view
	 */
	public void openDiscountActivity(View v) {
		// Unlimited coupons, and limited ones the user already holds, go straight to the use
		// dialog. Otherwise a personal number must be obtained first.
		if (coupon.getLimit() != 0) {
			if (coupon.getPersonalCNumber() != 0) {
				openAlertForDiscount();
			} else {
				if (!coupon.getCodeRequired()) {
					// Without a code requirement, electronic coupons are requested from the server
					// at once. Other coupons go through RegistrationActivity with request code 1,
					// handled in onActivityResult.
					if (coupon.getElectronic()) {
						needUpdatePreviousActivity = true;
						Map<String, String> articleParams = new HashMap<>();
						articleParams.put("Coupon_ID", Integer.toString(coupon.getIdCoupon()));
						articleParams.put("Coupon_Name", coupon.getName());
						
						FlurryAgent.logEvent("Coupon_Limited_Requested", articleParams, true);
						new GetLimitedCoupon().execute();
					} else {
						Intent myIntent = new Intent(this, RegistrationActivity.class);
						myIntent.putExtra("COUPON_ID", coupon.getIdCoupon());
						myIntent.putExtra("COUPON_SOLDOUT_VALUE", coupon.getLimit());
						myIntent.putExtra("COUPON_NAME", coupon.getName());
						startActivityForResult(myIntent, 1);
					}
				} else {
					// We ask for the code if necessary
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
				    builder.setTitle(R.string.code_required);
				    builder.setMessage(R.string.code_required_description_coupon);
				    // The text entered is sent to JSONCodeChecker under the type "Coupon". Its
				    // outcome arrives in onCodeTaskComplete, which continues with the same
				    // request-or-register choice.
				    final EditText input = new EditText(this);

				    builder.setView(input);

				    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() { 
				        @Override
				        public void onClick(DialogInterface dialog, int which) {
					        String codeString = input.getText().toString();
			            			 
			            	new JSONCodeChecker(CouponDetailActivity.this, CouponDetailActivity.this, codeString, "Coupon", coupon.getIdCoupon()).execute();  
			            			 
			            	dialog.cancel();
				        }
				    });
				    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, int which) {
				        	dialog.cancel();
				        }
				    });

				    AlertDialog d = builder.create();
				    // Opens the soft keyboard together with the dialog, so the code field can be
				    // typed into at once.
				    d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				    d.show();
				}  
			}
		} else {
			openAlertForDiscount();
		}
		
		
	}
	
	@Override
    public void finish() {
		// Without the flag no result is set, so the caller receives the default RESULT_CANCELED.
		if (needUpdatePreviousActivity) {
			Intent returnIntent = new Intent();
	    	setResult(RESULT_OK, returnIntent);
		}
    	super.finish();
    }	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		System.out.println("onActivityResult");
		// After a successful registration the coupon is reloaded from the database, because the
		// registration stored the personal number there rather than in this object. Storing the
		// number also marked it a favourite there, so the flag from before is kept for the check
		// below.
		if (requestCode == 1) {
			// Request code 1 is the registration started from openDiscountActivity or
			// onCodeTaskComplete. Cancelled or failed registrations change nothing here.
			if(resultCode == RESULT_OK){   
				// If coming from register we show the Facebook alert
		        DatabaseHelper db = DatabaseHelper.getInstance(this);
		        boolean favorite = coupon.isFavorite();
		        coupon = db.getCoupon(couponID);
		        coupon.setFavorite(favorite);
				needUpdatePreviousActivity = true;
		        // Refreshes the limit label and button from the reloaded data before the prompts
		        // below appear.
		        updateView();

		    	// A zero personal number means registration didn't yield a coupon, so no favorite,
		    	// prompt or toast follows.
		    	if (coupon.getPersonalCNumber() != 0) {
		    		// We add a code to the favorite just if the user has a code
		    		if (!coupon.isFavorite()) addOrRemoveFavoriteCoupon(false);
		    		askForShare();
		    		Toast.makeText(getApplicationContext(), getString(R.string.registration_completed) + ", " + getString(R.string.coupon_limited_obtained) + " " + coupon.getPersonalCNumber(), Toast.LENGTH_LONG).show();
		       	}
		    
		    }
			
		}
	}
	
	/**
	 * Called when the data download ends; goes back if the coupon is still not available
	 */
	@Override
	public void onDownloaderTaskComplete() {
		// Reloads by the same id. If the coupon is still missing after the download, the screen
		// closes through onBackPressed, which also reports the refresh flag set in onCreate.
		DatabaseHelper db = DatabaseHelper.getInstance(this);
		coupon = db.getCoupon(couponID);
		if (coupon == null) {
			onBackPressed();
		} else {
			updateView();
		}
	}
	
	/**
	 * Asks the server for a personal number for a limited coupon. The integer result means 0
	 * obtained, -1 sold out, -2 offline, -3 missing or unparsable "result", and -4 no response.
	 * The coupon and the database are updated on the background thread, and onPostExecute
	 * refreshes the screen and shows the matching message.
	 */
	private class GetLimitedCoupon extends AsyncTask<Void, Void, Integer> {
	  	 
	      /**
	       * Before starting background thread Show Progress Dialog
	       * */
	      @Override
	      protected void onPreExecute() {
	          super.onPreExecute();
	          pDialog = new ProgressDialog(CouponDetailActivity.this);
	          pDialog.setMessage(getString(R.string.requesting_coupon));
	          // Not cancelable, so the user can't start another action while the request runs.
	          pDialog.setCancelable(false);
	          pDialog.show();
	           
	      }
	 
	      /**
	       * Check if there is connection available
	       */
	      public boolean isOnline() {
	    	    ConnectivityManager cm =
	    	        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    	    // A connection counts only when network info exists and reports both available and
	    	    // connected.
	    	    if (netInfo != null && netInfo.isAvailable() && netInfo.isConnected())
	    	    	return true;
	    	    return false;
	    	}
	       
	      /**
	       * getting JSON string from URL
	       * */
	      @Override
	      protected Integer doInBackground(Void... arg0) {
	          
	    	  if (isOnline()) {
		    	  // getting JSON string from URL
	    		  JSONDownloader downloader = new JSONDownloader();
	    		  JSONObject json = null;
	    		  // The request path has the coupon id and app id. The URI-encoded access code is
	    		  // added as a last segment only when one was accepted.
	    		  if (code == null || code.isEmpty()) 
	    			  json = downloader.getJSONFromUrl(Global.HTTP_SERVER + "/w-s5/request-limited-coupon/id/" + coupon.getIdCoupon() + "/app_id/" + Global.APP_ID);
	    		  else 
	    			  json = downloader.getJSONFromUrl(Global.HTTP_SERVER + "/w-s5/request-limited-coupon/id/" + coupon.getIdCoupon() + "/app_id/" + Global.APP_ID + "/code/" + Uri.encode(code));
		    	  
		          if (json != null) {
				      try {
				    	  System.out.print("result coupon: " + json.toString());
				    	  DatabaseHelper db = DatabaseHelper.getInstance(CouponDetailActivity.this);
				    	  
				    	  if (json.has("result")) {
				    		  // A "soldout" result, in any letter case, sets the counter to the
				    		  // limit in memory and in the database, so updateView then shows sold
				    		  // out and hides the button.
				    		  if (json.get("result").toString().equalsIgnoreCase("soldout")) {
				    			  // It means the coupon is sold out
				    			  coupon.setLimitCounter(coupon.getLimit());
				    			  db.setLimitedCouponSoldout(coupon.getIdCoupon(), coupon.getLimit());
				    			  return -1;
				    			  
				    		  } else {
				    			  // The coupon was obtained, we store its personal number
				    			  int pCNumber = Integer.valueOf(json.get("limit").toString());
				    			  coupon.setPersonalCNumber(pCNumber);
				    			  db.setPersonalCouponNumber(coupon.getIdCoupon(), pCNumber);
				    			  return 0;
				    		  }
				    	  } else {
				    		  // A response without a "result" key is treated like a parse error.
				    		  return -3;
				    	  }
		            
				      } catch (JSONException e) {
				    	  e.printStackTrace();
				    	  return -3;
				      }
		          } else {
		        	  return -4;
		          }
		      
	    	  } else {
	    		  return -2;
	    	  }
	    }
	 
	      	@Override
	      	protected void onPostExecute(Integer result) {
	      		super.onPostExecute(result);
	      		if (pDialog.isShowing())
	      			pDialog.dismiss();
	         
	      		// Runs for every outcome, so the label and button match any sold-out or personal
	      		// number change first.
	      		updateView();
	         
	      		if (result == 0) {
	      			// We add a code to the favorite just if the user has a code
	      			if (!coupon.isFavorite()) addOrRemoveFavoriteCoupon(false);
	      			askForShare();
	      			needUpdatePreviousActivity = true;
	       
	      			Toast.makeText(getApplicationContext(), getString(R.string.registration_completed) + ", " + getString(R.string.coupon_limited_obtained) + " " + coupon.getPersonalCNumber(), Toast.LENGTH_LONG).show();
	      		} if (result == -1) {

	      			new AlertDialog.Builder(CouponDetailActivity.this)
	      			.setTitle(R.string.sold_out)
	      			.setMessage(R.string.sorry_coupon_soldout)
	                .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {       
	                    public void onClick(DialogInterface dialog, int which) {}
	                })
	                .setIcon(R.drawable.ic_launcher)
	                .show();
	      		} else if (result == -2) {
		      		new AlertDialog.Builder(CouponDetailActivity.this)
	                .setTitle(R.string.no_internet_connection)
	                .setMessage(R.string.no_internet_connection_descriptio_coupon_limited)
	                .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {       
	                    public void onClick(DialogInterface dialog, int which) {}
	                })
	                .setIcon(R.drawable.ic_launcher)
	                .show();
	      		} else if (result == -3 || result == -4) {
		      		new AlertDialog.Builder(CouponDetailActivity.this)
	                .setTitle(R.string.unknown_error)
	                .setMessage(R.string.unknown_error_description)
	                .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {       
	                    public void onClick(DialogInterface dialog, int which) {}
	                })
	                .setIcon(R.drawable.ic_launcher)
	                .show();
	      		}
	    }
	 
	}

	@Override
	public void onCodeTaskComplete(int result, String code) {
		if (result == 0) {
			if (coupon.getElectronic()) {
				this.code = code;
				new GetLimitedCoupon().execute();
			} else {
				Intent myIntent = new Intent(this, RegistrationActivity.class);
				myIntent.putExtra("COUPON_ID", coupon.getIdCoupon());
				myIntent.putExtra("COUPON_SOLDOUT_VALUE", coupon.getLimit());
				myIntent.putExtra("COUPON_NAME", coupon.getName());
				myIntent.putExtra("CODE", code);
				startActivityForResult(myIntent, 1);
			}
		}
	}
}

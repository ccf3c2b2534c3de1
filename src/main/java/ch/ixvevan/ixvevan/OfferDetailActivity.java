/*
 * Shows one offer, found by the "OFFER_ID" extra in the local database. If the offer is not stored
 * locally, a DownloaderData task runs, and onDownloaderTaskComplete reads the database again. If
 * the offer is still missing, the activity leaves. updateView fills the views and marks the offer
 * viewed. The options menu can be built before or after the offer is available, so
 * onCreateOptionsMenu and updateView both call updateMenuIcons, which keeps the actions disabled
 * while the offer is null. Toggling a favorite or using the discount writes to the database, sends
 * a stat through JSONStatSender and logs a FlurryAgent event. finish reports RESULT_OK when a
 * download happened or the offer was first marked viewed, so the launching list reloads.
 */
package ch.ixvevan.ixvevan;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ch.ixvevan.database.DatabaseHelper;
import ch.ixvevan.database.Offer;
import ch.ixvevan.global.Global;
import ch.ixvevan.json.DownloaderAsyncTaskCompleteListener;
import ch.ixvevan.json.DownloaderData;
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

import org.json.JSONObject;

/**
 * An activity showing the details of an offer. If the offer is not in the
 * local database yet, the data is downloaded first.
 */
public class OfferDetailActivity extends ActionBarActivity
    implements DownloaderAsyncTaskCompleteListener{


    /**
     * Taken from the extra, with -1 when it is absent. It is the key for both the first database
     * read and the read after the download.
     */
    private int offerID;
    /**
     * Stays null until the offer is found locally or downloaded. updateView and every menu action
     * read it directly; only updateMenuIcons handles the null case.
     */
    private Offer offer;
    /**
     * Set to true only at the download start and at the first viewed marking. finish turns it into
     * RESULT_OK.
     */
    private boolean needUpdatePreviousActivity;

    // Share button member.
    private ShareActionProvider mShareActionProvider;

    /**
     * Kept from onCreateOptionsMenu so that updateView can refresh the icons when the offer
     * arrives after the menu was built.
     */
    private Menu menu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offer_detail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        needUpdatePreviousActivity = false;

        // Get Offer Object details:
        DatabaseHelper db = DatabaseHelper.getInstance(this);
        offerID = this.getIntent().getExtras().getInt("OFFER_ID", -1);

        offer = db.getOffer(offerID);


        // The title starts blank. Only the download path later replaces it with the venue name.
        setTitle("");

        if(offer == null){
            // Download data ...
            DownloaderData task = new DownloaderData(this, (DownloaderAsyncTaskCompleteListener) this);
            task.execute();

            // A downloaded offer is new to the local database, so the caller is asked to reload
            // even if the user only looks at it.
            needUpdatePreviousActivity = true;

        }else{
            // Call Update view
            updateView();
        }
    }

    /**
     * Update contens of view
     * @pre the offer must not be null
     */
    private void updateView(){
        ImageView imageDetail = (ImageView) findViewById(R.id.image_offer_detail);

        TextView title = (TextView) findViewById(R.id.text_title);
        TextView expDate = (TextView) findViewById(R.id.text_expire_date);
        
        TextView price = (TextView) findViewById(R.id.text_price);
        TextView discPrice = (TextView) findViewById(R.id.text_disc_price);

        TextView description = (TextView) findViewById(R.id.text_description);
        TextView locationDescription = (TextView) findViewById(R.id.text_location_description);


        // Example: an expiry on 3 March at 14:05 shows as the "until" string, a space, then
        // 2016-03-03 14:05:00 for that year; the pattern is numeric, so the format does not change
        // with the device language.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault() );
        NumberFormat nf;

        // Maps the currency code to a formatting locale: USD to the US locale, GBP to the UK
        // locale and EUR to the German locale. Any other code is formatted with a locale that has
        // no language and the country CH. The same mapping is repeated in openDiscountActivity and
        // createShareIntent.
        if(offer.getCurrency().equals("USD")){
            // I know, it's not beautifull.
            nf = NumberFormat.getCurrencyInstance(Locale.US);
        }else if(offer.getCurrency().equals("GBP")){
            nf = NumberFormat.getCurrencyInstance(Locale.UK);
        }else if(offer.getCurrency().equals("EUR")){
            nf = NumberFormat.getCurrencyInstance(Locale.GERMANY);
        }else{
            nf = NumberFormat.getCurrencyInstance(new Locale("","CH"));
        }

        if(imageDetail != null){
            // Example: user id 7 and image name "a.jpg" give the server base followed by
            // /uploads/7/offers/640x426/a.jpg. createShareIntent builds the same URL.
            String url = String.format("%s/uploads/%d/offers/640x426/%s", Global.HTTP_SERVER, offer.getIdUser(), offer.getImageURL());
            Picasso
                    .with(this)
                .load(url)
                    .placeholder(R.drawable.placeholder_detail)
                .into(imageDetail);
        }


        if(title != null){
            title.setText(offer.getName());
        }

        if(description != null){
            description.setText(offer.getDescription());
        }

        if(locationDescription != null){
            locationDescription.setText(offer.getLocationDescription());
        }

        if(expDate != null){
            expDate.setText(this.getString(R.string.until) + " " + sdf.format(offer.getExpireDate()));

        }

        if(price != null){
            price.setText(nf.format(offer.getPrice()));
            // The original price is struck through and shown beside the discounted one.
            price.setPaintFlags(price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            // Example: a price of 20 and a discounted price of 15 show both amounts, with 20
            // struck through. When both are 15, only the discounted amount stays visible.
            if(offer.getPrice() == offer.getDiscPrice()){
                price.setVisibility(View.GONE);
            }else{
                price.setVisibility(View.VISIBLE);
            }
        }

        if(discPrice != null){
            discPrice.setText(nf.format(offer.getDiscPrice()));
        }


        // On the download path the menu usually exists already, and its disabled actions are
        // enabled here.
        if(this.menu != null){
            // Init menu
            this.updateMenuIcons();
        }


        // The viewed flag is written only once per offer. That first write is what makes finish
        // report a change.
        if(!offer.isViewed()) {
            DatabaseHelper db = DatabaseHelper.getInstance(this);
            db.setOfferViewed(this.offerID);
            needUpdatePreviousActivity = true;
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.offer_detail, menu);
        this.menu = menu;

        // menu is assigned just above, so updateMenuIcons never runs on a null menu from here.
        this.updateMenuIcons();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean retValue;

        switch (item.getItemId()) {
            case android.R.id.home:
                // onBackPressed ends in finish, so the home button also delivers the result flag.
                this.onBackPressed();
                retValue = true;
                break;
            case R.id.action_position:
                // Open the position on the Map:
                openMap();

                retValue = true;
                break;
            case R.id.action_venue_profile:
                // Open the venue profil activity
                openVenueProfile();

                retValue = true;
                break;
            case R.id.action_favorite:
                addOrRemoveFavoriteOffer();

                retValue = true;
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
        }

        return retValue;
    }

    /**
     * Open a map app and search for the position of the offer
     */
    private void openMap(){
        // Example: latitude 46.2 and longitude 6.1 give geo:46.2,6.1?q=46.2%2C6.1, because
        // Uri.encode escapes the comma in the query.
        String uriBegin = "geo:" + offer.getLatitude() + "," + offer.getLongitude();
        String query = offer.getLatitude() + "," + offer.getLongitude();
        String encodedQuery = Uri.encode(query);
        String uriString = uriBegin + "?q=" + encodedQuery;

        Uri uri = Uri.parse(uriString);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(mapIntent);
    }

    /**
     * Open a new activity in order to show the venue profil
     */
    private void openVenueProfile(){
        Intent myIntent = new Intent(OfferDetailActivity.this, VenueProfile.class);
        myIntent.putExtra("EXTRA_TITLE", offer.getVenueName());
        myIntent.putExtra("VENUE_ID", offer.getIdVenue());
        OfferDetailActivity.this.startActivity(myIntent);
    }

    /**
     * Add or remove offer from the DB as a favorite offer
     */
    @SuppressLint("DefaultLocale")
    private void addOrRemoveFavoriteOffer(){
        DatabaseHelper db = DatabaseHelper.getInstance(this);

        // The database is updated first and then the in-memory flag, so updateMenuIcons at the end
        // shows the new state.
        if(offer.isFavorite()){
            // Remove from DB
            db.addOrRemoveFavoriteOffer(offer.getIdOffer(), false);

            offer.setFavorite(false);

            // Send "unmark as favorite": anonymous user

            // Get the Unique Device ID
            String android_id = Settings.Secure.getString(getBaseContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            // The stat is keyed by the device ANDROID_ID and the runtime class's simple name in
            // lower case, for example "offer" for an Offer. Removal sends code 2 and adding sends
            // code 1.
            JStatObject obj = new JStatObject(android_id);
            obj.addStat(offer.getClass().getSimpleName().toLowerCase(), offer.getIdOffer(), new Date(), 2);
            new JSONStatSender(db).execute(obj.toJsonObject());

            // Log event: Offer_Removed_Favorites
            Map<String, String> articleParams = new HashMap<>();
            articleParams.put("Offer_ID", Integer.toString(offer.getIdOffer()));
            articleParams.put("Offer_Name", offer.getName());

            //timed event will be logged
            FlurryAgent.logEvent("Offer_Removed_Favorites", articleParams, true);

            Toast.makeText(getApplicationContext(), R.string.offer_removed_favorite , Toast.LENGTH_LONG).show();
        }else{
            // Add in DB
            db.addOrRemoveFavoriteOffer(offer.getIdOffer(), true);
            offer.setFavorite(true);

            // Send "mark as favorite": anonymous user

            // Get the Unique Device ID
            String android_id = Settings.Secure.getString(getBaseContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            JStatObject obj = new JStatObject(android_id);
            obj.addStat(offer.getClass().getSimpleName().toLowerCase(), offer.getIdOffer(), new Date(), 1);
            new JSONStatSender(db).execute(obj.toJsonObject());


            // Log event: Offer_Added_Favorites
            Map<String, String> articleParams = new HashMap<>();
            articleParams.put("Offer_ID", Integer.toString(offer.getIdOffer()));
            articleParams.put("Offer_Name", offer.getName());

            //timed event will be logged
            FlurryAgent.logEvent("Offer_Added_Favorites", articleParams, true);

            Toast.makeText(getApplicationContext(), R.string.offer_added_favorite , Toast.LENGTH_LONG).show();

        }
        // Swaps the favorite icon and also rebuilds the share intent from the current offer.
        updateMenuIcons();
    }

    private void updateMenuIcons(){
        // Needs menu to be set. Every call site is reached only after onCreateOptionsMenu has
        // stored it.
        MenuItem favoriteMenuItem = menu.findItem(R.id.action_favorite);
        MenuItem positionMenuItem = menu.findItem(R.id.action_position);
        MenuItem venueMenuItem = menu.findItem(R.id.action_venue_profile);
        MenuItem shareMenuItem = menu.findItem(R.id.menu_share);


        // While the offer is still downloading, every action is disabled and the favorite icon
        // shows the "not favorite" state.
        if(offer == null){
            favoriteMenuItem.setIcon(R.drawable.ic_favorite_no);
            favoriteMenuItem.setEnabled(false);

            venueMenuItem.setEnabled(false);
            shareMenuItem.setEnabled(false);
            positionMenuItem.setEnabled(false);
        }else{
            if(offer.isFavorite()){
                favoriteMenuItem.setIcon(R.drawable.ic_favorites);
            }else{
                favoriteMenuItem.setIcon(R.drawable.ic_favorite_no);
            }

            favoriteMenuItem.setEnabled(true);
            venueMenuItem.setEnabled(true);
            shareMenuItem.setEnabled(true);
            positionMenuItem.setEnabled(true);

            // Set share intent information ...

            // Locate MenuItem with ShareActionProvider
            MenuItem shareItem = menu.findItem(R.id.menu_share);

            // Fetch and store ShareActionProvider
            mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareItem);

            this.setShareIntent(this.createShareIntent());
        }

    }

    @SuppressLint("DefaultLocale")
    public void openDiscountActivity(View v) {

        // If Discount Code is used already,  show warning.
        if(offer.isDiscountUsed()){
            // A discount already marked used only shows an information dialog with a close button
            // and does nothing else.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.discount_code_used)
                    .setMessage(R.string.discount_code_used_description)
                    .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setIcon(R.drawable.ic_launcher)
                    .show();
        }else{
            new AlertDialog.Builder(this)
                    .setTitle(R.string.show_coupon_code)
                    .setMessage(R.string.show_couopn_code_description)
                    .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setNegativeButton(R.string.open, new DialogInterface.OnClickListener() {
                        // The negative "open" button is what spends the discount. It marks the
                        // offer used in the database and in memory, sends stat code 3, logs the
                        // event and then opens the code screen.
                        public void onClick(DialogInterface dialog, int which) {
                            NumberFormat nf;

                            if (offer.getCurrency().equals("USD")) {
                                // I know, it's not beautifull.
                                nf = NumberFormat.getCurrencyInstance(Locale.US);
                            } else if (offer.getCurrency().equals("GBP")) {
                                nf = NumberFormat.getCurrencyInstance(Locale.UK);
                            } else if (offer.getCurrency().equals("EUR")) {
                                nf = NumberFormat.getCurrencyInstance(Locale.GERMANY);
                            } else {
                                nf = NumberFormat.getCurrencyInstance(new Locale("", "CH"));
                            }

                            DatabaseHelper db = DatabaseHelper.getInstance(OfferDetailActivity.this);
                            db.setOfferUsed(offer.getIdOffer());
                            offer.setDiscountUsed(true);

                            // Get the Unique Device ID
                            String android_id = Settings.Secure.getString(getBaseContext().getContentResolver(),
                                    Settings.Secure.ANDROID_ID);

                            JStatObject obj = new JStatObject(android_id);
                            obj.addStat(offer.getClass().getSimpleName().toLowerCase(), offer.getIdOffer(), new Date(), 3);
                            new JSONStatSender(db).execute(obj.toJsonObject());

                            // Flurry Event Analytics: on Discount Used. with params:  offerID, offer name

                            // Log event: Discount_Used
                            Map<String, String> articleParams = new HashMap<>();
                            articleParams.put("Offer_ID", Integer.toString(offer.getIdOffer()));
                            articleParams.put("Offer_Name", offer.getName());

                            //timed event will be logged
                            FlurryAgent.logEvent("Discount_Used", articleParams, true);

                            Intent myIntent = new Intent(
                                    OfferDetailActivity.this,
                                    DiscountCodeActivity.class
                            );
                            myIntent.putExtra("EXTRA_TITLE", offer.getVenueName());
                            // Example: an offer named "Pizza" with a discounted price of 9.5 in
                            // USD gives the description "Pizza $9.50".
                            myIntent.putExtra("EXTRA_DESCRIPTION", offer.getName() + " " + nf.format(offer.getDiscPrice()));
                            OfferDetailActivity.this.startActivity(myIntent);
                        }
                    })
                    .setIcon(R.drawable.ic_launcher)
                    .show();
        }
    }


    // Call to update the share intent
    private void setShareIntent(Intent shareIntent) {
        if (mShareActionProvider != null) {
            mShareActionProvider.setShareIntent(shareIntent);
        }
    }


    private Intent createShareIntent(){
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

        // The share intent attaches the remote image URL as its stream and does not download the
        // file.
        Uri imageUrl = Uri.parse(String.format("%s/uploads/%d/offers/640x426/%s", Global.HTTP_SERVER, offer.getIdUser(), offer.getImageURL()));


        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());

        NumberFormat nf;

        if(offer.getCurrency().equals("USD")){
            // I know, it's not beautifull.
            nf = NumberFormat.getCurrencyInstance(Locale.US);
        }else if(offer.getCurrency().equals("GBP")){
            nf = NumberFormat.getCurrencyInstance(Locale.UK);
        }else if(offer.getCurrency().equals("EUR")){
            nf = NumberFormat.getCurrencyInstance(Locale.GERMANY);
        }else{
            nf = NumberFormat.getCurrencyInstance(new Locale("","CH"));
        }


        shareIntent.setType("*/*");
        shareIntent
                .putExtra(Intent.EXTRA_STREAM,imageUrl);
        // Joins the resource strings with the venue, offer name, both prices and the expiry date.
        // The date uses the short format of the device locale, unlike the fixed pattern in
        // updateView.
        shareIntent
                .putExtra(
                        Intent.EXTRA_TEXT,
                        getString(R.string.share_name_offer) + offer.getVenueName() + " "
                        + offer.getName() + getString(R.string.share_offer_at)
                        + nf.format(offer.getDiscPrice()) + getString(R.string.share_offer_instead)
                        + nf.format(offer.getPrice()) + getString(R.string.share_until)
                        + dateFormat.format(offer.getExpireDate()));

        return shareIntent;
    }


    public void finish() {
        if ( needUpdatePreviousActivity ) {
            Intent returnIntent = new Intent();
            // The result must be set before super.finish so the launching activity receives it in
            // onActivityResult. If it is not set, the caller gets RESULT_CANCELED.
            setResult(RESULT_OK, returnIntent);
        }
        super.finish();
    };


    @Override
    public void onDownloaderTaskComplete() {
        // get the Offer api again

        DatabaseHelper db = DatabaseHelper.getInstance(this);
        // Reads the database again, because the task writes to the database rather than returning
        // the offer.
        offer = db.getOffer(offerID);

        // If the downloaded data still lacks this id, the activity leaves through onBackPressed.
        // finish then reports RESULT_OK, because the download already set the flag.
        if(offer == null){
            // does not exists ...
            this.onBackPressed();
        }else{
            // On this path the title becomes the venue name before the views are filled.
            setTitle(offer.getVenueName());
            updateView();
        }


    }
}

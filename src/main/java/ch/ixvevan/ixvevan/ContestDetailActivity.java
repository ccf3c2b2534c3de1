/*
 * Shows one contest, loaded from the local database by the CONTEST_ID extra, and lets the user
 * mark it as a favorite, open its map position or venue profile, share it and sign up. When the
 * contest is not stored yet, onCreate starts a download, and onDownloaderTaskComplete reloads it
 * from the database or leaves the screen if it is still missing. Signing up either asks for a
 * code, which is checked in the background and reported to onCodeTaskComplete, or goes straight to
 * the registration screen. Both routes come back through onActivityResult with request code 1. The
 * contest, menu and needUpdatePreviousActivity fields are shared by these callbacks, and finish
 * reports RESULT_OK whenever the caller's data may have changed.
 */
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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ch.ixvevan.database.Contest;
import ch.ixvevan.database.DatabaseHelper;
import ch.ixvevan.global.Global;
import ch.ixvevan.json.CodeAsyncTaskCompleteListener;
import ch.ixvevan.json.DownloaderAsyncTaskCompleteListener;
import ch.ixvevan.json.DownloaderData;
import ch.ixvevan.json.JSONCodeChecker;
import ch.ixvevan.json.JSONStatSender;
import ch.ixvevan.json.JStatObject;

import com.flurry.android.FlurryAgent;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ContestDetailActivity extends ActionBarActivity implements DownloaderAsyncTaskCompleteListener, CodeAsyncTaskCompleteListener{

    /**
     * Null until the contest is read from the database, and also after a download that did not
     * bring it; updateMenuIcons disables the actions that use it while it is null.
     */
    private Contest contest;
    /**
     * Set by onCreateOptionsMenu, so it may still be null when updateView first runs.
     */
    private Menu menu;
    private int contestID;
    /**
     * Taken from the share menu item each time updateMenuIcons runs with a contest, then given the
     * intent built by createShareIntent.
     */
    private ShareActionProvider mShareActionProvider;
    /**
     * Set when the contest had to be downloaded, was first marked viewed, or a registration
     * finished; finish then returns RESULT_OK.
     */
    private boolean needUpdatePreviousActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contest_detail);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        needUpdatePreviousActivity = false;
        DatabaseHelper db = DatabaseHelper.getInstance(this);
        // Falls back to -1 when the extra is absent.
        contestID = getIntent().getExtras().getInt("CONTEST_ID",-1);
        contest = db.getContest(contestID);
        this.setTitle("");
        // A contest missing from the database triggers a download that reports back to
        // onDownloaderTaskComplete, and the caller is flagged because new data arrives.
        if (contest == null) {
            new DownloaderData(this,this).execute();
            needUpdatePreviousActivity = true;
        } else
            updateView();
    }

    /**
     * Fills each view found in the layout from contest, so contest must be non-null here; a view
     * missing from the layout is skipped by its null check.
     */
    private void updateView() {
        ImageView imageDetail = (ImageView) findViewById(R.id.image_contest_detail);
        TextView title = (TextView) findViewById(R.id.text_title_contest);
        TextView date = (TextView) findViewById(R.id.text_date_contest);
        TextView contestRules = (TextView) findViewById(R.id.text_contest_rules_description);
        TextView sponsor = (TextView) findViewById(R.id.text_sponsor_contest);
        TextView contestDescription = (TextView) findViewById(R.id.text_description_contest);
        TextView prize = (TextView) findViewById(R.id.text_prize_contest);
        TextView webSite = (TextView) findViewById(R.id.text_web_site);
        Button registerButton = (Button) findViewById(R.id.button_register);
        TextView locationDescription = (TextView) findViewById(R.id.text_location_description);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        if (imageDetail != null) {
            // For user 12 and image name a.jpg this gives the server address followed by
            // /uploads/12/contests/640x426/a.jpg; createShareIntent builds the same address.
            String url = String.format("%s/uploads/%d/contests/640x426/%s", Global.HTTP_SERVER, contest.getIdUser(), contest.getImageURL());
            Picasso.with(this).load(url).placeholder(R.drawable.placeholder_detail).into(imageDetail);
        }

        if (title != null) {
            title.setText(contest.getName());
        }

        if (date != null) {
            date.setText(sdf.format(contest.getExpireDate()));
        }

        if (contestRules != null) {
            String infoWebSiteString = "\n" + getString(R.string.for_more_information) + " www.promoter.example/contest-rules";
            if (contest.getCodeRequired()) {
                String contestType = getString(R.string.contest_activable_by_code);
                String registration = getString(R.string.increase_winning);
                String registrationStatus;
                // The count of registrations picks the wording: 0 gives the not-registered text, 1
                // the singular form, and 3 gives the signed-up text, then 3, then the plural form.
                if (contest.getDiscountUsed() == 0)
                    registrationStatus = getString(R.string.not_yet_registered);
                else if (contest.getDiscountUsed() == 1)
                    registrationStatus = getString(R.string.you_signed_up) + " " + contest.getDiscountUsed() + " " + getString(R.string.number_time_singular);
                else
                    registrationStatus = getString(R.string.you_signed_up) + " " + contest.getDiscountUsed() + " " + getString(R.string.number_time_plural);


                contestRules.setText(contestType + "\n" + registrationStatus + "\n" + registration + infoWebSiteString);
            } else {
                // Without a code a contest can be entered only once, so any nonzero count
                // collapses to the short registered text.
                if (contest.getDiscountUsed() == 0){
                    String contestType = getString(R.string.contest_activable_without_code);
                    String registration = getString(R.string.you_can_register_only_once);
                    String registrationStatus = getString(R.string.not_yet_registered);
                    contestRules.setText(contestType + "\n" + registrationStatus + "\n" + registration + infoWebSiteString);
                }

                else{
                    contestRules.setText(getString(R.string.registered) + infoWebSiteString);
                }
            }


        }

        if (sponsor != null) {
            sponsor.setText(contest.getSponsor());
        }

        if (contestDescription != null) {
            contestDescription.setText(contest.getDescription());
        }

        if (prize != null) {
            prize.setText(contest.getPrize());
        }

        if (webSite != null) {
            webSite.setText(contest.getWebSite());
        }

        if (locationDescription != null)
            locationDescription.setText(contest.getLocationDescription());


        // When the menu comes later, onCreateOptionsMenu refreshes the icons itself.
        if (menu != null)
            updateMenuIcons();

        // Code contests stay open for repeated entries; other contests disable the button after
        // the first registration, which matches the rules text above.
        if (registerButton != null) {
            if (contest.getCodeRequired()) {
                registerButton.setEnabled(true);
            } else {
                if (contest.getDiscountUsed() != 0)
                    registerButton.setEnabled(false);
                else
                    registerButton.setEnabled(true);
            }
        }

        // The contest is marked viewed only once, and the caller is flagged so that finish reports
        // the change.
        if (!contest.isViewed()){
            DatabaseHelper db = DatabaseHelper.getInstance(this);
            db.setContestViewed(contestID);
            needUpdatePreviousActivity = true;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.contest_detail, menu);
        // Kept so that updateView and addOrRemoveFavoriteContest can change icons and enabled
        // states later.
        this.menu = menu;
        // The contest may still be downloading here, in which case updateMenuIcons disables every
        // action.
        updateMenuIcons();
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;
        switch (item.getItemId()) {
        case (android.R.id.home):
            // The up arrow behaves like back, so finish still sets the result for the caller.
            onBackPressed();
            break;
        case R.id.action_position:
            openMap();
            break;
        case R.id.action_venue_profile:
            openVenueProfile();
            break;
        case R.id.action_favorite:
            // Toggles rather than only adds; the menu action shows a toast, while the automatic
            // call after registration does not.
            addOrRemoveFavoriteContest(true);
            break;
        default:
            res =  super.onOptionsItemSelected(item);
            break;
        }
        return res;
    }

    private void openMap() {
        // For latitude 46.5 and longitude 6.6 the URI becomes geo:46.5,6.6?q=46.5%2C6.6, because
        // Uri.encode escapes the comma in the query.
        String uriBegin = "geo:" + contest.getLatitude() + "," + contest.getLongitude();
        String query = contest.getLatitude() + "," + contest.getLongitude();
        String encodedQuery = Uri.encode(query);
        String uriString = uriBegin + "?q=" + encodedQuery;
        Uri uri = Uri.parse(uriString);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(mapIntent);
    }

    private void openVenueProfile(){
        Intent myIntent = new Intent(this, VenueProfile.class);
        myIntent.putExtra("EXTRA_TITLE",contest.getVenueName());
        myIntent.putExtra("VENUE_ID", contest.getIdVenue());
        startActivity(myIntent);
    }


    /**
     * Flips the favorite flag in the database and in the contest object, sends a usage stat keyed
     * by the device's Android ID and the lowercase class name as a background task, logs an
     * analytics event and can show a toast. updateMenuIcons runs last so that the favorite icon
     * reflects the new state; this needs menu to be set already.
     */
    @SuppressLint("DefaultLocale")
    private void addOrRemoveFavoriteContest(boolean showToast) {
        DatabaseHelper db = DatabaseHelper.getInstance(this);
        if (contest.isFavorite()) {
            db.addOrRemoveFavoriteContest(contest.getIdContest(), false);
            contest.setFavorite(false);

            String android_id = Settings.Secure.getString(getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);

            JStatObject statObject = new JStatObject(android_id);
            statObject.addStat(contest.getClass().getSimpleName().toLowerCase(), contest.getIdContest(), new Date(), 2);
            new JSONStatSender(db).execute(statObject.toJsonObject());

            Map<String, String> articleParams = new HashMap<>();
            articleParams.put("Contest_ID", Integer.toString(contest.getIdContest()));
            articleParams.put("Contest_Name", contest.getName());
            FlurryAgent.logEvent("Contest_Removed_Favorites", articleParams, true);


            if (showToast)
                Toast.makeText(getApplicationContext(), R.string.contest_removed_favorite, Toast.LENGTH_LONG).show();

        } else {
            db.addOrRemoveFavoriteContest(contest.getIdContest(), true);
            contest.setFavorite(true);

            String android_id = Settings.Secure.getString(getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);

            JStatObject statObject = new JStatObject(android_id);
            statObject.addStat(contest.getClass().getSimpleName().toLowerCase(), contest.getIdContest(), new Date(), 1);
            new JSONStatSender(db).execute(statObject.toJsonObject());

            Map<String, String> articleParams = new HashMap<>();
            articleParams.put("Contest_ID", Integer.toString(contest.getIdContest()));
            articleParams.put("Contest_Name", contest.getName());
            FlurryAgent.logEvent("Contest_Added_Favorites", articleParams, true);

            if (showToast)
                Toast.makeText(getApplicationContext(), R.string.contest_added_favorite, Toast.LENGTH_LONG).show();
        }

        updateMenuIcons();
    }

    /**
     * Must run only after onCreateOptionsMenu has set menu. With no contest, every action is
     * disabled and the favorite icon shows as off; otherwise every action is enabled and the share
     * intent is rebuilt from the current data.
     */
    private void updateMenuIcons(){
        MenuItem favoriteMenuItem = menu.findItem(R.id.action_favorite);
        MenuItem positionMenuItem = menu.findItem(R.id.action_position);
        MenuItem venueMenuItem = menu.findItem(R.id.action_venue_profile);
        MenuItem shareMenuItem = menu.findItem(R.id.menu_share);

        if (contest == null) {
            favoriteMenuItem.setIcon(R.drawable.ic_favorite_no);
            favoriteMenuItem.setEnabled(false);
            venueMenuItem.setEnabled(false);
            positionMenuItem.setEnabled(false);
            shareMenuItem.setEnabled(false);
        } else {
            if (contest.isFavorite()) {
                favoriteMenuItem.setIcon(R.drawable.ic_favorites);
            }
            else
                favoriteMenuItem.setIcon(R.drawable.ic_favorite_no);
            favoriteMenuItem.setEnabled(true);
            positionMenuItem.setEnabled(true);
            venueMenuItem.setEnabled(true);
            shareMenuItem.setEnabled(true);

            MenuItem shareProviderItem = menu.findItem(R.id.menu_share);
            mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareProviderItem);
            setShareIntent(createShareIntent());
        }
    }

    private void setShareIntent(Intent shareIntent) {
        // MenuItemCompat returns null when the item has no action provider, and sharing is then
        // left untouched.
        if (mShareActionProvider != null) {
            mShareActionProvider.setShareIntent(shareIntent);
        }
    }

    private Intent createShareIntent() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        Uri imageUrl = Uri.parse(String.format("%s/uploads/%d/contests/640x426/%s", Global.HTTP_SERVER, contest.getIdUser(), contest.getImageURL()));
        DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT,Locale.getDefault());

        shareIntent.setType("*/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM , imageUrl);
        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_name_contest) + contest.getSponsor() + " "
                + contest.getPrize() + getString(R.string.share_until) + df.format(contest.getExpireDate()));
        return shareIntent;
    }

    /**
     * Takes a View in the way a click handler does. Code contests prompt for a code with the
     * keyboard shown at once and pass it to JSONCodeChecker, whose answer arrives in
     * onCodeTaskComplete; other contests open RegistrationActivity directly with request code 1.
     */
    @SuppressLint("DefaultLocale")
    public void signUpContest(View v){


        if (contest.getCodeRequired()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.code_required);
            builder.setMessage(R.string.code_required_description_contest);

            final EditText input = new EditText(this);
            builder.setView(input);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    String codeString = input.getText().toString();
                    // This activity serves as both context and listener, and the dialog closes
                    // without waiting for the check to finish.
                    new JSONCodeChecker(ContestDetailActivity.this, ContestDetailActivity.this, codeString, "Contest", contest.getIdContest()).execute();
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            AlertDialog alertDialog = builder.create();
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            alertDialog.show();
        } else {
            Intent myIntent = new Intent(this, RegistrationActivity.class);
            myIntent.putExtra("CONTEST_ID", contest.getIdContest());
            myIntent.putExtra("CONTEST_NAME", contest.getName());
            startActivityForResult(myIntent, 1);
        }

    }


    @Override
    public void finish() {
        // The result has to be set before super.finish for the caller to receive it; without the
        // flag the caller gets the default result.
        if (needUpdatePreviousActivity){
            Intent returnIntent = new Intent();
            this.setResult(RESULT_OK, returnIntent);
        }
        super.finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        System.out.println("onActivityResult");
        // After a successful registration the contest is reloaded so that the count, the rules
        // text and the button reflect it.
        if(requestCode==1 && resultCode==RESULT_OK)
        {

            DatabaseHelper db = DatabaseHelper.getInstance(this);
            contest = db.getContest(contestID);
            updateView();
            needUpdatePreviousActivity = true;
            System.out.println("Result Ok!");
            Toast.makeText(getApplicationContext(), R.string.registration_completed, Toast.LENGTH_LONG).show();

            // The toggle is called only when the contest is not a favorite, because on a favorite
            // it would remove it.
            if (!contest.isFavorite()){
                addOrRemoveFavoriteContest(false);
            }
        }
    }

    @Override
    public void onDownloaderTaskComplete() {
        DatabaseHelper db = DatabaseHelper.getInstance(this);
        contest = db.getContest(contestID);
        // A download that still lacks the contest closes the screen, since there is nothing to
        // show.
        if (contest == null){
            onBackPressed();
        } else
            updateView();
    }

    @Override
    public void onCodeTaskComplete(int result, String code) {
        // Only result 0 goes on, and the accepted code is forwarded to registration under request
        // code 1; any other result does nothing here.
        if (result == 0) {
            Intent myIntent = new Intent(this,RegistrationActivity.class);
            myIntent.putExtra("CONTEST_ID",contest.getIdContest());
            myIntent.putExtra("CONTEST_NAME",contest.getName());
            myIntent.putExtra("CODE",code);
            startActivityForResult(myIntent, 1);
        }
    }
}

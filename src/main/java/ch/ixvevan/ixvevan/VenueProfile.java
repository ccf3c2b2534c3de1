/*
 * Shows one venue and lets the user act on its details. onCreate binds the items list to a
 * HelpItemAdapter, then either loads the venue from the database and calls updateView, or starts
 * DownloaderData and waits for onDownloaderTaskComplete. updateView rebuilds items from venue and
 * refreshes the list, and openRow turns a tapped row into an intent according to its type. The
 * options menu can be created before or after the venue is available, so updateView and
 * onCreateOptionsMenu both refresh the favourite icon, and updateMenuIcons checks venue for null.
 */
package ch.ixvevan.ixvevan;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ch.ixvevan.database.DatabaseHelper;
import ch.ixvevan.database.Venue;
import ch.ixvevan.global.DomainServerUtility;
import ch.ixvevan.global.Global;
import ch.ixvevan.json.DownloaderAsyncTaskCompleteListener;
import ch.ixvevan.json.DownloaderData;
import ch.ixvevan.json.JSONStatSender;
import ch.ixvevan.json.JStatObject;
import ch.ixvevan.listview.HelpItemAdapter;
import ch.ixvevan.listview.ILItem;
import ch.ixvevan.listview.VenueProfileItem;

import com.flurry.android.FlurryAgent;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows the venue given by the VENUE_ID extra: its icon, description and one row for each detail
 * it has, which acts when tapped, plus a row to its items. The options menu makes it a favourite
 * store. A venue missing from the database is downloaded first.
 */
public class VenueProfile extends ActionBarActivity implements DownloaderAsyncTaskCompleteListener {

    // VenueProfileItem types, one for each way a row acts.
    private static final int TYPE_ADDRESS = 0;
    private static final int TYPE_PHONE = 1;
    private static final int TYPE_EMAIL = 2;
    private static final int TYPE_LINK = 3;
    /**
     * openRow handles this type in its default branch.
     */
    private static final int TYPE_ITEMS = 4;

    /**
     * -1 when the VENUE_ID extra is missing.
     */
    private int venueID;
    private Venue venue;
    /**
     * Null until onCreateOptionsMenu runs, which is why updateView checks it.
     */
    private Menu menu;
    /**
     * The adapter is given this same list, so updateView changes it in place and then calls
     * notifyDataSetChanged.
     */
    private ArrayList<ILItem> items = new ArrayList<ILItem>();
    private HelpItemAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_venue_profile);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        venueID = extras.getInt("VENUE_ID", -1);
        setTitle(extras.getString("EXTRA_TITLE", ""));

        ListView list = (ListView) findViewById(android.R.id.list);
        adapter = new HelpItemAdapter(this, items);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes items directly; the cast holds because only VenueProfileItem
                // rows are ever added to items.
                openRow((VenueProfileItem) items.get(position));
            }
        });

        // When the venue is not in the database, the list stays empty until the download
        // completes.
        venue = DatabaseHelper.getInstance(this).getVenue(venueID);
        if (venue == null)
            new DownloaderData(this, this).execute();
        else
            updateView();
    }

    private void updateView() {
        // The venue name is used only when no EXTRA_TITLE was given, because the extra defaults to
        // "".
        if (getTitle().length() == 0)
            setTitle(venue.getName());

        ImageView icon = (ImageView) findViewById(R.id.image_venue_icon);
        // ICON_IMAGE_FORMAT is filled with the server, the venue's user id and its icon name; the
        // placeholder shows until Picasso finishes loading.
        String url = String.format(DomainServerUtility.ICON_IMAGE_FORMAT, Global.HTTP_SERVER, venue.getUserID(), venue.getIconURL());
        Picasso.with(this).load(url).placeholder(R.drawable.placeholdericon).into(icon);
        ((TextView) findViewById(R.id.text_description)).setText(venue.getDescription());

        // Clearing first keeps a second updateView, after the download, from duplicating rows.
        items.clear();
        // The address row is always added, unlike the rows that go through addRow.
        items.add(new VenueProfileItem(venue.getCompleteAddress(), TYPE_ADDRESS));
        addRow(venue.getPhone(), TYPE_PHONE);
        addRow(venue.getEmail(), TYPE_EMAIL);
        addRow(venue.getWebsite(), TYPE_LINK);
        addRow(venue.getFacebook(), TYPE_LINK);
        addRow(venue.getTwitter(), TYPE_LINK);
        // The row to the venue's items always comes last.
        items.add(new VenueProfileItem(getString(R.string.items), TYPE_ITEMS));
        adapter.notifyDataSetChanged();

        if (menu != null)
            updateMenuIcons();
    }

    /**
     * Adds a row only for a detail the venue has.
     */
    private void addRow(String value, int type) {
        // The literal text "null" counts as missing, just like null or "".
        if (value != null && !value.isEmpty() && !value.equals("null"))
            items.add(new VenueProfileItem(value, type));
    }

    private void openRow(VenueProfileItem row) {
        Intent intent;
        switch (row.type) {
            case TYPE_ADDRESS:
                // For latitude 46.0 and longitude 8.95 this builds geo:46.0,8.95?q=46.0%2C8.95,
                // because Uri.encode escapes the comma.
                String query = venue.getLatitude() + "," + venue.getLongitude();
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + query + "?q=" + Uri.encode(query)));
                break;
            case TYPE_PHONE:
                intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + row.title));
                break;
            case TYPE_EMAIL:
                intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + row.title));
                break;
            case TYPE_LINK:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(row.title.startsWith("http") ? row.title : "http://" + row.title));
                break;
            default:
                intent = new Intent(this, ItemsListActivity.class);
                intent.putExtra("EXTRA_TITLE", venue.getName());
                intent.putExtra("VENUE_ID", venueID);
                break;
        }
        try {
            startActivity(intent);
        } catch (android.content.ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.venue_profile, menu);
        this.menu = menu;
        updateMenuIcons();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_favorite:
                addOrRemoveFavoriteVenue();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Toggles the favourite store as the detail screens toggle their items: database, object,
     * statistic (1 added, 2 removed), Flurry event, toast and icon.
     */
    @SuppressLint("DefaultLocale")
    private void addOrRemoveFavoriteVenue() {
        DatabaseHelper db = DatabaseHelper.getInstance(this);
        // favorite holds the new state, the opposite of the current one.
        boolean favorite = !venue.isFavorite();
        db.addOrRemoveFavoriteVenue(venueID, favorite);
        venue.setFavorite(favorite);

        String android_id = Settings.Secure.getString(getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        JStatObject obj = new JStatObject(android_id);
        // The stat type is the venue class's simple name in lower case, and its action is 1 when
        // added or 2 when removed.
        obj.addStat(venue.getClass().getSimpleName().toLowerCase(), venueID, new Date(), favorite ? 1 : 2);
        new JSONStatSender(db).execute(obj.toJsonObject());

        Map<String, String> articleParams = new HashMap<String, String>();
        articleParams.put("Venue_ID", Integer.toString(venueID));
        articleParams.put("Venue_Name", venue.getName());
        FlurryAgent.logEvent(favorite ? "Venue_Added_Favorites" : "Venue_Removed_Favorites", articleParams, true);

        Toast.makeText(getApplicationContext(), favorite ? R.string.venue_added_favorite : R.string.venue_removed_favorite, Toast.LENGTH_LONG).show();
        updateMenuIcons();
    }

    private void updateMenuIcons() {
        MenuItem favoriteMenuItem = menu.findItem(R.id.action_favorite);
        // The item is disabled while venue is null, so the toggle, which dereferences venue,
        // cannot be chosen before the venue is loaded.
        favoriteMenuItem.setEnabled(venue != null);
        favoriteMenuItem.setIcon(venue != null && venue.isFavorite() ? R.drawable.ic_favorites : R.drawable.ic_favorite_no);
    }

    @Override
    public void onDownloaderTaskComplete() {
        // Reloads from the database, which the download has just updated.
        venue = DatabaseHelper.getInstance(this).getVenue(venueID);
        // Still unknown after downloading, so there is nothing to show.
        if (venue == null)
            onBackPressed();
        else
            updateView();
    }
}

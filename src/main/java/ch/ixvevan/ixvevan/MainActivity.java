package ch.ixvevan.ixvevan;

import android.Manifest;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import ch.ixvevan.json.DownloaderAsyncTaskCompleteListener;
import ch.ixvevan.json.DownloaderData;

/**
 * The start screen. It shows the featured list, syncs the database at launch and shows the current
 * section again once the sync completes. The options menu reaches every section, in the order of
 * the "sections" array: the eight lists of FeaturedFragment (index 0 to 7), around me, favorites,
 * help and support.
 */
public class MainActivity extends ActionBarActivity implements DownloaderAsyncTaskCompleteListener {

    private int section;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // AroundMeFragment asks for location updates, which need the permission at run time.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 0);

        showSection(0);
        new DownloaderData(this, this).execute();
    }

    private void showSection(int section) {
        this.section = section;
        Fragment fragment;
        if (section < 8)
            fragment = FeaturedFragment.newInstance(section);
        else if (section == 8)
            fragment = new AroundMeFragment();
        else if (section == 9)
            fragment = new FavoritesFragment();
        else
            fragment = new HelpSupportFragment();
        setTitle(getResources().getStringArray(R.array.sections)[section]);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        String[] sections = getResources().getStringArray(R.array.sections);
        for (int i = 0; i < sections.length; i++)
            menu.add(Menu.NONE, i, i, sections[i]);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        showSection(item.getItemId());
        return true;
    }

    @Override
    public void onDownloaderTaskComplete() {
        showSection(section);
    }
}

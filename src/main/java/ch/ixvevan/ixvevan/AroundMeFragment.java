/*
 * Hosts a one-page pager whose list page is built from the device's current position, and keeps
 * that position fresh while the screen is visible. On view creation and on resume it checks which
 * location providers are on, registers itself for updates and takes any last known fix; on pause
 * it unregisters. Each new fix is stored in shared fields and then notifyDataSetChanged is called,
 * which makes the inner adapter drop the page and build a new one. The adapter reads the outer
 * fields directly, so each page gets whatever startLocationServices or onLocationChanged stored
 * last.
 */
package ch.ixvevan.ixvevan;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class AroundMeFragment extends Fragment implements LocationListener {

    SectionsPagerAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;

    /**
     * Zero until a fix arrives; getItem passes these on only while locationDefined is true.
     */
    private double latitude = 0;
    private double longitude = 0;

    private LocationManager locationManager;
    private boolean isGPSEnabled = false;
    private boolean isNetworkEnabled = false;
    /**
     * Set once any fix has been stored and never reset in this class, so a fix survives later
     * pause and resume cycles.
     */
    private boolean locationDefined = false;
    /**
     * Recomputed on every startLocationServices call: true when either the GPS or the network
     * provider is on.
     */
    private boolean locationServiceEnabled = false;


    // The minimum distance to change Updates in meters
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;
    // The minimum time between updates in milliseconds
    private static final long MIN_TIME_BW_UPDATES = 1000 * 60;
    /**
     * Last fix received; besides supplying coordinates, a non-null value stops
     * startLocationServices from registering for GPS.
     */
    Location location;



    public AroundMeFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_around_me, container, false);


        mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager(), getActivity());
        mViewPager = (ViewPager) rootView.findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);


        // Fills the coordinates and flags from any last known fix, which getItem reads when the
        // pager builds its page.
        startLocationServices();



        return rootView;
    }

    /**
     * Registers with the network provider first and takes its last known fix; GPS is tried only
     * while no fix is held. Example: network off, GPS on and no earlier fix gives one GPS
     * registration plus the GPS last known fix, if there is one.
     */
    public void startLocationServices() {
        try
        {
            locationManager =
                    (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);


            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);


            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // With both providers off nothing is registered, and getItem tells the page that
            // location is disabled.
            if (!isGPSEnabled && !isNetworkEnabled) {
                locationServiceEnabled = false;
            } else {
                locationServiceEnabled = true;
                if (isNetworkEnabled) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                            MIN_TIME_BW_UPDATES,
                            MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                    if (locationManager != null) {
                        location = locationManager
                                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                        if (location != null) {
                            latitude = location.getLatitude();
                            longitude = location.getLongitude();
                            locationDefined = true;
                        }
                    }
                }
            }
            // GPS is requested only while location is still null, so after any fix, including one
            // kept from an earlier resume, only the network provider is registered.
            if (isGPSEnabled) {
                if (location == null) {

                    locationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER,
                            MIN_TIME_BW_UPDATES,
                            MIN_DISTANCE_CHANGE_FOR_UPDATES, this);

                    if (locationManager != null) {
                        location = locationManager
                                .getLastKnownLocation(LocationManager.GPS_PROVIDER);

                        if (location != null) {
                            latitude = location.getLatitude();
                            longitude = location.getLongitude();
                            locationDefined = true;
                        }
                    }
                }
            }


        }
        catch (Exception e)
        {
            // Any exception, such as the SecurityException raised without location permission, is
            // only printed; the fields keep whatever was set before it.
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        startLocationServices();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops updates from both providers while paused; onResume registers again.
        locationManager.removeUpdates(this);
    }

    public boolean isLocationDefined() {
        return locationDefined;
    }
    public boolean isLocationServiceEnabled() {
        return locationServiceEnabled;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            System.out.println("Location changed");
            System.out.println(location);
            this.location = location;
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            locationDefined = true;
            // Leads to getItemPosition, which rebuilds the page with the coordinates just stored.
            mViewPager.getAdapter().notifyDataSetChanged();
        }
    }



    /**
     * Provider changes are picked up only by the next startLocationServices call, at resume.
     */
    @Override
    public void onProviderDisabled(String provider) {

    }


    @Override
    public void onProviderEnabled(String provider) {

    }


    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }


    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        private final FragmentManager mFragmentManager;
        private final Context mContext;

        public SectionsPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            mFragmentManager = fm;
            mContext=context;
        }

        /**
         * Takes a snapshot of the outer fields when the page is built: real coordinates go out
         * only when the service is enabled and a fix exists, otherwise zeros with locDefined
         * false. Every position gets the same kind of page.
         */
        @Override
        public Fragment getItem(int position) {
            boolean locEn = false;
            boolean locDefined = false;
            double latitude = 0;
            double longitude = 0;
            if (isLocationServiceEnabled()) {
                locEn = true;
            }
            if (isLocationServiceEnabled() && isLocationDefined()) {
                latitude = AroundMeFragment.this.latitude;
                longitude = AroundMeFragment.this.longitude;
                locDefined = true;
            }
            System.out.println("reload fragment latitude " + latitude + " longitude " + longitude);


            switch (position) {
                case 0:
                    return AroundMeItemsFragments.newInstance(locEn, locDefined, latitude, longitude);
                case 1:
                    return AroundMeItemsFragments.newInstance(locEn, locDefined, latitude, longitude);
            }
            return AroundMeItemsFragments.newInstance(locEn, locDefined, latitude, longitude);
        }

        @Override
        public int getItemPosition(Object object) {
            // FragmentPagerAdapter reattaches an existing page by tag instead of calling getItem.
            // Removing the page at once and returning POSITION_NONE makes the pager call getItem
            // again with fresh coordinates.
            mFragmentManager.beginTransaction().remove((Fragment) object).commitNow();
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            // One page only, so the pager asks getItem and getPageTitle for position 0 alone.
            return 1;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            // Stays null for any position other than 0 or 1.
            String title = null;
            Resources res = mContext.getResources();
            switch (position) {
                case 0:
                    title = res.getString(R.string.items);
                    break;
                case 1:
                    title = res.getString(R.string.items);
                    break;

            }

            return title;
        }
    }

}

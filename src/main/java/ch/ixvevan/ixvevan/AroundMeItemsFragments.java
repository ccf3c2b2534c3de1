/*
 * Shows one list of items from the local database near the coordinates passed in its arguments,
 * and opens the matching detail or venue screen on tap or through a context menu. newInstance
 * packs the two location flags and the coordinates into a Bundle, onCreate unpacks them into
 * fields, and onCreateView picks the empty-list text and loads the list. The items field is
 * shared: loadAroundMeItems replaces it, and the click and menu handlers index it by list
 * position, so it must match the adapter's rows. Coupon screens are started for a result so their
 * return can reload the list.
 */
package ch.ixvevan.ixvevan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import ch.ixvevan.database.DatabaseHelper;
import ch.ixvevan.listview.CEOAdapter;
import ch.ixvevan.listview.ContestItem;
import ch.ixvevan.listview.CouponItem;
import ch.ixvevan.listview.EventItem;
import ch.ixvevan.listview.ILItem;
import ch.ixvevan.listview.OfferItem;
import ch.ixvevan.listview.VenueItem;

import java.util.ArrayList;

/**
 * Lists the items nearest to the given location.
 */
public class AroundMeItemsFragments extends ListFragment {

    /**
     * Copied from the arguments in onCreate; they keep their defaults of 0 and false when the
     * fragment has no arguments.
     */
    double longitude;
    double latitude;
    boolean locationEnable;
    boolean locationDefined;

    /**
     * Rows behind the current list adapter; replaced rather than cleared on each load.
     */
    ArrayList<ILItem> items = new ArrayList<ILItem>();


    /**
     * The values travel in a Bundle so they are restored when the system recreates the fragment
     * through the empty constructor.
     */
    public static AroundMeItemsFragments newInstance(boolean locationEnable, boolean locationDefined, double latitude, double longitude) {
        AroundMeItemsFragments fragment = new AroundMeItemsFragments();
        Bundle args = new Bundle();
        args.putBoolean("locationEnable", locationEnable);
        args.putBoolean("locationDefined", locationDefined);
        args.putDouble("longitude", longitude);
        args.putDouble("latitude", latitude);

        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Needed for recreation by the system; create instances with newInstance so the arguments are
     * set.
     */
    public AroundMeItemsFragments() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

            longitude = getArguments().getDouble("longitude", 0);
            latitude = getArguments().getDouble("latitude", 0);
            locationEnable = getArguments().getBoolean("locationEnable", false);
            locationDefined = getArguments().getBoolean("locationDefined", false);


        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout containing the list and its empty text.
        View rootView = inflater.inflate(R.layout.fragment_around_me_items_fragments, container, false);
        // Disabled service takes priority over a missing fix; when both flags are true the empty
        // text is left as inflated.
        if (!locationEnable) {
            ((TextView) rootView.findViewById(android.R.id.empty)).setText(R.string.no_location);
        } else if (!locationDefined) {
            ((TextView) rootView.findViewById(android.R.id.empty)).setText(R.string.acquiring_location);
        }


        ListView lv = (ListView) rootView.findViewById(android.R.id.list);
        // A long press on a row then opens the menu built in onCreateContextMenu.
        registerForContextMenu(lv);

        loadAroundMeItems();
        return rootView;
    }

    /**
     * Builds a new list and adapter on every call. A latitude of exactly 0 counts as no position,
     * so the database is not queried and the list stays empty; with locationEnable true and
     * latitude 46.2 the rows come from getNearestItems(46.2, longitude).
     */
    private void loadAroundMeItems() {
        items = new ArrayList<ILItem>();

        if(this.locationEnable &&this.latitude!=0) {
            DatabaseHelper db = DatabaseHelper.getInstance(getActivity());
            items.addAll(db.getNearestItems(this.latitude, this.longitude));
        }
        CEOAdapter adapter = new CEOAdapter(getActivity(), items);
        setListAdapter(adapter);


    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Only the list view registered in onCreateView gets this menu.
        if (v.getId() == android.R.id.list) {
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.item_list_context_menu, menu);
        }
    }

    /**
     * Both actions take the row at the pressed position and dispatch on its exact class, so a
     * subclass of these item types matches no branch. Detail covers four kinds; venue also covers
     * venue rows, which alone pass their title, while the others pass an empty one. Both actions
     * return true even when no branch matched.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean retValue = false;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        ILItem listi = null;
        switch (item.getItemId()) {
            case R.id.action_detail:

                listi = items.get(info.position);
                if (listi.getClass() == CouponItem.class) {
                    CouponItem coupon = (CouponItem) listi;
                    openCouponDetail(coupon.idCoupon);
                } else if (listi.getClass() == OfferItem.class) {
                    OfferItem offer = (OfferItem) listi;
                    openOfferDetail(offer.idOffer);
                } else if (listi.getClass() == EventItem.class) {
                    EventItem event = (EventItem) listi;
                    openEventDetail(event.idEvent);
                } else if (listi.getClass() == ContestItem.class) {
                    ContestItem contest = (ContestItem) listi;
                    openContestDetail(contest.idContest);
                }
                retValue = true;
                break;
            case R.id.action_venue:
                listi = items.get(info.position);
                if (listi.getClass() == CouponItem.class) {
                    CouponItem coupon = (CouponItem) listi;
                    openVenueProfile(coupon.idVenue, "");
                } else if (listi.getClass() == OfferItem.class) {
                    OfferItem offer = (OfferItem) listi;
                    openVenueProfile(offer.idVenue,"");
                } else if (listi.getClass() == EventItem.class) {
                    EventItem event = (EventItem) listi;
                    openVenueProfile(event.idVenue,"");
                } else if (listi.getClass() == ContestItem.class) {
                    ContestItem contest = (ContestItem) listi;
                    openVenueProfile(contest.idVenue,"");
                } else if (listi.getClass() == VenueItem.class) {
                    VenueItem venue = (VenueItem) items.get(info.position);
                    openVenueProfile(venue.idVenue, venue.title);
                }
                retValue = true;
                break;
            default:
                retValue = super.onContextItemSelected(item);
        }
        return retValue;
    }




    private void openEventDetail(int event_id) {
        Intent myIntent = new Intent(this.getActivity(), EventDetailActivity.class);
        myIntent.putExtra("EVENT_ID", event_id);
        startActivity(myIntent);
    }
    private void openContestDetail(int contest_id) {
        Intent myIntent = new Intent(this.getActivity(), ContestDetailActivity.class);
        myIntent.putExtra("CONTEST_ID", contest_id);
        startActivity(myIntent);
    }
    private void openCouponDetail(int coupon_id) {
        Intent myIntent = new Intent(this.getActivity(), CouponDetailActivity.class);
        myIntent.putExtra("COUPON_ID", coupon_id);
        // Request code 1 is the value onActivityResult checks before reloading.
        startActivityForResult(myIntent, 1);
    }
    private void openOfferDetail(int offer_id) {
        Intent myIntent = new Intent(this.getActivity(), OfferDetailActivity.class);
        myIntent.putExtra("OFFER_ID", offer_id);
        startActivity(myIntent);
    }
    /**
     * Title is empty unless the row is a venue row.
     */
    private void openVenueProfile(int venue_id, String title) {
        Intent myIntent = new Intent(this.getActivity(), VenueProfile.class);
        myIntent.putExtra("EXTRA_TITLE",title);
        myIntent.putExtra("VENUE_ID",venue_id);
        startActivity(myIntent);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A coupon screen that changed something returns RESULT_OK: reload, so viewed rows turn grey.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK)
            loadAroundMeItems();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Section rows open nothing; venue rows open nothing on a plain click either and are
        // reached only through the context menu.
        if (!items.get(position).isSection()) {
            ILItem listi = items.get(position);
            if (listi.getClass() == CouponItem.class) {
                CouponItem coupon = (CouponItem) listi;
                openCouponDetail(coupon.idCoupon);
            } else if (listi.getClass() == OfferItem.class) {
                OfferItem offer = (OfferItem) listi;
                openOfferDetail(offer.idOffer);
            } else if (listi.getClass() == EventItem.class) {
                EventItem event = (EventItem) listi;
                openEventDetail(event.idEvent);
            } else if (listi.getClass() == ContestItem.class) {
                ContestItem contest = (ContestItem) listi;
                openContestDetail(contest.idContest);
            }
        }
        super.onListItemClick(l, v, position, id);
    }
}

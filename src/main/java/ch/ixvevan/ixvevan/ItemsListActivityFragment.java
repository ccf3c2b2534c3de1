/*
 * Shows the items of one venue, loaded from the local database by the venue id stored in the
 * fragment arguments. onCreateView reads that id, loads the items, builds a CEOAdapter over them
 * and registers the list for a context menu. A tap, or the context "detail" action, checks the
 * item's exact class and opens the matching detail screen with request code 1. The context "venue"
 * action opens the venue profile instead. When a detail screen returns RESULT_OK for request 1,
 * updateData reloads the items and passes them to the adapter, so the list the adapter shows and
 * the list the click handlers index stay the same.
 */
package ch.ixvevan.ixvevan;

import android.app.ListFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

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
 * A fragment representing a list of the items of a venue.
 */
public class ItemsListActivityFragment extends ListFragment {

    /**
     * Read from the "id" argument in onCreateView and reused by loadItems on every reload.
     */
    private int venueID;

    /**
     * The same list the adapter was built with and that the click handlers index by position.
     * loadItems replaces it with a new list, so the new list must be handed back to the adapter to
     * keep positions in step.
     */
    private ArrayList<ILItem> items = new ArrayList<>();

    /**
     * The venue id goes into the argument bundle rather than a field, so it survives when the
     * system recreates the fragment through the empty constructor.
     */
    public static ItemsListActivityFragment newInstance(int id) {

        ItemsListActivityFragment f = new ItemsListActivityFragment();

        // Supply the venue id as an argument.
        Bundle args = new Bundle();
        args.putInt("id", id);
        f.setArguments(args);

        return f;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ItemsListActivityFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_itemslist_list, container, false);


        DatabaseHelper db = DatabaseHelper.getInstance(getActivity());
        // If the argument is missing, venue id 0 is used.
        venueID = this.getArguments().getInt("id", 0);
        items = db.getItemsWithVenueID(venueID);

        ListView lv = (ListView)view.findViewById(android.R.id.list);

        // Registering the list view is what makes a long press call onCreateContextMenu below.
        registerForContextMenu(lv);

        CEOAdapter adapter = new CEOAdapter(getActivity(), items);
        setListAdapter(adapter);

        return view;
    }


    private void loadItems() {
        DatabaseHelper db = DatabaseHelper.getInstance(getActivity());
        items = db.getItemsWithVenueID(venueID);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // Section rows are headers and open nothing. Coupon, offer, event and contest rows open
        // their detail screen; venue rows do nothing here.
        if(items.get(position).isSection() == false){
            ILItem item = items.get(position);
            // The check compares exact classes, so an instance of a subclass of these item types
            // opens nothing; the context menu branches follow the same rule.
            if(item.getClass() == CouponItem.class ){
                // Open Coupon
                CouponItem coupon = ((CouponItem)item);
                openCouponDetail(coupon.idCoupon);
            }else if(item.getClass() == OfferItem.class){
                // Open Offer
                OfferItem offer = ((OfferItem)item);
                openOfferDetail(offer.idOffer);
            }else if(item.getClass() == EventItem.class){
                // Open Event
                EventItem event = ((EventItem)item);
                openEventDetail(event.idEvent);
            }else if(item.getClass() == ContestItem.class){
                // Open Contest
                ContestItem contest = ((ContestItem)item);
                openContestDetail(contest.idContest);
            }
        }

        super.onListItemClick(l, v, position, id);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Only the list view gets the inflated context menu.
        if (v.getId()==android.R.id.list) {
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.item_list_context_menu, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        boolean retValue;
        switch (item.getItemId()) {
            case R.id.action_detail:
                // Open Details...
                ILItem detailItem = items.get(info.position);

                if(detailItem.getClass() == CouponItem.class ){
                    // Open Coupon
                    CouponItem coupon = ((CouponItem)detailItem);
                    openCouponDetail(coupon.idCoupon);
                }else if(detailItem.getClass() == OfferItem.class){
                    // Open Offer
                    OfferItem offer = ((OfferItem)detailItem);
                    openOfferDetail(offer.idOffer);
                }else if(detailItem.getClass() == EventItem.class){
                    // Open Event
                    EventItem event = ((EventItem)detailItem);
                    openEventDetail(event.idEvent);
                }else if(detailItem.getClass() == ContestItem.class){
                    // Open Contest
                    ContestItem contest = ((ContestItem)detailItem);
                    openContestDetail(contest.idContest);
                }


                retValue=true;
                break;
            case R.id.action_venue:
                // Open venue profil.

                ILItem venueItem = items.get(info.position);

                // Coupon, offer, event and contest rows pass an empty title, so the profile opens
                // without one. Only a venue row supplies its own title.
                if(venueItem.getClass() == CouponItem.class ){
                    // Open Coupon
                    CouponItem coupon = ((CouponItem)venueItem);
                    openVenueProfile(coupon.idVenue, "");
                }else if(venueItem.getClass() == OfferItem.class){
                    // Open Offer
                    OfferItem offer = ((OfferItem)venueItem);
                    openVenueProfile(offer.idVenue, "");
                }else if(venueItem.getClass() == EventItem.class){
                    // Open Event
                    EventItem event = ((EventItem)venueItem);
                    openVenueProfile(event.idVenue, "");
                }else if(venueItem.getClass() == ContestItem.class){
                    // Open Contest
                    ContestItem contest = ((ContestItem)venueItem);
                    openVenueProfile(contest.idVenue, "");
                } else if(venueItem.getClass() == VenueItem.class){
                    VenueItem venue = (VenueItem)items.get(info.position);
                    openVenueProfile(venue.idVenue, venue.title);
                }

                retValue = true;
                break;
            default:
                retValue=super.onContextItemSelected(item);
        }
        return(retValue);
    }

    /**
     * All four detail screens are started with request code 1, which onActivityResult checks
     * before reloading.
     */
    private void openEventDetail(int event_id) {
        Intent myIntent = new Intent(getActivity(), EventDetailActivity.class);
        myIntent.putExtra("EVENT_ID", event_id);
        startActivityForResult(myIntent, 1);
    }

    private void openContestDetail(int contest_id) {
        Intent myIntent = new Intent(getActivity(), ContestDetailActivity.class);
        myIntent.putExtra("CONTEST_ID", contest_id);
        startActivityForResult(myIntent, 1);
    }

    private void openCouponDetail(int coupon_id) {
        Intent myIntent = new Intent(getActivity(), CouponDetailActivity.class);
        myIntent.putExtra("COUPON_ID", coupon_id);
        startActivityForResult(myIntent, 1);
    }

    private void openOfferDetail(int offer_id) {
        Intent myIntent = new Intent(getActivity(), OfferDetailActivity.class);
        myIntent.putExtra("OFFER_ID", offer_id);
        startActivityForResult(myIntent, 1);
    }

    /**
     * Started without asking for a result, so coming back from a venue profile never reloads the
     * list.
     */
    private void openVenueProfile(int venue_id, String title) {
        Intent myIntent = new Intent(getActivity(), VenueProfile.class);
        myIntent.putExtra("EXTRA_TITLE", title);
        myIntent.putExtra("VENUE_ID", venue_id);
        startActivity(myIntent);
    }


    /**
     * The order matters: loadItems swaps in a fresh list, and then that same list goes to the
     * adapter. Reversing the steps would leave the adapter showing the old rows while the click
     * handlers read the new ones.
     */
    private void updateData() {
        CEOAdapter adapter = (CEOAdapter)getListAdapter();
        loadItems();
        adapter.reloadItems(items);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        System.out.println("onActivityResult");

        // A resultCode of -1 is Activity.RESULT_OK. OfferDetailActivity sets it in finish after it
        // downloads data or marks an item viewed. A plain back press without setResult returns
        // RESULT_CANCELED and leaves the list unchanged.
        if ( requestCode == 1 ) {
            if ( resultCode == -1) {
                updateData();
                System.out.println("Result Ok!");
            }
        }
    }


}

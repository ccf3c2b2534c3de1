package ch.ixvevan.ixvevan;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
 * Lists favorite coupons, offers, events, contests and venues together with section headers. It reloads on
 * every resume so changes made in detail screens appear.
 */
public class FavoritesFragment extends ListFragment {
	
	ArrayList<ILItem> items = new ArrayList<ILItem> ();  
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_favorites, container, false);
		
		this.loadFavorites();
		
		return rootView;
	}

	public void loadFavorites(){
		
		DatabaseHelper db = DatabaseHelper.getInstance(getActivity());
		// Click positions index into this list, so the adapter must wrap this same instance.
		this.items = db.getFavorites();
		
		//clear the adapter if there are no favorites
		if(this.items.size() == 2)
			this.items = new ArrayList<ILItem> (); 
		
		CEOAdapter adapter = new CEOAdapter(getActivity(), this.items);
		
		this.setListAdapter(adapter);
	}
	
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {	  

    	 // Section headers are list rows too, but clicking them does nothing.
    	 if (items.get(position).isSection()) { 
	          // If section header was clicked then do nothing
	     } else { 	  
	    	 
	    	 ILItem item = this.items.get(position);
	    	 
	    	 //coupon
	    	 if(item.getClass() == CouponItem.class){
	    		 
	    		 CouponItem couponItem = (CouponItem) item;
	    		 
	    		 //start the new activity with information about the detail
	    		 Intent myIntent = new Intent(getActivity(), CouponDetailActivity.class);
	    		 myIntent.putExtra("EXTRA_TITLE", "Test");
	    		 myIntent.putExtra("COUPON_ID", couponItem.idCoupon);
				 getActivity().startActivity(myIntent);
				 
			 //offer
	    	 }else if(item.getClass() == OfferItem.class){
	    		 
	    		 OfferItem offerItem = (OfferItem) item;
	    		 
	    		 //start the new activity with information about the detail
	    		 Intent myIntent = new Intent(getActivity(), OfferDetailActivity.class);
	    		 myIntent.putExtra("EXTRA_TITLE", "Test");
	    		 myIntent.putExtra("OFFER_ID", offerItem.idOffer);
				 getActivity().startActivity(myIntent);
				 
			 //event
	    	 }else if(item.getClass() == EventItem.class){
	    		 
	    		 EventItem eventItem = (EventItem) item;
	    		 
	    		 //start the new activity with information about the detail
	    		 Intent myIntent = new Intent(getActivity(), EventDetailActivity.class);
	    		 myIntent.putExtra("EXTRA_TITLE", "Test");
	    		 myIntent.putExtra("EVENT_ID", eventItem.idEvent);
				 getActivity().startActivity(myIntent);
				 
			 //contest
	    	 }else if(item.getClass() == ContestItem.class){
	    		 
	    		 ContestItem contestItem = (ContestItem) item;
	    		 
	    		 Intent myIntent = new Intent(getActivity(), ContestDetailActivity.class);
	    		 myIntent.putExtra("CONTEST_ID", contestItem.idContest);
				 getActivity().startActivity(myIntent);
				 
			 //venue
	    	 }else if(item.getClass() == VenueItem.class){
				 
	    		 // Venues open ItemsListActivity, not a profile screen.
	    		 VenueItem venue = (VenueItem) this.items.get(position);
	    		 
				 //open the detail view of the venue
				 Intent myIntent = new Intent(getActivity(), ItemsListActivity.class);
				 //set title and ID of the venue, to show on the detail view
				 myIntent.putExtra("EXTRA_TITLE", venue.title);
				 myIntent.putExtra("VENUE_ID", venue.idVenue);
				 this.startActivity(myIntent);
			 }
	     }
    	 super.onListItemClick(l, v, position, id);
    }
    
    @Override
	public void onResume() {
	    super.onResume();
	    // onResume also follows onCreateView, so the first display loads the favorites twice.
	    this.loadFavorites();
	}
}

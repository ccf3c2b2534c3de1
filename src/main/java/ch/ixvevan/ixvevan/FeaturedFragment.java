/*
 * Shows one of several item lists, picked by the integer "index" argument. onCreateView reads that
 * argument, loadItemsForTypeOfFeatured fills the shared items list from DatabaseHelper, and the
 * adapter is built over that list. Date-based lists are sorted and split into day groups, and
 * getDatesForWeek supplies the bounds for the weekly lists. Taps and context-menu actions look up
 * rows in items by position, so items must match what the adapter shows. Detail screens start with
 * request code 1, and a RESULT_OK return reloads the list through updateData.
 */
package ch.ixvevan.ixvevan;

import android.annotation.SuppressLint;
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

import ch.ixvevan.database.DatabaseHelper;
import ch.ixvevan.listview.CEOAdapter;
import ch.ixvevan.listview.ContestItem;
import ch.ixvevan.listview.CouponItem;
import ch.ixvevan.listview.EmptyItem;
import ch.ixvevan.listview.EventItem;
import ch.ixvevan.listview.ILItem;
import ch.ixvevan.listview.OfferItem;
import ch.ixvevan.listview.SectionItem;
import ch.ixvevan.listview.VenueItem;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@SuppressLint("ValidFragment")
public class FeaturedFragment extends ListFragment{


	/**
	 * Rows shown by the list, day headers included. Each load replaces the whole list, so
	 * list-view positions index into whichever list was loaded last.
	 */
	ArrayList<ILItem> items = new ArrayList<ILItem>();
	/**
	 * Chosen from the "index" argument: 0 featured, 1 coupons, 2 contests, 3 events, 4 offers, 5
	 * items ending today, 6 this week, 7 next week. Any other value loads nothing and leaves items
	 * as it was.
	 */
	private int typeOfFeatured;
	
	public FeaturedFragment(){
	}
	
	/**
	 * Returns a new instance of this fragment for the given section
	 * number.
	 */
	public static FeaturedFragment newInstance(int sectionNumber) {
		// Only this factory sets the "index" argument, which onCreateView reads straight from
		// getArguments().
		FeaturedFragment fragment = new FeaturedFragment();
		Bundle args = new Bundle();
		args.putInt("index", sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_featured, container, false);
		// A missing key gives 0, the featured list.
		typeOfFeatured = getArguments().getInt("index", 0);
		// Must run before the adapter is built, because the adapter is handed items as it stands
		// after loading.
		loadItemsForTypeOfFeatured();

		ListView lv = (ListView)rootView.findViewById(android.R.id.list);
		registerForContextMenu(lv);

		CEOAdapter adapter = new CEOAdapter(getActivity(), items);
		setListAdapter(adapter);
		return rootView;
	}

	/**
	 * Function takes a date and return a list that contains the first day of the week as first entry and last day of the week as second entry
	 * 
	 */
	private List<Date> getDatesForWeek(Date date){
		List<Date> listDates = new ArrayList<Date>();
		Calendar cal = Calendar.getInstance();  
		
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.clear(Calendar.MINUTE);
		cal.clear(Calendar.SECOND);
		cal.clear(Calendar.MILLISECOND);

		// ...go back to the first day of the week
		int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK) - cal.getFirstDayOfWeek();
		// the day lies before the locale's first weekday number, so it belongs to the week that started earlier
		if (dayOfWeek < 0) {
			dayOfWeek += 7;
		}
		// Example: with Monday as first weekday, a Sunday gives 1 − 2 = −1, raised to 6, so the
		// date moves back six days to Monday 00:00. With Sunday first, a Wednesday gives 4 − 1 = 3
		// and moves back three days.
		cal.add(Calendar.DATE, -1 * dayOfWeek);
		System.out.println("Start: " + cal.getTime().toString());
		listDates.add(cal.getTime());

		// ...then move to the last second of the last day of the week
		// (counted back from the next week's start, so a clock change in the week moves nothing)
		cal.add(Calendar.DATE, 7);
		// The result is 23:59:59 on the week's last day, passed as the inclusive-looking upper
		// bound to getItemsWithDatesBoundary.
		cal.add(Calendar.SECOND, -1);
		System.out.println("End: " + cal.getTime().toString());
		listDates.add(cal.getTime());
		return listDates;
	}
	
	/**
	 * Sorts items in place, earliest first. Coupons and offers are keyed by end date, contests and
	 * events by date, and a pair where either row is of another type compares as equal.
	 */
	private void orderItemsForDate(){
		Collections.sort(items, new Comparator<ILItem>() {
			public int compare(ILItem i1, ILItem i2) {
				Date date1;
				Date date2;
				if(i1 instanceof CouponItem){
					date1 = ((CouponItem)i1).endDate;
				}else if(i1 instanceof ContestItem){
					date1 = ((ContestItem)i1).date;
				}else if(i1 instanceof EventItem){
					date1 = ((EventItem)i1).date;
				}else if(i1 instanceof OfferItem){
					date1 = ((OfferItem)i1).endDate;
				}else{
					return 0;
				}

				if(i2 instanceof CouponItem){
					date2 = ((CouponItem)i2).endDate;
				}else if(i2 instanceof ContestItem){
					date2 = ((ContestItem)i2).date;
				}else if(i2 instanceof EventItem){
					date2 = ((EventItem)i2).date;
				}else if(i2 instanceof OfferItem){
					date2 = ((OfferItem)i2).endDate;
				}else{
					return 0;
				}
				return date1.compareTo(date2);
			}
		});
	}

	/**
	 * Rebuilds items as day groups. After sorting, each row's date is cut to midnight, and a
	 * SectionItem holding that day in the locale's medium date format is inserted whenever the day
	 * differs from the previous row's. Example: rows at day A 10:00, day A 18:00 and day B 09:00
	 * become header A, row, row, header B, row. Rows of any other type are dropped, and an empty
	 * input gives an empty list.
	 */
	private void divideItemsInDateSection(){
		Date itemDate;
		Date currentSectionDate = null;
		orderItemsForDate();

		ArrayList<ILItem> tempItem = new ArrayList<ILItem>();
		DateFormat dFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
		Calendar cal = Calendar.getInstance(); 
		for(ILItem item : items){
			if(item instanceof CouponItem){
				itemDate = ((CouponItem)item).endDate;
			}else if(item instanceof ContestItem){
				itemDate = ((ContestItem)item).date;
			}else if(item instanceof EventItem){
				itemDate = ((EventItem)item).date;
			}else if(item instanceof OfferItem){
				itemDate = ((OfferItem)item).endDate;
			}else{
				continue;
			}

			cal.setTime(itemDate);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.clear(Calendar.MINUTE);
			cal.clear(Calendar.SECOND);
			cal.clear(Calendar.MILLISECOND);
			itemDate = cal.getTime();
			if(currentSectionDate == null){
				currentSectionDate = itemDate;
				tempItem.add(new SectionItem(dFormat.format(currentSectionDate)));
				tempItem.add(item);
				continue;
			}
			// This works only because the list is sorted, so rows from the same day sit next to
			// each other and get one header.
			if(currentSectionDate.equals(itemDate)){
				tempItem.add(item);
			}else{
				currentSectionDate = itemDate;
				tempItem.add(new SectionItem(dFormat.format(currentSectionDate)));
				tempItem.add(item);
			}
		}
		// Assigns a new list object, so an adapter built earlier must be handed it again, as
		// updateData does.
		items = tempItem;
	}

	/**
	 * Types 0 and 5 keep the database's own order with no day headers; every other loaded type is
	 * grouped by day.
	 */
	private void loadItemsForTypeOfFeatured(){
		DatabaseHelper db = DatabaseHelper.getInstance(getActivity());

		if(typeOfFeatured == 0){
			items = db.getFeatured();
		}else if(typeOfFeatured == 1){
			items = db.getAllCoupons();
			divideItemsInDateSection();
		}else if(typeOfFeatured == 2){
			items = db.getAllContests();
			divideItemsInDateSection();
		}else if(typeOfFeatured == 3){
			items = db.getAllEvents();
			divideItemsInDateSection();
		}else if(typeOfFeatured == 4){
			items = db.getAllOffers();
			divideItemsInDateSection();
		}else if(typeOfFeatured == 5){
			items = db.getItemsEndToday(true);
		}else if(typeOfFeatured == 6){
			//this week
			List<Date> thisWeek = getDatesForWeek(new Date());
			items = db.getItemsWithDatesBoundary(thisWeek.get(0), thisWeek.get(1));
			divideItemsInDateSection();
		}else if(typeOfFeatured == 7){
			//next week
			Long nextWeekInMilliseconds = new Date().getTime() + 604800000;
			Date dateNextWeek = new Date(nextWeekInMilliseconds);
			List<Date> thisWeek = getDatesForWeek(dateNextWeek);
			items = db.getItemsWithDatesBoundary(thisWeek.get(0), thisWeek.get(1));
			divideItemsInDateSection();
		}
	}

	/**
	 * Reuses the adapter set in onCreateView and passes it the freshly loaded list, keeping items
	 * and the shown rows in step.
	 */
	private void updateData(){
		CEOAdapter adapter = (CEOAdapter)getListAdapter();
		loadItemsForTypeOfFeatured();
		adapter.reloadItems(items);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id){
	// Header rows are ignored here, but the default handler below still runs for every row.
	if(!items.get(position).isSection()){
		ILItem item = items.get(position);
		// Compares exact classes, so a subclass of these item types matches no branch.
		if(item.getClass() == CouponItem.class){
			CouponItem coupon = (CouponItem)item;
			openCouponDetail(coupon.idCoupon);
		}else if(item.getClass() == OfferItem.class){
			OfferItem offer = (OfferItem)item;
			openOfferDetail(offer.idOffer);
		}else if(item.getClass() == EventItem.class){
			EventItem event = (EventItem)item;
			openEventDetail(event.idEvent);
		}else if(item.getClass() == ContestItem.class){
			ContestItem contest = (ContestItem)item;
			openContestDetail(contest.idContest);
		} else if(item.getClass() == VenueItem.class){
			VenueItem venue = (VenueItem)items.get(position);
			openItemsActivity(venue.idVenue, venue.title);
		}
	}
	super.onListItemClick(l, v, position, id);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (v.getId()==android.R.id.list) {

			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
			int position = info.position;
			// Placeholder rows get no menu; every other row, headers included, gets the detail and
			// venue actions.
			if(items.get(position).getClass() != EmptyItem.class){
				MenuInflater inflater = getActivity().getMenuInflater();
				inflater.inflate(R.menu.item_list_context_menu, menu);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Every attached fragment is offered the selection; only the shown tab's list holds it.
		if (!getUserVisibleHint())
			return false;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
		case R.id.action_detail:
			// A venue or header row matches none of these branches and opens nothing, yet the
			// selection is still reported as handled.
			ILItem detailItem = items.get(info.position);
			if(detailItem.getClass() == CouponItem.class){
				CouponItem coupon = (CouponItem)detailItem;
				openCouponDetail(coupon.idCoupon);
			}else if(detailItem.getClass() == OfferItem.class){
				OfferItem offer = (OfferItem)detailItem;
				openOfferDetail(offer.idOffer);
			}else if(detailItem.getClass() == EventItem.class){
				EventItem event = (EventItem)detailItem;
				openEventDetail(event.idEvent);
			}else if(detailItem.getClass() == ContestItem.class){
				ContestItem contest = (ContestItem)detailItem;
				openContestDetail(contest.idContest);
			}
			return true;
		case R.id.action_venue:
			ILItem venueItem = items.get(info.position);
			if(venueItem.getClass() == CouponItem.class){
				CouponItem coupon = (CouponItem)venueItem;
				// Item rows carry no venue title, so an empty string is passed; only venue rows
				// supply their own title.
				openVenueProfile(coupon.idVenue, "");
			}else if(venueItem.getClass() == OfferItem.class){
				OfferItem offer = (OfferItem)venueItem;
				openVenueProfile(offer.idVenue, "");
			}else if(venueItem.getClass() == EventItem.class){
				EventItem event = (EventItem)venueItem;
				openVenueProfile(event.idVenue, "");
			}else if(venueItem.getClass() == ContestItem.class){
				ContestItem contest = (ContestItem)venueItem;
				openVenueProfile(contest.idVenue, "");
			} else if(venueItem.getClass() == VenueItem.class){
				VenueItem venue = (VenueItem)items.get(info.position);
				openVenueProfile(venue.idVenue, venue.title);
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	private void openEventDetail(int event_id){
		Intent myIntent = new Intent(getActivity(), EventDetailActivity.class);
		myIntent.putExtra("EVENT_ID", event_id);
		// All four detail screens use request code 1, the code onActivityResult checks before
		// reloading.
		startActivityForResult(myIntent, 1);
	}

	private void openContestDetail(int contest_id){
		Intent myIntent = new Intent(getActivity(), ContestDetailActivity.class);
		myIntent.putExtra("CONTEST_ID", contest_id);
		startActivityForResult(myIntent, 1);
	}

	private void openCouponDetail(int coupon_id){
		Intent myIntent = new Intent(getActivity(), CouponDetailActivity.class);
		myIntent.putExtra("COUPON_ID", coupon_id);
		startActivityForResult(myIntent, 1);
	}

	private void openOfferDetail(int offer_id){
		Intent myIntent = new Intent(getActivity(), OfferDetailActivity.class);
		myIntent.putExtra("OFFER_ID", offer_id);
		startActivityForResult(myIntent, 1);
	}

	private void openItemsActivity(int venue_id, String title){
		Intent myIntent = new Intent(getActivity(), ItemsListActivity.class);
		myIntent.putExtra("EXTRA_TITLE", title);
		myIntent.putExtra("VENUE_ID", venue_id);
		// Started without a result, so returning from the venue list or profile never reloads this
		// list.
		startActivity(myIntent);
	}

	private void openVenueProfile(int venue_id, String title){
		Intent myIntent = new Intent(getActivity(), VenueProfile.class);
		myIntent.putExtra("EXTRA_TITLE", title);
		myIntent.putExtra("VENUE_ID", venue_id);
		startActivity(myIntent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		System.out.println("onActivityResult");
		// Check which request we're responding to
		if (requestCode == 1) {
			// Make sure the request was successful
			if (resultCode == Activity.RESULT_OK) {
				// Reloads only for code 1 with RESULT_OK; a cancelled detail screen leaves the
				// list unchanged.
				updateData();
				System.out.println("Result Ok!");
			}
		}
	}
}

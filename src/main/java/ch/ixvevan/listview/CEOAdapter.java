/*
 * Builds one row view per ILItem for an Android list, picking a layout by the item's exact class
 * and filling it from the item's public fields. The list given to the constructor is held both by
 * the ArrayAdapter base and by items. reloadItems swaps that list's contents in place and then
 * notifies, so getView reads the current contents by position. Coupon, offer, event, contest and
 * venue rows load an icon through Picasso. The first four of those also colour their text black
 * when the item is unviewed and gray once viewed. Coupon and offer prices are formatted by mapping
 * a currency code to a locale.
 */
package ch.ixvevan.listview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ch.ixvevan.global.DateUtility;
import ch.ixvevan.global.DomainServerUtility;
import ch.ixvevan.global.Global;
import ch.ixvevan.ixvevan.R;

import com.squareup.picasso.Picasso;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Renders a mixed list of ILItem rows. Section headers, coupons, offers, events, contests, venues
 * and the empty placeholder each inflate their own layout.
 */
@SuppressLint("UseValueOf")
public class CEOAdapter extends ArrayAdapter<ILItem> {
    /**
     * Used for Picasso, string and colour resources, the current locale and the DateUtility text;
     * it is the same context handed to super.
     */
    private Context context;
    private LayoutInflater inflater;
    /**
     * The same list object the base class holds, so getCount and getView always agree on what
     * position means.
     */
    private ArrayList<ILItem> items;

    /**
     * Resource 0 is passed to super because getView is overridden and inflates its own layout for
     * each item type.
     */
    public CEOAdapter(Context context, ArrayList<ILItem> objects) {
        super(context, 0, objects);
        this.context = context;
        items = objects;
        // Looked up once here and reused for every row that getView builds.
        inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Mutates the shared list in place rather than replacing it, so the base adapter sees the new
     * rows. If newitems is this same list, clear empties it first and addAll then adds nothing,
     * leaving the list empty.
     */
    public void reloadItems(ArrayList<ILItem> newitems) {
        items.clear();
        items.addAll(newitems);
        // Makes the list call getView again for the visible positions, so the new contents are
        // drawn.
        this.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Types are matched by exact class, so subclasses fall through. A null item, or one
        // matching no branch below (HelpItem, VenueProfileItem), returns convertView
        // unchanged, and that may be null. Every matched row inflates a fresh view and does not
        // reuse convertView.
        View v = convertView;
        // The position comes from the list view and lies within the current count of the shared
        // list.
        final ILItem i = items.get(position);
        if (i != null) {
            if (i.isSection()) {
                // Any item whose isSection returns true is cast to SectionItem. The item classes
                // here all return false, so a section row must be a SectionItem or the cast throws
                // ClassCastException.
                final SectionItem si = (SectionItem) i;
                v = inflater.inflate(R.layout.list_item_section, null);
                // Header rows carry no click or long-click handlers of their own.
                v.setOnClickListener(null);
                v.setOnLongClickListener(null);
                v.setLongClickable(false);
                final TextView sectionView = (TextView) v.findViewById(R.id.list_item_section_text);
                sectionView.setText(si.getTitle());
            } else {
                // THIS IS A COUPON
                if (i.getClass() == CouponItem.class) {
                    final CouponItem ci = (CouponItem) i;
                    v = inflater.inflate(R.layout.list_item_coupon, null);
                    final ImageView iconImg = (ImageView) v.findViewById(R.id.list_item_entry_drawable);
                    final TextView title = (TextView) v.findViewById(R.id.list_item_entry_title);
                    final TextView date = (TextView) v.findViewById(R.id.list_item_entry_date);
                    final TextView limited = (TextView) v.findViewById(R.id.list_item_limited_text);
                    final ImageView iconLimitedDiscount = (ImageView) v.findViewById(R.id.image_coupon_limited);

                    if (iconImg != null) {
                        // With idUser 42 and iconURL a.png this yields the server prefix followed
                        // by /uploads/42/venue/150x150/a.png.
                        final String image_url = String.format("%s/uploads/%d/venue/150x150/%s", Global.HTTP_SERVER, ci.idUser, ci.iconURL);
                        // The placeholder drawable shows until Picasso finishes loading the image
                        // into the view.
                        Picasso.with(context).load(image_url).placeholder(R.drawable.placeholdericon).into(iconImg);
                    }
                    if (title != null) {
                        // Unviewed coupons draw their title and date in black, viewed ones in
                        // gray.
                        if (!ci.viewed) {
                            title.setTextColor(Color.BLACK);
                        } else
                            title.setTextColor(Color.GRAY);
                        // A null or empty name falls back to the description as the title.
                        if (ci.name != null && !ci.name.isEmpty()) {
                            title.setText(ci.name);
                        } else {
                            title.setText(ci.description);
                        }
                    }
                    if (date != null) {
                        if (!ci.viewed)
                            date.setTextColor(Color.BLACK);
                        else
                            date.setTextColor(Color.GRAY);
                        // The date text is derived from the coupon's end date by a new DateUtility
                        // created for each row.
                        date.setText(new DateUtility().calculateNumbersOfDaysOrHoursBetweenNowAndDate(ci.endDate, context));
                    }
                    if (limited != null) {
                        String lString;
                        // A limited value of 0 means the coupon has no cap, and the text becomes
                        // the unlimited string.
                        if (ci.limited != 0) {
                            // Once this user holds the coupon (personalCNumber not 0), the
                            // obtained text wins over the sold-out and remaining-count checks.
                            if (ci.personalCNumber != 0) {
                                lString = context.getString(R.string.obtained);
                            } else if (ci.limited == ci.limitCounter) {
                                lString = context.getString(R.string.sold_out);
                            } else {
                                Locale currentLocale = context.getResources().getConfiguration().locale;
                                // Remaining count is the cap minus the used counter: limited 10
                                // and limitCounter 3 give 7. The number is grouped by the device
                                // locale, so 1500 shows as 1.500 under a German locale.
                                int couponLeft = ci.limited - ci.limitCounter;
                                //noinspection ConstantConditions
                                lString = context.getString(R.string.only) + " " + ((NumberFormat.getNumberInstance(currentLocale)).format(couponLeft));
                            }
                        } else lString = context.getString(R.string.unlimited);
                        String pString = "";
                        // A discount of 0 shows the coupon amount in its currency, 100 shows the
                        // free string, and any other value shows as a percent. With a null
                        // currency at 0 percent, pString stays empty.
                        if (ci.discountPercentage == 0) {
                            if (ci.currency != null) {
                                NumberFormat nf;
                                // Codes are matched case-sensitively, so usd or any unlisted code
                                // falls through to the Swiss franc locale.
                                if (ci.currency.equals("USD"))
                                    nf = NumberFormat.getCurrencyInstance(Locale.US);

                                else if (ci.currency.equals("GBP"))
                                    nf = NumberFormat.getCurrencyInstance(Locale.UK);

                                else if (ci.currency.equals("EUR"))
                                    nf = NumberFormat.getCurrencyInstance(Locale.GERMANY);

                                else // assume Swiss franc
                                    nf = NumberFormat.getCurrencyInstance(new Locale("", "CH"));

                                // Amounts are rounded to whole units, so 12.6 in USD is shown as
                                // $13.
                                nf.setMaximumFractionDigits(0);
                                pString = nf.format(ci.amount);
                            }
                        } else if (ci.discountPercentage == 100) {
                            pString = context.getString(R.string.free);
                        } else {
                            // A discount of 25 gives 25%.
                            pString = ci.discountPercentage + "%";
                        }
                        //noinspection deprecation
                        limited.setTextColor(context.getResources().getColor(R.color.app_color));
                        // The price part and the limit part are joined by a comma: 25% followed by
                        // the only string and 7. An empty pString leaves the text starting with a
                        // comma.
                        limited.setText(pString + ", " + lString);
                        // Unviewed coupons get a bold price and limit line, viewed ones the
                        // default typeface.
                        if (!ci.viewed) {
                            limited.setTypeface(Typeface.DEFAULT_BOLD);

                        } else
                            limited.setTypeface(Typeface.DEFAULT);
                    }
                    if (iconLimitedDiscount != null) {
                        // The limited-discount badge shows only for capped coupons. It is also set
                        // to GONE explicitly in the other case.
                        if (ci.limited != 0) iconLimitedDiscount.setVisibility(View.VISIBLE);
                        else iconLimitedDiscount.setVisibility(View.GONE);
                    }
                }
                // THIS IS AN OFFER
                else if (i.getClass() == OfferItem.class) {
                    final OfferItem offi = (OfferItem) i;
                    v = inflater.inflate(R.layout.list_item_offer, null);
                    final ImageView iconImg = (ImageView) v.findViewById(R.id.list_item_entry_drawable);
                    final TextView title = (TextView) v.findViewById(R.id.list_item_entry_title);
                    final TextView date = (TextView) v.findViewById(R.id.list_item_entry_date);
                    final TextView price = (TextView) v.findViewById(R.id.list_item_entry_price);
                    final TextView discPrice = (TextView) v.findViewById(R.id.list_item_entry_disc_price);
                    // Unlike the coupon branch there is no null check here, so an offer with a
                    // null currency throws NullPointerException from equals. These formatters keep
                    // the currency's default fraction digits.
                    NumberFormat nf;
                    if (offi.currency.equals("USD"))
                        nf = NumberFormat.getCurrencyInstance(Locale.US);

                    else if (offi.currency.equals("GBP"))
                        nf = NumberFormat.getCurrencyInstance(Locale.UK);

                    else if (offi.currency.equals("EUR"))
                        nf = NumberFormat.getCurrencyInstance(Locale.GERMANY);

                    else // assume Swiss franc
                        nf = NumberFormat.getCurrencyInstance(new Locale("", "CH"));

                    if (iconImg != null) {
                        // This uses the same icon URL pattern as the coupon rows.
                        final String image_url = String.format("%s/uploads/%d/venue/150x150/%s", Global.HTTP_SERVER, offi.idUser, offi.iconURL);
                        Picasso.with(context).load(image_url).placeholder(R.drawable.placeholdericon).into(iconImg);
                    }
                    if (title != null) {
                        if (!offi.viewed) {
                            title.setTextColor(Color.BLACK);
                        } else
                            title.setTextColor(Color.GRAY);
                        title.setText(offi.title);
                    }
                    if (date != null) {
                        if (!offi.viewed)
                            date.setTextColor(Color.BLACK);
                        else
                            date.setTextColor(Color.GRAY);
                        date.setText(new DateUtility().calculateNumbersOfDaysOrHoursBetweenNowAndDate(offi.endDate, context));
                    }
                    if (price != null) {
                        // The original price is struck through; OR-ing the flag keeps any paint
                        // flags already set on the view.
                        price.setText(nf.format(offi.price));
                        price.setPaintFlags(price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        // The prices are compared with exact double equality. For price 20 and
                        // discPrice 20 the struck price is hidden. For 20 and 15 in USD, $20.00
                        // shows struck through and $15.00 in the app colour.
                        if (offi.discPrice == offi.price) {
                            price.setVisibility(View.GONE);
                        } else {
                            // The discounted price is only recoloured when it differs from the
                            // original; otherwise it keeps the layout's colour.
                            if (discPrice != null) {
                                //noinspection deprecation
                                discPrice.setTextColor(context.getResources().getColor(R.color.app_color));
                            }
                            price.setVisibility(View.VISIBLE);
                        }
                    }
                    if (discPrice != null) {
                        // The discounted price is always filled in, even when the original price
                        // is hidden.
                        discPrice.setText(nf.format(offi.discPrice));
                    }

                }
                // THIS IS AN EVENT
                else if (i.getClass() == EventItem.class) {
                    final EventItem ei = (EventItem) i;
                    v = inflater.inflate(R.layout.list_item_event, null);
                    final ImageView iconImg = (ImageView) v.findViewById(R.id.list_item_entry_drawable);
                    final TextView title = (TextView) v.findViewById(R.id.list_item_entry_title);
                    final TextView summary = (TextView) v.findViewById(R.id.list_item_entry_summary);
                    final TextView date = (TextView) v.findViewById(R.id.list_item_entry_date);
                    // The date is shown with a 24-hour pattern of year, month, day and seconds,
                    // using the device's default locale.
                    final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    if (iconImg != null) {
                        final String image_url = String.format("%s/uploads/%d/venue/150x150/%s", Global.HTTP_SERVER, ei.idUser, ei.iconURL);
                        Picasso.with(context).load(image_url).placeholder(R.drawable.placeholdericon).into(iconImg);
                    }
                    if (title != null) {
                        if (!ei.viewed) {
                            title.setTextColor(Color.BLACK);
                        } else
                            title.setTextColor(Color.GRAY);
                        title.setText(ei.title);
                    }
                    if (summary != null) {
                        if (!ei.viewed)
                            summary.setTextColor(Color.BLACK);
                        else
                            summary.setTextColor(Color.GRAY);
                        // discountType is never null here, because the EventItem constructor
                        // always runs it through formatDiscountType. For category 1 and type
                        // happy_hour the summary reads Party - Happy Hour.
                        if (ei.discountType.isEmpty()) {
                            summary.setText(ei.getEventCategory());
                        } else
                            summary.setText(ei.getEventCategory() + " - " + ei.discountType);
                    }
                    if (date != null) {
                        if (!ei.viewed)
                            date.setTextColor(Color.BLACK);
                        else
                            date.setTextColor(Color.GRAY);
                        // Shows the date string resource, a space, then the event's date in the
                        // pattern above.
                        date.setText(context.getString(R.string.date) + " " + sdf.format(ei.date));
                    }
                }
                // THIS IS A CONTEST
                else if (i.getClass() == ContestItem.class) {
                    final ContestItem coi = (ContestItem) i;
                    v = inflater.inflate(R.layout.list_item_contest, null);
                    final ImageView iconImg = (ImageView) v.findViewById(R.id.list_item_entry_drawable);
                    final TextView title = (TextView) v.findViewById(R.id.list_item_entry_title);
                    final TextView summary = (TextView) v.findViewById(R.id.list_item_entry_sponsor);
                    final TextView date = (TextView) v.findViewById(R.id.list_item_entry_date);

                    if (iconImg != null) {
                        final String image_url = String.format("%s/uploads/%d/venue/150x150/%s", Global.HTTP_SERVER, coi.idUser, coi.iconURL);
                        Picasso.with(context).load(image_url).placeholder(R.drawable.placeholdericon).into(iconImg);
                    }
                    if (title != null) {
                        if (!coi.viewed) {
                            title.setTextColor(Color.BLACK);
                        } else
                            title.setTextColor(Color.GRAY);
                        title.setText(coi.title);
                    }
                    if (summary != null) {
                        // Contests that need a code show how many times the user signed up, or the
                        // sign-up plus activable-by-code text when that count is 0. Other contests
                        // show registered or sign up.
                        if (coi.requireCode) {
                            if (coi.discountUsed > 0) {
                                // A count of 1 takes the singular time word and any larger count
                                // the plural, for example the you-signed-up string, then 3, then
                                // the plural word.
                                if (coi.discountUsed == 1)
                                    //noinspection ConstantConditions
                                    summary.setText(context.getString(R.string.you_signed_up) + " " + coi.discountUsed + " " + context.getString(R.string.number_time_singular));
                                else
                                    //noinspection ConstantConditions
                                    summary.setText(context.getString(R.string.you_signed_up) + " " + coi.discountUsed + " " + context.getString(R.string.number_time_plural));
                            } else
                                //noinspection ConstantConditions
                                summary.setText(context.getString(R.string.sign_up) + ", " + context.getString(R.string.activable_by_code));
                        } else if (coi.discountUsed > 0)
                            summary.setText(R.string.registered);
                        else
                            summary.setText(R.string.sign_up);
                        //noinspection deprecation
                        summary.setTextColor(context.getResources().getColor(R.color.app_color));
                        // The summary is always in the app colour, and bold only while the contest
                        // is unviewed.
                        if (!coi.viewed) {
                            summary.setTypeface(Typeface.DEFAULT_BOLD);
                        } else
                            summary.setTypeface(Typeface.DEFAULT);
                    }
                    if (date != null) {
                        if (!coi.viewed)
                            date.setTextColor(Color.BLACK);
                        else
                            date.setTextColor(Color.GRAY);
                        // Contests pass their date field to DateUtility, where coupons and offers
                        // pass endDate.
                        date.setText(new DateUtility().calculateNumbersOfDaysOrHoursBetweenNowAndDate(coi.date, context));
                    }
                } else if (i.getClass() == VenueItem.class) {
                    final VenueItem vi = (VenueItem) i;
                    v = inflater.inflate(R.layout.list_item_venue, null);
                    final ImageView iconImg = (ImageView) v.findViewById(R.id.list_item_entry_drawable);
                    final TextView title = (TextView) v.findViewById(R.id.list_item_entry_title);
                    final TextView summary = (TextView) v.findViewById(R.id.list_item_entry_summary);
                    if (iconImg != null) {
                        // The URL comes from the shared icon format filled with the server, idUser
                        // and icon. Venue rows set no viewed colouring.
                        final String image_url = String.format(DomainServerUtility.ICON_IMAGE_FORMAT, Global.HTTP_SERVER, vi.idUser, vi.icon);
                        Picasso.with(context).load(image_url).placeholder(R.drawable.placeholdericon).into(iconImg);
                    }
                    if (title != null) {
                        title.setText(vi.title);
                    }
                    if (summary != null) {
                        summary.setText(vi.subtitle);
                    }
                } else if (i.getClass() == EmptyItem.class) {
                    // A fixed message row that reads no fields from the item.
                    v = inflater.inflate(R.layout.list_item_empty, null);
                    final TextView title = (TextView) v.findViewById(R.id.list_item_entry_title);
                    if (title != null) {
                        title.setText(R.string.empty_item);
                    }
                }
            }
        }
        // A matched item always returns the freshly inflated view.
        return v;
    }
}

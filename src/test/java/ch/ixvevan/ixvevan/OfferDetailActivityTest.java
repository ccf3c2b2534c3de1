/*
 * Checks the offer detail screen for sample offers 1 and 2 through ScreenTest helpers. The reduced
 * offer 1 shows its original price struck through, builds its share text and has the favourite,
 * map and venue actions. The unreduced offer 2 hides the original price, marks its discount used
 * after one use, and shows the used notice again when reopened.
 */
package ch.ixvevan.ixvevan;

import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

import ch.ixvevan.listview.OfferItem;

import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;

public class OfferDetailActivityTest extends ScreenTest {
    /**
     * Expected strings are built with German euro formatting, so they follow that locale's
     * separators and symbol placement.
     */
    static final NumberFormat EURO = NumberFormat.getCurrencyInstance(Locale.GERMANY);

    @Test
    public void offerFromListShowsPricesShareAndMenu() throws Exception {
        JSONObject data = sampleData();
        // The predicate picks the row that is an OfferItem with idOffer 1.
        OfferDetailActivity a = fromList(data, 4, OfferDetailActivity.class, row -> row instanceof OfferItem && ((OfferItem) row).idOffer == 1);
        TextView price = (TextView) a.findViewById(R.id.text_price);
        assertEquals(EURO.format(20), price.getText().toString());
        assertEquals(View.VISIBLE, price.getVisibility());
        // The original price 20 stays visible but carries the strike-through flag, next to the
        // discounted 15.
        assertTrue((price.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals(EURO.format(15), text(a, R.id.text_disc_price));
        // offers[0] is offer 1, whose expiry goes into the share text through shortDate.
        String expires = data.getJSONArray("offers").getJSONObject(0).getString("expiration_datetime");
        assertEquals("Offer at Caffe Lago Offer 1 at " + EURO.format(15) + " instead of " + EURO.format(20) + " until " + shortDate(expires), share(a));
        favouriteMapVenue(a, "offer", 1, () -> db.getOffer(1).isFavorite(), 1, LUGANO);
    }

    @Test
    public void unreducedOfferHidesPriceAndItsDiscountIsUsedOnce() throws Exception {
        loadSample();
        OfferDetailActivity a = open(OfferDetailActivity.class, "OFFER_ID", 2);
        // Offer 2 has price equal to discounted price, so only the discounted 10 is shown.
        assertEquals(View.GONE, a.findViewById(R.id.text_price).getVisibility());
        assertEquals(EURO.format(10), text(a, R.id.text_disc_price));
        Intent code = useDiscount(a);
        assertEquals("Bar Limmat", code.getStringExtra("EXTRA_TITLE"));
        assertEquals("Offer 2 " + EURO.format(10), code.getStringExtra("EXTRA_DESCRIPTION"));
        // Using the discount is stored in the database, and opening the screen again is expected
        // to show the used notice.
        assertTrue(db.getOffer(2).isDiscountUsed());
        assertTrue(stat(0, "offer", 2, 3));
        assertUsedNotice(a);
        assertUsedNotice(open(OfferDetailActivity.class, "OFFER_ID", 2));
    }
}

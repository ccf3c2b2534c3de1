/*
 * Offer row data read by the list adapter: title, original and discounted price, currency, end
 * date, icon and viewed state. The viewed flag comes from an int, and any non-zero value counts as
 * true.
 */
package ch.ixvevan.listview;

import java.util.Date;

public class OfferItem implements ILItem {
    public final String title;
    public final double price;
    /**
     * When it is exactly equal to price, the adapter hides the struck-through original price.
     */
    public final double discPrice;
    /**
     * This is reported through getDistance; the shorter constructor sets it to Float.MAX_VALUE.
     */
    private final float distance;
    public final int idOffer;
    public final int idVenue;
    public final Date endDate;
    /**
     * It must be non-null, because the adapter calls equals on it without a null check.
     */
    public final String currency;
    public final int idUser;
    public final String iconURL;
    public final boolean viewed;

    public OfferItem(String title, double price, double discPrice, int idO, int idV, Date endDate, String currency, int viewed, int idUser, String iconURL) {
        this.title = title;
        this.price = price;
        this.discPrice = discPrice;
        this.idOffer = idO;
        this.idVenue = idV;
        this.endDate = endDate;
        this.currency = currency;
        this.idUser = idUser;
        this.iconURL = iconURL;
        this.viewed = viewed != 0;
        this.distance = Float.MAX_VALUE;
    }

    public OfferItem(String title, double price, double discPrice, int idO, int idV, Date endDate, String currency, int viewed, int idUser, String iconURL, float distance) {
        this.title = title;
        this.price = price;
        this.discPrice = discPrice;
        this.idOffer = idO;
        this.idVenue = idV;
        this.endDate = endDate;
        this.currency = currency;
        this.idUser = idUser;
        this.iconURL = iconURL;
        this.viewed = viewed != 0;
        this.distance = distance;
    }

    @Override
    public boolean isSection() {
        return false;
    }

    @Override
    public double getDistance() {
        return this.distance;
    }
}

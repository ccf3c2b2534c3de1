/*
 * Coupon row data read by the list adapter: name or description, discount, cap counters, amount
 * and currency, end date, icon and viewed state. The viewed flag is stored from an int and any
 * non-zero value counts as true.
 */
package ch.ixvevan.listview;

import java.util.Date;

public class CouponItem implements ILItem {
    public final String name;
    public final String description;
    public final int discountPercentage;
    public final int idCoupon;
    /**
     * This is reported through getDistance; the shorter constructor sets it to Float.MAX_VALUE.
     */
    private final float distance;
    public final int idVenue;
    public final Date endDate;
    public final int idUser;
    public final String iconURL;
    /**
     * A value of 0 means uncapped. Otherwise it is the cap, compared with limitCounter to find the
     * remaining count or the sold-out state.
     */
    public final int limited;
    public final int limitCounter;
    /**
     * When not 0, the adapter shows the obtained text for this coupon.
     */
    public final int personalCNumber;
    /**
     * Unlike the other fields it is not final, so it can be changed after construction. The
     * adapter reads it again on every getView.
     */
    public boolean viewed;
    /**
     * The adapter only shows this when discountPercentage is 0, in the currency below rounded to
     * whole units.
     */
    public final double amount;
    public final String currency;

    public CouponItem(String name, String description, int discountPercentage, int idC, int idV, Date endDate, int limited, int limitCounter, int personalNumber, double amount, String currency, int viewed, int idUser, String iconURL) {
        this.name = name;
        this.description = description;
        this.discountPercentage = discountPercentage;
        this.idCoupon = idC;
        this.idVenue = idV;
        this.endDate = endDate;
        this.idUser = idUser;
        this.iconURL = iconURL;
        this.limited = limited;
        this.limitCounter = limitCounter;
        this.personalCNumber = personalNumber;
        this.viewed = (viewed != 0);
        this.amount = amount;
        this.currency = currency;
        this.distance = Float.MAX_VALUE;
    }

    public CouponItem(String name, String description, int discountPercentage, int idC, int idV, Date endDate, int limited, int limitCounter, int personalNumber, double amount, String currency, int viewed, int idUser, String iconURL, float distance) {
        this.name = name;
        this.description = description;
        this.discountPercentage = discountPercentage;
        this.idCoupon = idC;
        this.idVenue = idV;
        this.endDate = endDate;
        this.idUser = idUser;
        this.iconURL = iconURL;
        this.limited = limited;
        this.limitCounter = limitCounter;
        this.personalCNumber = personalNumber;
        this.viewed = (viewed != 0);
        this.amount = amount;
        this.currency = currency;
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

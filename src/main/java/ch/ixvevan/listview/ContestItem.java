/*
 * Contest row data read by the list adapter: title, ids, date, usage count, icon and two flags.
 * Both flags are stored from ints, where any non-zero value means true.
 */
package ch.ixvevan.listview;

import java.util.Date;

public class ContestItem implements ILItem {
    public final String title;
    public final int idContest;
    public final int idVenue;
    /**
     * This is reported through getDistance; the shorter constructor sets it to Float.MAX_VALUE.
     */
    private final float distance;
    public final Date date;
    /**
     * The adapter uses this as the number of sign-ups: 0 shows the sign-up text, 1 the singular
     * form and more the plural.
     */
    public final int discountUsed;
    public final int idUser;
    public final String iconURL;
    public final boolean viewed;
    /**
     * When true, the adapter adds the activable-by-code wording to the row.
     */
    public final boolean requireCode;

    public ContestItem(String title, int idC, int idV, Date date, int discUsed, int reqCode, int viewed, int idUser, String iconURL) {
        this.title = title;
        this.idContest = idC;
        this.idVenue = idV;
        this.date = date;
        this.discountUsed = discUsed;
        this.idUser = idUser;
        this.iconURL = iconURL;
        this.viewed = (viewed != 0);
        this.distance = Float.MAX_VALUE;
        this.requireCode = (reqCode != 0);
    }

    public ContestItem(String title, int idC, int idV, Date date, int discUsed, int reqCode, int viewed, int idUser, String iconURL, float distance) {
        this.title = title;
        this.idContest = idC;
        this.idVenue = idV;
        this.date = date;
        this.discountUsed = discUsed;
        this.idUser = idUser;
        this.iconURL = iconURL;
        this.viewed = (viewed != 0);
        this.distance = distance;
        this.requireCode = (reqCode != 0);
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

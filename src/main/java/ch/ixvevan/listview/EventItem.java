/*
 * Event row data read by the list adapter. It keeps the category as an id, mapped to a label on
 * demand. The discount type is normalised once in the constructor, so the adapter gets a non-null,
 * title-cased string. The viewed flag is stored from an int, and any non-zero value counts as
 * true.
 */
package ch.ixvevan.listview;

import java.util.Date;

public class EventItem implements ILItem {
    public final String title;
    private final float distance;
    public final int idEvent;
    public final int idVenue;
    public final Date date;
    private final int eventCategoryId;
    public final String discountType;
    public final int idUser;
    public final String iconURL;
    public final boolean viewed;

    /**
     * A null discType throws NullPointerException from formatDiscountType.
     */
    public EventItem(String title, int idE, int idV, Date date, int eventCategoryId, String discType, int viewed, int idUser, String iconURL) {
        this.title = title;
        this.idEvent = idE;
        this.idVenue = idV;
        this.date = date;
        this.eventCategoryId = eventCategoryId;
        this.discountType = formatDiscountType(discType);
        this.idUser = idUser;
        this.iconURL = iconURL;
        this.viewed = viewed != 0;
        this.distance = Float.MAX_VALUE;
    }

    public EventItem(String title, int idE, int idV, Date date, int eventCategoryId, String discType, int viewed, int idUser, String iconURL, float distance) {
        this.title = title;
        this.idEvent = idE;
        this.idVenue = idV;
        this.date = date;
        this.eventCategoryId = eventCategoryId;
        this.discountType = formatDiscountType(discType);
        this.idUser = idUser;
        this.iconURL = iconURL;
        this.viewed = viewed != 0;
        this.distance = distance;
    }

    @Override
    public double getDistance() {
        return this.distance;
    }

    @Override
    public boolean isSection() {
        return false;
    }

    /**
     * Labels are fixed English text: 1 gives Party, 2 Concert and 3 Event. Any other id gives an
     * empty string, leaving the adapter's summary starting with a dash.
     */
    public String getEventCategory() {
        String s;
        switch (eventCategoryId) {
            case 1:
                s = "Party";
                break;
            case 2:
                s = "Concert";
                break;
            case 3:
                s = "Event";
                break;
            default:
                s = "";
                break;
        }
        return s;
    }

    /**
     * Turns snake-case text into space-separated words with a capital first letter. For example
     * happy_hour becomes Happy Hour.
     */
    private String formatDiscountType(String type) {
        // Underscores become spaces so that both separators split words the same way.
        type = type.replace("_", " ");
        StringBuffer res = new StringBuffer();

        String[] strArr = type.split(" ");
        for (String str : strArr) {
            char[] stringArray = str.trim().toCharArray();
            // empty type or repeated separators leave empty words
            if (stringArray.length == 0)
                continue;
            // Only the first character is uppercased; HAPPY_hour gives HAPPY Hour.
            stringArray[0] = Character.toUpperCase(stringArray[0]);
            str = new String(stringArray);

            res.append(str).append(" ");
        }

        // Trimming drops the space appended after the last word. An empty input gives an empty
        // string, which the adapter treats as no discount.
        return res.toString().trim();
    }

}

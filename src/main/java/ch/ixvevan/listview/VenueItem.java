/*
 * Venue row data for the list adapter: title, subtitle, icon name and owner id.
 */
package ch.ixvevan.listview;

public class VenueItem implements ILItem {
    public final String title;
    public final String subtitle;
    public final int idUser;
    public final int idVenue;
    public final String icon;
    public final float distance;

    public VenueItem(String title, String subtitle, int idUser, int idVenue, String icon) {
        this.title = title;
        this.subtitle = subtitle;
        this.idUser = idUser;
        this.idVenue = idVenue;
        this.icon = icon;
        // The shorter constructor stores 0 here, while the other item classes default to
        // Float.MAX_VALUE.
        this.distance = 0.0f;
    }

    public VenueItem(String title, String subtitle, int idUser, int idVenue, String icon, float distance) {
        this.title = title;
        this.subtitle = subtitle;
        this.idUser = idUser;
        this.idVenue = idVenue;
        this.icon = icon;
        this.distance = distance;
    }

    @Override
    public boolean isSection() {
        return false;
    }

    /**
     * This always returns 0, whatever the distance field holds.
     */
    @Override
    public double getDistance() {
        return 0;
    }
}

/*
 * Title and type pair; never a section, distance Float.MAX_VALUE. The adapter matches no branch
 * for it.
 */
package ch.ixvevan.listview;

public class VenueProfileItem implements ILItem {
    public final String title;
    public final int type;

    public VenueProfileItem(String title, int type) {
        this.title = title;
        this.type = type;
    }

    @Override
    public boolean isSection() {
        return false;
    }

    @Override
    public double getDistance() {
        return Float.MAX_VALUE;
    }
}

/*
 * Row item holding only a title; never a section, and distance is Float.MAX_VALUE.
 */
package ch.ixvevan.listview;

public class HelpItem implements ILItem {
    public final String title;

    public HelpItem(String title) {
        this.title = title;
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

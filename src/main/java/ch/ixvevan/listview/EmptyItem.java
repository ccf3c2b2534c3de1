/*
 * Placeholder row with no data; never a section, distance Float.MAX_VALUE.
 */
package ch.ixvevan.listview;

public class EmptyItem implements ILItem {
    @Override
    public boolean isSection() {
        return false;
    }

    @Override
    public double getDistance() {
        return Float.MAX_VALUE;
    }
}

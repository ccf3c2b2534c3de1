/*
 * Row contract: whether an item is a header, and its distance.
 */
package ch.ixvevan.listview;

public interface ILItem {
    public boolean isSection();
    public double getDistance();
}

package ch.ixvevan.global;

import ch.ixvevan.listview.ILItem;

import java.util.Comparator;

/**
 * Sorts list rows in ascending order of getDistance(), nearest first. Equal distances return 0.
 */
public class DistanceComparatorItems implements Comparator<ILItem> {

    public int compare(ILItem item1, ILItem item2) {
        return Double.compare(item1.getDistance(), item2.getDistance());
    }
}

/*
 * Orders venue items by their distance field, nearest first; e.g. 1.2 sorts before 3.4, and equal
 * distances compare as 0.
 */
package ch.ixvevan.global;

import ch.ixvevan.listview.VenueItem;

import java.util.Comparator;

public class DistanceComparatorVenueItem implements Comparator<VenueItem> {

    public int compare(VenueItem venue1, VenueItem venue2) {
        return  (venue1.distance < venue2.distance) ? -1: ((venue1.distance > venue2.distance) ? 1:0 ) ;
    }
}

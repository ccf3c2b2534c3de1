package ch.ixvevan.global;

import android.content.Context;

import ch.ixvevan.ixvevan.R;

import java.util.Date;

/**
 * Turns a row's end date into the text the lists show: the whole days left, or the whole hours
 * left when less than one day remains.
 */
public class DateUtility {

    public String calculateNumbersOfDaysOrHoursBetweenNowAndDate(Date date, Context context) {
        long diff = date.getTime() - new Date().getTime();
        int days = (int) (diff / (1000 * 60 * 60 * 24));
        if (days >= 1)
            return context.getResources().getQuantityString(R.plurals.days_left, days, days);
        int hours = (int) (diff / (1000 * 60 * 60));
        return context.getResources().getQuantityString(R.plurals.hours_left, hours, hours);
    }
}

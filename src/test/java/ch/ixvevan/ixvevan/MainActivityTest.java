package ch.ixvevan.ixvevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends Harness {

    @Test
    public void launchSyncsAndShowsFeatured() throws Exception {
        replies.put("index/lastupdate/", sampleData().toString());
        replies.put("statistics/app_id/", "{\"coupons\":[{\"coupon_id\":2,\"total\":9}]}");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertEquals(1, requested("GET /w-s5/index/lastupdate/0/app_id/1").size());
        assertEquals(1, requested("GET /w-s5/statistics/app_id/1").size());
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        assertTrue(list.getAdapter().getCount() > 4);
        System.out.println(((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.list_item_section_text)).getText());
    }
}

package ch.ixvevan.ixvevan;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import ch.ixvevan.global.Global;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The example of the README, not part of the test run: starts the app against the server given by
 * the system property "server" (the stand-in in stubs/), waits for the sync, prints the rows of
 * the start screen and saves a picture of it as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SyncExample {

    @Test
    public void startAndSync() throws Exception {
        Global.HTTP_SERVER = System.getProperty("server", "http://127.0.0.1:8765");
        // The background part of each AsyncTask runs at once, so idling the main looper ends it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = (ListView) activity.findViewById(android.R.id.list);
        System.out.println("Start screen of " + Global.HTTP_SERVER + ":");
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            System.out.println("  " + texts(list.getAdapter().getView(i, null, list)));

        View screen = activity.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream("target/start-screen.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Saved target/start-screen.png");
    }

    /** The texts of a row, joined by " | ", a header in brackets. */
    private static String texts(View row) {
        if (row.getVisibility() != View.VISIBLE)
            return "";
        if (row instanceof TextView)
            return row.getId() == R.id.list_item_section_text ? "[" + ((TextView) row).getText() + "]" : ((TextView) row).getText().toString();
        StringBuilder sb = new StringBuilder();
        if (row instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++) {
                String text = texts(((ViewGroup) row).getChildAt(i));
                if (!text.isEmpty())
                    sb.append(sb.length() > 0 ? " | " : "").append(text);
            }
        return sb.toString();
    }
}

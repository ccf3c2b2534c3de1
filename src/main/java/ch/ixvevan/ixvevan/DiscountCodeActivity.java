/*
 * Shows a discount's title, its description and an optional personal coupon number, all passed as
 * extras, then closes itself after a one-minute countdown that updates each second. The timer is
 * cancelled in onStop and started again in onRestart.
 */
package ch.ixvevan.ixvevan;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class DiscountCodeActivity extends Activity {

    /**
     * Created in onCreate and shared with onStop and onRestart.
     */
    private CountDownTimer cdt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discount_code);
        Bundle extras = getIntent().getExtras();

        TextView title = (TextView) findViewById(R.id.text_title_discount);
        TextView description = (TextView) findViewById(R.id.text_description_discount);
        TextView personalDiscoutNumber = (TextView) findViewById(R.id.text_personal_discount_number);
        final TextView textFieldTimer = (TextView) findViewById(R.id.text_count_down);
        ImageView imageLimitedCoupon = (ImageView) findViewById(R.id.image_coupon_limited);

        if (title != null) {
            title.setText(extras.getString("EXTRA_TITLE", ""));
        }

        if (description != null) {
            description.setText(extras.getString("EXTRA_DESCRIPTION", ""));
        }

        if (personalDiscoutNumber != null) {
            // A coupon number of 0 means there is no personal coupon, so the number line is
            // hidden.
            if (extras.getInt("EXTRA_PERSONAL_C_NUMBER", 0) != 0)
                personalDiscoutNumber.setText(getString(R.string.coupon_number) + ": " + extras.getInt("EXTRA_PERSONAL_C_NUMBER", 0));
            else {
                personalDiscoutNumber.setVisibility(View.GONE);
                if (description != null)
                    imageLimitedCoupon.setVisibility(View.GONE);
            }
        }


        // Runs 60,000 ms with a tick every 1,000 ms; integer division shows 59,400 ms remaining as
        // 59 seconds.
        cdt =new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                textFieldTimer.setText(getString(R.string.seconds_remaining) + " " + millisUntilFinished/1000);
            }

            @Override
            public void onFinish() {
                // When time runs out the screen is left as if back had been pressed.
                onBackPressed();
            }
        }.start();

    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the timer from closing the screen after it is no longer visible. onRestart starts
        // it again.
        cdt.cancel();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // CountDownTimer.start begins the full 60 seconds again rather than resuming from where
        // onStop cancelled it.
        cdt.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.discount_code, menu);
        return true;
    }
}

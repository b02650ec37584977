/*
 * Test screen that drives one EntryInformationView. A timer advances a fake download progress
 * shown as text and on the bar, and each click moves the view to the next of four states.
 */
package com.mibeno.theweeklyapp.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.mibeno.theweeklyapp.android.R;
import com.mibeno.theweeklyapp.android.views.EntryInformationView;

import java.util.Timer;
import java.util.TimerTask;

public class EntryInformationTestActivity extends Activity implements View.OnClickListener
{
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_test_information_view);

        final EntryInformationView infoView1 = (EntryInformationView) findViewById(R.id.issue_preview_info1);
        infoView1.setOnClickListener(this);
        infoView1.setMax(100L);

        timer = new Timer();
        // The TimerTask runs on the timer's own thread, first after 100 ms and then every 100 ms,
        // so view updates are posted to the UI thread.
        timer.schedule(new TimerTask()
        {
            private int downloadProgress;

            @Override
            public void run()
            {
                downloadProgress++;
                // Wraps 99 to 0, so with a max of 100 the bar never reaches full.
                downloadProgress %= 100;

                EntryInformationTestActivity.this.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The field is read when this runnable runs on the UI thread, so it shows
                        // the latest value rather than the one from its own tick.
                        infoView1.setCloudText(downloadProgress + "%");
                        infoView1.setProgress(downloadProgress);
                    }
                });
            }
        }, 100, 100);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Stops the timer thread so no further updates are posted for the destroyed activity.
        timer.cancel();
    }

    @Override
    public void onClick(View v)
    {
        final EntryInformationView infoView = (EntryInformationView) v;
        // Cycles the state 0, 1, 2, 3, then back to 0.
        int nextState = (infoView.getState() + 1) % 4;
        infoView.setState(nextState);
    }
}

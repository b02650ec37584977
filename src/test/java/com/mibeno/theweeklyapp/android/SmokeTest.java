package com.mibeno.theweeklyapp.android;

import android.os.Looper;
import com.mibeno.theweeklyapp.android.activities.PDFIndexActivity;
import com.mibeno.theweeklyapp.android.data.job.JobMaster;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import java.io.File;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() throws Exception {
        stubserver.MagazineServer s = stubserver.MagazineServer.start(8089, new File("stubs/server/content"));
        try {
            PDFIndexActivity a = Robolectric.buildActivity(PDFIndexActivity.class).setup().get();
            for (int i = 0; i < 100; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
            System.out.println("ENTRIES " + JobMaster.getInstance().getIndex().toDebugStatusString());
            System.out.println("REQ " + s.getRequests());
        } finally { s.stop(); }
    }
}

/*
 * Exercises the JobMaster singleton directly, with no screen: starting and stopping issue download
 * jobs, and reacting to external storage mount and removal broadcasts. Download starts are counted
 * through the timed-action analytics hits, one per started job. The card test first places an
 * index and a thumbnail in the external cache dir. It then sets the storage state on the shadow
 * environment before sending each broadcast, so the JobMaster finds the matching state while it
 * handles the broadcast.
 */
package com.mibeno.theweeklyapp.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.adobe.mobile.Analytics;
import com.mibeno.theweeklyapp.android.data.job.JobMaster;
import com.mibeno.theweeklyapp.android.model.IndexEntry;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The job master: stopping the other downloads, and the memory card's mount and removal. */
public class JobMasterTest extends AppTestBase {

    /**
     * Counts timed-action start hits of any name.
     */
    private int downloadStarts() {
        int starts = 0;
        for (Analytics.Hit hit : Analytics.getHits()) {
            if (Analytics.TIMED_ACTION_START.equals(hit.type)) {
                starts++;
            }
        }
        return starts;
    }

    @Test
    public void stoppingTheOtherDownloadsWithTwoRunning() throws Exception {
        final JobMaster jobMaster = JobMaster.getInstance();
        jobMaster.loadAndStartIndexUpdate(true);
        // Both entries must be in the index, and the index job done, before the entries are looked
        // up.
        idleUntil(() -> jobMaster.getIndex().getEntries().size() == 2 && jobMaster.getIndexJob() == null);
        IndexEntry first = jobMaster.getIndex().getEntry("1421");
        IndexEntry second = jobMaster.getIndex().getEntry("1422");
        // the jobs stay registered until the main looper hands over their end
        jobMaster.startIssueDownloadIfNecessary(first);
        jobMaster.startIssueDownloadIfNecessary(second);
        jobMaster.startIssueDownloadIfNecessary(first);
        // Asking again for first while its job is still registered starts nothing, so the count
        // stays at two.
        assertEquals(2, downloadStarts());

        // Called with no arguments, it leaves no issue job registered, as the two asserts below
        // check.
        jobMaster.stopAllIssueDownloadExceptFor();
        assertNull(jobMaster.getIssueJob(first));
        assertNull(jobMaster.getIssueJob(second));
    }

    @Test
    public void cardMountReloadsTheIndexAndRemovalChecksTheEntries() throws Exception {
        final JobMaster jobMaster = JobMaster.getInstance();
        File card = jobMaster.getExternalCacheDirForReading();
        // The files are placed on the card before the mount is announced, so the reload finds an
        // index and 1421's thumbnail.
        FileUtils.copyFile(new File(content, "en/index.json"), new File(card, "index.json"));
        final File thumb = new File(card, "thumbs/1421.png");
        FileUtils.copyFile(new File(content, "thumbs/1421.png"), thumb);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory())));
        idleUntil(() -> jobMaster.getIndex().getEntry("1421") != null
                && jobMaster.getIndex().getEntry("1421").isThumbDownloaded());

        // The card's content is deleted before the removal is announced. The entry must then
        // report its thumbnail as not downloaded.
        FileUtils.deleteDirectory(card);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.fromFile(Environment.getExternalStorageDirectory())));
        idleUntil(() -> !jobMaster.getIndex().getEntry("1421").isThumbDownloaded());
    }
}

package com.mibeno.theweeklyapp.android;

import android.os.AsyncTask;
import android.os.Looper;

import com.adobe.mobile.Analytics;
import com.mibeno.theweeklyapp.android.data.job.JobMaster;
import com.mibeno.theweeklyapp.android.model.Index;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import stubserver.MagazineServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs a test against the stand-in server (port 8089) serving a fresh copy of the sample content. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected MagazineServer server;
    protected File content;

    @Before
    public void startServer() throws Exception {
        content = tmp.newFolder("content");
        FileUtils.copyDirectory(new File("stubs/server/content"), content);
        server = MagazineServer.start(8089, content);
        Analytics.reset();
    }

    @After
    public void stopServer() throws Exception {
        // the test's background tasks end here, so none posts its end into the next test or writes after it
        idleUntilTasksEnd();
        server.stop();
    }

    /** Lets the background tasks end and the main looper take what they posted. */
    protected static void idleUntilTasksEnd() throws Exception {
        final ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        idleUntil(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the index saved in the internal cache holds the article as a favourite. */
    protected static boolean savedFavorite(String issueId, String articleId) throws Exception {
        Index saved = new Index();
        saved.load(JobMaster.getInstance().getInternalCacheDir());
        return saved.getIssue(issueId).getArticle(articleId).isFavorite();
    }

    /** Lets the main looper and the background tasks run until the condition holds (fails after 30 s). */
    protected static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}

/*
 * Runs the data library's request tasks, built by the app's request task factory, against a local
 * HTTP server from the test base class. The tests check results, handler callbacks and the
 * server's request log. Most tests go through run, which attaches a Recorder, executes the task
 * and idles until onComplete. hits then counts GET requests for a path, which tells network
 * fetches apart from answers served from the cache. setUp fixes the device id so the query string
 * the factory adds is known in advance.
 */
package ch.ixvano.data;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.ImageView;

import ch.ixvano.data.resultHandler.GsonResult;
import ch.ixvano.data.resultHandler.GsonResultHandler;
import ch.ixvano.data.resultHandler.JsonResult;
import ch.ixvano.data.resultHandler.JsonResultHandler;
import ch.ixvano.data.resultHandler.ResultHandler;
import ch.ixvano.data.resultHandler.SimpleAlertJsonResultHandler;
import ch.ixvano.data.tasks.DataRequestTask;
import ch.ixvano.data.tasks.DefaultTaskManager;
import ch.ixvano.data.tasks.FileRequestTask;
import ch.ixvano.data.tasks.GsonRequestTask;
import ch.ixvano.data.tasks.JsonRequestTask;
import ch.ixvano.data.tasks.JsonRequestTaskWithCaching;
import ch.ixvano.data.tools.PreloadableFile;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.mibeno.theweeklyapp.android.AppTestBase;
import com.mibeno.theweeklyapp.android.data.FifaRequestTaskFactory;

import org.apache.commons.io.FileUtils;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The data library's jobs, through the app's request factory against the stand-in server. */
public class DataLibraryTest extends AppTestBase {
    /**
     * Both bases point at the same test server; static answers are compared with the files in the
     * base class's content folder.
     */
    private static final String STATIC = "http://localhost:8089/static";
    private static final String API = "http://localhost:8089/api";

    private Context context;
    private FifaRequestTaskFactory factory;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID: the factory sends it as the deviceid query parameter, as the request
        // lines asserted below show.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        factory = FifaRequestTaskFactory.get(context);
    }

    @Test
    public void requestsDeliverTheirResultWithTheDefaultAndTheirOwnParameters() throws Exception {
        JsonRequestTask json = factory.getJsonRequestTask(API + "/echo");
        json.addGetParam("q", "json");
        JsonResult jsonResult = run(json).result;
        assertEquals(0, jsonResult.getStatus());
        assertEquals("json", ((JSONObject) jsonResult.getData()).getString("q"));
        // The task's own parameter comes first, and the factory's deviceid is appended after it.
        assertTrue(server.getRequests().contains("GET /api/echo?q=json&deviceid=device-1"));

        DataRequestTask<JSONObject> object = factory.getJSONObjectRequestTask(API + "/echo");
        object.addGetParam("q", "object");
        // The echo answer lists the received parameters under data, so the device id shows up
        // there as well.
        assertEquals("device-1", run(object).result.getJSONObject("data").getString("deviceid"));
        GsonRequestTask<Map<String, String>> gson = factory.getGsonRequestTask(
                new TypeToken<GsonResult<Map<String, String>>>() {}.getType(), API + "/echo");
        gson.addGetParam("q", "gson");
        assertEquals("gson", run(gson).result.getData().get("q"));
        // Reads the index entry at position 1 of the returned array.
        assertEquals("1422", run(factory.getJSONArrayRequestTask(STATIC + "/en/index.json"))
                .result.getJSONObject(1).getString("id"));
        String css = FileUtils.readFileToString(new File(content, "issues/1421/style.css"), "UTF-8");
        assertEquals(css, run(factory.getStringRequestTask(STATIC + "/issues/1421/style.css")).result);

        // A CSS file is not JSON, so parsing fails and the handler gets an error and no result.
        Recorder<JSONObject> notJson = run(factory.getJSONObjectRequestTask(STATIC + "/issues/1421/style.css"));
        assertNull(notJson.result);
        assertNotNull(notJson.error);

        // The view is laid out by hand at 200 x 10, since it sits in no window.
        final ImageView view = new ImageView(context);
        view.setLayoutParams(new ViewGroup.LayoutParams(200, 10));
        view.layout(0, 0, 200, 10);
        factory.loadImageInView(STATIC + "/issues/1421/media/a101-1.png", view);
        idleUntil(() -> view.getDrawable() != null);
        assertEquals(80, view.getDrawable().getIntrinsicWidth());
        // As this test expects, loading also changed the layout height, from 10 to 150.
        assertEquals(150, view.getLayoutParams().height);
    }

    @Test
    public void resultHandlersRouteByStatusAndDropTheCachedAnswerOfAnError() throws Exception {
        final List<String> calls = new ArrayList<String>();
        // The status query parameter sets the status of the answer, as the asserted calls show.
        JsonRequestTaskWithCaching ok = factory.getJsonRequestTaskWithCaching(API + "/status?status=0");
        JsonRequestTaskWithCaching failed = factory.getJsonRequestTaskWithCaching(API + "/status?status=3");
        ok.setResultHandler(new StatusRecorder(calls));
        failed.setResultHandler(new StatusRecorder(calls));
        ok.execute();
        failed.execute();
        GsonRequestTask<Object> gsonOk = factory.getGsonRequestTask(
                new TypeToken<GsonResult<Object>>() {}.getType(), API + "/status?status=0");
        GsonRequestTask<Object> gsonFailed = factory.getGsonRequestTask(
                new TypeToken<GsonResult<Object>>() {}.getType(), API + "/status?status=4");
        gsonOk.setResultHandler(new GsonStatusRecorder(calls));
        gsonFailed.setResultHandler(new GsonStatusRecorder(calls));
        gsonOk.execute();
        gsonFailed.execute();
        // The four tasks run asynchronously, so the test waits until all four have reported before
        // comparing.
        idleUntil(() -> calls.size() == 4);

        // For both the JSON and the Gson handler, status 0 goes to onSuccessResult and any other
        // status to onErrorResult; this assertion also expects the calls in execution order.
        assertEquals(Arrays.asList("success 0", "error 3", "gson success 0", "gson error 4"), calls);
        assertTrue(ok.getCacheFile().exists());
        // An answer with an error status is not kept in the cache.
        assertFalse(failed.getCacheFile().exists());
    }

    @Test
    public void simpleAlertHandlerShowsTheServersUserMessageOrItsDefaultTexts() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Title and message come from the answer when it gives them; alertAfter joins them as
        // "title: message".
        assertEquals("Hello: Please update", alertAfter(activity, API + "/alert?status=2&messageTitle=Hello"
                + "&messageText=Please+update"));
        // Without them, or when the answer is not JSON at all, the handler's default texts appear.
        assertEquals("Sorry: It did not work", alertAfter(activity, API + "/alert?status=2"));
        assertEquals("Sorry: It did not work", alertAfter(activity, STATIC + "/issues/1421/style.css"));
    }

    @Test
    public void cachedAnswersAreServedAgainUntilTooOldNewerOnTheServerOrForced() throws Exception {
        String url = API + "/cached";
        // The first run fills the cache file, and the second task for the same URL is answered
        // from it, so the server sees one request.
        run(factory.getJsonRequestTaskWithCaching(url));
        JsonRequestTaskWithCaching task = factory.getJsonRequestTaskWithCaching(url);
        assertEquals(0, run(task).result.getStatus());
        assertEquals(1, hits("/api/cached"));

        long now = System.currentTimeMillis();
        // Makes the cache file 60 s old; the 30 s limit set below then forces a second fetch.
        task.getCacheFile().setLastModified(now - 60000);
        task = factory.getJsonRequestTaskWithCaching(url);
        task.setForceReloadIfCacheIsOlderThan(30000);
        run(task);
        assertEquals(2, hits("/api/cached"));
        task = factory.getJsonRequestTaskWithCaching(url);
        // The server time is in seconds and set 60 s after the cache file was written, so the
        // cache counts as older and is fetched again.
        task.setServerModifiedTime((int) (now / 1000) + 60);
        run(task);
        assertEquals(3, hits("/api/cached"));
        task = factory.getJsonRequestTaskWithCaching(url);
        // Forcing fetches regardless of age, which makes the fourth request.
        task.setForceReload(true);
        run(task);
        assertEquals(4, hits("/api/cached"));
        // a reload that fails keeps the cached answer
        run(factory.getJsonRequestTaskWithCaching(url, "answer.json"));
        // The second argument names the cache file, shared with the task above. Nothing answers at
        // this URL, so the forced reload fails and the cached answer with status 0 is returned.
        task = factory.getJsonRequestTaskWithCaching("http://localhost:1/cached", "answer.json");
        task.setForceReload(true);
        assertEquals(0, run(task).result.getStatus());

        String image = STATIC + "/thumbs/1421.png";
        assertNotNull(run(factory.getImageRequestTask(image)).result);
        assertEquals(84, run(factory.getImageRequestTask(image)).result.getHeight());
        String pdf = STATIC + "/issues/1421/pages/1.pdf";
        run(factory.getFileRequestTask(pdf, "issues/1421/pages/1.pdf"));
        // A second file task with the same cache path gets the cached file without a new request.
        File cached = run(factory.getFileRequestTask(pdf, "issues/1421/pages/1.pdf")).result;
        assertEquals(1, hits("/static/thumbs/1421.png"));
        assertEquals(1, hits("/static/issues/1421/pages/1.pdf"));
        // The cached file matches the served bytes exactly.
        assertArrayEquals(FileUtils.readFileToByteArray(new File(content, "issues/1421/pages/1.pdf")),
                FileUtils.readFileToByteArray(cached));
    }

    @Test
    public void postsAndMultipartPostsReachTheServerWithUploadProgress() throws Exception {
        JsonRequestTask post = factory.getJsonRequestTask(API + "/post");
        // A non-ASCII value checks that the POST encoding round-trips.
        post.addPostStringParam("name", "Zoë");
        assertEquals("Zoë", ((JSONObject) run(post).result.getData()).getString("name"));

        File pdf = new File(content, "issues/1421/pages/1.pdf");
        JsonRequestTask multipart = factory.getJsonRequestTask(API + "/upload");
        multipart.addPostStringParam("caption", "Page one");
        multipart.addPostFile("file", new FileBody(pdf));
        final List<Integer> up = new ArrayList<Integer>();
        final List<Integer> down = new ArrayList<Integer>();
        multipart.setProgressListener(new ProgressListener() {
            @Override
            public void onProgressUp(int size) {
                up.add(size);
            }

            @Override
            public void onProgressDown(int size) {
                down.add(size);
            }
        });
        assertEquals(0, run(multipart).result.getStatus());

        // Index 1 is the server's second recorded post, after the plain post above.
        JsonObject received = server.getPosts().get(1);
        assertEquals("Page one", received.get("caption").getAsString());
        assertEquals("1.pdf", received.getAsJsonObject("file").get("file").getAsString());
        assertEquals(pdf.length(), received.getAsJsonObject("file").get("size").getAsLong());
        // Both directions report 100 as their last progress value.
        assertEquals(100, (int) up.get(up.size() - 1));
        assertEquals(100, (int) down.get(down.size() - 1));
        // Multipart fields travel in the body, so only deviceid appears in the query.
        assertTrue(server.getRequests().contains("POST /api/upload?deviceid=device-1"));
    }

    @Test
    public void filePreloaderLoadsItsQueueReportsProgressAndRetriesFailedFiles() throws Exception {
        FilePreloader preloader = new FilePreloader(factory);
        final List<Integer> progress = new ArrayList<Integer>();
        final boolean[] complete = new boolean[1];
        preloader.setListener(new FilePreloaderListener() {
            @Override
            public void onProgress(int p) {
                progress.add(p);
            }

            @Override
            public void onComplete() {
                complete[0] = true;
            }
        });
        // Two reachable pages, then a third that cannot be loaded and may be tried three times;
        // cache paths are relative to the app's cache folder, as the final asserts show.
        for (int page = 1; page <= 2; page++) {
            PreloadableFile file = new PreloadableFile(STATIC + "/issues/1421/pages/" + page + ".pdf");
            file.setCacheFilePath("pages/" + page + ".pdf");
            preloader.addFile(file);
        }
        PreloadableFile unreachable = new PreloadableFile("http://localhost:1/3.pdf");
        unreachable.setCacheFilePath("pages/3.pdf");
        unreachable.setMaxAttempts(3);
        preloader.addFile(unreachable);
        preloader.start();
        idleUntil(() -> complete[0]);

        // With three files, 1 of 3 shows as 33 and 2 of 3 as 67. The expected list starts at 0,
        // has 33 and 67 for the two pages, repeats 67 while the third file is retried, and ends at
        // 100 without it.
        assertEquals(Arrays.asList(0, 33, 67, 67, 67, 100), progress);
        // Every allowed attempt is used before the preloader gives up, and no file is written for
        // it.
        assertEquals(3, unreachable.getAttempts());
        assertTrue(new File(context.getCacheDir(), "pages/2.pdf").isFile());
        assertFalse(new File(context.getCacheDir(), "pages/3.pdf").exists());
    }

    @Test
    public void cacheCleanerDeletesOldFilesAndKeepsPreservedNames() throws Exception {
        File cache = tmp.newFolder("cache");
        // Two hours old, against the one-hour limit set below.
        long old = System.currentTimeMillis() - 2 * 3600 * 1000;
        File oldFile = touch(new File(cache, "old.json"), old);
        File newFile = touch(new File(cache, "new.json"), System.currentTimeMillis());
        File oldInFolder = touch(new File(cache, "issues/old.pdf"), old);
        File preserved = touch(new File(cache, "Images/old.png"), old);
        CacheCleaner cleaner = new CacheCleaner(cache);
        cleaner.setMaxCacheTime(3600 * 1000);
        // A preserved name covers everything under a folder of that name; old files in other
        // subfolders are still deleted.
        cleaner.setFileNamesToPreserve(new String[] {"Images"});
        cleaner.execute();

        assertFalse(oldFile.exists());
        assertFalse(oldInFolder.exists());
        assertTrue(newFile.exists());
        assertTrue(preserved.exists());
    }

    @Test
    public void taskManagerCancelsItsTasks() throws Exception {
        DefaultTaskManager manager = new DefaultTaskManager();
        // Tasks the factory creates from now on are registered with this manager.
        factory.setTaskManager(manager);
        FileRequestTask file = factory.getFileRequestTask(STATIC + "/issues/1421/pages/1.pdf");
        JsonRequestTask json = factory.getJsonRequestTask(API + "/echo");
        final Recorder<File> recorder = new Recorder<File>();
        file.setResultHandler(recorder);
        file.execute();
        // Cancels both the running file task and the JSON task, which was never executed.
        manager.cancelTasks();
        idleUntil(() -> recorder.cancelled);

        assertTrue(json.isCancelled());
        assertNull(recorder.result);
        // A cancelled download leaves no cache file behind.
        assertFalse(file.getCacheFile().exists());
    }

    private <T> Recorder<T> run(DataRequestTask<T> task) throws Exception {
        final Recorder<T> recorder = new Recorder<T>();
        task.setResultHandler(recorder);
        task.execute();
        // The tests read result and error only after this wait returns.
        idleUntil(() -> recorder.complete);
        return recorder;
    }

    private int hits(String path) {
        int n = 0;
        for (String request : server.getRequests()) {
            // Only lines with a query string count; every factory request carries deviceid, so
            // each request has one.
            if (request.startsWith("GET " + path + "?")) {
                n++;
            }
        }
        return n;
    }

    private String alertAfter(Activity activity, String url) throws Exception {
        final AlertHandler handler = new AlertHandler(activity);
        JsonRequestTask task = factory.getJsonRequestTask(url);
        task.setResultHandler(handler);
        task.execute();
        idleUntil(() -> handler.complete);
        // Reads the dialog the handler showed, then dismisses it before the next call.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String text = shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
        dialog.dismiss();
        return text;
    }

    private static File touch(File file, long time) throws Exception {
        FileUtils.writeStringToFile(file, "x", "UTF-8");
        // Set after writing, since the write itself updates the modification time.
        file.setLastModified(time);
        return file;
    }

    /**
     * Keeps the last result and error, plus flags for completion and cancellation that the tests
     * poll.
     */
    private static class Recorder<T> implements ResultHandler<T> {
        T result;
        Error error;
        boolean complete;
        boolean cancelled;

        @Override
        public void onResult(T result) {
            this.result = result;
        }

        @Override
        public void onError(Error e) {
            error = e;
        }

        @Override
        public void onComplete() {
            complete = true;
        }

        @Override
        public void onCancelled() {
            cancelled = true;
        }
    }

    private static class StatusRecorder extends JsonResultHandler {
        private final List<String> calls;

        StatusRecorder(List<String> calls) {
            this.calls = calls;
        }

        @Override
        public void onSuccessResult(JsonResult result) {
            calls.add("success " + result.getStatus());
        }

        @Override
        public void onErrorResult(JsonResult result) {
            calls.add("error " + result.getStatus());
        }

        /**
         * A transport failure is recorded too, so it breaks the expected list instead of passing
         * unnoticed.
         */
        @Override
        public void onError(Error e) {
            calls.add("failed " + e);
        }

        @Override
        public void onComplete() {
        }

        @Override
        public void onCancelled() {
        }
    }

    private static class GsonStatusRecorder extends GsonResultHandler<Object> {
        private final List<String> calls;

        GsonStatusRecorder(List<String> calls) {
            this.calls = calls;
        }

        @Override
        public void onSuccessResult(GsonResult<Object> result) {
            calls.add("gson success " + result.getStatus());
        }

        @Override
        public void onErrorResult(GsonResult<Object> result) {
            calls.add("gson error " + result.getStatus());
        }

        @Override
        public void onError(Error e) {
            calls.add("gson failed " + e);
        }

        @Override
        public void onComplete() {
        }

        @Override
        public void onCancelled() {
        }
    }

    /**
     * Its default texts are what the alert test expects when the answer carries no title or
     * message; complete lets alertAfter wait for the dialog.
     */
    private static class AlertHandler extends SimpleAlertJsonResultHandler {
        boolean complete;

        AlertHandler(Context context) {
            super(context);
        }

        @Override
        protected String getDefaultTitle() {
            return "Sorry";
        }

        @Override
        protected String getDefaultMessage() {
            return "It did not work";
        }

        /**
         * Nothing is needed on success, because the alert test only uses failing answers.
         */
        @Override
        public void onSuccessResult(JsonResult result) {
        }

        @Override
        public void onComplete() {
            complete = true;
        }
    }
}

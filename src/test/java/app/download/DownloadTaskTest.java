/*
 * Runs real downloads through DownloadTask's builder against a local content server, then checks
 * what lands on disk and which listener callback fires. Each test gets a fresh server and
 * temporary folder. Teardown stops the server and clears the DownloadManager.CONTENT_SERVER system
 * property, so none of it carries into the next test. The download helper polls until the Outcome
 * records a result, and every test then asserts on that Outcome and on the saved file.
 */
package app.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cdn.ContentServer;

import com.zaldelia.download.model.DownloadBean;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Downloads through DownloadTask and the engine from the content-server stand-in, as the screens start them. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {
    private static final String PREVIEW = "https://res-cdn.example/res/preview4/t1001_1.jpg";
    /**
     * The file the server serves for PREVIEW. Tests compare the stored bytes against it byte for
     * byte.
     */
    private static final File SERVED = new File("stubs/content/res/preview4/t1001_1.jpg");

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private ContentServer server;

    /** What the listener heard; the engine calls back on the main looper. */
    private static class Outcome implements DownloadListener {
        /**
         * The polling loop stops as soon as either completed or error is set. If neither is set,
         * the download timed out.
         */
        String completed;
        Throwable error;
        boolean onMainThread;

        @Override public void onComplete(String name, String savePath, Object tag) {
            completed = savePath;
            // Checked inside the callback, because only there does the current looper show which
            // thread delivered it.
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
        }

        @Override public void onError(String name, String savePath, Throwable throwable, Object tag) {
            error = throwable;
        }
    }

    @Before public void startServer() throws Exception {
        server = ContentServer.start();
    }

    @After public void stopServer() {
        server.stop();
        System.clearProperty(DownloadManager.CONTENT_SERVER);
    }

    /**
     * Starts one high-priority download, then idles the main looper and sleeps 20 ms per round,
     * for up to 500 rounds (about ten seconds), so callbacks posted there can run. It returns even
     * if no callback came, and then both fields are null.
     */
    private Outcome download(String url, String savePath, boolean override) throws InterruptedException {
        Outcome outcome = new Outcome();
        DownloadTask.with(RuntimeEnvironment.getApplication()).url(url).level(DownloadBean.LEVEL.HIGH)
                .savePath(savePath).override(override).build().listener(outcome).start();
        for (int i = 0; i < 500 && outcome.completed == null && outcome.error == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return outcome;
    }

    @Test public void pictureIsStoredAsServed() throws Exception {
        String savePath = folder.getRoot() + "/image_pre/t1001_1.jpg";
        Outcome outcome = download(PREVIEW, savePath, false);

        assertEquals(savePath, outcome.completed);
        assertTrue(outcome.onMainThread);
        byte[] stored = Files.readAllBytes(new File(savePath).toPath());
        assertArrayEquals(Files.readAllBytes(SERVED.toPath()), stored);
        // The resume test shows that partial data lives under the .dl suffix; after completion
        // none of it may remain.
        assertFalse(new File(savePath + ".dl").exists());
    }

    @Test public void partialFileIsResumedWithARange() throws Exception {
        byte[] served = Files.readAllBytes(SERVED.toPath());
        File savePath = folder.newFile("resumed.jpg");
        // newFile only reserves a unique name. Deleting it leaves just the 1000-byte .dl part, so
        // the engine has to fetch the rest with a Range request and append it to match the served
        // bytes.
        savePath.delete();
        Files.write(new File(savePath + ".dl").toPath(), Arrays.copyOf(served, 1000));

        Outcome outcome = download(PREVIEW, savePath.getPath(), false);

        assertEquals(savePath.getPath(), outcome.completed);
        assertArrayEquals(served, Files.readAllBytes(savePath.toPath()));
    }

    @Test public void overrideReplacesAnExistingFile() throws Exception {
        File savePath = folder.newFile("old.jpg");
        Files.write(savePath.toPath(), "stale".getBytes(StandardCharsets.UTF_8));

        // With override true, the five stale bytes must be replaced in full by the served file.
        Outcome outcome = download(PREVIEW, savePath.getPath(), true);

        assertEquals(savePath.getPath(), outcome.completed);
        assertArrayEquals(Files.readAllBytes(SERVED.toPath()), Files.readAllBytes(savePath.toPath()));
    }

    @Test public void missingFileReachesTheFailureCallback() throws Exception {
        String savePath = folder.getRoot() + "/missing.jpg";
        Outcome outcome = download("https://res-cdn.example/res/preview4/none.jpg", savePath, false);

        assertNotNull(outcome.error);
        assertEquals(null, outcome.completed);
        // A failed fetch must not leave a file at the save path.
        assertFalse(new File(savePath).exists());
    }

    @Test public void stoppedServerReachesTheFailureCallback() throws Exception {
        // Stopped before the download starts, so the connection itself fails instead of the server
        // answering with an error.
        server.stop();
        String savePath = folder.getRoot() + "/down.jpg";
        Outcome outcome = download(PREVIEW, savePath, false);

        assertNotNull(outcome.error);
        assertEquals(null, outcome.completed);
        assertFalse(new File(savePath).exists());
    }
}

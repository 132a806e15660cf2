/*
 * Tests gm_rmc through the runner stubs, against a single local HTTPS content server set up from
 * stubs/content. Each test starts from a fresh activity and an initialised client, with the async
 * event queue emptied. Status calls return JSON strings, and download runs report progress as
 * async maps that next() and run() read from the shared RunnerJNILib queue. Every server started
 * through serve() is stopped after the test.
 */
package com.jaldania.mashabear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cdn.ContentServer;
import com.sun.net.httpserver.HttpsServer;
import com.yoyogames.runner.RunnerJNILib;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The jobs of gm_rmc as the runner joins it, against the shipped config and the stub content server. */
@RunWith(RobolectricTestRunner.class)
public class GmRmcTest {

    private static final String CONF_ID = "20261217-1";
    private static final String READY = "{\"r\":\"ready\"}";
    private static final String NOT_FOUND = "{\"r\":\"not_found\"}";
    /**
     * Status for the whole gfx prefix with nothing stored yet: three files totalling 39 bytes.
     */
    private static final String GFX_MISSING = "{\"r\":\"not_ready\",\"size\":39,\"count\":3}";
    /**
     * Name under mashabear/content on a server for the single snd file, so the failover test can
     * put wrong bodies under it.
     */
    private static final String CLICK_HASH = "adf7ede6d9ce29fd57542a63f1a459a46820d9872efac51e92ae553942d2adf7";
    private static final String LOGO_HASH = "428012c6cec0b6573baa6a48031996bf9459aece5038dbc3c0c7e5a5e0d0a7b6";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final List<HttpsServer> servers = new ArrayList<>();
    private File files;
    private gm_rmc client;

    @Before
    public void setUp() throws Exception {
        // HttpsURLConnection must trust the stub's localhost certificate, or no download could
        // ever connect.
        HttpsURLConnection.setDefaultSSLSocketFactory(ContentServer.sslContext().getSocketFactory());
        // The queue is static and outlives a test, so leftover events would be read as this test's
        // events.
        RunnerJNILib.events.clear();
        // setup() runs onCreate, which sets RunnerActivity.CurrentActivity; downloaded files and
        // rasc_local.json are expected under this activity's files folder.
        files = Robolectric.buildActivity(RunnerActivity.class).setup().get().getFilesDir();
        client = started();
        // Replaces the server list with a single address whose port is chosen by the system.
        client.ra_set_servers(serve(Path.of("stubs/content")));
    }

    @After
    public void tearDown() {
        servers.forEach(s -> s.stop(0));
    }

    private static gm_rmc started() {
        gm_rmc c = new gm_rmc();
        c.Init();
        return c;
    }

    private String serve(Path folder) throws Exception {
        HttpsServer server = ContentServer.start(0, folder);
        servers.add(server);
        return "localhost:" + server.getAddress().getPort();
    }

    private static Map<String, Object> next() throws InterruptedException {
        // Waits up to 10 s. Each event must carry type 70 and the id remote_assets before its map
        // is returned.
        RunnerJNILib.AsyncEvent event = RunnerJNILib.events.poll(10, TimeUnit.SECONDS);
        assertNotNull("no event within 10 s", event);
        assertEquals(70, event.type);
        assertEquals("remote_assets", event.map.get("id"));
        return event.map;
    }

    /** The events of a run, up to and including its terminal one. */
    private static List<Map<String, Object>> run() throws InterruptedException {
        List<Map<String, Object>> events = new ArrayList<>();
        // Any status other than "download" ends the run, such as complete, error or cancel, and
        // that event is kept as the last one.
        do {
            events.add(next());
        } while (events.get(events.size() - 1).get("status").equals("download"));
        return events;
    }

    private static List<Object> statuses(List<Map<String, Object>> events) {
        List<Object> s = new ArrayList<>();
        events.forEach(e -> s.add(e.get("status")));
        return s;
    }

    private static void assertNoMoreEvents() throws InterruptedException {
        // One quiet second counts as proof that no further event was sent.
        assertNull(RunnerJNILib.events.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void initReadsTheConfigAndStartsAnEmptyList() {
        assertEquals(CONF_ID, client.ra_conf_id());
        assertEquals("", client.ra_lconf_id());
        assertEquals(GFX_MISSING, client.ra_check("gfx"));
        // A client that was never given Init() answers error rather than a status.
        assertEquals("{\"r\":\"error\"}", new gm_rmc().ra_check("gfx"));
    }

    @Test
    public void checkMatchesPrefixesAndFailsOnAnyUnknownPath() {
        assertEquals("{\"r\":\"not_ready\",\"size\":23,\"count\":2}", client.ra_check("gfx\\ui"));
        assertEquals(NOT_FOUND, client.ra_check("nothing"));
        assertEquals(NOT_FOUND, client.ra_check("gfx,nothing"));
    }

    @Test
    public void checkCountsAFileUpToDateByItsHashAlone() throws Exception {
        // Writes a saved list before Init. logo.txt has the right hash but size 1. button.txt
        // carries the snd file's hash.
        Files.writeString(new File(files, "rasc_local.json").toPath(), "{\"id\":\"old\",\"files\":{"
                + "\"gfx/logo.txt\":{\"h\":\"" + LOGO_HASH + "\",\"s\":1},"
                + "\"gfx/ui/button.txt\":{\"h\":\"" + CLICK_HASH + "\",\"s\":12}}}");
        gm_rmc c = started();
        assertEquals("old", c.ra_lconf_id());
        // Only logo.txt counts as stored, so the button and panel remain: 39 − 16 = 23 bytes over
        // 2 files.
        assertEquals("{\"r\":\"not_ready\",\"size\":23,\"count\":2}", c.ra_check("gfx"));
        assertEquals(READY, c.ra_check("gfx/logo.txt"));
    }

    @Test
    public void parallelDownloadFetchesEveryFileAndSavesTheList() throws Exception {
        assertEquals("{\"r\":\"start\",\"size\":51,\"count\":4}", client.ra_download("gfx,snd"));
        List<Map<String, Object>> events = run();
        assertEquals(List.of("download", "download", "download", "download", "complete"), statuses(events));
        // Index 3 is the last download event, ahead of complete: 4 of 4 files and 51 of 51 bytes.
        // The values are doubles because the map stores them with DsMapAddDoubleTs.
        Map<String, Object> last = events.get(3);
        assertEquals(List.of(4.0, 4.0, 51.0, 51.0), List.of(last.get("downloaded"), last.get("total"),
                last.get("downloaded_size"), last.get("total_size")));
        assertEquals("Menu panel\n", Files.readString(new File(files, "gfx/ui/panel.txt").toPath()));

        gm_rmc restarted = started();
        assertEquals(CONF_ID, restarted.ra_lconf_id());
        assertEquals(READY, restarted.ra_check("gfx,snd"));
        // When everything is already stored, a download returns READY and starts no run.
        assertEquals(READY, client.ra_download("gfx"));
    }

    @Test
    public void sequentialDownloadFetchesOneFileAfterAnother() throws Exception {
        assertEquals("{\"r\":\"start\",\"size\":39,\"count\":3}", client.ra_download_st("gfx"));
        List<Map<String, Object>> events = run();
        assertEquals(List.of("download", "download", "download", "complete"), statuses(events));
        for (int i = 0; i < 3; i++)
            assertEquals((double) i + 1, events.get(i).get("downloaded"));
        assertEquals(READY, started().ra_check("gfx"));
    }

    @Test
    public void downloadFailsOverToTheNextServer() throws Exception {
        // Files are served at mashabear/content/<hash>, so each bad server's root sits two folders
        // above its content folder.
        Path wrongSize = temp.newFolder("size", "mashabear", "content").toPath();
        // 13 bytes where 12 are expected, so the size check fails here.
        Files.writeString(wrongSize.resolve(CLICK_HASH), "Click sound!\n");
        Path wrongHash = temp.newFolder("hash", "mashabear", "content").toPath();
        // Right size but one changed letter, so only the hash check fails.
        Files.writeString(wrongHash.resolve(CLICK_HASH), "Click sounD\n");
        // The list is tried in order. The first address is expected to fail to connect, the next
        // two return bad bodies, and the fourth has the real file.
        client.ra_set_servers("localhost:1," + serve(wrongSize.getParent().getParent()) + ","
                + serve(wrongHash.getParent().getParent()) + "," + serve(Path.of("stubs/content")));

        client.ra_download("snd");
        // The failed attempts produce no error events: just one download event and then complete.
        assertEquals(List.of("download", "complete"), statuses(run()));
        assertEquals("Click sound\n", Files.readString(new File(files, "snd/click.txt").toPath()));
    }

    @Test
    public void downloadReportsOneErrorWhenEveryServerFails() throws Exception {
        client.ra_set_servers("localhost:1");
        assertEquals("{\"r\":\"start\",\"size\":39,\"count\":3}", client.ra_download("gfx"));
        // A second request while a run is active returns busy, whatever the outcome of the first
        // run.
        assertEquals("{\"r\":\"busy\"}", client.ra_download("gfx"));
        assertEquals(List.of("error"), statuses(run()));
        assertNoMoreEvents();
        // A failed run saves nothing, so all three gfx files are still reported missing.
        assertEquals(GFX_MISSING, client.ra_check("gfx"));
    }

    @Test
    public void cancelStopsEitherKindOfRunWithOneCancelEvent() throws Exception {
        // Files not yet stored. Each cancelled run subtracts the downloads it finished before its
        // cancel event.
        int left = 3;
        for (boolean sequential : new boolean[] {true, false}) {
            if (sequential)
                client.ra_download_st("gfx");
            else
                client.ra_download("gfx");
            // Pausing first keeps a sequential run from taking its next file before the cancel
            // arrives.
            client.onPause();
            client.ra_cancel();
            List<Map<String, Object>> events = run();
            assertEquals("cancel", events.get(events.size() - 1).get("status"));
            assertNoMoreEvents();
            left -= events.size() - 1;
            // At least one file must remain after each cancel; otherwise the run could have
            // finished before it was cancelled.
            assertTrue(left > 0 && client.ra_check("gfx").endsWith("\"count\":" + left + "}"));
        }
        // The files still missing after both cancels download to completion.
        assertTrue(client.ra_download("gfx").startsWith("{\"r\":\"start\""));
        List<Object> rest = statuses(run());
        assertEquals("complete", rest.get(rest.size() - 1));
    }

    @Test
    public void cancelledWorkersTryNoOtherServerAndHoldOffTheNextRun() throws Exception {
        // A server that ends each connection at once, listed twice.
        AtomicInteger tried = new AtomicInteger();
        // Port 0 picks a free port. The accept loop ends when close() at the end of the test makes
        // accept throw.
        ServerSocket closing = new ServerSocket(0);
        new Thread(() -> {
            try {
                while (true) {
                    Socket s = closing.accept();
                    tried.incrementAndGet();
                    s.close();
                }
            } catch (Exception e) { }
        }).start();
        String address = "localhost:" + closing.getLocalPort();
        client.ra_set_servers(address + "," + address);
        // Holding mx keeps the three workers that took a file alive, before their first
        // connection, until after the cancel.
        synchronized (client.mx) {
            client.ra_download("gfx");
            // Polls for up to 5 s, 100 × 50 ms, until three workers are counted and every task
            // thread is blocked on mx or has ended.
            for (int i = 0; i < 100 && !(client._active_workers() == 3 && Arrays.stream(client.dl_tasks)
                    .allMatch(t -> t.getState() == Thread.State.BLOCKED || t.getState() == Thread.State.TERMINATED)); i++)
                Thread.sleep(50);
            client.ra_cancel();
            // The cancelled workers have not yet finished, so a new run is still refused.
            assertEquals("{\"r\":\"busy\"}", client.ra_download("gfx"));
        }
        for (int i = 0; i < 100 && client._active_workers() != 0; i++)
            Thread.sleep(50);
        // Three means each worker made one attempt and did not move on to the second listing after
        // the cancel.
        assertEquals(3, tried.get());
        closing.close();

        client.ra_set_servers(serve(Path.of("stubs/content")));
        // The single cancel event is taken only after all workers have stopped, and no download
        // events come before it.
        assertEquals(List.of("cancel"), statuses(run()));
        client.ra_download("gfx");
        List<Object> rest = statuses(run());
        assertEquals("complete", rest.get(rest.size() - 1));
    }

    @Test
    public void pausedRunTakesNoNextFileUntilResumed() throws Exception {
        client.ra_download_st("gfx");
        client.onPause();
        List<Object> early = new ArrayList<>();
        RunnerJNILib.AsyncEvent event;
        // Reads until 1.2 s pass without an event. At most the file already in progress may finish
        // while paused.
        while ((event = RunnerJNILib.events.poll(1200, TimeUnit.MILLISECONDS)) != null)
            early.add(event.map.get("status"));
        assertTrue(early.size() <= 1 && !early.contains("complete"));

        client.onResume();
        List<Object> rest = statuses(run());
        assertEquals("complete", rest.get(rest.size() - 1));
        // Adding the early and later download events must give exactly the three gfx files.
        assertEquals(3, early.size() + rest.size() - 1);
    }

    @Test
    public void scanKeepsOnlyTheFilesOnDiskThatMatchTheConfig() throws Exception {
        client.ra_download("gfx,snd");
        run();
        // Same path but changed content, so after the scan its hash no longer matches the config.
        Files.writeString(new File(files, "gfx/ui/button.txt").toPath(), "Stop button\n");
        assertTrue(new File(files, "gfx/ui/panel.txt").delete());

        client.ra_scan();
        assertEquals(CONF_ID, client.ra_lconf_id());
        // The scan drops button.txt and panel.txt from the list and saves it. A restarted client
        // therefore finds 23 bytes over 2 files missing, while logo.txt and the snd file stay.
        assertEquals("{\"r\":\"not_ready\",\"size\":23,\"count\":2}", started().ra_check("gfx,snd"));
    }

    @Test
    public void findListsTheNamesDirectlyUnderAPathOnce() {
        // An empty path lists top-level names. Each name is returned once, and an empty string
        // ends the listing.
        assertEquals("gfx", client.ra_find_start(""));
        assertEquals("snd", client.ra_find_next());
        assertEquals("", client.ra_find_next());
        assertEquals("logo.txt", client.ra_find_start("gfx"));
        assertEquals("ui", client.ra_find_next());
        assertEquals("", client.ra_find_next());
    }
}

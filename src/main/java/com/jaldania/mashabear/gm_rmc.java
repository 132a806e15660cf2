/*
 * Downloads asset files listed in the bundled rasc_config.json from a list of servers into the
 * app's files directory, and keeps a local list (rasc_local.json) of which files are already
 * present with the right hash. Init loads both lists, and each "files" object maps a relative path
 * to {"h": SHA-256 hex, "s": byte size}. ra_check and ra_download match comma-separated path
 * prefixes against the remote list and treat a file as up to date only when its local hash
 * matches. ra_download lets ten dlThread workers share one queue, while ra_download_st runs the
 * same queue one file at a time on the dl_worker looper thread. Progress, completion, cancel and
 * error reach the runner as async events with id "remote_assets". The flags busy, paused, error
 * and force_cancel are shared across threads, and the instance lock orders event emission and
 * saves.
 */
package com.jaldania.mashabear;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.yoyogames.runner.RunnerJNILib;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Subclass of RunnerSocial, so Init, onResume and onPause are overrides. Each public ra_ method
 * that reports an outcome returns a small JSON string whose "r" field names it.
 */
public class gm_rmc extends RunnerSocial {

    private static final String TAG = "yoyo";
    /**
     * Event type passed with every async map this class creates.
     */
    private static final int EVENT_OTHER_SOCIAL = 70;

    /**
     * Remote list. It is null when Init failed, so methods that read it end in their catch
     * branches (error result, logged exception or "").
     */
    JSONObject rconfig;
    /**
     * Local list, with the same "files" shape plus the "id" of the remote list it was last updated
     * from. Init leaves it non-null with a "files" object.
     */
    JSONObject lconfig;
    String      conf_id;
    /**
     * The config "time" with "000" appended, which multiplies the value by 1000 as text; e.g. "12"
     * becomes "12000", suitable for Date's millisecond constructor.
     */
    String      date_str;
    String      project;
    /**
     * Enumeration state: ra_find_start fills find_list and resets find_pos, and ra_find_next
     * advances find_pos.
     */
    String      find_path = "";
    int         find_pos = 0;
    List<String> find_list;
    boolean     initialized = false;
    String[]    servers = {
                    "assets-cdn.example/adt",
                    "assets-cdn.example/adt",
                    "assets-cdn.example/adt"
                };

    /**
     * Looper thread whose handler runs ra_download_st's sequential job.
     */
    dl_worker worker;

    /**
     * Set by dl_cancel and cleared when a run starts; polled by download, by syncDownload's read
     * loop and by the sequential job.
     */
    boolean    force_cancel = false;

    /**
     * True from a run's start until its complete, cancel or error event. It gates _evt_cancel and
     * refuses ra_download_st.
     */
    boolean    busy = false;
    /**
     * Set by onPause and cleared by onResume or a new run; workers poll it between files.
     */
    boolean    paused = false;
    /**
     * Keeps the error event to one per run.
     */
    boolean    error = false;

    /**
     * Queue shared by the parallel workers. ra_download replaces it and get_dl pops from its end.
     */
    List<JSONObject>    downloads;
    /**
     * Progress counters for the parallel run. prev_downloaded holds bytes_downloaded as of the
     * last periodic save.
     */
    Long                bytes_total;
    Long                bytes_downloaded;
    Long                prev_downloaded;
    int                 files_total;
    int                 files_downloaded;
    private static final int WORKER_COUNT = 10;
    /**
     * Slots for the parallel workers. A slot keeps its thread until dl_cancel finds it terminated
     * or the next run replaces it.
     */
    dlThread[] dl_tasks = new dlThread[WORKER_COUNT];
    int _check_cnt = 0;
    /**
     * Lock held while a connection is opened and stored in its thread, and during the periodic
     * save in _evt_downloaded.
     */
    Object      mx = new Object();

    @Override
    public void Init() {
        Log.i(TAG, "Init remote assets client.");

        // The looper thread starts before the config is read, so it exists even when the config
        // fails to load.
        worker = new dl_worker();
        worker.start();

        try {
            // assetLoad returns "" on any read failure, and that becomes an exception here so the
            // catch clears rconfig.
            String config = assetLoad("rasc_config.json");
            if (config.equals(""))
                throw new Exception("Invalid rasc_config.json");

            rconfig = new JSONObject(config);
            conf_id = rconfig.getString("id");
            project = rconfig.getString("project");
            date_str = rconfig.getString("time") + "000";
            initialized = true;

            Log.i(TAG, "Remote assets initialized.");

            Log.i(TAG, "Project: " + project);
            Log.i(TAG, "Config id: " + conf_id);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

            Log.i(TAG, "Config date: " + sdf.format(new Date(Long.parseLong(date_str))));
        } catch (Exception e) {
            rconfig = null;
            Log.e(TAG, "Remote assets initialization failed!");
            Log.e(TAG, e.toString());
        }

        try {
            // fileLoad returns "" for a missing file, and new JSONObject("") throws, so a missing
            // file lands in the same catch as a corrupt one.
            String config = fileLoad(RunnerActivity.CurrentActivity.getFilesDir() + "/rasc_local.json");
            lconfig = new JSONObject(config);
            // A readable file without "files" is treated as corrupt.
            if (!lconfig.has("files"))
                throw new Exception();
        } catch (Exception e) {
            lconfig = null;
            Log.i(TAG, "Downloaded list not found or corrupted.");
        }

        // Fallback empty list with id "". Every remote file then counts as not up to date until
        // ra_scan or a download records it.
        if (lconfig == null) {
            try {
                lconfig = new JSONObject();
                JSONObject f = new JSONObject();
                lconfig.put("files", f);
                lconfig.put("id", "");
            } catch (Exception e) { }
        }
    }

    @Override
    public void onResume() {
        // Resumes only while an activity exists. Otherwise workers stay paused.
        if (RunnerActivity.CurrentActivity != null)
            paused = false;
    }

    @Override
    public void onPause() {
        paused = true;
    }

    /**
     * Returns the remote list id, or "" when rconfig is null.
     */
    public String ra_conf_id() {
        try {
            return rconfig.getString("id");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns the id the local list was last synced to, or "" for a fresh list.
     */
    public String ra_lconf_id() {
        try {
            return lconfig.getString("id");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Splits on commas without trimming, so entries are used verbatim, spaces included.
     */
    public void ra_set_servers(String lst) {
        servers = lst.split(",");
        Log.i(TAG, "Remote assets set servers list:");
        for(String s : servers) {
            Log.i(TAG, s);
        }
    }

    /**
     * Rebuilds the local list from disk and writes it out. A remote file counts only if it exists
     * in the files directory and its SHA-256 matches "h". Files that are missing or differ are
     * dropped, and the id becomes the remote id. Every present file is hashed on the calling
     * thread.
     */
    public void ra_scan() {
        try {
            String path = RunnerActivity.CurrentActivity.getFilesDir().toString();
            JSONObject files = rconfig.getJSONObject("files");

            JSONObject t_files = new JSONObject();
            Iterator<String> keys = files.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                File f = new File(path + "/" + key);
                if (f.isFile()) {
                    JSONObject el = files.getJSONObject(key);
                    String hash = sha256file(path + "/" + key);
                    // sha256file returns "" on a read failure, so such a file is left out of the
                    // rebuilt list.
                    if (el.getString("h").equals(hash)) {
                        JSONObject el1 = new JSONObject();
                        el1.put("h", el.getString("h"));
                        el1.put("s", el.getLong("s")) ;
                        t_files.put(key, el1);
                    }
                }
            }
            lconfig = new JSONObject();
            lconfig.put("files", t_files);
            lconfig.put("id",  rconfig.getString("id"));

            fileSave(path + "/rasc_local.json", lconfig.toString());
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Reports, without downloading, what a download of the given prefixes would fetch: "ready",
     * "not_ready" with total size and count, "not_found" if any prefix matches no remote key, or
     * "error" on any exception. An empty argument splits to [""], which is a prefix of every key,
     * so it checks all files.
     */
    public String ra_check(String pathlist) {
        String n = "{\"r\":\"ready\"}";
        String[] list = pathlist.split(",");

        try {
            JSONObject files = rconfig.getJSONObject("files");
            JSONObject lfiles = null;
            if (lconfig != null && lconfig.has("files"))
                lfiles = lconfig.getJSONObject("files");

            int cnt = 0;
            long size = 0;

            for (int i = 0; i < list.length; i++) {
                boolean found = false;
                // Backslashes become slashes so Windows-style paths match the stored keys.
                String path = list[i].replace("\\", "/");
                Iterator<String> keys = files.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Plain prefix match: "gfx" matches "gfx/a.png" and also "gfx2/b.png". A key
                    // matched by two prefixes is counted once per prefix.
                    if (key.startsWith(path)) {
                        JSONObject el = files.getJSONObject(key);
                        long s = el.getLong("s");
                        found = true;
                        boolean uptodate = false;
                        // Up to date only when the local list has the key with the same hash. A
                        // missing local entry or a different hash adds the file's size; e.g. files
                        // of 100 and 50 bytes with only the first current give size 50, count 1.
                        if (lfiles != null && lfiles.has(key) && lfiles.getJSONObject(key).getString("h").equals(el.getString("h")))
                            uptodate = true;
                        if (!uptodate) {
                            size += s;
                            cnt += 1;
                        }
                    }
                }
                if (!found)
                    return "{\"r\":\"not_found\"}";
            }

            if (cnt > 0) {
                JSONObject r = new JSONObject();
                r.put("r", "not_ready");
                r.put("size", size);
                r.put("count", cnt);
                n = r.toString();
            }
        } catch (Exception e) {
            n = "{\"r\":\"error\"}";
        }

        return n;
    }

    // Takes the next pending file from the end of the download queue.
    synchronized JSONObject get_dl() {
        int sz = downloads.size();
        if (sz < 1)
            return null;
        // Taking from the end avoids shifting the list, so files start in reverse of the order
        // they were queued. Being synchronized, each entry goes to exactly one worker.
        JSONObject r = downloads.get(sz - 1);
        downloads.remove(sz - 1);
        return r;
    }

    /**
     * Sends a cancel event only while a run is busy and no error was reported. Clearing busy makes
     * a second call silent.
     */
    synchronized void _evt_cancel() {
        if (!error && busy) {
            busy = false;
            int event_map = RunnerJNILib.jCreateDsMapTs(null, null, null);
            RunnerJNILib.DsMapAddStringTs(event_map, "id", "remote_assets");
            RunnerJNILib.DsMapAddStringTs(event_map, "status", "cancel");
            RunnerJNILib.CreateAsynEventWithDSMapTs(event_map, EVENT_OTHER_SOCIAL);
        }
    }

    synchronized void _evt_error() {
        // The error flag makes this fire at most once per run. It stays set until ra_download
        // or ra_download_st clears it.
        if (!error) {
            error = true;
            busy = false;
            int event_map = RunnerJNILib.jCreateDsMapTs(null, null, null);
            RunnerJNILib.DsMapAddStringTs(event_map, "id", "remote_assets");
            RunnerJNILib.DsMapAddStringTs(event_map, "status", "error");
            RunnerJNILib.CreateAsynEventWithDSMapTs(event_map, EVENT_OTHER_SOCIAL);
        }
    }

    /**
     * Records a finished file for the parallel run and sends its progress event. The last file
     * also triggers the final save and the complete event. Callers hold the instance lock, so
     * counters and events follow one order.
     */
    synchronized void _evt_downloaded(String name, String hash, Long size) {
        try {
            JSONObject el = new JSONObject();
            el.put("h", hash);
            el.put("s", size);
            lconfig.getJSONObject("files").put(name, el);
            // The id follows the remote list as soon as one file arrives, not only when the run
            // completes.
            lconfig.put("id", rconfig.getString("id"));

            this.files_downloaded += 1;
            this.bytes_downloaded += size;
            boolean saved = false;
            // Persist the local list only after every ~500 KB of new data.
            if (bytes_downloaded - prev_downloaded > 500000) {
                prev_downloaded = bytes_downloaded;
                saved = true;
                synchronized(mx) {
                    fileSave(RunnerActivity.CurrentActivity.getFilesDir() + "/rasc_local.json", lconfig.toString());
                }
            }
            int event_map = RunnerJNILib.jCreateDsMapTs(null, null, null);
            RunnerJNILib.DsMapAddStringTs(event_map, "id", "remote_assets");
            RunnerJNILib.DsMapAddStringTs(event_map, "status", "download");
            RunnerJNILib.DsMapAddStringTs(event_map, "name", name);
            RunnerJNILib.DsMapAddDoubleTs(event_map, "downloaded", this.files_downloaded);
            RunnerJNILib.DsMapAddDoubleTs(event_map, "total", files_total);
            RunnerJNILib.DsMapAddDoubleTs(event_map, "downloaded_size", bytes_downloaded);
            RunnerJNILib.DsMapAddDoubleTs(event_map, "total_size", bytes_total);
            RunnerJNILib.CreateAsynEventWithDSMapTs(event_map, EVENT_OTHER_SOCIAL);

            // Files are counted, not bytes, so the run completes when the count reaches
            // files_total. The list is saved here unless this file's save just happened, and the
            // complete event follows the last download event.
            if (files_downloaded >= files_total) {
                busy = false;
                if (!saved) {
                    fileSave(RunnerActivity.CurrentActivity.getFilesDir() + "/rasc_local.json", lconfig.toString());
                }
                event_map = RunnerJNILib.jCreateDsMapTs(null, null, null);
                RunnerJNILib.DsMapAddStringTs(event_map, "id", "remote_assets");
                RunnerJNILib.DsMapAddStringTs(event_map, "status", "complete");
                RunnerJNILib.CreateAsynEventWithDSMapTs(event_map, EVENT_OTHER_SOCIAL);
            }
        } catch (Exception e) {
            // Any JSON or runner failure ends the whole run with one error event.
            _evt_error();
        }
    }

    /**
     * Counts slots holding a thread that has not terminated. This includes threads of a cancelled
     * run still unwinding.
     */
    int _active_workers() {
        int res = 0;
        for(int i = 0; i < WORKER_COUNT; i += 1)
            if (dl_tasks[i] != null && dl_tasks[i].getState() != Thread.State.TERMINATED)
                res += 1;
        return res;
    }
    synchronized void _check() {
        _check_cnt += 1;
    }

    public String ra_download(String par) {
        // Refused while any worker from a previous run is alive, because the new run would replace
        // the queue and slots they still use.
        if (_active_workers() != 0)
            return "{\"r\":\"busy\"}";

        String n = "{\"r\":\"error\"}";
        // Flags are reset before validation, and every early return below clears busy again.
        paused = false;
        force_cancel = false;
        error = false;
        busy = true;
        String[] list = par.split(",");
        long size = 0;
        int cnt = 0;
        List<JSONObject> d_list = new ArrayList<JSONObject>();

        try {
            JSONObject files = rconfig.getJSONObject("files");
            JSONObject lfiles = null;
            if (lconfig != null && lconfig.has("files"))
                lfiles = lconfig.getJSONObject("files");

            // Same prefix matching as ra_check. Each outdated file becomes a queue entry with "n"
            // name, "h" hash and "s" size.
            for (int i = 0; i < list.length; i++) {
                boolean found = false;
                String path = list[i].replace("\\", "/");
                Iterator<String> keys = files.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (key.startsWith(path)) {
                        JSONObject el = files.getJSONObject(key);
                        long s = el.getLong("s");
                        found = true;
                        boolean uptodate = false;
                        if (lfiles != null && lfiles.has(key) && lfiles.getJSONObject(key).getString("h").equals(el.getString("h")))
                            uptodate = true;
                        if (!uptodate) {
                            JSONObject e = new JSONObject();
                            e.put("h", el.getString("h"));
                            e.put("s", el.getLong("s"));
                            e.put("n", key);
                            d_list.add(e);
                            size += s;
                            cnt += 1;
                        }
                    }
                }
                if (!found) {
                    busy = false;
                    return "{\"r\":\"not_found\"}";
                }
            }
        } catch (Exception e) {
            busy = false;
            return "{\"r\":\"error\"}";
        }

        // Nothing to fetch: "ready" is returned and no thread is started.
        if (cnt == 0) {
            busy = false;
            return "{\"r\":\"ready\"}";
        }

        try {
            JSONObject r = new JSONObject();
            r.put("r", "start");
            r.put("size", size);
            r.put("count", cnt);

            // Queue and counters are set before any worker starts, because workers read them at
            // once.
            downloads = d_list;
            bytes_total = size;
            files_total = cnt;
            bytes_downloaded = 0L;
            prev_downloaded = 0L;
            files_downloaded = 0;

            // Ten workers drain one queue. With fewer files than workers, the extra ones find it
            // empty and end at once.
            for(int i = 0; i < WORKER_COUNT; i += 1) {
                dl_tasks[i] = new dlThread();
                dl_tasks[i].start();
            }

            n = r.toString();
        } catch (Exception e) { }

        return n;
    }

    /**
     * A sequential variant on the single dl_worker thread. It is guarded by the busy flag instead
     * of the worker count.
     */
    public String ra_download_st(String par) {
        // Relies on busy, which both kinds of run set, rather than on live workers.
        if (busy)
            return "{\"r\":\"busy\"}";

        String n = "{\"r\":\"error\"}";
        paused = false;
        force_cancel = false;
        error = false;
        busy = true;
        String[] list = par.split(",");
        long size = 0;
        int cnt = 0;
        List<JSONObject> d_list = new ArrayList<JSONObject>();

        try {
            JSONObject files = rconfig.getJSONObject("files");
            JSONObject lfiles = null;
            if (lconfig != null && lconfig.has("files"))
                lfiles = lconfig.getJSONObject("files");

            for (int i = 0; i < list.length; i++) {
                boolean found = false;
                String path = list[i].replace("\\", "/");
                Iterator<String> keys = files.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (key.startsWith(path)) {
                        JSONObject el = files.getJSONObject(key);
                        long s = el.getLong("s");
                        found = true;
                        boolean uptodate = false;
                        if (lfiles != null && lfiles.has(key) && lfiles.getJSONObject(key).getString("h").equals(el.getString("h")))
                            uptodate = true;
                        if (!uptodate) {
                            JSONObject e = new JSONObject();
                            e.put("h", el.getString("h"));
                            e.put("s", el.getLong("s"));
                            e.put("n", key);
                            d_list.add(e);
                            size += s;
                            cnt += 1;
                        }
                    }
                }
                if (!found) {
                    busy = false;
                    return "{\"r\":\"not_found\"}";
                }
            }
        } catch (Exception e) {
            busy = false;
            return "{\"r\":\"error\"}";
        }

        if (cnt == 0) {
            busy = false;
            return "{\"r\":\"ready\"}";
        }

        try {
            JSONObject r = new JSONObject();
            r.put("r", "start");
            r.put("size", size);
            r.put("count", cnt);

            // Final copies captured by the posted job, which reports totals from them instead of
            // the shared counters.
            final int d_size = cnt;
            final long d_size_all = size;
            // Sequential download on the handler thread, one file after another.
            worker.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    int event_map;
                    try {
                        int tcnt = d_list.size();
                        long dbytes = 0;
                        for (int i = 0; i < tcnt; i++) {
                            // Cancel is checked before each file, and pause is honoured only
                            // between files.
                            if (force_cancel) {
                                _evt_cancel();
                                return;
                            }

                            while (paused) {
                                if (force_cancel) {
                                    _evt_cancel();
                                    return;
                                }
                                try { Thread.sleep(500); } catch (Exception e) { }
                            }

                            JSONObject el = d_list.get(i);
                            String name = el.getString("n");
                            String hash = el.getString("h");
                            long s = el.getLong("s");
                            boolean r = download(hash, name, s);
                            if (r) {
                                dbytes += s;
                                event_map = RunnerJNILib.jCreateDsMapTs(null, null, null);
                                RunnerJNILib.DsMapAddStringTs(event_map, "id", "remote_assets");
                                RunnerJNILib.DsMapAddStringTs(event_map, "status", "download");
                                RunnerJNILib.DsMapAddStringTs(event_map, "name", name);
                                // Files go in order, so i + 1 is the number finished so far.
                                RunnerJNILib.DsMapAddDoubleTs(event_map, "downloaded", i + 1);
                                RunnerJNILib.DsMapAddDoubleTs(event_map, "total", d_size);
                                RunnerJNILib.DsMapAddDoubleTs(event_map, "downloaded_size", dbytes);
                                RunnerJNILib.DsMapAddDoubleTs(event_map, "total_size", d_size_all);
                                RunnerJNILib.CreateAsynEventWithDSMapTs(event_map, EVENT_OTHER_SOCIAL);

                                el = new JSONObject();
                                el.put("h", hash);
                                el.put("s", s);
                                // The list is saved after every file rather than in batches. Only
                                // the file's entry is updated and the list's id is left as it was.
                                lconfig.getJSONObject("files").put(name, el);
                                fileSave(RunnerActivity.CurrentActivity.getFilesDir() + "/rasc_local.json", lconfig.toString());
                                continue;
                            }
                            // A failure without a cancel goes to the catch below as an error. A
                            // failure caused by a cancel sends the cancel event instead.
                            if (!force_cancel)
                                throw new Exception("Download error");

                            _evt_cancel();
                            return;
                        }

                        busy = false;
                        event_map = RunnerJNILib.jCreateDsMapTs(null, null, null);
                        RunnerJNILib.DsMapAddStringTs(event_map, "id", "remote_assets");
                        RunnerJNILib.DsMapAddStringTs(event_map, "status", "complete");
                        RunnerJNILib.CreateAsynEventWithDSMapTs(event_map, EVENT_OTHER_SOCIAL);
                    } catch (Exception e) {
                        // Sends the error event directly, without setting the error flag.
                        busy = false;
                        event_map = RunnerJNILib.jCreateDsMapTs(null, null, null);
                        RunnerJNILib.DsMapAddStringTs(event_map, "id", "remote_assets");
                        RunnerJNILib.DsMapAddStringTs(event_map, "status", "error");
                        RunnerJNILib.CreateAsynEventWithDSMapTs(event_map, EVENT_OTHER_SOCIAL);
                    }
                }
            });

            n = r.toString();
        } catch (Exception e) { }

        return n;
    }

    /**
     * Marks each live worker as cancelled and disconnects its connection so a blocked read ends.
     * It then interrupts the thread, whose slot stays until it ends so that ra_download is refused
     * while it lives. Slots of ended threads are cleared. Once all are marked, force_cancel stops
     * the file in progress and the rest of either kind of run. evt_error chooses whether the run
     * ends with an error or a cancel event.
     */
    synchronized void dl_cancel(boolean evt_error) {
        Log.i(TAG, "CALL dl_cancel");
        for(int i = 0; i < WORKER_COUNT; i += 1) {
            dlThread t = dl_tasks[i];
            if (t == null)
                continue;
            if (t.getState() != Thread.State.TERMINATED) {
                try {
                    t.cancel_dl = true;
                } catch (Exception e) { }
                try {
                    // con is null before a worker first opens a connection, and that case lands in
                    // the catch and is logged.
                    t.con.disconnect();
                } catch (Exception e) {
                    Log.e(TAG, "FAILED TO DISSCONNECT");
                }
                try {
                    t.interrupt();
                } catch (Exception e) {
                    Log.e(TAG, "FAILED TO STOP THREAD");
                    Log.e(TAG, e.toString());
                }
            }
            else {
                dl_tasks[i] = null;
            }
        }
        force_cancel = true;
        // From a failing worker this is an error event; from ra_cancel a cancel event. The error
        // and busy flags let each be sent at most once.
        if (evt_error)
            _evt_error();
        else
            _evt_cancel();
    }

    public void ra_cancel() {
        // Cancels any run. A cancel event is sent only if the run is busy and no error was
        // reported.
        dl_cancel(false);
    }

    /**
     * Collects the distinct first path segments of remote keys under the given path and returns
     * the first, or "" if none. E.g. keys "gfx/a.png" and "gfx/ui/b.png" with path "gfx" give
     * "./gfx", then "a.png" and "ui", in key iteration order. An empty path becomes "./", which
     * matches every key and lists top-level names.
     */
    public String ra_find_start(String path) {
        find_pos = 0;
        find_path = path.replace("\\", "/");
        if (!find_path.startsWith("./"))
            find_path = "./" + find_path;

        find_list = new ArrayList<String>();
        try {
            Iterator<String> keys = rconfig.getJSONObject("files").keys();
            while (keys.hasNext()) {
                String key = keys.next();
                key = "./" + key;
                if (key.startsWith(find_path)) {
                    // The remainder after the prefix, such as "/ui/b.png", loses its leading slash
                    // and is cut at the next slash.
                    key = key.substring(find_path.length());
                    if (key.startsWith("/"))
                        key = key.replaceFirst("/", "");
                    int slash_pos = key.indexOf("/");
                    if (slash_pos != -1)
                        key = key.substring(0, slash_pos);
                    if (!find_list.contains(key))
                        find_list.add(key);
                }
            }
        }
        catch(Exception e) {
            Log.w(TAG, e.toString());
        }

        return ra_find_next();
    }

    /**
     * Returns the next collected name, or "" once all are returned. ra_find_start must run first
     * because it creates find_list.
     */
    public String ra_find_next() {
        if (find_pos < find_list.size()) {
            String n = find_list.get(find_pos);
            find_pos += 1;
            return n;
        }
        else {
            return "";
        }
    }

    private boolean download(String hash, String name, long size) {
        // The destination mirrors the key's relative path under the files directory.
        String dest = RunnerActivity.CurrentActivity.getFilesDir() + "/" + name;
        // Servers are tried in order until one returns the right byte count and the right SHA-256.
        // The URL is addressed by the content hash, not by the file name. A cancelled run tries no
        // further server.
        Thread cur = Thread.currentThread();
        for (int i = 0; i < servers.length; i++) {
            // The per-thread flag stops a worker of a cancelled run even after a new run has
            // cleared force_cancel.
            if (force_cancel || (cur instanceof dlThread && ((dlThread) cur).cancel_dl))
                break;
            String url = "https://" + servers[i] + "/" + project + "/content/" + hash;
            int r = syncDownload(url, dest);
            // syncDownload returns the byte count or -1. E.g. for size 1000 only a 1000-byte body
            // is hashed. A mismatched file is left on disk until the next attempt deletes it.
            if (r == size) {
                String h = sha256file(dest);
                if (h.equals(hash)) {
                    return true;
                } else {
                    Log.w(TAG, "HASH MISMATCH");
                }
            } else {
                Log.w(TAG, "SIZE MISMATCH " + Integer.toString(r) + " " + Long.toString(size));
            }
        }
        return false;
    }

    /**
     * Returns the file's SHA-256 as lowercase hex, or "" if it cannot be read.
     */
    private String sha256file(String file) {
        try {
            File f = new File(file);
            MessageDigest digester = MessageDigest.getInstance("SHA-256");
            FileInputStream fh = new FileInputStream(f);
            byte[] buffer = new byte[4096];
            int b_s = 0;
            while ((b_s = fh.read(buffer)) != -1)
                digester.update(buffer, 0, b_s);
            fh.close();
            StringBuilder sb = new StringBuilder();
            byte[] hash = digester.digest();
            for (int i = 0; i < hash.length; i++)
                sb.append(Integer.toString((hash[i] & 0xFF) + 0x100, 16).substring(1));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private int syncDownload(String address, String dest) {
        File f = new File(dest);
        InputStream input = null;
        FileOutputStream output = null;
        Integer total = 0;
        Integer filesize = 0;
        // An old copy is deleted so no stale bytes remain. A missing file gets its parent
        // directories created for nested names.
        if (f.exists())
            f.delete();
        else
            f.getParentFile().mkdirs();

        try {
            byte data[] = new byte[8192];

            // The connection is exposed to dl_cancel only when running on a worker thread.
            Thread cur = Thread.currentThread();
            // Any other thread, such as the looper, gets null and its connection is not stored.
            dlThread thrd = (cur instanceof dlThread) ? (dlThread) cur : null;
            HttpsURLConnection con;

            synchronized(mx) {
                con = (HttpsURLConnection) new URL(address).openConnection();
                con.setRequestMethod("GET");
                con.setDoOutput(false);
                // A connect or read stall over 4 seconds throws and counts as a failure for this
                // server only.
                con.setConnectTimeout(4000);
                con.setReadTimeout(4000);
                if (thrd != null)
                    thrd.con = con;
            }

            con.connect();

            input = con.getInputStream();
            // getContentLength is -1 when the length is unknown, and the byte count can never
            // equal it, so such a response fails below.
            filesize = con.getContentLength();

            output = new FileOutputStream(f);

            int count;
            while ((count = input.read(data)) > 0) {
                output.write(data, 0, count);
                total += count;
                // Cancel is checked after each 8192-byte chunk. The throw sends it through the
                // cleanup in the catch.
                if (force_cancel) {
                    input.close();
                    output.close();
                    con.disconnect();
                    throw new Exception("Canceled");
                }
            }

            input.close();
            output.close();
            con.disconnect();

            // Integer.equals compares values. == would compare object identity, which can differ
            // for values above 127.
            if (!total.equals(filesize)) {
                Log.w(TAG, address + " size mismatch " + total.toString() + "  " + filesize.toString());
                f.delete();
                return -1;
            }

            return total;
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            // Any exception, including a cancel, closes the streams, deletes the partial file and
            // returns -1.
            try { input.close(); } catch (Exception x) { }
            try { output.close(); } catch (Exception x) { }
            f.delete();
            return -1;
        }
    }

    /**
     * Reads a whole response as text, using an HTTPS or HTTP connection by URL scheme. readLine
     * drops line breaks, so lines are joined without separators, and any failure returns "".
     */
    private String syncLoad(String address) {
        try {
            URL u = new URL(address);
            InputStream i;
            if (u.getProtocol().equals("https")) {
                HttpsURLConnection con = (HttpsURLConnection)u.openConnection();
                con.setRequestMethod("GET");
                con.setDoOutput(false);
                con.connect();
                i = con.getInputStream();
            }
            else {
                HttpURLConnection con = (HttpURLConnection)u.openConnection();
                con.setRequestMethod("GET");
                con.setDoOutput(false);
                con.connect();
                i = con.getInputStream();
            }
            BufferedReader br = new BufferedReader(new InputStreamReader(i));
            StringBuilder inp = new StringBuilder();
            String str;
            while ((str = br.readLine()) != null) {
                inp.append(str);
            }
            return inp.toString();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return "";
        }
    }

    /**
     * Returns the file's text with line breaks dropped, or "" when it is missing or unreadable.
     */
    private String fileLoad(String filename) {
        File f = new File(filename);
        if (f.exists()) {
            try {
                BufferedReader br = new BufferedReader(new FileReader(f));
                StringBuilder inp = new StringBuilder();
                String str;
                while ((str = br.readLine()) != null) {
                    inp.append(str);
                }
                br.close();
                return inp.toString();
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
        return "";
    }

    /**
     * Reads a file packaged in the app's assets, with line breaks dropped. Returns "" on failure.
     */
    private String assetLoad(String filename) {
        try {
            InputStream i = RunnerActivity.CurrentActivity.getAssets().open(filename);
            BufferedReader br = new BufferedReader(new InputStreamReader(i));
            StringBuilder inp = new StringBuilder();
            String str;
            while ((str = br.readLine()) != null) {
                inp.append(str);
            }
            br.close();
            return inp.toString();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return "";
        }
    }

    /**
     * Replaces the whole file with data and returns 1, or 0 on failure. Being synchronized, two
     * saves never interleave.
     */
    private synchronized int fileSave(String filename, String data) {
        File f = new File(filename);
        if (!f.exists())
            f.getParentFile().mkdirs();
        try {
            // No effect when the file exists. The stream opened next truncates it anyway.
            f.createNewFile();

            FileOutputStream fOut = new FileOutputStream(f);
            OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
            myOutWriter.append(data);

            myOutWriter.close();
            fOut.flush();
            fOut.close();
            return 1;
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return 0;
    }

    /**
     * Thread that runs a message loop so ra_download_st can post work to it. mHandler is assigned
     * inside run and stays null until the loop is prepared.
     */
    class dl_worker extends Thread {
        public void run() {
            Looper.prepare();

            // The no-argument Handler binds to this thread's looper. Messages are ignored, and
            // posted Runnables still run.
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) { }
            };

            Looper.loop();
        }

        public Handler mHandler;
    }

    /**
     * One parallel worker: it takes files from the shared queue until the queue is empty, a
     * download fails or the run is cancelled.
     */
    class dlThread extends Thread {
        public void run() {
            try {
                Log.d(TAG, "START DL WORKER TASK");
                Boolean flg = true;
                while (flg) {
                    // A paused worker polls every 500 ms before taking its next file. A file
                    // already in progress is not paused. A cancelled worker stops waiting.
                    while (paused && !cancel_dl) {
                        try { Thread.sleep(500); } catch (Exception e) { }
                    }
                    // A cancelled worker takes nothing, so it ends without touching a later run's
                    // queue.
                    JSONObject el = cancel_dl ? null : get_dl();

                    if (el != null) {
                        String name = el.getString("n");
                        String hash = el.getString("h");
                        long s = el.getLong("s");
                        // A false result also ends the loop after the handling below.
                        flg = download(hash, name, s);
                        // cancel_dl is read under dl_cancel's lock, so no event follows a cancel.
                        synchronized (gm_rmc.this) {
                            if (flg) {
                                if (!cancel_dl) {
                                    _evt_downloaded(name, hash, s);
                                }
                            }
                            else {
                                // A failure not caused by a cancel cancels every worker and
                                // reports one error.
                                if (!cancel_dl)
                                    dl_cancel(true);
                                return;
                            }
                        }
                    }
                    else {
                        // Empty queue: this worker ends. The complete event comes from whichever
                        // worker records the last file.
                        flg = false;
                    }
                }
                Log.d(TAG, "FINISH DL WORKER TASK");
            } catch (Exception e) {
                // Unexpected failures, such as a malformed queue entry, end the run with an error
                // unless it was already cancelled.
                if (!cancel_dl)
                    dl_cancel(true);
            }
        }

        /**
         * Set by dl_cancel so that a thread finishing after cancellation sends no further events
         * and takes no further file, not even from a later run's queue.
         */
        public boolean cancel_dl = false;
        /**
         * Set by syncDownload so dl_cancel can disconnect it. It is null until the first
         * connection.
         */
        public HttpsURLConnection con;
    }
}

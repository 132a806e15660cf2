package com.jaldania.mashabear;

import cdn.ContentServer;
import com.yoyogames.runner.RunnerJNILib;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Does the runner's part: starts the activity, loads gm_rmc and calls Init(), then calls the
 * gm_rmc method named on each line of standard input, with the rest of the line as its argument,
 * and prints what it returns, the log and each async event as it arrives.
 * Run: mvn -q test -Dtest=HostExample -DforkCount=0
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        HttpsURLConnection.setDefaultSSLSocketFactory(ContentServer.sslContext().getSocketFactory());
        // Prints events as they arrive; once the input has ended, it stops after 5 quiet seconds.
        Thread printer = new Thread(() -> {
            try {
                RunnerJNILib.AsyncEvent event;
                while ((event = RunnerJNILib.events.poll(5, TimeUnit.SECONDS)) != null || !inputEnded)
                    if (event != null)
                        System.out.println(event);
            } catch (InterruptedException e) { }
        });
        printer.start();

        Robolectric.buildActivity(RunnerActivity.class).setup();
        gm_rmc ext = new gm_rmc();
        ext.Init();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            String[] call = line.trim().split(" ", 2);
            for (Method m : gm_rmc.class.getMethods()) {
                if (!m.getName().equals(call[0]))
                    continue;
                Object result = m.getParameterCount() == 0 ? m.invoke(ext) : m.invoke(ext, call.length > 1 ? call[1] : "");
                if (m.getReturnType() != void.class)
                    System.out.println(call[0] + ": " + result);
            }
        }
        inputEnded = true;
        printer.join();
    }

    private volatile boolean inputEnded;
}

// Stand-in for the game engine's runner library, which is not part of this project. It keeps the
// maps that extensions build and delivers each finished one as an async event in `events`, where
// a host example or a test takes them from. Thread-safe: download workers send at once.
package com.yoyogames.runner;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class RunnerJNILib {

    public static class AsyncEvent {
        public final int type;
        public final Map<String, Object> map;

        AsyncEvent(int type, Map<String, Object> map) {
            this.type = type;
            this.map = map;
        }

        @Override
        public String toString() {
            return "event " + type + " " + map;
        }
    }

    public static final BlockingQueue<AsyncEvent> events = new LinkedBlockingQueue<>();

    private static final Map<Integer, Map<String, Object>> maps = new ConcurrentHashMap<>();
    private static final AtomicInteger nextMap = new AtomicInteger();

    /** The project passes only nulls here, so each map starts empty. */
    public static int jCreateDsMapTs(String[] keys, String[] strings, double[] numbers) {
        int id = nextMap.incrementAndGet();
        maps.put(id, new TreeMap<>());
        return id;
    }

    public static void DsMapAddStringTs(int map, String key, String value) {
        maps.get(map).put(key, value);
    }

    public static void DsMapAddDoubleTs(int map, String key, double value) {
        maps.get(map).put(key, value);
    }

    public static void CreateAsynEventWithDSMapTs(int map, int eventType) {
        events.add(new AsyncEvent(eventType, maps.remove(map)));
    }
}

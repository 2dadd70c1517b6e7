package app.util;

import java.util.Hashtable;
import java.util.Map;

public abstract class ThrottleUtil {

    private static Map<Integer, Long> lastCallTimes = new Hashtable<>();

    /**
     * Returns true when the same id was last called less than intervalMs ago. Math.abs counts a
     * clock moved backwards as elapsed time too.
     */
    public static boolean checkInterval(int actionId, long intervalMs) {
        boolean tooSoon = false;
        if (lastCallTimes.containsKey(actionId)) {
            long lastTime = lastCallTimes.get(actionId);
            tooSoon = Math.abs(System.currentTimeMillis() - lastTime) < intervalMs;
        }
        // The timestamp is refreshed even when the call is too soon.
        lastCallTimes.put(actionId, System.currentTimeMillis());
        return tooSoon;
    }

}

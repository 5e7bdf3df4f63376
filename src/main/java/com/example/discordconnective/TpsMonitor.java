package com.example.discordconnective;

/**
 * Runs every tick on the main thread and measures ticks per second over the last 100 ticks.
 */
public class TpsMonitor implements Runnable {

    private static final long[] tickTimes = new long[100];
    private static int ticks;

    public TpsMonitor() {
        synchronized (TpsMonitor.class) {
            ticks = 0;
        }
    }

    @Override
    public void run() {
        synchronized (TpsMonitor.class) {
            tickTimes[ticks++ % tickTimes.length] = System.nanoTime();
        }
    }

    /** Ticks per second, or NaN before two ticks have been seen. */
    public static synchronized double getTPSStatic() {
        int spans = Math.min(ticks, tickTimes.length) - 1;
        if (spans < 1)
            return Double.NaN;
        long newest = tickTimes[(ticks - 1) % tickTimes.length];
        long oldest = tickTimes[(ticks - 1 - spans) % tickTimes.length];
        return spans * 1e9 / (newest - oldest);
    }
}

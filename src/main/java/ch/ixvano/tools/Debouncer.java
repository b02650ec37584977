package ch.ixvano.tools;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Ensures that a callback is only called once every given interval.
 */
public class Debouncer<T, V> {
    private final Callback<T, V> callback;
    private final int interval;
    private final ScheduledExecutorService sched = Executors.newScheduledThreadPool(1);
    private final ConcurrentHashMap<T, TimerTask> delayedMap = new ConcurrentHashMap<T, TimerTask>();

    public interface Callback<T, V> {
        public void call(T key, V value);
    }

    public Debouncer(Callback<T, V> c, int interval) {
        this.callback = c;
        this.interval = interval;
    }

    public void call(T key, V value) {
        // Check if we have already a callback scheduled
        // If so the current timer will be changed. The timer is reset to the defined interval.
        // If no timer exists a new timer is created and scheduled. 
        TimerTask task = new TimerTask(key, value);
        TimerTask prev;
        do {
            prev = delayedMap.putIfAbsent(key, task);
            if (prev == null) {
                sched.schedule(task, interval, TimeUnit.MILLISECONDS);
            }

            // Repeat previous part until success
        } while (prev != null && !prev.extend(value));
    }

    public void terminate() {
        sched.shutdownNow();
    }

    private class TimerTask implements Runnable {
        private final T key;
        private V value;
        private long dueTime;
        private final Object lock = new Object();

        public TimerTask(T key, V value) {
            this.key = key;
            extend(value);
        }

        public boolean extend(V updateValue) {
            synchronized (lock) {
                this.value = updateValue;
                if (dueTime < 0) // already executing
                    return false;
                dueTime = System.currentTimeMillis() + interval;
                return true;
            }
        }

        public void run() {
            synchronized (lock) {
                final long remaining = dueTime - System.currentTimeMillis();
                if (remaining > 0) { // not yet...
                    sched.schedule(this, remaining, TimeUnit.MILLISECONDS);
                } else {
                    dueTime = -1;
                    try {
                        callback.call(key, value);
                    } finally {
                        delayedMap.remove(key);
                    }
                }
            }
        }
    }
}

package org.zenvevex.neshan.tools;

import android.location.Location;
import android.util.Log;

import java.util.LinkedList;

/**
 * Provides cleansing and buffering of location messages. Rejects messages to quickly following
 * previous or ones that have minimal change.
 */
public class LocationQueue {
    /**
     * The list is also the monitor for enqueue and dequeue. notify() wakes one waiting dequeue.
     */
    private final LinkedList<Location> queue = new LinkedList<>();

    private long lastFixTime;

    public void enqueue(Location l) {
        synchronized (queue) {
            queue.addLast(l);
            queue.notify();
        }
    }

    public Location dequeue() throws InterruptedException {
        Log.e("LocationQueue", "list size:" + queue.size());
        // TODO this should not be touched without locking the queue
        synchronized (queue) {
            Location location;
            do {

                while (queue.isEmpty()) {
                    queue.wait();
                }

                // With a backlog, only the newest fixes survive, so a slow consumer skips old
                // positions.
                if (queue.size() > 1) {
                    dropStaleLocations();
                }

                location = queue.removeFirst();

                // getTime() is in milliseconds. A fix under 600 ms after the last returned one is
                // discarded, and the loop takes or waits for the next.
                if (location.getTime() - lastFixTime < 600)
                    Log.d("LocationQueue", "get: min time");
            } while (location.getTime() - lastFixTime < 600);
            lastFixTime = location.getTime();
            return location;
        }
    }

    // keeps only the two newest locations and drops the older one if it is too close to the next
    private void dropStaleLocations() {
        while (queue.size() > 2) {
            queue.removeFirst();
        }

        // Example: with fixes A, B, C queued, A is dropped. If B is under 5 m from C, B is dropped
        // too and C is returned.
        while (queue.size() > 1 && queue.get(0).distanceTo(queue.get(1)) < 5.0f) {
            queue.removeFirst();
        }
    }

}

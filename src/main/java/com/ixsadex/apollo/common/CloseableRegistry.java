package com.ixsadex.apollo.common;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the resources opened in this process so they can be closed together, the last registered
 * first.
 */
public final class CloseableRegistry {
    private static final Logger log = LoggerFactory.getLogger(CloseableRegistry.class);

    private static final Deque<Closeable> closeables = new ArrayDeque<>();

    private CloseableRegistry() {
    }

    public static synchronized void register(Closeable closeable) {
        closeables.push(closeable);
    }

    /**
     * Closes and forgets every registered closeable. One that fails to close is logged and the
     * rest are still closed.
     */
    public static synchronized void closeAll() {
        while (!closeables.isEmpty()) {
            final Closeable closeable = closeables.pop();
            try {
                closeable.close();
            } catch (IOException e) {
                log.warn("Error closing " + closeable, e);
            }
        }
    }
}

/*
 * Returns 1, 2, 3 and so on from one process-wide atomic counter, so concurrent callers never get
 * the same value. After Integer.MAX_VALUE the counter wraps to negative numbers.
 */
package com.bradador.farruko;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes that no other PendingIntent of this process uses. */
public final class IdGenerator {

    private static final AtomicInteger last = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}

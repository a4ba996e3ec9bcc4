/*
 * Counts up from 1 atomically, so concurrent callers never get the same id until the int wraps.
 */
package qq.abc4apps.esvaudio;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that are unique in the process, such as request codes for PendingIntents.
 */
public final class IdGenerator {
    private static final AtomicInteger nextId = new AtomicInteger(1);

    private IdGenerator() {
    }

    public static int nextId() {
        return nextId.getAndIncrement();
    }
}

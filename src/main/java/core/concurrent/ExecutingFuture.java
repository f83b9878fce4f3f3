/*
 * Extends Future with an execute method that takes a command and an Executor.
 */
package core.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;

public interface ExecutingFuture<V> extends Future<V> {
    void execute(Runnable command, Executor executor);
}

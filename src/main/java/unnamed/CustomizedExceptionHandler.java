/*
 * Default uncaught-exception handler of the app: writes the stack trace of an uncaught exception
 * to a new file in the given folder, then hands the exception on to the handler that was the
 * default before, so the process still ends as Android ends it.
 */
package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

public final class CustomizedExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final String folder;
    private final Thread.UncaughtExceptionHandler previousHandler;

    public CustomizedExceptionHandler(String folder) {
        this.folder = folder;
        this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        File dir = new File(folder);
        dir.mkdirs();
        try (PrintWriter writer = new PrintWriter(new FileWriter(new File(dir, "stacktrace-" + System.currentTimeMillis() + ".txt")))) {
            writer.println("Thread: " + thread.getName());
            throwable.printStackTrace(writer);
        } catch (Exception ignore) {
            // Writing the trace must not hide the original exception.
        }
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}

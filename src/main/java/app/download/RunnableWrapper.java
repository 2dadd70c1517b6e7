package app.download;

import java.util.concurrent.FutureTask;

/**
 * The future that DownloadExecutor builds for a submitted job; it keeps the job itself.
 */
public class RunnableWrapper<T> extends FutureTask<T> {
    private final Runnable task;

    public RunnableWrapper(Runnable task, T value) {
        super(task, value);
        this.task = task;
    }

    public Runnable getTask() {
        return task;
    }
}

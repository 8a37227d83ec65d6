package unnamed;

/** Stand-in for the play-services task and its completion source: a result or a failure, set once. */
public final class TaskHandle {
    private boolean complete;
    private boolean successful;
    private Object result;
    private Exception exception;

    /** A task that is still pending. */
    public TaskHandle() {
    }

    /** A completed task; a failure may carry no exception (a cancelled task). */
    public TaskHandle(boolean successful, Object result, Exception exception) {
        this.complete = true;
        this.successful = successful;
        this.result = result;
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return successful;
    }

    /**
     * Null when failed or pending; play-services tasks throw.
     */
    public Object getResult() {
        return result;
    }

    public Exception getException() {
        return exception;
    }

    public boolean trySetResult(Object result) {
        if (complete) return false;
        this.complete = true;
        this.successful = true;
        this.result = result;
        return true;
    }
}

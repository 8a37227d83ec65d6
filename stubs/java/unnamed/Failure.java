package unnamed;

/** Stand-in for the coroutine result's failure: the exception a call failed with. */
public final class Failure {
    public final Exception exception;

    public Failure(Exception exception) {
        this.exception = exception;
    }
}

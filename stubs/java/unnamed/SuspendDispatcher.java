package unnamed;

/** Stand-in for a suspend function's body: run again with its continuation when it resumes. */
public interface SuspendDispatcher {
    Object dispatch(Object argument, SuspendContinuation continuation);
}

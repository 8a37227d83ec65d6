package unnamed;

/** Stand-in for the coroutine continuation: resumed once with an outcome. */
public interface SuspendedCall {
    void resumeWith(Outcome outcome);
}

package unnamed;

/** Stand-in for the coroutine result: a value, or a Failure. */
public final class Outcome {
    public final Object value;

    public Outcome(Object value) {
        this.value = value;
    }
}

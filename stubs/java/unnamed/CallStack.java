package unnamed;

/** Stand-in for the coroutine stack frame a continuation keeps; nothing here reads it. */
public final class CallStack {
}

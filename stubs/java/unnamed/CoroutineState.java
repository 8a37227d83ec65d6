package unnamed;

/** Stand-in for the coroutine context a continuation keeps; nothing here reads it. */
public final class CoroutineState {
}

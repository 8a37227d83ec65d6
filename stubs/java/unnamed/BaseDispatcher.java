package unnamed;

/** Stand-in for a coroutine dispatcher. */
public class BaseDispatcher {
}

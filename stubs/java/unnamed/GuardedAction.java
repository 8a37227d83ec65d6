package unnamed;

/** Stand-in for the log transport's critical section: work run under the store's guard. */
public interface GuardedAction {
    Object execute();
}

package unnamed;

/** Stand-in for the play-services task continuation: the next task from a finished one. */
public interface TaskContinuation {
    Object retryOnFidConflict(TaskHandle task);
}

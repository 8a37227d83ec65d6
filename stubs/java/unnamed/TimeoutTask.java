package unnamed;

/** Stand-in for the play-services timeout: the task that it completes. */
public final class TimeoutTask {
    public final TaskHandle source = new TaskHandle();
}

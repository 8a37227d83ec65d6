package unnamed;

/** Stand-in for the play-services task completion listener. */
public interface TaskCompleteListener {
    void onTaskComplete(TaskHandle task);
}

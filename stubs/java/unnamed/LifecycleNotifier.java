package unnamed;

/** Stand-in for the Flutter engine's lifecycle channel: keeps the last state it was sent. */
public final class LifecycleNotifier {
    public int currentState;

    public void update(int state, int previous) {
        currentState = state;
    }
}

package unnamed;

/** Stand-in for the Flutter engine's key event callback: told whether the UI handled a key. */
public interface KeyEventHandledCallback {
    void onKeyEventHandled(boolean handled);
}

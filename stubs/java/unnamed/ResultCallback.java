package unnamed;

/** Stand-in for the Flutter engine's method call result: answers one call once. */
public interface ResultCallback {
    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}

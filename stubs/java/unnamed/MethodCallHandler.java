package unnamed;

/** Stand-in for the Flutter engine's method call handler: serves the calls a channel receives. */
public interface MethodCallHandler {
    void onMethodCall(MethodCall call, ResultCallback result) throws Exception;
}

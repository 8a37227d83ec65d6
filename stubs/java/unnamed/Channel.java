package unnamed;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Flutter engine's method channel, and through instance() for its injector. It
 * keeps the handler that Java sets under the channel's name in the messenger, lets a caller send a
 * method call to that handler, and records each call that Java sends to the UI, which is not here.
 */
public final class Channel {
    /** Each call sent to the UI, as "CHANNEL METHOD JSON". */
    public static final List<String> sentToUi = new ArrayList<>();
    private static Channel injector;

    public final Map<String, Channel> messenger;
    public final String name;
    public MethodCallHandler handler;
    public Loader loader;

    public Channel(Map<String, Channel> messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public static Channel instance() {
        if (injector == null) {
            injector = new Channel(new HashMap<>(), "injector");
            injector.loader = new Loader();
        }
        return injector;
    }

    public void setHandler(MethodCallHandler handler) {
        this.handler = handler;
        // A null handler stays registered here, so a call fails with an error. Flutter drops the
        // handler instead, and the call gets notImplemented.
        messenger.put(name, this);
    }

    /** Sends a call to the UI. The UI is not here, so the call is recorded and no reply comes. */
    public void invoke(String method, Object arguments, ResultCallback callback) {
        sentToUi.add(name + " " + method + " " + json(arguments));
    }

    /** Sends a call from the UI to the handler; a handler's exception is answered as an error. */
    public void send(String method, Object arguments, ResultCallback reply) {
        try {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        } catch (Exception e) {
            reply.error("error", e.getMessage(), null);
        }
    }

    public static String json(Object value) {
        Object wrapped = JSONObject.wrap(value);
        // JSONObject escapes each slash; the plain form reads better and means the same.
        return (wrapped instanceof String ? JSONObject.quote((String) wrapped) : String.valueOf(wrapped)).replace("\\/", "/");
    }
}

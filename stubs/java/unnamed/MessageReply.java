package unnamed;

/** Stand-in for the Flutter engine's binary message reply: receives the UI's answer. */
public interface MessageReply {
    void onMessage(Object reply);
}

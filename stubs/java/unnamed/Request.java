package unnamed;

/** Stand-in for the Flutter engine's plugin request; nothing here reads it. */
public final class Request {
}

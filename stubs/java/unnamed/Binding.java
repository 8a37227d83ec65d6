package unnamed;

/** Stand-in for the Flutter engine's plugin binding; nothing here reads it. */
public final class Binding {
}

package unnamed;

/** Stand-in for the messaging plugin that builds result handlers; nothing here reads it. */
public final class MessagingPlugin {
}

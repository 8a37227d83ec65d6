package unnamed;

/** Stand-in for the log transport's uploader: the event store it uploads from. */
public final class Uploader {
    public final EventStore eventStore;

    public Uploader(EventStore eventStore) {
        this.eventStore = eventStore;
    }
}

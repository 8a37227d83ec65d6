package unnamed;

/** Stand-in for the log transport's delivery context: a backend and a priority. */
public final class DeliveryContext {
    public final String backendName;
    public final int priority;

    public DeliveryContext(String backendName, int priority) {
        this.backendName = backendName;
        this.priority = priority;
    }
}

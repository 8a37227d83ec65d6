package unnamed;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for the Flutter engine's Dart executor: the channels by name, and the entrypoint run. */
public final class ScriptExecutor {
    public final Map<String, Channel> messenger = new HashMap<>();
    public Entrypoint entrypoint;

    public void run(Entrypoint entrypoint, List<String> args) {
        // Throws; Flutter warns and returns.
        if (this.entrypoint != null) throw new IllegalStateException("an entrypoint is already running");
        this.entrypoint = entrypoint;
    }
}

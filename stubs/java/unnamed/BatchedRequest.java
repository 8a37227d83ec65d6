package unnamed;

import java.util.List;

/** Stand-in for the log transport's batch: the log requests that one upload carries. */
public final class BatchedRequest {
    public final List<Object> logRequests;

    public BatchedRequest(List<Object> logRequests) {
        this.logRequests = logRequests;
    }
}

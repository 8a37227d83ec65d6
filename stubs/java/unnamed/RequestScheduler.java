package unnamed;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the log transport's request and its upload scheduler: the request's address, key
 * and body, and the contexts scheduled for upload with their attempt numbers.
 */
public final class RequestScheduler {
    public final URL url;
    public final String apiKey;
    public final Object body;
    public final Map<DeliveryContext, Integer> scheduled = new LinkedHashMap<>();

    public RequestScheduler(URL url, String apiKey, Object body) {
        this.url = url;
        this.apiKey = apiKey;
        this.body = body;
    }

    public void schedule(DeliveryContext context, int attempt, boolean force) {
        scheduled.put(context, attempt);
    }
}

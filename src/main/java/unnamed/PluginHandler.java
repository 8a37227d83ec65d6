/*
 * Declares the two plugin hooks: attaching with its context, binding and request, and registering
 * a request.
 */
package unnamed;

import android.content.Context;

public interface PluginHandler {
    void onAttach(Context context, Binding binding, Request request);

    void register(Request request);
}

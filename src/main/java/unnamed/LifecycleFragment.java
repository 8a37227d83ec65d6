/*
 * Forwards the host fragment's lifecycle events to every LifecycleCallback held in the registry's
 * string-keyed map. Saved state is namespaced per callback: onSaveInstanceState gives each
 * callback its own fresh Bundle, stored under that callback's key, and onCreate hands each
 * callback back the sub-bundle found under the same key. onStart marks each callback as started
 * before refreshing it, and onResume refreshes again, so a callback sees both events.
 */
package unnamed;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;

public final class LifecycleFragment extends Fragment {
    public final ObserverMap registry = new ObserverMap(28);

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The framework's own handling runs first, then every callback gets the same request code,
        // result code and intent.
        super.onActivityResult(requestCode, resultCode, intent);
        // No request code is matched here, so every registered callback receives each result.
        Iterator<LifecycleCallback> iterator = this.registry.map.values().iterator();
        while (iterator.hasNext()) {
            iterator.next().onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        ObserverMap observerMap = this.registry;
        for (Map.Entry<String, LifecycleCallback> entry : observerMap.map.entrySet()) {
            // A callback gets null both on a first creation and when nothing was saved under its
            // key, because getBundle returns null for a missing key.
            entry.getValue().onCreate(bundle != null ? bundle.getBundle(entry.getKey()) : null);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // only checks that every registered callback is present
        for (LifecycleCallback callback : this.registry.map.values()) {
            callback.getClass();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        for (LifecycleCallback callback : this.registry.map.values()) {
            callback.refresh();
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        ObserverMap observerMap = this.registry;
        // Has no effect if bundle is null; otherwise each callback saves into a bundle under its key.
        if (bundle != null) {
            Iterator<Map.Entry<String, LifecycleCallback>> iterator = observerMap.map.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, LifecycleCallback> entry = iterator.next();
                // A fresh Bundle for each callback keeps keys used by different callbacks from
                // colliding. The key used to store it must match the one onCreate reads back.
                Bundle state = new Bundle();
                entry.getValue().onSaveInstanceState(state);
                bundle.putBundle(entry.getKey(), state);
            }
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        for (LifecycleCallback callback : this.registry.map.values()) {
            // The started flag is set before refresh so that the refresh already sees the callback
            // as started.
            callback.started = true;
            callback.refresh();
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        for (LifecycleCallback callback : this.registry.map.values()) {
            callback.onStop();
        }
    }

    @Override
    public final void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        super.dump(prefix, fd, writer, args);
        // only checks that every registered callback is present
        for (LifecycleCallback callback : this.registry.map.values()) {
            callback.getClass();
        }
    }
}

package unnamed;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Forwards its lifecycle events to the callbacks in registry, in the map's own order.
 */
public final class LifecycleFragment extends Fragment {
    static {
        new WeakHashMap<>();
    }

    public final ObserverMap registry = new ObserverMap(28);

    @Override // android.app.Fragment
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Iterator iterator = ((Map) this.registry.map).values().iterator();
        while (iterator.hasNext()) {
            ((LifecycleCallback) iterator.next()).onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override // android.app.Fragment
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        ObserverMap observerMap = this.registry;
        for (Map.Entry entry : (Set<Map.Entry>) ((Map) observerMap.map).entrySet()) {
            ((LifecycleCallback) entry.getValue()).onCreate(bundle != null ? bundle.getBundle((String) entry.getKey()) : null);
        }
    }

    @Override // android.app.Fragment
    public final void onDestroy() {
        super.onDestroy();
        // only checks that every registered callback is present
        for (LifecycleCallback callback : (Collection<LifecycleCallback>) ((Map) this.registry.map).values()) {
            callback.getClass();
        }
    }

    @Override // android.app.Fragment
    public final void onResume() {
        super.onResume();
        for (LifecycleCallback callback : (Collection<LifecycleCallback>) ((Map) this.registry.map).values()) {
            callback.refresh();
        }
    }

    @Override // android.app.Fragment
    public final void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        ObserverMap observerMap = this.registry;
        // Has no effect if bundle is null; otherwise each callback saves into a bundle under its key.
        if (bundle != null) {
            Iterator iterator = ((Map) observerMap.map).entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                Bundle state = new Bundle();
                ((LifecycleCallback) entry.getValue()).onSaveInstanceState(state);
                bundle.putBundle((String) entry.getKey(), state);
            }
        }
    }

    @Override // android.app.Fragment
    public final void onStart() {
        super.onStart();
        for (LifecycleCallback callback : (Collection<LifecycleCallback>) ((Map) this.registry.map).values()) {
            // started is set before refresh, so refresh sees the started state.
            callback.started = true;
            callback.refresh();
        }
    }

    @Override // android.app.Fragment
    public final void onStop() {
        super.onStop();
        for (LifecycleCallback callback : (Collection<LifecycleCallback>) ((Map) this.registry.map).values()) {
            callback.onStop();
        }
    }

    @Override // android.app.Fragment
    public final void dump(String str, FileDescriptor fileDescriptor, PrintWriter printWriter, String[] strArr) {
        super.dump(str, fileDescriptor, printWriter, strArr);
        // only checks that every registered callback is present
        for (LifecycleCallback callback : (Collection<LifecycleCallback>) ((Map) this.registry.map).values()) {
            callback.getClass();
        }
    }
}

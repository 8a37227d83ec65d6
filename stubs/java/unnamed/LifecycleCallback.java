package unnamed;

import android.content.Intent;
import android.os.Bundle;

/** Stand-in for the play-services lifecycle callback that a fragment forwards its lifecycle to. */
public abstract class LifecycleCallback {
    public boolean started;

    public abstract void onCreate(Bundle savedState);

    public abstract void refresh();

    public abstract void onStop();

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }
}

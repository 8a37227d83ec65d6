package unnamed;

import android.content.Context;
import android.widget.FrameLayout;

/** Stand-in for the Flutter engine's view: holds its render surface and the engine it shows. */
public final class EngineView extends FrameLayout {
    public Engine engine;

    public EngineView(Context context, ViewDelegate surface) {
        super(context);
        addView(surface);
    }

    public void attach(Engine engine) {
        this.engine = engine;
    }

    public void detach() {
        engine = null;
    }
}

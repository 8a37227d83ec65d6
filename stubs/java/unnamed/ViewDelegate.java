package unnamed;

import android.content.Context;
import android.view.View;

/** Stand-in for the Flutter engine's render surface; this stand-in draws nothing. */
public final class ViewDelegate extends View {
    public ViewDelegate(Context context) {
        super(context);
    }
}

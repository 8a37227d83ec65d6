package unnamed;

import android.view.View;
import android.view.WindowInsets;

/** Pads the keyboard's root view by the system bars, as the window is drawn edge to edge. */
public final class InsetsListener implements View.OnApplyWindowInsetsListener {
    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        // The top inset is not applied: insets of (1, 2, 3, 4) give padding (1, 0, 3, 4).
        view.setPadding(insets.getSystemWindowInsetLeft(), 0,
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        // The insets are returned unconsumed, so child views still receive them.
        return insets;
    }
}

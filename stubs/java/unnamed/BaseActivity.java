package unnamed;

import android.app.Activity;
import android.os.Bundle;

/** Stand-in for the Flutter engine's host activity: makes the engine, lets the subclass configure it, shows it. */
public class BaseActivity extends Activity {
    public Engine engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = new Engine(this);
        configureEngine(engine);
        EngineView view = new EngineView(this, new ViewDelegate(this));
        view.attach(engine);
        setContentView(view);
    }

    /** Called once the engine exists, before it is shown. */
    public void configureEngine(Engine engine) {
    }

    @Override
    protected void onDestroy() {
        engine.destroy();
        super.onDestroy();
    }
}

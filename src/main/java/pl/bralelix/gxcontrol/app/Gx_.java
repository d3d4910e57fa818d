package pl.bralelix.gxcontrol.app;

/**
 * AndroidAnnotations subclass of the application: keeps the instance and injects prefs before
 * Gx.onCreate runs.
 */
public final class Gx_
    extends Gx
{

    private static Gx INSTANCE_;

    public static Gx getInstance() {
        return INSTANCE_;
    }

    @Override
    public void onCreate() {
        // INSTANCE_ and prefs are set before super.onCreate, so Gx.onCreate can already use both.
        INSTANCE_ = this;
        init_();
        super.onCreate();
    }

    private void init_() {
        prefs = new Prefs_(this);
    }
}

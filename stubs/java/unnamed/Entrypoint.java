package unnamed;

/** Stand-in for the Flutter engine's Dart entrypoint: the assets path and the function to run. */
public final class Entrypoint {
    public final String assetsPath;
    public final String function;

    public Entrypoint(String assetsPath, String function) {
        this.assetsPath = assetsPath;
        this.function = function;
    }
}

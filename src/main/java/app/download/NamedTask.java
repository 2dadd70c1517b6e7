package app.download;

/**
 * A download job that carries its URL, so that a rejected job can be traced back to it.
 */
public abstract class NamedTask implements Runnable {
    private final String name;

    public NamedTask(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

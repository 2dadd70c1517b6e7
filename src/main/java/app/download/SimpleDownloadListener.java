package app.download;

/**
 * A listener to extend where only some callbacks matter; every callback does nothing.
 */
public abstract class SimpleDownloadListener implements DownloadListener {
}

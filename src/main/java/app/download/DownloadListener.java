package app.download;

/**
 * Callbacks of a download. The engine calls onFinished on its worker thread, once the file is in
 * place, and all the others on the main thread. The tag is the one given to the request, or null.
 */
public interface DownloadListener {
    default void onComplete(String name, String savePath, Object tag) {
    }

    default void onFinished(String name, String savePath, Object tag) {
    }

    default void onPause(String name, String savePath, Object tag) {
    }

    default void onError(String name, String savePath, Throwable throwable, Object tag) {
    }

    default void onProgress(String url, int percent, Object tag) {
    }

    default void onWaitWifi(String name, String savePath, Object tag) {
    }
}

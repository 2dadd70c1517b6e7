package app.download;

import android.content.Context;

import com.zaldelia.download.model.DownloadBean;

/**
 * One download request, handed to the DownloadManager engine by start():
 * {@code DownloadTask.with(ctx).url(u).level(HIGH).savePath(p).listener(l).start()}.
 */
public class DownloadTask {
    private final Context context;
    private final DownloadBean bean = new DownloadBean();

    private DownloadTask(Context context) {
        this.context = context;
    }

    public static DownloadTask with(Context context) {
        return new DownloadTask(context);
    }

    /** The address to fetch; it is also the key of the request in the engine. */
    public DownloadTask url(String url) {
        bean.setFileName(url);
        return this;
    }

    public DownloadTask level(DownloadBean.LEVEL level) {
        bean.setLevel(level);
        return this;
    }

    public DownloadTask savePath(String savePath) {
        bean.setSavePath(savePath);
        return this;
    }

    public DownloadTask wifiOnly(boolean wifiOnly) {
        bean.setWifiOnly(wifiOnly);
        return this;
    }

    /** With true, a file already at the save path is deleted and downloaded again. */
    public DownloadTask override(boolean override) {
        bean.setFinished(override);
        return this;
    }

    public DownloadTask tag(Object tag) {
        bean.setTag(tag);
        return this;
    }

    public DownloadTask build() {
        return this;
    }

    public DownloadTask listener(DownloadListener listener) {
        bean.setListener(listener);
        return this;
    }

    public void start() {
        DownloadManager.getInstance(context).submit(bean);
    }
}

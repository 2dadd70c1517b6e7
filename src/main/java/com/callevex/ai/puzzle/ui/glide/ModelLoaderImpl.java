/*
 * Glide model loader that turns a PathImageSource into an in-memory InputStream of decrypted image
 * bytes. Factory builds a loader for Glide, and buildLoadData keys each request by the source
 * value and hands Glide a fetcher. The fetcher reads raw bytes in one of three ways: from assets
 * when the source is a string starting with "assets/", from a file path for any other string, or
 * from a raw resource for an Integer id. It then passes the bytes through ImageUtils.decryptAes
 * with the key and iv from CipherKeys. Other source types, null reads and exceptions are all
 * reported through onLoadFailed.
 */
package com.callevex.ai.puzzle.ui.glide;

import android.content.Context;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;
import com.callevex.ai.puzzle.utils.CipherKeys;
import com.callevex.ai.puzzle.utils.ImageUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import app.util.FileUtil;
import app.util.LogUtil;

public class ModelLoaderImpl implements ModelLoader<PathImageSource, InputStream> {

    public Context context;

    public ModelLoaderImpl(Context context) {
        this.context = context;
    }

    @Override
    public LoadData<InputStream> buildLoadData(PathImageSource localModel, int i, int i2, Options options) {
        // The source value alone forms the key, so the requested width, height and options are
        // ignored here, and equal paths or resource ids give equal keys.
        return new LoadData<>(new ObjectKey(localModel.source), new AssetOrResourceFetcher(context, localModel));
    }

    @Override
    public boolean handles(PathImageSource file) {
        // Claims every PathImageSource whatever its source holds; unsupported source types are
        // rejected later, inside loadData.
        return true;
    }

    /**
     * Keeps the context given at registration and builds a new loader sharing it each time Glide
     * calls build; teardown has nothing to release.
     */
    public static class Factory implements ModelLoaderFactory<PathImageSource, InputStream> {
        private Context context;

        public Factory(Context context) {
            this.context = context;
        }

        @Override
        public ModelLoader<PathImageSource, InputStream> build(MultiModelLoaderFactory factory) {
            return new ModelLoaderImpl(context);
        }

        @Override
        public void teardown() {
        }
    }

    /**
     * 从 assets、文件路径或 raw 资源读取图片数据并解密
     */
    private static class AssetOrResourceFetcher implements DataFetcher<InputStream> {

        private final Context context;
        private final PathImageSource model;

        public AssetOrResourceFetcher(Context context, PathImageSource model) {
            this.context = context;
            this.model = model;
        }

        @Override
        public Class<InputStream> getDataClass() {
            return InputStream.class;
        }

        @Override
        public void cleanup() {
            //不需要清理
        }

        @Override
        public void loadData(Priority priority, DataCallback<? super InputStream> dataCallback) {
            // Stays null unless one of the branches below reads something, and null selects the
            // failure path.
            byte[] pictureBytes = null;
            Object path = model.source;

            try {
                if (path instanceof String) {
                    String pathStr = (String) path;
                    // Example: "assets/a/b.png" loses its leading "assets/" and is read as the
                    // asset "a/b.png".
                    if (pathStr.startsWith("assets/")) {
                        String fileName = pathStr.replaceFirst("assets/", "");
                        pictureBytes = FileUtil.readAssetBytes(context, fileName);
                    } else {
                        // Any other string is treated as a filesystem path.
                        pictureBytes = FileUtil.readBytesFromPath(pathStr);
                    }
                } else if (path instanceof Integer) {
                    // An Integer source is taken as a raw resource id.
                    Integer resourceId = (Integer) path;
                    pictureBytes = ImageUtils.INSTANCE.readRawResource(context, resourceId);
                }

                // A null here, from an unsupported source type or a reader that returned null, is
                // reported as a failure instead of being decrypted.
                if (pictureBytes != null) {
                    // 解密图片数据
                    byte[] optimizeBytes = ImageUtils.INSTANCE.decryptAes(pictureBytes, CipherKeys.key, CipherKeys.iv);
                    // The decrypted bytes are wrapped in a stream held wholly in memory, so
                    // cleanup and cancel have nothing to close.
                    dataCallback.onDataReady(new ByteArrayInputStream(optimizeBytes));
                } else {
                    dataCallback.onLoadFailed(new Exception("unknown type:" + path));
                }
            } catch (Exception e) {
                // Errors from reading or decrypting are logged by message only and handed to Glide
                // as a failed load rather than escaping loadData.
                LogUtil.logError("loadData, Exception:", e.getMessage());
                dataCallback.onLoadFailed(e);
            }
        }

        @Override
        public DataSource getDataSource() {
            // Tells Glide the data was read from the device, not fetched remotely.
            return DataSource.LOCAL;
        }

        @Override
        public void cancel() {
            // 本地文件加载无需取消操作
        }
    }
}

package com.callevex.ai.puzzle.ui.glide;

import android.content.Context;

import c0.m_2;
import c0.n_2;
import c0.q_2;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.callevex.ai.puzzle.utils.ImageUtils;
import com.zzc.c.ccd.dc.CipherKeys;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import image.PathImageSource;
import app.util.FileUtil;
import app.util.LogUtil;
import v.d_2;

/**
 * Glide loader for PathImageSource. It accepts every model and decrypts the bytes before handing
 * them on.
 */
public class ModelLoaderImpl implements m_2 {

    public Context context;

    public ModelLoaderImpl(Context context) {
        this.context = context;
    }

    @Override
    public boolean a(Object obj) {
        return handles((PathImageSource) obj);
    }

    @Override
    public m_2.a_2 b(Object obj, int i, int i2, d_2 options) {
        return buildLoadData((PathImageSource) obj, i, i2, options);
    }

    public m_2.a_2 buildLoadData(PathImageSource localModel, int i, int i2, d_2 options) {
        return new m_2.a_2(new q0.b_2(localModel.source), new AssetOrResourceFetcher(context, localModel));
    }

    public boolean handles(PathImageSource file) {
        // Always true, so this loader claims every PathImageSource whatever its source type;
        // unsupported types fail later, in the fetcher.
        return true;
    }

    public static class Factory implements n_2 {
        private Context context;

        public Factory(Context context) {
            this.context = context;
        }

        @Override
        public m_2 b(q_2 factory) {
            return new ModelLoaderImpl(context);
        }
    }

    /**
     * 从 assets、文件路径或 raw 资源读取图片数据并解密
     */
    private static class AssetOrResourceFetcher implements w.d_2 {

        private final Context context;
        private final PathImageSource model;

        public AssetOrResourceFetcher(Context context, PathImageSource model) {
            this.context = context;
            this.model = model;
        }

        @Override
        public Class a() {
            return InputStream.class;
        }

        @Override
        public void b() {
            //不需要清理
        }

        @Override
        public void d(Priority priority, w.d_2.a_2 dataCallback) {
            byte[] pictureBytes = null;
            Object path = model.source;

            try {
                // A String starting with "assets/" is read from assets without that prefix, e.g.
                // "assets/a/b.png" becomes "a/b.png". Any other String is treated as a file path.
                if (path instanceof String) {
                    String pathStr = (String) path;
                    if (pathStr.startsWith("assets/")) {
                        String fileName = pathStr.replaceFirst("assets/", "");
                        pictureBytes = FileUtil.readAssetBytes(context, fileName);
                    } else {
                        pictureBytes = FileUtil.readBytesFromPath(pathStr);
                    }
                } else if (path instanceof Integer) {
                    // An Integer source is read as a raw resource id.
                    Integer resourceId = (Integer) path;
                    pictureBytes = ImageUtils.INSTANCE.readRawResource(context, resourceId);
                }

                // Null bytes, from an unsupported source type or a read returning null, are
                // reported as a failure rather than an empty stream. Every source is decrypted
                // with the same CipherKeys key and IV, so every stored image must be encrypted
                // that way.
                if (pictureBytes != null) {
                    // 解密图片数据
                    byte[] optimizeBytes = ImageUtils.INSTANCE.decryptAes(pictureBytes, CipherKeys.key, CipherKeys.iv);
                    dataCallback.g(new ByteArrayInputStream(optimizeBytes));
                } else {
                    dataCallback.c(new Exception("unknown type:" + path));
                }
            } catch (Exception e) {
                // Read and decrypt exceptions are logged and passed to the failure callback
                // instead of being thrown.
                LogUtil.logError("loadData, Exception:", e.getMessage());
                dataCallback.c(e);
            }
        }

        @Override
        public DataSource e() {
            // Reported as local because assets, file paths and raw resources are all on the
            // device.
            return DataSource.LOCAL;
        }

        @Override
        public void cancel() {
            // 本地文件加载无需取消操作
        }
    }
}

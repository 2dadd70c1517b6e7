/*
 * Static helpers that build storage paths for downloaded and generated app files. Other than
 * shareImageDir and picturesPath, every method appends the given token as a file name, after the
 * platform separator, to a named subdirectory from PathUtil.getFilesSubdir. Each category
 * therefore keeps its files in its own folder, even when a token repeats across categories.
 * picturesPath is the exception that needs no Context.
 */
package com.callevex.ai.puzzle.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

import app.util.PathUtil;

/**
 * 文件路径帮助类
 */
public abstract class FilePaths {
    public static String bannerPath(Context context, String token) {
        return PathUtil.getFilesSubdir(context, "banner") + File.separator + token;
    }

    /**
     * 下载的游戏预览文件
     */
    public static String importPrePath(Context context, String token) {
        return PathUtil.getFilesSubdir(context, "import_pre") + File.separator + token;
    }

    /**
     * 下载的游戏文件
     */
    public static String importGamePath(Context context, String token) {
        return PathUtil.getFilesSubdir(context, "import_game") + File.separator + token;
    }

    /**
     * 游戏预览文件
     */
    public static String imagePrePath(Context context, String token) {
        return PathUtil.getFilesSubdir(context, "image_pre") + File.separator + token;
    }

    /**
     * 游戏文件
     */
    public static String imageGamePath(Context context, String token) {
        return PathUtil.getFilesSubdir(context, "image_game") + File.separator + token;
    }

    /**
     * 分享图片的目录
     */
    public static String shareImageDir(Context context) {
        return PathUtil.getFilesSubdir(context, "share_image");
    }

    /**
     * 分享图片文件
     */
    public static String shareImagePath(Context context, String token) {
        // Built from shareImageDir, so a share file always lands inside the directory that method
        // returns.
        return shareImageDir(context) + File.separator + token;
    }

    public static String picturesPath(String token)
    {
        // Unlike the other paths, this one lies outside the app's files area, in a named folder
        // under the public Pictures directory resolved by PathUtil.getPublicDirectory.
        return PathUtil.getPublicDirectory(Environment.DIRECTORY_PICTURES+File.separator+"CartoonJigsaw")+File.separator+token;
    }

    /**
     * 皮肤特效文件
     */
    public static String skinEffectPath(Context context, String token) {
        return PathUtil.getFilesSubdir(context, "skin_effect") + File.separator + token;
    }
    /**
     * 皮肤框文件
     */
    public static String skinFramePath(Context context, String token) {
        return PathUtil.getFilesSubdir(context, "skin_frame") + File.separator + token;
    }
    /**
     * 皮肤背景文件
     */
    public static String skinBgPath(Context context, String token) {
        return PathUtil.getFilesSubdir(context, "skin_bg") + File.separator + token;
    }

    /**
     * 勋章目录
     */
    public static String badgePath(Context context, String token) {
        return PathUtil.getFilesSubdir(context, "badge") + File.separator + token;
    }

    public static String eventMatPath(Context context, String token) {
        return PathUtil.getFilesSubdir(context, "event_mat") + File.separator + token;
    }

    /**
     * Resolved the same way as the other categories, in a config subdirectory of its own.
     */
    public static String configPath(Context context, String token) {
        return PathUtil.getFilesSubdir(context, "config") + File.separator + token;
    }
}

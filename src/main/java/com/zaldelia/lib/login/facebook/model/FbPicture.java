package com.zaldelia.lib.login.facebook.model;

import java.io.Serializable;

/**
 * The picture object of a Facebook user profile: its fields sit in a nested data object.
 */
public final class FbPicture implements Serializable {
    private Data data;

    public final Data getData() {
        return data;
    }

    public static final class Data implements Serializable {
        private Integer height;
        private Integer width;
        private Boolean is_silhouette;
        private String url;

        public final Integer getHeight() {
            return height;
        }

        public final Integer getWidth() {
            return width;
        }

        public final Boolean is_silhouette() {
            return is_silhouette;
        }

        public final String getUrl() {
            return url;
        }
    }
}

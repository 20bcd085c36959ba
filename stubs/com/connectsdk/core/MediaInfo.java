// Stand-in for Connect SDK's MediaInfo: what is sent to a device to play.
package com.connectsdk.core;

public class MediaInfo {
    private final String url;
    private final String mimeType;
    /**
     * Title, description and icon are stored but this stub has no getters for them, unlike Connect
     * SDK's MediaInfo, which returns them.
     */
    private String title;
    private String description;
    private String icon;

    private MediaInfo(String url, String mimeType) {
        this.url = url;
        this.mimeType = mimeType;
    }

    public String getUrl() {
        return url;
    }

    public String getMimeType() {
        return mimeType;
    }

    public static class Builder {
        private final MediaInfo info;

        public Builder(String url, String mimeType) {
            info = new MediaInfo(url, mimeType);
        }

        public Builder setTitle(String title) {
            info.title = title;
            return this;
        }

        public Builder setDescription(String description) {
            info.description = description;
            return this;
        }

        public Builder setIcon(String icon) {
            info.icon = icon;
            return this;
        }

        public MediaInfo build() {
            return info;
        }
    }
}

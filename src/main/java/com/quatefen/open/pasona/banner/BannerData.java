/*
 * Holds one parsed banner feed: version and update-date strings, an error flag, and banner entries
 * keyed by their position in the feed.
 */
package com.quatefen.open.pasona.banner;

import java.util.HashMap;

public class BannerData {
    private String version;
    private String updateDate;
    private boolean error = false;
    /**
     * Keys run 0 to n-1 in feed order, so a feed of three banners fills keys 0, 1 and 2; the map
     * starts empty and is returned directly, not copied.
     */
    private HashMap<Integer, Banner> banners = new HashMap<>();

    public void setVersion(String version) {
        this.version = version;
    }

    public void setUpdateDate(String updateDate) {
        this.updateDate = updateDate;
    }

    public boolean getError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public HashMap<Integer, Banner> getBanners() {
        return banners;
    }

    /**
     * Non-static inner class, so each entry is created through an existing BannerData instance, as
     * in bannerData.new Banner().
     */
    public class Banner {
        private int index;
        private String imagePath;
        private String url;

        public void setIndex(int index) {
            this.index = index;
        }

        public String getImagePath() {
            return imagePath;
        }

        public void setImagePath(String imagePath) {
            this.imagePath = imagePath;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}

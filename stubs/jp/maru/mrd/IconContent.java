/*
 * A plain stand-in for the SDK of an icon-ad network that can't be had here: one ad, with its
 * title, the link that a touch opens, its images and their cumulative delays in milliseconds.
 */
package jp.maru.mrd;

import android.graphics.Bitmap;

public class IconContent {

    private final String title;
    final String link;
    private final Bitmap[] images;
    private final int[] delays;

    public IconContent(String title, String link, Bitmap[] images, int[] delays) {
        this.title = title;
        this.link = link;
        this.images = images;
        this.delays = delays;
    }

    public String getTitle() {
        return title;
    }

    public Bitmap getIcon() {
        return images[0];
    }

    public int getImageCount() {
        return images.length;
    }

    public Bitmap getImageAt(int i) {
        return images[i];
    }

    public int getDelayAt(int i) {
        return delays[i];
    }
}

/*
 * A plain stand-in for the SDK of an icon-ad network that can't be had here: the callbacks through
 * which an IconLoader hands its ads to the views that show them.
 */
package jp.maru.mrd;

public interface IconHandler<T> {

    void iconLoaderClearContent(IconLoader<T> iconLoader, T key);

    void iconLoaderDidFailToLoad(IconLoader<T> iconLoader, T key);

    void iconLoaderDidReceiveContent(IconLoader<T> iconLoader, T key, IconContent content);
}

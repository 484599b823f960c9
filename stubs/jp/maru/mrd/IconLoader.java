/*
 * A plain stand-in for the SDK of an icon-ad network that can't be had here. Its inventory is what
 * serve() was given for a media code: the n-th handler put gets the n-th ad, on the main thread,
 * again every refresh interval while loading.
 */
package jp.maru.mrd;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IconLoader<T> {

    public interface URLOpener {
        void openURL(String url);
    }

    private static final Map<String, List<IconContent>> INVENTORY = new HashMap<String, List<IconContent>>();

    private final String mediaCode;
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final LinkedHashMap<T, IconHandler<T>> handlers = new LinkedHashMap<T, IconHandler<T>>();
    private long refreshMillis;
    private boolean loading;
    private boolean touchActive;

    private final Runnable load = new Runnable() {
        @Override
        public void run() {
            List<IconContent> ads = ads();
            int n = 0;
            for (Map.Entry<T, IconHandler<T>> e : new ArrayList<Map.Entry<T, IconHandler<T>>>(handlers.entrySet())) {
                if (n < ads.size()) {
                    e.getValue().iconLoaderDidReceiveContent(IconLoader.this, e.getKey(), ads.get(n));
                } else {
                    e.getValue().iconLoaderDidFailToLoad(IconLoader.this, e.getKey());
                }
                n++;
            }
            if (refreshMillis > 0) {
                mainHandler.postDelayed(this, refreshMillis);
            }
        }
    };

    public IconLoader(String mediaCode, Context context) {
        this.mediaCode = mediaCode;
        this.context = context;
    }

    /** Sets the network's inventory for a media code. */
    public static void serve(String mediaCode, IconContent... ads) {
        INVENTORY.put(mediaCode, Arrays.asList(ads));
    }

    public static String optoutInformationUrl() {
        return "http://localhost/optout";
    }

    private List<IconContent> ads() {
        List<IconContent> ads = INVENTORY.get(mediaCode);
        return ads != null ? ads : Collections.<IconContent>emptyList();
    }

    public void setRefreshInterval(int seconds) {
        refreshMillis = seconds * 1000L;
    }

    public void putIconHandler(T key, IconHandler<T> handler) {
        handlers.put(key, handler);
    }

    public void removeIconHandler(T key) {
        handlers.remove(key);
    }

    public void startLoading() {
        if (!loading) {
            loading = true;
            mainHandler.post(load);
        }
    }

    public void stopLoading() {
        loading = false;
        mainHandler.removeCallbacks(load);
    }

    public void processTouch(final T key) {
        touchActive = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                int n = new ArrayList<T>(handlers.keySet()).indexOf(key);
                List<IconContent> ads = ads();
                if (n >= 0 && n < ads.size()) {
                    getURLOpener().openURL(ads.get(n).link);
                }
                touchActive = false;
            }
        });
    }

    public boolean hasActiveTouchProcess() {
        return touchActive;
    }

    public URLOpener getURLOpener() {
        return new URLOpener() {
            @Override
            public void openURL(String url) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        };
    }
}

/*
 * Connects an IconLoader from the jp.maru.mrd SDK to a list of LinearLayout icon slots, acting as
 * the IconHandler for each slot index. The expected order of calls is: construct, setupIconLoader,
 * setLoadedCallback, addIcon for each slot, then start and stop, with release to tear everything
 * down. Content arrives through iconLoaderDidReceiveContent, which fills the slot's image and
 * title on the UI thread and fires the loaded callback once. Slot index, list position and handler
 * key are the same number.
 */
package jp.maru.mrd.astawall;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import jp.maru.mrd.IconContent;
import jp.maru.mrd.IconHandler;
import jp.maru.mrd.IconLoader;

public class MrdAstaWallIconAd implements IconHandler<Integer> {

    protected final static String LOG_TAG_ = "jp.maru.mrd.astawall";

    /**
     * Held weakly so this object does not keep the Activity alive.
     */
    private WeakReference<Activity> mActRef;
    private Context mContext;
    private String mMediaCode;
    private IconLoader<Integer> mIconLoader;
    private ArrayList<LinearLayout> mIconLayouts;
    /**
     * Both the next slot index and the number of handlers registered; release unregisters indexes
     * 0 to count-1.
     */
    private int mIconCount;
    private Runnable mLoadedCallback;
    private int refreshInterval;

    public MrdAstaWallIconAd(Activity activity, Context context, String mediaCode, int refreshInterval) {
        mActRef = new WeakReference<Activity>(activity);
        this.mContext = context;
        this.mMediaCode = mediaCode;
        this.refreshInterval = refreshInterval;
    }

    public void setLoadedCallback(Runnable callback) {
        this.mLoadedCallback = callback;
    }

    public void setupIconLoader() {

        mIconCount = 0;

        // Cleared before the creation is posted. When this is called on the UI thread,
        // runOnUiThread runs the runnable immediately, so the loader is already set when this
        // method returns.
        mIconLoader = null;
        mActRef.get().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mIconLoader = new IconLoader<Integer>(mMediaCode, mContext);
                mIconLoader.setRefreshInterval(refreshInterval);

            }
        });

    }

    public void openOptoutInfoPage() {
        // Returns without opening anything when there is no loader or while the loader reports an
        // active touch process.
        if (mIconLoader == null || mIconLoader.hasActiveTouchProcess()) {
            return;
        }
        try {

            // Looked up by reflection and invoked as a static method with a null target; if the
            // method is missing, the NoSuchMethodException handler logs an error.
            Method method = IconLoader.class.getMethod("optoutInformationUrl");
            final Object optoutUrl = method.invoke(null);
            // The URL comes from the loader's own opener, and opening it is posted to the UI
            // thread.
            final IconLoader.URLOpener urlOpener = mIconLoader.getURLOpener();

            mActRef.get().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    urlOpener.openURL((String) optoutUrl);
                }
            });

        } catch (NoSuchMethodException ex) {
            // optoutInformationUrl() is missing in older SDK versions.
            Log.e(LOG_TAG_,
                    "*** Could not find optoutInformationUrl() method. Asta android SDK v1.2.3 or later required!");
        } catch (IllegalAccessException e) {
            // ignored
        } catch (InvocationTargetException e) {
            // ignored
        }

        return;
    }

    private void startAlphaAnime(View target, float startAlpha, long duration) {
        // The animation holds the view at startAlpha for the given duration, and because fillAfter
        // is false the view returns to normal afterwards.
        AlphaAnimation anim = new AlphaAnimation(startAlpha, startAlpha);
        anim.setDuration(duration);
        anim.setFillAfter(false);
        target.startAnimation(anim);

    }

    public void addIcon(View iconView) {
        // A call is ignored if the loader does not exist yet, the view is null, or the view is not
        // a LinearLayout; in that case no index is used up.
        if (mIconLoader == null || iconView == null || (iconView instanceof LinearLayout) == false) {
            return;
        }
        final LinearLayout layout = (LinearLayout) iconView;
        // The index is captured by the listeners and used both as the list position and as the
        // handler key.
        final int index = mIconCount;
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mIconLoader != null) {
                    mIconLoader.processTouch(index);
                }
            }
        });
        layout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Slot children are found by tag: "iconImage" for the picture and "title" for
                    // the text.
                    ImageView imgView = (ImageView) v.findViewWithTag("iconImage");
                    if (imgView != null) {
                        startAlphaAnime(imgView, 0.5F, 1000);
                    }
                }

                // Returns false so the click listener still receives the tap.
                return false;
            }
        });
        if (mIconLayouts == null) {
            mIconLayouts = new ArrayList<LinearLayout>();
        }
        mIconLayouts.add(layout);
        mIconLoader.putIconHandler(mIconCount, this);
        mIconCount++;
    }

    public void release() {
        if (mIconLoader != null) {
            // Loading is stopped before the handlers are unregistered.
            mIconLoader.stopLoading();

            for (int i = 0; i < mIconCount; ++i) {
                mIconLoader.removeIconHandler(i);
            }
        }
        // After this, addIcon does nothing until setupIconLoader runs again.
        mIconLoader = null;
        mIconLayouts = null;
        mIconCount = 0;
        mLoadedCallback = null;
    }

    public void start() {
        if (mIconLoader != null) {
            mIconLoader.startLoading();
        }
    }

    public void stop() {
        if (mIconLoader != null) {
            mIconLoader.stopLoading();
        }
    }

    /**
     * Left empty, so a cleared slot keeps whatever it was showing.
     */
    @Override
    public void iconLoaderClearContent(IconLoader<Integer> iconLoader, Integer index) {

    }

    /**
     * Left empty, so a slot that fails to load keeps whatever it was showing.
     */
    @Override
    public void iconLoaderDidFailToLoad(IconLoader<Integer> iconLoader, Integer index) {

    }

    @Override
    public void iconLoaderDidReceiveContent(IconLoader<Integer> iconLoader,
            final Integer index, final IconContent content) {
        mActRef.get().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // An index outside the registered slots is ignored.
                if (mIconLayouts != null && mIconLayouts.size() > 0 && index.intValue() < mIconLayouts.size()) {
                    LinearLayout layout = mIconLayouts.get(index);
                    if (layout != null) {
                        ImageView imgView = (ImageView) layout.findViewWithTag("iconImage");
                        if (imgView != null) {
                            // Delays from getDelayAt are cumulative, so each frame lasts the
                            // difference from the previous one; delays of 100, 250 and 400 give
                            // frames of 100, 150 and 150.
                            if (content.getImageCount() > 1) {
                                AnimationDrawable adrawable = new AnimationDrawable();
                                int oldDelay = 0;
                                for (int i = 0; i < content.getImageCount(); i++) {
                                    BitmapDrawable drawable = new BitmapDrawable(mContext.getResources(),
                                            content.getImageAt(i));
                                    adrawable.addFrame(drawable, (content.getDelayAt(i) - oldDelay));
                                    oldDelay = content.getDelayAt(i);
                                }
                                // The animation loops for as long as it is shown.
                                adrawable.setOneShot(false);
                                imgView.setImageDrawable(adrawable);
                                adrawable.start();
                            } else {
                                imgView.setImageBitmap(content.getIcon());
                            }
                        }
                        TextView txtView = (TextView) layout.findViewWithTag("title");
                        if (txtView != null) {
                            txtView.setText(content.getTitle());
                        }
                    }

                }
            }
        });
        // Only call it once at first loading.
        if (mLoadedCallback != null) {
            // The field is cleared before running, so later content does not fire the callback
            // again; the callback runs on the thread that delivered the content, not inside the
            // posted runnable.
            Runnable r = mLoadedCallback;
            mLoadedCallback = null;
            r.run();
        }
    }

}

/*
 * Shows a full-screen wall of ad icons for the ad id passed in the "id" intent extra. The screen
 * picks a portrait or landscape layout by name, paints a gradient on the title bar, and overlays a
 * privacy mark at the right edge of that bar. It then hands every icon slot it finds to a
 * MrdAstaWallIconAd, which hides the loading views once the first content arrives. The ad's
 * loading is tied to the lifecycle: it starts on resume, stops on pause and is released on
 * destroy. The title setup needs setContentView to have run first, because it looks up views from
 * that layout.
 */
package jp.maru.mrd.astawall;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

/**
 * MrdAstaWallActivity is the Activity class that displays the Asta wall of
 * icon ads for the advertising ID passed as the "id" intent extra.<br/>
 * <p>
 * Asta ウォールを表示する Activity クラスです。<br/>
 * <p>
 *
 */
public class MrdAstaWallActivity extends Activity {

    /**
     * Layouts are found by name at runtime with getIdentifier in the app's own package, so these
     * names must match layout resources there.
     */
    private static final String LAYOUT_FILE_NAME_P = "mrd_asta_wall";
    private static final String LAYOUT_FILE_NAME_L = "mrd_asta_wall_l";

    private final static int TITLE_DEFAULT_COLOR_START = 0xff2fc7db;
    private final static int TITLE_DEFAULT_COLOR_END = 0xff0f9bd9;
    /**
     * Upper bound of slot ids probed, from mrd_asta_wall_icon1 to mrd_asta_wall_icon20.
     */
    private final static int MAX_ICON = 20;

    /**
     * Stays null when no "id" extra is given, so every use checks for null first.
     */
    private MrdAstaWallIconAd iconAd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        String layoutName = null;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutName = LAYOUT_FILE_NAME_L;
        } else {
            layoutName = LAYOUT_FILE_NAME_P;
        }

        int rid = getResources().getIdentifier(layoutName, "layout", getPackageName());
        setContentView(rid);

        setupTitleBar();
        setupOptoutLink();
        setupIconAd(findViewById(android.R.id.content));

    }

    /**
     * Called by MrdAstaWallPrivacyMark when a tap is released inside it; does nothing when there
     * is no ad.
     */
    protected void openOptoutInfoPage() {
        if (iconAd != null) {
            iconAd.openOptoutInfoPage();
        }
    }

    public void onClickClose(View v) {
        closeActivity();
    }

    private void closeActivity() {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean fReturn = false;
        switch (keyCode) {
        // Back is consumed by returning true, so the default handling never runs.
        case KeyEvent.KEYCODE_BACK: // 「戻る」が押下された時の処理
            closeActivity();
            fReturn = true;
            break;
        default:
            fReturn = super.onKeyDown(keyCode, event);
            break;
        }
        return fReturn;
    }

    private void setupTitleBar() {

        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] { TITLE_DEFAULT_COLOR_START, TITLE_DEFAULT_COLOR_END });

        int rid = getResources().getIdentifier("mrd_asta_wall_title", "id", getPackageName());
        View titleBar = findViewById(rid);
        titleBar.setBackgroundDrawable(gradient);
    }

    private void setupOptoutLink() {

        // This is the same title view, cast to FrameLayout, so the title element in the layout
        // must be a FrameLayout.
        int rid = getResources().getIdentifier("mrd_asta_wall_title", "id", getPackageName());
        FrameLayout titleFrame = (FrameLayout) findViewById(rid);

        // A RelativeLayout fills the frame so the mark can be placed by its left margin.
        RelativeLayout titleRelative = new RelativeLayout(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        titleRelative.setLayoutParams(params);
        titleFrame.addView(titleRelative);

        MrdAstaWallPrivacyMark v = new MrdAstaWallPrivacyMark(this, null);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The mark's 70 x 40 dp size is converted to pixels.
        int vwidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, metrics);
        int vheight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, metrics);

        RelativeLayout.LayoutParams vparms = new RelativeLayout.LayoutParams(vwidth, vheight);

        DisplayMetrics metricsForScreen = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metricsForScreen);

        // The left margin is the screen width in dp minus 70 dp, converted back to pixels, so the
        // mark ends at the right edge; for example, 1080 px at density 3 gives 360 - 70 = 290 dp,
        // which is 870 px, and the 210 px mark ends at 1080.
        int left = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                metricsForScreen.widthPixels / metricsForScreen.density - 70, metrics);
        vparms.setMargins(left, 0, 0, 0);

        v.setLayoutParams(vparms);
        titleRelative.addView(v);
    }

    private void stopLoarding() {
        // The loaded callback can come from a thread other than the UI thread, so the view changes
        // are posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int rid = getResources().getIdentifier("mrd_asta_wall_loading", "id", getPackageName());
                View v = findViewById(rid);
                v.setVisibility(View.GONE);
                rid = getResources().getIdentifier("mrd_asta_wall_progressbar", "id", getPackageName());
                v = findViewById(rid);
                v.setVisibility(View.GONE);
            }
        });
    }

    private void setupIconAd(View rootview) {
        String adId = getIntent().getStringExtra("id");
        if (adId != null) {
            // Any previous ad is released first, so its handlers are unregistered before it is
            // replaced.
            if (iconAd != null) {
                iconAd.release();
            }

            iconAd = new MrdAstaWallIconAd(this, rootview.getContext(), adId, 3600);
            // setupIconLoader posts the loader's creation with runOnUiThread, which runs at once
            // here on the UI thread; the loader therefore exists before addIcon is called.
            iconAd.setupIconLoader();
            iconAd.setLoadedCallback(new Runnable() {
                @Override
                public void run() {
                    stopLoarding();
                }
            });

            // Slots with no resource or no view are skipped, and the ad numbers slots by how many
            // were added, not by i; if icon2 is missing, icon3 becomes index 1.
            for (int i = 0; i < MAX_ICON; ++i) {
                int resId = getResources().getIdentifier("mrd_asta_wall_icon" + (i + 1), "id", getPackageName());
                if (resId != 0) {
                    View icon = findViewById(resId);
                    if (icon != null) {
                        iconAd.addIcon(icon);
                    }
                }
            }

            iconAd.start();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Loading restarts whenever the screen comes back to the foreground.
        if (iconAd != null) {
            iconAd.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Loading stops while the screen is not in the foreground.
        if (iconAd != null) {
            iconAd.stop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releasing stops loading and unregisters every slot handler from the loader.
        if (iconAd != null) {
            iconAd.release();
        }
    }
}

/*
 * Robolectric tests that drive MrdAstaWallActivity against the inventory IconLoader serves. Each
 * test first calls IconLoader.serve for a media code, then starts the activity with that code as
 * the "id" extra. It then checks views found by resource name and the intents the activity starts.
 * Slot contents are read through the children tagged "title" and "iconImage", and touches are
 * dispatched as raw MotionEvents. The main looper is idled so that the loads and touch handling
 * IconLoader posts to the main handler actually run. IconLoader keeps its inventory in a static
 * map that outlives a test, so every test serves under a media code of its own and never sees
 * another test's ads.
 */
package jp.maru.mrd.astawall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;

import jp.maru.mrd.IconContent;
import jp.maru.mrd.IconLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class MrdAstaWallActivityTest {

    private static IconContent ad(String title) {
        return new IconContent(title, "http://localhost/ad/" + title,
                new Bitmap[] { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888) }, new int[] { 0 });
    }

    /**
     * With a null id no extra is put, which is how the empty-wall tests are reached. setup() takes
     * the activity through create, start and resume and makes it visible; the tests read slots
     * right after it without idling.
     */
    private static ActivityController<MrdAstaWallActivity> start(String id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MrdAstaWallActivity.class);
        if (id != null) {
            intent.putExtra("id", id);
        }
        return Robolectric.buildActivity(MrdAstaWallActivity.class, intent).setup();
    }

    /**
     * Resolves the id from its name at run time, so the tests depend only on the id names used in
     * the wall's layouts.
     */
    private static View view(MrdAstaWallActivity a, String name) {
        return a.findViewById(a.getResources().getIdentifier(name, "id", a.getPackageName()));
    }

    private static TextView title(MrdAstaWallActivity a, int slot) {
        return (TextView) view(a, "mrd_asta_wall_icon" + slot).findViewWithTag("title");
    }

    private static ImageView image(View slot) {
        return (ImageView) slot.findViewWithTag("iconImage");
    }

    /**
     * The privacy tab is the first child of the title bar's second child, so a change to that
     * nesting breaks every test that uses this.
     */
    private static View privacyTab(MrdAstaWallActivity a) {
        return ((ViewGroup) ((ViewGroup) view(a, "mrd_asta_wall_title")).getChildAt(1)).getChildAt(0);
    }

    /**
     * Coordinates are in the view's own space, and downTime and eventTime are both 0; each call
     * sends one event, with no intermediate moves.
     */
    private static void touch(View v, int action, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /**
     * Runs every task already due on the main looper, where IconLoader posts its loads and the
     * handling of processTouch; delayed refreshes stay queued.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * getDeclaredField searches only the object's own class, so a field declared in a superclass
     * is not found.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void opensTheWallWithTheAdsOfItsMediaCode() {
        IconLoader.serve("portrait", ad("A"), ad("B"));
        MrdAstaWallActivity a = start("portrait").get();

        assertTrue(a.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        GradientDrawable gradient = (GradientDrawable) view(a, "mrd_asta_wall_title").getBackground();
        assertArrayEquals(new int[] { 0xff2fc7db, 0xff0f9bd9 }, gradient.getColors());
        // A right edge equal to the display width means the tab reaches the screen's right edge.
        assertEquals(a.getResources().getDisplayMetrics().widthPixels, privacyTab(a).getRight());
        assertEquals("A", title(a, 1).getText().toString());
        assertEquals("B", title(a, 2).getText().toString());
        assertTrue(image(view(a, "mrd_asta_wall_icon1")).getDrawable() != null);
        // Fewer ads than slots: the rest fail to load and stay empty.
        assertEquals("", title(a, 3).getText().toString());
        assertNull(image(view(a, "mrd_asta_wall_icon3")).getDrawable());
        // Once ads have arrived, both loading views are expected gone; compare the no-id test,
        // where they stay visible.
        assertEquals(View.GONE, view(a, "mrd_asta_wall_loading").getVisibility());
        assertEquals(View.GONE, view(a, "mrd_asta_wall_progressbar").getVisibility());
    }

    @Test
    @Config(qualifiers = "land")
    public void opensTheLandscapeLayoutInLandscape() {
        IconLoader.serve("landscape", ad("A"), ad("B"), ad("C"), ad("D"), ad("E"));
        MrdAstaWallActivity a = start("landscape").get();

        // Five slots to a row is the landscape layout's grid.
        assertSame(view(a, "mrd_asta_wall_icon1").getParent(), view(a, "mrd_asta_wall_icon5").getParent());
        assertEquals("E", title(a, 5).getText().toString());
        assertEquals(View.GONE, view(a, "mrd_asta_wall_loading").getVisibility());
    }

    @Test
    public void animatesAnAdOfSeveralImagesWithTheDifferencesOfItsDelays() {
        Bitmap frame = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        IconLoader.serve("animated", new IconContent("anim", "http://localhost/ad/anim",
                new Bitmap[] { frame, frame, frame }, new int[] { 100, 250, 400 }));
        MrdAstaWallActivity a = start("animated").get();

        AnimationDrawable animation = (AnimationDrawable) image(view(a, "mrd_asta_wall_icon1")).getDrawable();
        assertEquals(3, animation.getNumberOfFrames());
        // Delays are cumulative, so each frame lasts its delay minus the previous one: 100 - 0 =
        // 100, 250 - 100 = 150, 400 - 250 = 150.
        assertEquals(100, animation.getDuration(0));
        assertEquals(150, animation.getDuration(1));
        assertEquals(150, animation.getDuration(2));
        // The animation is expected to loop rather than stop on its last frame.
        assertFalse(animation.isOneShot());
    }

    @Test
    public void tappingAnIconDimsItAndOpensItsAdsLink() {
        IconLoader.serve("tap", ad("A"), ad("B"));
        MrdAstaWallActivity a = start("tap").get();
        View slot = view(a, "mrd_asta_wall_icon2");

        // A press alone sets an animation on the icon image. Sampling it at time 0 gives its
        // starting alpha, expected to be half opacity.
        touch(slot, MotionEvent.ACTION_DOWN, 1, 1);
        Transformation dimmed = new Transformation();
        image(slot).getAnimation().getTransformation(0, dimmed);
        assertEquals(0.5f, dimmed.getAlpha(), 0);
        // processTouch only posts the lookup, so nothing starts until idle() runs it. Slot 2 gets
        // the second ad served because IconLoader matches keys to ads in the order their handlers
        // were put.
        slot.performClick();
        idle();
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://localhost/ad/B", opened.getDataString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void thePrivacyTabOpensTheOptoutPageOnReleaseInside() {
        IconLoader.serve("privacy", ad("A"));
        MrdAstaWallActivity a = start("privacy").get();
        View tab = privacyTab(a);
        // Snapshot of the unpressed tab, the baseline for the pixel at (1,1).
        Bitmap released = Bitmap.createBitmap(tab.getWidth(), tab.getHeight(), Bitmap.Config.ARGB_8888);
        tab.draw(new Canvas(released));

        // Dragging out cancels, and the highlight shows only while pressed inside.
        touch(tab, MotionEvent.ACTION_DOWN, 2, 2);
        Bitmap pressed = Bitmap.createBitmap(tab.getWidth(), tab.getHeight(), Bitmap.Config.ARGB_8888);
        tab.draw(new Canvas(pressed));
        assertNotEquals(released.getPixel(1, 1), pressed.getPixel(1, 1));
        // The move goes to the tab's bottom row, and the release that follows back at (2,2) is
        // still expected to open nothing.
        touch(tab, MotionEvent.ACTION_MOVE, 2, tab.getHeight() - 1);
        touch(tab, MotionEvent.ACTION_UP, 2, 2);
        idle();
        assertNull(shadowOf(a).getNextStartedActivity());

        // Nothing opens while a tap on an icon is still being handled.
        view(a, "mrd_asta_wall_icon1").performClick();
        touch(tab, MotionEvent.ACTION_DOWN, 2, 2);
        touch(tab, MotionEvent.ACTION_UP, 2, 2);
        idle();
        assertEquals("http://localhost/ad/A", shadowOf(a).getNextStartedActivity().getDataString());
        assertNull(shadowOf(a).getNextStartedActivity());

        // After idle() has cleared the active touch, the same press and release opens the opt-out
        // page.
        touch(tab, MotionEvent.ACTION_DOWN, 2, 2);
        touch(tab, MotionEvent.ACTION_UP, 2, 2);
        idle();
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(IconLoader.optoutInformationUrl(), opened.getDataString());
    }

    @Test
    public void theCloseButtonAndBackFinishTheWallAndOtherKeysDoNot() {
        MrdAstaWallActivity closed = start("close").get();
        ((ViewGroup) view(closed, "mrd_asta_wall_title")).getChildAt(0).performClick();
        assertTrue(closed.isFinishing());

        MrdAstaWallActivity a = start("keys").get();
        // An unhandled key is reported as not consumed and leaves the wall open; back is consumed
        // and finishes it.
        assertFalse(a.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertFalse(a.isFinishing());
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(a.isFinishing());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void refreshesOnlyWhileResumedAndReleasesItsSlotsOnDestroy() throws Exception {
        IconLoader.serve("life", ad("A"));
        ActivityController<MrdAstaWallActivity> c = start("life");
        MrdAstaWallActivity a = c.get();

        // Served after the first load, so B can only appear through a later load.
        IconLoader.serve("life", ad("B"));
        c.pause();
        // idleFor advances the looper clock by an hour and runs the delayed posts due by then. A
        // refresh still scheduled during the pause would show B here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3600));
        assertEquals("A", title(a, 1).getText().toString());
        // IconLoader posts a load at once when loading starts, so after resume a plain idle()
        // shows B without waiting for the interval.
        c.resume();
        idle();
        assertEquals("B", title(a, 1).getText().toString());
        IconLoader.serve("life", ad("C"));
        // This hour is expected to cover at least one refresh interval, so C replaces B without a
        // further resume.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3600));
        assertEquals("C", title(a, 1).getText().toString());

        // Reaches the loader through two private fields, the activity's iconAd and its
        // mIconLoader, so a key can be touched after the activity is gone.
        IconLoader<Integer> loader = (IconLoader<Integer>) field(field(a, "iconAd"), "mIconLoader");
        c.pause().stop().destroy();
        // A touch on a key that still had the wall's handler would open that slot's ad.
        loader.processTouch(0);
        idle();
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void withoutAnIdTheWallOpensEmptyAndTheTabDoesNothing() {
        // Without an id no ads arrive and the loading views stay up; the tab is also expected not
        // to open the opt-out page.
        MrdAstaWallActivity a = start(null).get();

        assertEquals("", title(a, 1).getText().toString());
        assertEquals(View.VISIBLE, view(a, "mrd_asta_wall_loading").getVisibility());
        assertEquals(View.VISIBLE, view(a, "mrd_asta_wall_progressbar").getVisibility());
        touch(privacyTab(a), MotionEvent.ACTION_DOWN, 2, 2);
        touch(privacyTab(a), MotionEvent.ACTION_UP, 2, 2);
        idle();
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void slotKeysCountAcceptedSlotsAndTheLoadedCallbackRunsOnce() {
        MrdAstaWallActivity a = start(null).get();
        // Built by hand for media code "rules", so its keys and loaded callback can be driven
        // directly through the IconHandler callbacks, here with a null loader.
        MrdAstaWallIconAd iconAd = new MrdAstaWallIconAd(a, a, "rules", 3600);
        iconAd.setupIconLoader();
        int[] loaded = { 0 };
        iconAd.setLoadedCallback(() -> loaded[0]++);
        LinearLayout slot = (LinearLayout) view(a, "mrd_asta_wall_icon1");
        // A plain TextView is expected to be skipped without a key, so the real slot added next
        // becomes key 0.
        iconAd.addIcon(new TextView(a));
        iconAd.addIcon(slot);

        // Key 1 has no slot, so this content is expected to change nothing and not to count as
        // loaded.
        iconAd.iconLoaderDidReceiveContent(null, 1, ad("past the slots"));
        // Key 0 gets two deliveries: the title shows the later one, B, while the loaded callback
        // counts only once.
        iconAd.iconLoaderDidReceiveContent(null, 0, ad("A"));
        iconAd.iconLoaderDidReceiveContent(null, 0, ad("B"));
        assertEquals(1, loaded[0]);
        assertEquals("B", ((TextView) slot.findViewWithTag("title")).getText().toString());

        // The skipped TextView took no key, so this slot is key 0, the first ad served.
        IconLoader.serve("rules", ad("first"));
        // The posted lookup reads the inventory when it runs at idle(), so key 0, at index 0,
        // opens the first ad served just above.
        slot.performClick();
        idle();
        assertEquals("http://localhost/ad/first", shadowOf(a).getNextStartedActivity().getDataString());
    }
}

/*
 * Serves as a demo rather than a check: it asserts nothing, so it fails only on an exception, and
 * its results are the console listing and the PNG. It reads slots mrd_asta_wall_icon1 to 20, so a
 * layout lacking one of those ids fails with a NullPointerException at that slot. Ads are served
 * before the activity is built, and the screen is drawn from the decor view after setup has laid
 * it out.
 */
package jp.maru.mrd.astawall;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import jp.maru.mrd.IconContent;
import jp.maru.mrd.IconLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part: serves one ad per title given in -Dads for the media code -Did, starts the wall
 * from an Intent with extra "id" (none without -Did), prints what it shows and draws it to a PNG.
 * Run with: mvn -B test -Dtest=MrdAstaWallExample -Did=demo -Dads=One,Two,Three [-Dorientation=land]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MrdAstaWallExample {

    @Test
    public void start() throws Exception {
        // "+land" adds the landscape qualifier to the current configuration; it has to run before
        // the activity is built for the landscape layout to be picked.
        if ("land".equals(System.getProperty("orientation"))) {
            RuntimeEnvironment.setQualifiers("+land");
        }
        String id = System.getProperty("id");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MrdAstaWallActivity.class);
        if (id != null) {
            // With -Did but no -Dads, "" splits into one empty string, giving a single ad with an
            // empty title.
            String[] titles = System.getProperty("ads", "").split(",");
            IconContent[] ads = new IconContent[titles.length];
            for (int i = 0; i < titles.length; i++) {
                Bitmap image = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
                // Hues are spread evenly around the color wheel: with three titles they are 0, 120
                // and 240 degrees.
                image.eraseColor(Color.HSVToColor(new float[] { i * 360f / titles.length, 0.8f, 0.9f }));
                ads[i] = new IconContent(titles[i], "http://localhost/ad/" + (i + 1), new Bitmap[] { image },
                        new int[] { 0 });
            }
            IconLoader.serve(id, ads);
            intent.putExtra("id", id);
        }
        MrdAstaWallActivity activity = Robolectric.buildActivity(MrdAstaWallActivity.class, intent).setup().get();

        for (int i = 1; i <= 20; i++) {
            View slot = activity.findViewById(id(activity, "mrd_asta_wall_icon" + i));
            TextView title = (TextView) slot.findViewWithTag("title");
            ImageView image = (ImageView) slot.findViewWithTag("iconImage");
            System.out.println("slot " + i + ": \"" + title.getText() + "\""
                    + (image.getDrawable() != null ? " with image" : " empty"));
        }
        System.out.println("loading views visible: "
                + (activity.findViewById(id(activity, "mrd_asta_wall_loading")).getVisibility() == View.VISIBLE));

        View decor = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        // The path is relative to the working directory, and FileOutputStream throws if no target
        // folder exists there.
        File png = new File("target/mrd_asta_wall.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument 100 is ignored.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath());
    }

    /**
     * getIdentifier gives 0 for a name that has no id.
     */
    private static int id(MrdAstaWallActivity activity, String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }
}

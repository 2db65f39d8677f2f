package dk.velvatec.bct;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import dk.velvatec.bct.lite.app.LiteActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the app as a device would, under Robolectric (surefire's default includes skip
 * this class). `mvn -q test -Dtest=RunApp -Dmusic=<folder of songs>` registers the media provider
 * stand-in on that folder, starts LiteApplication and LiteActivity from the manifest, grants the
 * storage permission as the user answering the app's request would, lets the first run finish,
 * prints the texts that the screen shows and writes target/screenshots/run-app.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RunApp {

    @Test
    public void run() throws Exception {
        // Without -Dmusic the folder "music" under the working directory is used.
        LiteActivity activity = TestApp.start(new File(System.getProperty("music", "music")));

        View decor = activity.getWindow().getDecorView();
        for (String text : TestApp.texts(decor)) {
            System.out.println("[run-app] " + text);
        }
        // The bitmap takes the decor's size, which follows the @Config qualifiers; NATIVE graphics
        // mode is what makes draw paint real pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File(System.getProperty("bct.screenshot.dir", "target/screenshots"), "run-app.png");
        // Creates target/screenshots on the first run; if that fails, opening the stream throws.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("[run-app] screenshot: " + out.getAbsolutePath());
    }
}

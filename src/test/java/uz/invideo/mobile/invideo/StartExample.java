/*
 * Renders the start screen to a PNG file instead of asserting anything. It starts the service,
 * builds StartActivity, lays its decor view out at a fixed 480 by 800 pixels, draws it into a
 * bitmap and writes the file. GraphicsMode NATIVE makes Robolectric draw real pixels rather than
 * leave the bitmap blank.
 */
package uz.invideo.mobile.invideo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start example, outside the default test run (mvn test -Dtest=StartExample): the host's part
 * and no more. It starts the video service stand-in on 127.0.0.1 (the start screen needs no other),
 * launches StartActivity under Robolectric and writes what it shows to target/screens/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        Host.service();
        StartActivity activity = Robolectric.setupActivity(StartActivity.class);
        View root = activity.getWindow().getDecorView();
        // EXACTLY specs force the size, so the picture is 480x800 whatever Robolectric's default
        // screen is.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        // Layout after measure gives every view its position, and draw relies on both.
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/start.png");
        // Creates target/screens if it is absent. The path is relative to the working directory
        // the test runs in.
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality value 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Start screen written to " + file.getAbsolutePath());
    }
}

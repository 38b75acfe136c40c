/*
 * Launches Add_ghost on the -Dimage path, saves the decor view as a PNG and prints any toast.
 */
package com.ralnorex.ghostphotomaker;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start, not a test: opens Add_ghost under Robolectric on the photo given as -Dimage=PATH,
 * as Android would, and writes what the screen shows to target/screen.png.
 * mvn -q test -Dtest=Start -Dimage=/path/to/photo.jpg
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Add_ghost.class)
                .putExtra("image", System.getProperty("image"));
        Add_ghost activity = Robolectric.buildActivity(Add_ghost.class, intent).setup().get();
        View decor = activity.getWindow().getDecorView();
        // createBitmap throws IllegalArgumentException if layout left the decor at zero width or
        // height.
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        // The path is relative to the working directory, and target must already exist.
        File out = new File("target/screen.png");
        try (FileOutputStream os = new FileOutputStream(out)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("screen: " + out.getAbsolutePath());
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}

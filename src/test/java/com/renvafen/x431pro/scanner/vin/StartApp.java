/*
 * Launches the capture screen with permission granted and its preview surface up, draws the whole
 * window into a bitmap and writes it to a PNG under target, failing only when the written file is
 * empty.
 */
package com.renvafen.x431pro.scanner.vin;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The start: launches CaptureActivity as the system would and saves the screen the user sees. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        VinHost host = VinHost.launch(true);
        View root = host.activity.getWindow().getDecorView();
        // The decor view covers the whole window and has its laid-out size once setup has run; a
        // zero width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/capture-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Capture screen saved to " + png);
        assertTrue(png.length() > 0);
    }
}

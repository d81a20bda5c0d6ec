/*
 * Checks ImgCorrection's exposure correction under Robolectric. initOpenCv routes the OpenCV
 * engine bind intent to OpenCVManagerStandIn and counts the loader's success and failure
 * callbacks. The tests then run correctExposure on JPEG files in a temporary folder. A generated
 * dark gradient must come out clearly brighter, and a file that is not a JPEG must be refused with
 * no output written.
 */
package com.talrerel.osmose.android.opencv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.talrerel.osmose.stubs.opencv.OpenCVManagerStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ImgCorrectionTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** Binds the OpenCV Manager (its stand-in) and waits for the loader's answer. */
    private static AtomicInteger[] initOpenCv() {
        final Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            new Intent("org.opencv.engine.BIND").setPackage("org.opencv.engine"),
            new ComponentName("org.opencv.engine", "org.opencv.engine.OpenCVEngineService"),
            new OpenCVManagerStandIn());
        // Counters rather than flags, so a test can check that each callback ran an exact number
        // of times.
        final AtomicInteger success = new AtomicInteger(), fail = new AtomicInteger();
        ImgCorrection.initOpenCv(app, success::incrementAndGet, fail::incrementAndGet);
        // Idling the main looper runs the queued bind and loader callbacks before the counters are
        // returned.
        shadowOf(Looper.getMainLooper()).idle();
        // Index 0 holds the success count and index 1 the failure count.
        return new AtomicInteger[]{success, fail};
    }

    /** The mean luminance of a picture file. */
    public static double meanLuminance(final File file) throws Exception {
        // ImageIO.read returns null for a file it cannot decode, and the loop below would then
        // throw.
        final BufferedImage image = ImageIO.read(file);
        double sum = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                final int rgb = image.getRGB(x, y);
                // Weights 0.299, 0.587 and 0.114 for red, green and blue. The brightest pixel of
                // the test gradient, (63, 47), has red 31, green 33, blue 27 and a luminance of
                // about 31.7.
                sum += 0.299 * (rgb >> 16 & 0xff) + 0.587 * (rgb >> 8 & 0xff) + 0.114 * (rgb & 0xff);
            }
        }
        return sum / (image.getWidth() * image.getHeight());
    }

    @Test
    public void underExposedPhotoComesOutBrighter() throws Exception {
        final AtomicInteger[] result = initOpenCv();
        // Exactly one success and no failure means the loader answered once, with success.
        assertEquals(1, result[0].get());
        assertEquals(0, result[1].get());

        // A dark gradient photo
        final BufferedImage dark = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 64; x++) {
                // Channels stay low: red x / 2 runs 0 to 31, green y / 2 + 10 runs 10 to 33, and
                // blue (x + y) / 4 runs 0 to 27.
                dark.setRGB(x, y, (x / 2) << 16 | (y / 2 + 10) << 8 | (x + y) / 4);
            }
        }
        final File in = folder.newFile("dark.jpg");
        // Only a path; correctExposure creates the file.
        final File out = new File(folder.getRoot(), "corrected.jpg");
        ImageIO.write(dark, "jpg", in);

        assertTrue(ImgCorrection.correctExposure(in.getAbsolutePath(), out.getAbsolutePath()));
        // Both sides are measured from JPEG files, so compression affects before and after alike.
        final double before = meanLuminance(in), after = meanLuminance(out);
        // A gain of more than 60 and a mean between 100 and 160 require real brightening without
        // washing the picture out towards white.
        assertTrue("before " + before + ", after " + after, after > before + 60);
        assertTrue(after > 100 && after < 160);
    }

    @Test
    public void unreadablePhotoIsRefused() throws Exception {
        initOpenCv();
        final File notAPhoto = folder.newFile("notes.jpg");
        // Text bytes under a .jpg name, so the extension alone does not get the file accepted.
        java.nio.file.Files.write(notAPhoto.toPath(), "not a jpeg".getBytes());
        final File out = new File(folder.getRoot(), "out.jpg");
        assertFalse(ImgCorrection.correctExposure(notAPhoto.getAbsolutePath(), out.getAbsolutePath()));
        // A refused picture leaves no output file behind.
        assertFalse(out.exists());
    }
}

/*
 * Tests for MainActivity, which composes the name, location and two pictures from its intent into
 * a 720x1280 card, shows it and saves it as a JPEG. Native graphics mode makes the bitmaps real,
 * so the tests can check actual pixel colours. ShadowMedia stands in for the MediaStore lookup and
 * reads file Uris. picture writes solid PNGs and passes their Uris in the extras HomeActivity
 * sends. The saved directory on external storage is the state these checks read.
 */
package com.apps.shoan.instass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = MainActivityTest.ShadowMedia.class)
public class MainActivityTest {

    /** Does the host's part of getBitmap: opens the Uri's file and decodes it. */
    @Implements(MediaStore.Images.Media.class)
    public static class ShadowMedia {
        /**
         * Robolectric calls this in place of MediaStore.Images.Media.getBitmap. A Uri without the
         * file scheme throws, and so does one with no scheme, as the string "null" gives.
         */
        @Implementation
        protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws IOException {
            if (!ContentResolver.SCHEME_FILE.equals(url.getScheme())) {
                throw new FileNotFoundException("No content provider: " + url);
            }
            try (InputStream in = new FileInputStream(url.getPath())) {
                // decodeStream returns null when the bytes are not an image.
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    // The art's colours: background, header and footer.
    private static final int BACKGROUND = 0xFF455A64;
    /**
     * Pixels are compared exactly against these, so they must match the colours the activity
     * draws.
     */
    private static final int HEADER = 0xFF1A237E;
    private static final int FOOTER = 0xFF1B5E20;

    /**
     * The same folder HomeActivityTest expects crops in, and the one
     * savesTheCardAsAJpegAndSaysWhere lists.
     */
    private final File saved = new File(Environment.getExternalStorageDirectory(), "InstaDataTest/ProfilePictures");

    /**
     * PNG is lossless, so every pixel keeps the exact colour and the exact comparisons below hold.
     */
    private static String picture(String name, int width, int height, int colour) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file).toString();
    }

    /**
     * The four extras use the keys HomeActivity puts on its MainActivity intent.
     */
    private static MainActivity start(String uri, String pUri) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("name", "Ann").putExtra("loc", "Oslo").putExtra("uri", uri).putExtra("pUri", pUri);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** A 340x200 red picture and a 120x120 yellow profile picture. */
    private static MainActivity startWithPictures() throws IOException {
        return start(picture("main.png", 340, 200, Color.RED), picture("profile.png", 120, 120, Color.YELLOW));
    }

    /**
     * Sums the absolute red, green and blue differences and ignores alpha, for the loss JPEG adds.
     * For example 0x1A237E against 0x1C217F differs by 2+2+1=5, which passes under 24.
     */
    private static void assertNear(int expected, int actual) {
        int diff = Math.abs(Color.red(expected) - Color.red(actual))
                + Math.abs(Color.green(expected) - Color.green(actual))
                + Math.abs(Color.blue(expected) - Color.blue(actual));
        assertTrue(Integer.toHexString(expected) + " vs " + Integer.toHexString(actual), diff < 24);
    }

    @Test
    public void composesTheCardOnTheBackground() throws IOException {
        ImageView view = startWithPictures().findViewById(R.id.imageView);
        Bitmap card = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(720, card.getWidth());
        assertEquals(1280, card.getHeight());
        // The 680 wide card (header 100, picture scaled to 680x400, footer 100) is drawn at 14,340.
        assertEquals(BACKGROUND, card.getPixel(5, 5));
        assertEquals(BACKGROUND, card.getPixel(700, 1000));
        // The header fills y 340 to 440, so 350 lies inside it.
        assertEquals(HEADER, card.getPixel(660, 350));
        // The picture band runs from 440 to 840, so rows 445 and 835 sit just inside each edge,
        // and x 354 is the card's centre, 14+340.
        assertEquals(Color.RED, card.getPixel(354, 445));
        assertEquals(Color.RED, card.getPixel(354, 835));
        // The footer fills y 840 to 940.
        assertEquals(FOOTER, card.getPixel(354, 890));
        // The avatar: a 60x60 box at 48,360, the picture inside its circle, the header at its corner.
        assertEquals(Color.YELLOW, card.getPixel(78, 390));
        // 78,390 is the box centre at 48+30 and 360+30, and 49,361 is a corner outside the circle,
        // where the header still shows.
        assertEquals(HEADER, card.getPixel(49, 361));
        boolean white = false;
        // Anti-aliased text makes exact colours unreliable, so any pure white pixel to the right
        // of the avatar, which ends at x 108, is enough.
        for (int x = 116; x < 216; x++) {
            for (int y = 365; y < 390; y++) {
                white |= card.getPixel(x, y) == Color.WHITE;
            }
        }
        assertTrue("the name is drawn in white", white);
    }

    @Test
    public void savesTheCardAsAJpegAndSaysWhere() throws IOException {
        startWithPictures();
        String[] files = saved.list();
        // Exactly one file means a single start saves a single JPEG.
        assertEquals(1, files.length);
        assertTrue(files[0], files[0].matches("insta\\d{8}_\\d{6}\\.jpg"));
        String path = Environment.getExternalStorageDirectory() + "/InstaDataTest/ProfilePictures/" + files[0];
        assertEquals("Picture saved at: " + path, ShadowToast.getTextOfLatestToast());

        byte[] bytes = Files.readAllBytes(new File(path).toPath());
        Bitmap jpeg = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(720, jpeg.getWidth());
        assertEquals(1280, jpeg.getHeight());
        // JPEG is lossy, so the colours are checked with assertNear, and 640 is the middle of the
        // picture band.
        assertNear(HEADER, jpeg.getPixel(660, 350));
        assertNear(Color.RED, jpeg.getPixel(354, 640));
    }

    @Test
    public void submitWithoutPicturesShowsAndSavesNothing() {
        // "null" is the string HomeActivity sends when no crop succeeded.
        ImageView view = start("null", "null").findViewById(R.id.imageView);
        assertNull(view.getDrawable());
        // Not even the folder is created when loading fails.
        assertFalse(saved.exists());
        assertEquals("Could not load the pictures", ShadowToast.getTextOfLatestToast());
    }
}

/*
 * Robolectric tests drive HomeActivity from launch through picking, cropping and submitting,
 * checking each intent it starts. The helper pick clicks a button, checks the gallery chooser it
 * opens, feeds back a picked Uri and returns the crop request that follows. crop then checks that
 * request, writes a file at its output path and feeds back success. Calls must go in that order,
 * because each helper consumes the next intent from the activity's queue of started activities.
 * Each test builds a fresh activity through start.
 */
package com.apps.shoan.instass;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.widget.Button;
import android.widget.EditText;

import com.yalantis.ucrop.UCrop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * Resolves the launcher intent and the crop intent to the activity classes declared for them.
     */
    private final PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();

    /**
     * setup() drives the activity through its creation lifecycle until it is resumed and visible.
     */
    private HomeActivity start() {
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /** Clicks the button, checks the gallery chooser it opens and hands back the picked Uri. */
    private IntentForResult pick(HomeActivity home, int button, int requestCode, Uri picked) {
        home.findViewById(button).performClick();
        // Taking the intent removes it from the queue, so a later call sees only intents started
        // after it.
        IntentForResult chooser = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(requestCode, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The chooser wraps the real gallery request, so the type and MIME checks run on the inner
        // intent.
        Intent gallery = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        assertEquals("image/*", gallery.getType());
        assertArrayEquals(new String[]{"image/jpeg", "image/png"},
                gallery.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        // Delivers the pick to onActivityResult as if the chooser had returned, with the picked
        // image as the result's data Uri.
        shadowOf(home).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // Gives back the intent the activity started in response to the pick, or null if it
        // started nothing.
        return shadowOf(home).getNextStartedActivityForResult();
    }

    /** Checks the UCrop screen that was started and hands back the file it writes. */
    private Uri crop(HomeActivity home, IntentForResult crop, Uri picked) throws Exception {
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode);
        // If no declared activity matches, resolveActivity returns null and the next line fails
        // the test.
        ResolveInfo screen = packageManager.resolveActivity(crop.intent, 0);
        assertEquals("com.yalantis.ucrop.UCropActivity", screen.activityInfo.name);
        assertEquals(picked, crop.intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI));
        Uri output = UCrop.getOutput(crop.intent);
        // The activity must name the output as insta, eight digits, an underscore, six digits and
        // .jpg under InstaDataTest/ProfilePictures on external storage.
        assertTrue(output.getPath(), output.getPath().matches(Environment.getExternalStorageDirectory()
                + "/InstaDataTest/ProfilePictures/insta\\d{8}_\\d{6}\\.jpg"));
        File file = new File(output.getPath());
        // The directory must already exist when the crop starts.
        assertTrue(file.getParentFile().isDirectory());
        // A single byte makes the file exist as if UCrop had written it, though it is not a real
        // image.
        Files.write(file.toPath(), new byte[]{1});
        // The output Uri goes in EXTRA_OUTPUT_URI, the extra that UCrop.getOutput reads on the
        // activity's side.
        shadowOf(home).receiveResult(crop.intent, Activity.RESULT_OK,
                new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        return output;
    }

    @Test
    public void launcherOpensHomeActivityWithItsViews() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.apps.shoan.instass");
        List<ResolveInfo> found = packageManager.queryIntentActivities(launcher, 0);
        // Exactly one launcher activity may be declared within the app's package.
        assertEquals(1, found.size());
        assertEquals(HomeActivity.class, Class.forName(found.get(0).activityInfo.name));

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launcher).setup().get();
        assertNotNull(home.getSupportActionBar());
        assertTrue(home.findViewById(R.id.edit_profile_name).isShown());
        assertTrue(home.findViewById(R.id.edit_profile_loc).isShown());
        // The two arrays run in parallel, so buttons[i] must show the label words[i].
        int[] buttons = {R.id.btn_select_image, R.id.btn_select_pimg, R.id.submit};
        String[] words = {"select image", "select profile picture", "submit"};
        for (int i = 0; i < buttons.length; i++) {
            Button button = home.findViewById(buttons[i]);
            assertTrue(button.isShown());
            assertEquals(words[i], button.getText().toString());
        }
    }

    @Test
    public void selectImagePicksThenCropsIntoProfilePictures() throws Exception {
        HomeActivity home = start();
        Uri picked = Uri.parse("content://media/external/images/media/12");
        IntentForResult ucrop = pick(home, R.id.btn_select_image, 1212, picked);
        crop(home, ucrop, picked);
        // The X ratio reads as 0, the value getFloatExtra returns when the extra is absent, so
        // this crop is given no fixed 1:1 ratio.
        assertEquals(0f, ucrop.intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0f), 0f);
    }

    @Test
    public void selectProfilePictureCropsToASquare() throws Exception {
        HomeActivity home = start();
        Uri picked = Uri.parse("content://media/external/images/media/17");
        IntentForResult ucrop = pick(home, R.id.btn_select_pimg, 1717, picked);
        crop(home, ucrop, picked);
        assertEquals(1f, ucrop.intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0f), 0f);
        assertEquals(1f, ucrop.intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0f), 0f);
    }

    @Test
    public void submitHandsNameLocationAndBothCropsToMainActivity() throws Exception {
        HomeActivity home = start();
        ((EditText) home.findViewById(R.id.edit_profile_name)).setText("Ann");
        ((EditText) home.findViewById(R.id.edit_profile_loc)).setText("Oslo");
        Uri picture = Uri.parse("content://media/external/images/media/1");
        Uri profile = Uri.parse("content://media/external/images/media/2");
        // Each pick and crop pair completes before the next starts, so the queue never holds two
        // crop intents.
        Uri cropped = crop(home, pick(home, R.id.btn_select_image, 1212, picture), picture);
        Uri pCropped = crop(home, pick(home, R.id.btn_select_pimg, 1717, profile), profile);

        home.findViewById(R.id.submit).performClick();
        // Submit uses a plain startActivity, so its intent sits in the queue of ordinary starts,
        // not the for-result one.
        Intent main = shadowOf(home).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("Ann", main.getStringExtra("name"));
        assertEquals("Oslo", main.getStringExtra("loc"));
        // Both cropped Uris travel as strings, which MainActivityTest rebuilds with the same keys.
        assertEquals(cropped.toString(), main.getStringExtra("uri"));
        assertEquals(pCropped.toString(), main.getStringExtra("pUri"));
    }

    @Test
    public void cancelledPickAndFailedCropLeaveNothingStarted() {
        HomeActivity home = start();
        home.findViewById(R.id.btn_select_image).performClick();
        IntentForResult chooser = shadowOf(home).getNextStartedActivityForResult();
        // A cancel arrives with no data at all and must start no crop.
        shadowOf(home).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(home).getNextStartedActivityForResult());

        Uri picked = Uri.parse("content://media/external/images/media/3");
        IntentForResult ucrop = pick(home, R.id.btn_select_image, 1212, picked);
        // A failed crop returns RESULT_ERROR, with the cause stored under EXTRA_ERROR.
        shadowOf(home).receiveResult(ucrop.intent, UCrop.RESULT_ERROR,
                new Intent().putExtra(UCrop.EXTRA_ERROR, new IllegalStateException("crop failed")));
        assertNull(shadowOf(home).getNextStartedActivityForResult());
        home.findViewById(R.id.submit).performClick();
        // Submit still starts MainActivity after the failed crop, and the uri extra is the
        // four-letter string "null", not a missing extra.
        assertEquals("null", shadowOf(home).getNextStartedActivity().getStringExtra("uri"));
    }
}

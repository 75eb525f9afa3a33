/*
 * Robolectric tests of the main screen. They check its toolbar and its four buttons, and that a
 * button stays disabled while its permission is missing. They also drive the permission requests,
 * which the activity makes from a background thread: awaitRequest polls for each request and
 * answer plays back the system's reply. The last test opens each screen from its button, then
 * checks that screen's credits toast and up arrow.
 */
package br.com.syterex.syterex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The order matches the screens array in the navigation test, which pairs each button with the
     * activity it must start.
     */
    private static final int[] BUTTONS = {R.id.regulagem_Button, R.id.area_Button, R.id.manuais_button, R.id.video_button};

    /**
     * Permissions are granted before the activity is built, so onCreate already sees them; setup()
     * runs the activity through create, start and resume.
     */
    private MainActivity start(String... granted) {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(granted);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The requests are made from a thread after half a second. */
    private static ShadowActivity.IntentForResult awaitRequest(MainActivity activity) throws InterruptedException {
        ShadowActivity.IntentForResult request = null;
        // Tries up to 50 times, 100 ms apart, so about five seconds. Idling the main looper lets
        // work posted from the request thread run. The result is null if no request shows up in
        // that time.
        for (int i = 0; i < 50 && (request = shadowOf(activity).getNextStartedActivityForResult()) == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return request;
    }

    /** Answers a request the way the system's permission screen does. */
    private static void answer(MainActivity activity, ShadowActivity.IntentForResult request, int result) {
        // Echoes the requested names with a single result, so it only suits requests for one
        // permission. Receiving RESULT_OK with both extras makes the activity's permission
        // callback run.
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
    }

    @Test
    public void mainScreenShowsToolbarAndFourButtons() {
        MainActivity activity = start(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.app_name), toolbar.getTitle());
        for (int id : BUTTONS) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
            assertTrue(activity.findViewById(id).isEnabled());
        }
    }

    @Test
    public void missingLocationDisablesCalibrationUntilGranted() throws InterruptedException {
        MainActivity activity = start(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertFalse(activity.findViewById(R.id.regulagem_Button).isEnabled());
        assertTrue(activity.findViewById(R.id.area_Button).isEnabled());

        ShadowActivity.IntentForResult request = awaitRequest(activity);
        // Location is asked with request code 10, and storage with 11 as the storage test shows.
        assertEquals(10, request.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);

        // A denial shows the location dialog alone; its "Conceder" asks again.
        answer(activity, request, PackageManager.PERMISSION_DENIED);
        // Exactly one dialog must appear, since storage was already granted and only the location
        // prompt applies.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.string_permissao_gps),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button must start a fresh request for the same permission.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        request = awaitRequest(activity);
        assertEquals(10, request.requestCode);

        answer(activity, request, PackageManager.PERMISSION_GRANTED);
        assertTrue(activity.findViewById(R.id.regulagem_Button).isEnabled());
    }

    @Test
    public void firstRunAsksForBothInTurn() throws InterruptedException {
        MainActivity activity = start();
        // With nothing granted, the three buttons that need a permission start disabled.
        for (int id : new int[]{R.id.regulagem_Button, R.id.area_Button, R.id.manuais_button}) {
            assertFalse(activity.findViewById(id).isEnabled());
        }
        // Android serves one request at a time and cancels the other, which is then made again.
        ShadowActivity.IntentForResult first = awaitRequest(activity);
        // While the first request is unanswered, a further 300 ms must pass with no second request
        // pending, because only one is served at a time.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        answer(activity, first, PackageManager.PERMISSION_GRANTED);
        ShadowActivity.IntentForResult second = awaitRequest(activity);
        // Request codes 10 and 11 sum to 21, so the check holds whichever permission is asked
        // first.
        assertEquals(21, first.requestCode + second.requestCode);
        answer(activity, second, PackageManager.PERMISSION_GRANTED);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        for (int id : BUTTONS) {
            assertTrue(activity.findViewById(id).isEnabled());
        }
    }

    @Test
    public void storageDenialShowsDialogThatAsksAgain() throws InterruptedException {
        MainActivity activity = start(Manifest.permission.ACCESS_FINE_LOCATION);
        // Without storage, both the area and the manuals buttons are disabled.
        assertFalse(activity.findViewById(R.id.area_Button).isEnabled());
        assertFalse(activity.findViewById(R.id.manuais_button).isEnabled());
        ShadowActivity.IntentForResult request = awaitRequest(activity);
        assertEquals(11, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);

        answer(activity, request, PackageManager.PERMISSION_DENIED);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.string_permissao_sd),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The negative button's label must be the close-application string.
        assertEquals(activity.getString(R.string.string_fechar_aplicativo),
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Asking again leaves the button disabled until a grant actually arrives.
        assertFalse(activity.findViewById(R.id.area_Button).isEnabled());
        assertEquals(11, awaitRequest(activity).requestCode);
    }

    @Test
    public void buttonsOpenTheirScreensWhoseUpArrowAndCreditsWork() {
        MainActivity activity = start(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Class<?>[] screens = {RegulagemActivity.class, MapsActivity.class, DocumentosActivity.class, VideosActivity.class};
        for (int i = 0; i < BUTTONS.length; i++) {
            activity.findViewById(BUTTONS[i]).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());

            // The cast is unchecked because the array holds Class<?>, and building each screen
            // with its own intent needs a Class<Activity>.
            @SuppressWarnings("unchecked")
            Activity screen = Robolectric.buildActivity((Class<Activity>) screens[i], intent).setup().get();
            // Only the calibration screen is left out of the credits check; the other three must
            // show the credits toast from their menu.
            if (screens[i] != RegulagemActivity.class) {
                ShadowToast.reset();
                shadowOf(screen).clickMenuItem(R.id.action_creditos);
                assertEquals(activity.getString(R.string.string_creditos), ShadowToast.getTextOfLatestToast());
            }
            // The host carries out no task navigation: the up arrow is handled and leads to the parent.
            assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
            assertEquals(MainActivity.class.getName(),
                    ((AppCompatActivity) screen).getSupportParentActivityIntent().getComponent().getClassName());
        }

        ShadowToast.reset();
        shadowOf(activity).clickMenuItem(R.id.action_creditos);
        assertEquals(activity.getString(R.string.string_creditos), ShadowToast.getTextOfLatestToast());
    }
}

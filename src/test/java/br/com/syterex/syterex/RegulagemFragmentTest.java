/*
 * Robolectric tests of the calibration fragment hosted by RegulagemActivity. They type into its
 * width, rate, speed and time fields and check the test weight, how the speed and time fields fill
 * each other, and how input is cleaned. Then they feed GPS fixes through the location manager's
 * shadow to drive the speed measurement's progress, the accuracy gate and the timer's shutdown.
 * The fixes field keeps fix times rising across every feed call in a test.
 */
package br.com.syterex.syterex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class RegulagemFragmentTest {

    private ActivityController<RegulagemActivity> controller;
    private RegulagemActivity activity;
    private EditText largura, taxa, velocidade, tempo;
    private int fixes;

    @Before
    public void openScreen() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) application.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        controller = Robolectric.buildActivity(RegulagemActivity.class).setup();
        activity = controller.get();
        largura = activity.findViewById(R.id.largura_editText);
        taxa = activity.findViewById(R.id.taxa_editText);
        velocidade = activity.findViewById(R.id.velocidade_editText);
        tempo = activity.findViewById(R.id.tempoSegundos_editText);
    }

    private String calcular(String width, String rate, String speed) {
        largura.setText(width);
        taxa.setText(rate);
        velocidade.setText(speed);
        // A user's tap leaves a field focused; Robolectric's activity is told which.
        shadowOf(activity).setCurrentFocus(largura);
        activity.findViewById(R.id.calcular_Button).performClick();
        return ((TextView) activity.findViewById(R.id.peso_teste_TextView)).getText().toString();
    }

    @Test
    public void testWeightIsShown() {
        assertEquals("18.500", calcular("10", "100", "6"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.resposta_LinearLayout).getVisibility());
    }

    @Test
    public void testWeightRoundsToThreePlacesAndNeedsAllThreeFields() {
        // With the rate empty, the result text is empty and its panel hidden.
        assertEquals("", calcular("10", "", "6"));
        assertEquals(View.GONE, activity.findViewById(R.id.resposta_LinearLayout).getVisibility());
        // 1, 1, 1 still gives a value, rounded to three decimal places.
        assertEquals("0.003", calcular("1", "1", "1"));
    }

    @Test
    public void speedAndTimeFillEachOther() {
        velocidade.setText("7.2");
        // In both pairs, speed × time is 360: 7.2 gives 50.0, and 40 gives 9.0.
        assertEquals("50.0", tempo.getText().toString());

        tempo.requestFocus();
        tempo.setText("40");
        // A typed time only updates the speed once the time field loses focus.
        largura.requestFocus();
        assertEquals("9.0", velocidade.getText().toString());

        taxa.setText("1,2.3");
        // The comma is dropped, so "1,2.3" becomes "1.23".
        assertEquals("1.23", taxa.getText().toString());

        // A time typed and calculated at once counts without leaving its field.
        largura.setText("10");
        taxa.setText("100");
        tempo.requestFocus();
        tempo.setText("60");
        // With the time field focused, calculate takes the typed 60 s. That gives speed 6 and the
        // same 18.500 as the first test.
        shadowOf(activity).setCurrentFocus(tempo);
        activity.findViewById(R.id.calcular_Button).performClick();
        assertEquals("18.500", ((TextView) activity.findViewById(R.id.peso_teste_TextView)).getText().toString());
        assertEquals("60.0", tempo.getText().toString());
    }

    @Test
    public void tinySpeedLeavesTimeEmptyAndTrailingDotsCollapse() {
        velocidade.setText("0.01");
        // 360 / 0.01 would be 36000, yet the time field stays empty.
        assertEquals("", tempo.getText().toString());
        largura.setText("5..");
        assertEquals("5.", largura.getText().toString());
    }

    /** Feeds a GPS fix every 200 ms (one second apart in fix time) until the condition holds. */
    private void feed(float accuracy, float speed, BooleanSupplier until, int seconds) throws InterruptedException {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Each round takes 200 ms of real time, so seconds × 5 rounds last about the given number
        // of seconds. The fix clock, though, moves one second per round.
        for (int i = 0; i < seconds * 5 && !until.getAsBoolean(); i++) {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setAccuracy(accuracy);
            location.setSpeed(speed);
            fixes++;
            location.setTime(fixes * 1000L);
            location.setElapsedRealtimeNanos(fixes * 1_000_000_000L);
            shadowOf(locationManager).simulateLocation(location);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(200);
        }
    }

    @Test
    public void gpsSpeedAveragesTenMovingSamplesBehindTheAccuracyGate() throws InterruptedException {
        View medir = activity.findViewById(R.id.medir_velocidade_Button);
        ProgressBar progress = activity.findViewById(R.id.velocidade_progressBar);
        assertEquals(10, progress.getMax());

        // Taps before the first fix, twice within a second, start one measurement that waits.
        medir.performClick();
        medir.performClick();
        Thread.sleep(1500);
        // After two quick taps and a 1.5 s wait, fixes with 3 m accuracy must re-enable the
        // button, which means a measurement is in progress.
        feed(3, 0, medir::isEnabled, 20);
        assertTrue(medir.isEnabled());

        feed(3, 0, () -> false, 3);
        // Fixes with zero speed do not count toward the ten samples.
        assertEquals(0, progress.getProgress());
        feed(3, 2, () -> progress.getProgress() == 10, 30);
        assertEquals(10, progress.getProgress());
        feed(3, 5, () -> false, 1);
        // The samples at 2 m/s average to 7.2 km/h. A 5 m/s fix after the tenth must not change
        // the result.
        assertEquals("7.2", velocidade.getText().toString());

        // Fixes with 20 m accuracy must disable the button.
        feed(20, 0, () -> !medir.isEnabled(), 30);
        assertFalse(medir.isEnabled());

        // Leaving the screen stops its GPS timer.
        long timers = timers();
        controller.pause().stop().destroy();
        Thread.sleep(300);
        // java.util.Timer threads are named "Timer-" by default, so destroying the screen must
        // leave one fewer of them.
        assertEquals(timers - 1, timers());
    }

    private static long timers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }
}

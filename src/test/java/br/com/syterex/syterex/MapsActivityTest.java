/*
 * Robolectric tests of the area-measuring map screen. Taps, marker drags, deletes and GPS fixes
 * change a polygon, and each change shows its area in a text view in the chosen unit. Menu items
 * save the polygon as KML in the SYTEREX folder, open or delete saved files, and start a new map.
 * The test reads the click, drag and marker listeners straight from the GoogleMap it gets in
 * openMap, and feeds events to them. Helpers tap corners, press dialog buttons and then idle the
 * looper, and fill in the save dialog.
 */
package br.com.syterex.syterex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {

    /** Side, in degrees at the equator, of a square of 36300 m². */
    private static final double SIDE = Math.sqrt(36300) / (6371009 * Math.PI / 180);

    private MapsActivity activity;
    private GoogleMap map;
    private TextView area;

    @Before
    public void openMap() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(MapsActivity.class).setup().get();
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map = m);
        area = activity.findViewById(R.id.area_textView);
    }

    /**
     * The corners go (0,0), (0,S), (S,S), (S,0) as latitude and longitude, tracing the square in
     * order.
     */
    private static final double[][] CORNERS = {{0, 0}, {0, SIDE}, {SIDE, SIDE}, {SIDE, 0}};

    private void tap(int from, int to) {
        for (int i = from; i < to; i++) {
            map.onMapClickListener.onMapClick(new LatLng(CORNERS[i][0], CORNERS[i][1]));
        }
    }

    private void tapSquare() {
        tap(0, 4);
    }

    private AlertDialog menu(int item) {
        shadowOf(activity).clickMenuItem(item);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File folder() {
        return new File(Environment.getExternalStorageDirectory(), "SYTEREX");
    }

    private void save(String name) {
        AlertDialog dialog = menu(R.id.action_salvar_mapa);
        ((EditText) dialog.findViewById(R.id.nome_mapa)).setText(name);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    private static void choose(AlertDialog dialog, int position) {
        shadowOf((ListView) dialog.findViewById(R.id.lv_open)).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tapsShowTheAreaInTheChosenUnit() {
        tap(0, 2);
        // Two points enclose no area, so the text stays hidden until the third and fourth taps.
        assertEquals(View.GONE, area.getVisibility());
        tap(2, 4);
        assertEquals(View.VISIBLE, area.getVisibility());
        // 36300 m² is 3.63 ha, which is shown with one decimal.
        assertEquals("3.6 ha", area.getText().toString());

        AlertDialog units = menu(R.id.action_settings_mapa);
        units.findViewById(R.id.radio_med_alqueire).performClick();
        press(units, DialogInterface.BUTTON_POSITIVE);
        // The same 36300 m² is shown in the alqueire unit chosen in the settings dialog.
        assertEquals("1.5 al", area.getText().toString());
    }

    @Test
    public void markersCanBeDeletedDraggedAndAddedAtTheFix() {
        tapSquare();
        Marker corner = map.markers.get(2);
        // Moving corner 2 to (2S,2S) gives a shoelace area of 2 S², which is 72600 m² and shows as
        // 7.3 ha.
        corner.setPosition(new LatLng(2 * SIDE, 2 * SIDE));
        map.onMarkerDragListener.onMarkerDrag(corner);
        assertEquals("7.3 ha", area.getText().toString());

        map.onMarkerClickListener.onMarkerClick(corner);
        View delete = activity.findViewById(R.id.delete_button);
        assertEquals(View.VISIBLE, delete.getVisibility());
        // Deleting the clicked marker leaves the triangle (0,0), (0,S), (S,0) of half a square:
        // 18150 m², shown as 1.8 ha.
        delete.performClick();
        assertEquals(View.GONE, delete.getVisibility());
        assertEquals(3, map.markers.size());
        assertEquals("1.8 ha", area.getText().toString());

        View add = activity.findViewById(R.id.add_marker_button);
        add.performClick();
        // With no GPS fix yet, the add button adds no marker.
        assertEquals(3, map.markers.size());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(SIDE);
        fix.setLongitude(-SIDE);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        // The fix at (S,−S) is appended after (S,0), which makes a parallelogram of area S². That
        // gives 3.6 ha again.
        add.performClick();
        assertEquals(4, map.markers.size());
        assertEquals("3.6 ha", area.getText().toString());
    }

    @Test
    public void followModeIgnoresTapsAndMovesTheCamera() {
        shadowOf(activity).clickMenuItem(R.id.checkbox_meseguir);
        map.onMapClickListener.onMapClick(new LatLng(1, 1));
        assertTrue(map.markers.isEmpty());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-22.5);
        fix.setLongitude(-47.25);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-22.5, map.getCameraPosition().target.latitude, 0);
        assertEquals(-47.25, map.getCameraPosition().target.longitude, 0);
    }

    @Test
    public void savedMapOpensAgain() throws Exception {
        tapSquare();
        save("talhao");
        assertEquals(activity.getString(R.string.string_salvo), ShadowToast.getTextOfLatestToast());
        String kml = new String(Files.readAllBytes(new File(folder(), "talhao.kml").toPath()), "UTF-8");
        // KML writes longitude first, so corner (0, SIDE) is stored as "SIDE,0.0,0".
        assertTrue(kml, kml.contains(SIDE + ",0.0,0\n"));

        shadowOf(activity).clickMenuItem(R.id.action_abrir_mapa);
        List<android.app.Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Opening shows two dialogs: the file list is second to last and another dialog sits on
        // top of it.
        AlertDialog open = (AlertDialog) dialogs.get(dialogs.size() - 2);
        press((AlertDialog) dialogs.get(dialogs.size() - 1), DialogInterface.BUTTON_NEGATIVE);
        // The negative button on the top dialog empties the map and hides the area before any file
        // is chosen.
        assertTrue(map.markers.isEmpty());
        assertEquals(View.GONE, area.getVisibility());

        choose(open, 0);
        // Reopening talhao.kml restores all four corners and the 3.6 ha area.
        assertEquals(4, map.markers.size());
        assertEquals("3.6 ha", area.getText().toString());

        // A file without polygons opens as an empty map.
        Files.write(new File(folder(), "ponto.kml").toPath(),
                "<kml><Placemark><Point><coordinates>1,2,0</coordinates></Point></Placemark></kml>".getBytes("UTF-8"));
        shadowOf(activity).clickMenuItem(R.id.action_abrir_mapa);
        dialogs = ShadowDialog.getShownDialogs();
        open = (AlertDialog) dialogs.get(dialogs.size() - 2);
        press((AlertDialog) dialogs.get(dialogs.size() - 1), DialogInterface.BUTTON_NEGATIVE);
        choose(open, 0);
        assertTrue(map.markers.isEmpty());
    }

    @Test
    public void saveNeedsANameAndCancelOrAFailedWriteSaySo() {
        tapSquare();
        save("");
        // An empty name shows a toast and leaves the naming dialog showing.
        assertEquals(activity.getString(R.string.mapa_sem_nome), ShadowToast.getTextOfLatestToast());
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(again.isShowing());
        press(again, DialogInterface.BUTTON_NEGATIVE);
        // Cancelling reports the cancel text with a number in brackets. The failed write further
        // down uses a different number, so the two cases can be told apart.
        assertEquals(activity.getString(R.string.cancelei_save) + " (3)", ShadowToast.getTextOfLatestToast());
        // Nothing was written, so the SYTEREX folder was never created.
        assertFalse(folder().exists());

        // A file that cannot be written keeps the map, even when a new one was asked for.
        new File(folder(), "x.kml").mkdirs();
        press(menu(R.id.action_novo_mapa), DialogInterface.BUTTON_POSITIVE);
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.nome_mapa)).setText("x");
        press(name, DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.cancelei_save) + " (2)", ShadowToast.getTextOfLatestToast());
        assertEquals(4, map.markers.size());
    }

    @Test
    public void openWithoutFolderSaysNothingIsSaved() {
        AlertDialog open = menu(R.id.action_abrir_mapa);
        ListView list = open.findViewById(R.id.lv_open);
        // Without a folder, the list holds a single row with the no-saved-file text.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(activity.getString(R.string.sem_arquivo_salvo), list.getAdapter().getItem(0));
    }

    @Test
    public void deleteRemovesTheChosenFile() {
        tapSquare();
        save("b");
        save("a");
        // The list puts a.kml before b.kml, so position 1 deletes b.
        choose(menu(R.id.action_apagar_mapa), 1);
        assertEquals(activity.getString(R.string.arquivo_apagado), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(folder(), "a.kml").exists());
        assertFalse(new File(folder(), "b.kml").exists());
    }

    @Test
    public void newMapSavesThenClears() {
        tapSquare();
        // Clicking a marker selects it, which shows the delete button; after a new map, that
        // button must be hidden.
        map.onMarkerClickListener.onMarkerClick(map.markers.get(0));
        AlertDialog ask = menu(R.id.action_novo_mapa);
        press(ask, DialogInterface.BUTTON_POSITIVE);
        // An empty name asks again; the name given then still clears the map.
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.nome_mapa)).setText("novo");
        press(name, DialogInterface.BUTTON_POSITIVE);
        assertTrue(new File(folder(), "novo.kml").exists());
        assertTrue(map.markers.isEmpty());
        assertEquals(View.GONE, area.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.delete_button).getVisibility());
    }
}

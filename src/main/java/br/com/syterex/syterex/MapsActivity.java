/*
 * Lets the user outline a field on a Google map with draggable markers, shows the enclosed area in
 * hectares or alqueires, and saves, opens or deletes outlines as KML files in a SYTEREX folder on
 * external storage. Map taps, the current-position button and KML loading all append markers to
 * markerList, and most changes then run calculaArea, which redraws the one polygon and the area
 * label from that list in its order. A GPS listener keeps locationAtual current and, in follow
 * mode, recentres the camera. Menu actions go through resetarMapa, dialogSalvar and criaDialogArq,
 * which offer to save before apagaMapa clears everything. m_map is null until onMapReady runs, so
 * map work depends on that callback.
 */
package br.com.syterex.syterex;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.maps.android.SphericalUtil;
import com.google.maps.android.kml.KmlLayer;
import com.google.maps.android.kml.KmlPlacemark;
import com.google.maps.android.kml.KmlPolygon;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Registers itself as the map-ready callback in onCreate and as the click, drag and marker-click
 * listener in onMapReady.
 */
public class MapsActivity extends AppCompatActivity
        implements OnMapReadyCallback, GoogleMap.OnMapClickListener,
        GoogleMap.OnMarkerDragListener, GoogleMap.OnMarkerClickListener {

    /**
     * Units offered for the area label; calculaArea picks the divisor from the chosen one.
     */
    enum UnidadesMedidas { MEDIDAS_HECTARE, MEDIDAS_ALQUEIRE }

    /**
     * Set in onMapReady; resetarMapa and the follow-camera code check it before touching m_map.
     */
    boolean mapLoaded = false;
    /**
     * Last GPS fix, null until the first update arrives; the add-marker button reads it.
     */
    Location locationAtual;
    LocationManager locationManager;
    LocationListener locationListener;

    /**
     * Vertices of the outline in polygon order; the KML text and the area are built from this
     * order.
     */
    List<Marker> markerList = new ArrayList<>();
    /**
     * The polygon currently drawn, kept so calculaArea can remove it before drawing the next one.
     */
    Polygon polygon = null;

    GoogleMap m_map;
    TextView area_textView;
    ImageButton delete_Button;
    ImageButton add_marker_Button;

    /**
     * Follow mode: while true the camera tracks GPS fixes and map taps add no markers.
     */
    private boolean meSeguir = false;
    /**
     * Chosen area unit; changed by the radio buttons as they are clicked, read by calculaArea.
     */
    private UnidadesMedidas confMedidaArea = UnidadesMedidas.MEDIDAS_HECTARE;
    RadioButton radioButtonHectare;
    RadioButton radioButtonAlqueire;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setIcon(R.mipmap.ic_launcher);

        area_textView = findViewById(R.id.area_textView);
        delete_Button = findViewById(R.id.delete_button);
        add_marker_Button = findViewById(R.id.add_marker_button);

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
            // onMapReady is called later, so m_map stays null until then.
            mapFragment.getMapAsync(this);

        // setGPS must run here because it creates locationManager and locationListener, which
        // onResume and onPause use right after.
        setGPS();
        setAddMarkerButton();

    }

    /**
     * Updates are removed in onPause and requested again here, so they resume after any pause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Asks for GPS fixes at most every 2000 ms with no minimum distance.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0, locationListener);
        }catch (SecurityException e){
            Log.e("Sem permissão GPS","setGPS: SEM PERMISSÃO");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops GPS updates while the activity is not visible.
        locationManager.removeUpdates(locationListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_maps, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Keeps the menu checkbox in step with meSeguir each time the menu is shown.
        MenuItem checkbox_meseguir = menu.findItem(R.id.checkbox_meseguir);
        checkbox_meseguir.setChecked(meSeguir);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.action_settings_mapa:
                dialogConfMedida();
                return true;
            case R.id.action_novo_mapa:
                resetarMapa("NOVO");
                return true;
            case R.id.action_apagar_mapa:
                criaDialogArq(true);
                return true;
            case R.id.action_salvar_mapa:
                dialogSalvar();
                return true;
            case R.id.action_abrir_mapa:
                // The file list opens first; when markers exist, the save prompt then opens on top
                // of it, with no cancel button.
                criaDialogArq(false);
                resetarMapa("SEM_CANCELAR");
                return true;
            case R.id.action_creditos:
                Toast.makeText(getApplicationContext(), R.string.string_creditos, Toast.LENGTH_LONG).show();
                return true;
            case R.id.checkbox_meseguir:
                // isChecked still holds the state from before this click, so negating it gives the
                // new state.
                meSeguir = !item.isChecked();
                item.setChecked(meSeguir);
                return true;
            default:
                return false;
        }
    }

    /**
     * Variants of resetarMapa and dialogSalvar without an argument pass "DEFAULT", which neither
     * erases after saving nor hides the cancel button.
     */
    private void resetarMapa(){ resetarMapa("DEFAULT"); }
    /**
     * Asks whether to save before clearing; arg is passed to dialogSalvar, where "NOVO" clears the
     * map after a successful save.
     */
    private void resetarMapa(final String arg){
        // With the map not ready or no markers there is nothing to save, so no dialog is shown.
        if(!mapLoaded) return;
        if( markerList.isEmpty() ) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(MapsActivity.this);
            builder.setTitle(R.string.title_deseja_salvar);
            builder.setNegativeButton(R.string.nao,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            apagaMapa();
                        }
                    })
                    .setPositiveButton(R.string.save_mapa,
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            dialogSalvar(arg);
                        }
                    });
            // "SEM_CANCELAR" leaves out the cancel button, so the user must either save or
            // discard.
            if(!arg.equals("SEM_CANCELAR")){
                builder.setNeutralButton(R.string.cancelar,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
            }
            builder.show();
    }

    private void dialogSalvar(){ dialogSalvar("DEFAULT"); }
    /**
     * Saves markerList as KML under the typed name; arg decides whether the map is cleared after a
     * good save.
     */
    private void dialogSalvar(final String arg){

        AlertDialog.Builder dialogSaveMapa = new AlertDialog.Builder(MapsActivity.this);
        final View dialogView = getLayoutInflater().inflate(R.layout.dialog_save, null);
            dialogSaveMapa.setTitle(R.string.title_save);
            dialogSaveMapa.setMessage(R.string.string_salvar_mapa)
                    .setPositiveButton(R.string.confirmar_save, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The EditText is read from the inflated view at click time, so it
                            // holds what the user typed.
                            EditText userInput = dialogView.findViewById(R.id.nome_mapa);
                            if(!userInput.getText().toString().isEmpty()){
                                if(isExternalStorageWritable()){
                                    String nomeArquivo = userInput.getText().toString();
                                    String textoKML = textoKML(markerList);
                                    // An empty marker list produces empty text, which is reported
                                    // with code 0. Codes 1, 2 and 3 mean storage not mounted,
                                    // writing failed and save cancelled.
                                    if(textoKML.length()>0){
                                        // A name that already exists is overwritten, because
                                        // FileWriter truncates the file. A failed write keeps the
                                        // map.
                                        if(!criarArquivoKML(nomeArquivo,textoKML)){
                                            toastNaoSalvo(2);
                                            return;
                                        }
                                        Toast.makeText(getApplicationContext(), getString(R.string.string_salvo),
                                                Toast.LENGTH_SHORT).show();
                                        if(arg.equals("NOVO")){
                                            apagaMapa();
                                        }
                                    }else{
                                        toastNaoSalvo(0);
                                    }
                                }else {
                                    toastNaoSalvo(1);
                                }
                            }else{
                                Toast.makeText(getApplicationContext(), getString(R.string.mapa_sem_nome),
                                        Toast.LENGTH_SHORT).show();
                                // An empty name shows a message and opens a fresh save dialog with
                                // the same arg.
                                dialogSalvar(arg);
                            }
                        }
                    })
                .setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Code 3 marks a save the user cancelled.
                        toastNaoSalvo(3);
                        dialog.dismiss();
                    }
                })
                .setView(dialogView);
            dialogSaveMapa.show();
    }

    /**
     * Shows the saved files, by name without ".kml", in one dialog; apagar chooses whether a tap
     * deletes the file or opens it.
     */
    private void criaDialogArq(boolean apagar){
        final List<String> arquivos = criarListaArquivos();

        AlertDialog.Builder dialogOpenArch = new AlertDialog.Builder(MapsActivity.this);
        final View dialogView = getLayoutInflater().inflate(R.layout.dialog_open, null);
        if(apagar){ dialogOpenArch.setTitle(R.string.title_apagar); }
        else{ dialogOpenArch.setTitle(R.string.title_open); }
        dialogOpenArch.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setView(dialogView);
        // The shown dialog is kept so the item-click handlers can dismiss it.
        final AlertDialog dialog = dialogOpenArch.show();

        ListView listViewArchives = dialogView.findViewById(R.id.lv_open);
        listViewArchives.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_list_item_1,arquivos));

        if(!apagar){
            listViewArchives.setOnItemClickListener(new AdapterView.OnItemClickListener()  {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    dialog.dismiss();
                    // The current outline is cleared before loading, so the loaded vertices start
                    // an empty markerList.
                    apagaMapa();
                    lerArquivo(arquivos.get(position));
                }
            });
        }else{
            listViewArchives.setOnItemClickListener(new AdapterView.OnItemClickListener()  {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    dialog.dismiss();
                    File sdCard = new File(Environment.getExternalStorageDirectory().toString(), "SYTEREX");
                    File file = new File(sdCard, arquivos.get(position)+".kml");
                    // A name with no matching file, such as the placeholder shown when the folder
                    // is missing, is neither deleted nor reported.
                    if(file.exists()) {
                        if (file.delete()) {
                            Toast.makeText(getApplicationContext(), getString(R.string.arquivo_apagado),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.arquivo_nao_apagado),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }
    }

    /**
     * Changes the unit as soon as a radio button is clicked, before OK; closing the dialog another
     * way keeps the new unit without recomputing the label.
     */
    public void onRadioButtonMedidaClicked(View view) {
        switch(view.getId()) {
            case R.id.radio_med_hectare:
                confMedidaArea = UnidadesMedidas.MEDIDAS_HECTARE;
                break;
            case R.id.radio_med_alqueire:
                confMedidaArea = UnidadesMedidas.MEDIDAS_ALQUEIRE;
                break;
        }
    }

    /**
     * Looks up the radio buttons again on each call because each dialog inflates a new layout.
     */
    private void dialogConfMedida(){

        AlertDialog.Builder dialogConfMapa = new AlertDialog.Builder(MapsActivity.this);

        dialogConfMapa.setTitle(R.string.settings_maps);
        final View dialogView = getLayoutInflater().inflate(R.layout.dialog_config_maps, null);

        radioButtonHectare = dialogView.findViewById(R.id.radio_med_hectare);
        radioButtonAlqueire = dialogView.findViewById(R.id.radio_med_alqueire);

        // Pre-checks the button that matches the current unit.
        switch (confMedidaArea){
            case MEDIDAS_HECTARE:
                radioButtonHectare.setChecked(true);
                radioButtonAlqueire.setChecked(false);
                break;
            case MEDIDAS_ALQUEIRE:
                radioButtonHectare.setChecked(false);
                radioButtonAlqueire.setChecked(true);
                break;
        }

        dialogConfMapa.setView(dialogView).setPositiveButton(R.string.button_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Recomputes so the label shows the area in the unit just chosen.
                            calculaArea();
                    }
                });
        dialogConfMapa.show();
    }

    /**
     * m_map.clear removes every marker and polygon from the map; the list and the area and delete
     * views are reset to match.
     */
    private void apagaMapa(){
        m_map.clear();
        markerList.clear();
        area_textView.setVisibility(View.GONE);
        delete_Button.setVisibility(View.GONE);
    }

    /**
     * Creates the location objects and starts GPS updates; a missing permission is only logged, so
     * no fixes arrive.
     */
    private void setGPS(){
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location loc) {
                locationAtual = loc;
                // The fix is always stored, but the camera moves only in follow mode once the map
                // exists, keeping the current zoom over a 500 ms animation.
                if(meSeguir && mapLoaded){
                    float zoomAtual = m_map.getCameraPosition().zoom;
                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .target(new LatLng(loc.getLatitude(), loc.getLongitude()))
                            .zoom(zoomAtual)
                            .build();
                    m_map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 500, null);
                }
            }
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {}
            @Override
            public void onProviderEnabled(String s) {}
            @Override
            public void onProviderDisabled(String s) {
                // When GPS is turned off, the system location settings screen is opened.
                Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(i);
            }
        };

        try{
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0, locationListener);
        }catch (SecurityException e){
            Log.e("Sem permissão GPS","setGPS: SEM PERMISSÃO");
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        mapLoaded = true;
        m_map = googleMap;

        // Without fine-location permission the method stops here: the map shows but taps, drags
        // and marker clicks have no listeners, while mapLoaded is already true.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Hides the map toolbar and shows the blue my-location dot.
        m_map.getUiSettings().setMapToolbarEnabled(false);
        m_map.setMyLocationEnabled(true);
        m_map.setOnMapClickListener(this);
        m_map.setOnMarkerDragListener(this);
        m_map.setOnMarkerClickListener(this);
    }


    @Override
    public void onMapClick(LatLng latLng) {
         // Each tap adds a blue draggable vertex at the end of the outline and redraws the area.
         if(!meSeguir){
            Marker new_marker = m_map.addMarker(new MarkerOptions()
                    .position(latLng)
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE))
                    .draggable(true));
            markerList.add(new_marker);
            calculaArea();
        }
    }

    @Override
    public void onMarkerDragStart(Marker marker) {
        // The area is recomputed on drag start and on every drag step, so the label follows the
        // marker live.
        markerList.set(markerList.indexOf(marker), marker);
        calculaArea();
    }

    @Override
    public void onMarkerDrag(Marker marker) {
        markerList.set(markerList.indexOf(marker), marker);
        calculaArea();
    }

    @Override
    public void onMarkerDragEnd(Marker marker) {

    }

    /**
     * Marks the tapped marker red and all others blue, then arms the delete button for that
     * marker.
     */
    @Override
    public boolean onMarkerClick(final Marker marker) {

        int i;
        for(i=0;i<markerList.size();i++){

            if(markerList.get(i).equals(marker)){
                markerList.get(i).setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
            }else{
                markerList.get(i).setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE));
            }
        }
        delete_Button.setVisibility(View.VISIBLE);
        // The listener is replaced on each marker tap, so delete always acts on the last tapped
        // marker.
        delete_Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markerList.remove(markerList.indexOf(marker));
                marker.remove();
                // When the last marker is removed calculaArea is skipped, so the area label keeps
                // its state.
                if(markerList.size()>0){
                    calculaArea();
                }
                delete_Button.setVisibility(View.GONE);
            }
        });
        // Returning false lets the map do its default marker-tap behaviour as well.
        return false;
    }

    /**
     * Redraws the polygon from markerList and updates the area label; one or two points draw a
     * polygon but hide the label, because area needs three vertices.
     */
    private void calculaArea(){

        List<LatLng> latlngList = new ArrayList<>();
        for(Marker m : markerList) { latlngList.add(m.getPosition()); }

        if(polygon != null){ polygon.remove(); }  //Apaga polígono anterior
        PolygonOptions polygonOptions = new PolygonOptions().addAll(latlngList);
        // With no markers no new polygon is added, so only the removal above takes effect.
        if(latlngList.size()>0){polygon = m_map.addPolygon(polygonOptions); }

        if(latlngList.size()<=2){ area_textView.setVisibility(View.GONE); }

        if(latlngList.size()>2){
            area_textView.setVisibility(View.VISIBLE);

            // SphericalUtil.computeArea returns square metres on the sphere.
            Double dArea = SphericalUtil.computeArea(latlngList);
            BigDecimal bdArea = BigDecimal.ZERO;
            String tipoMedida = "";
            switch (confMedidaArea){
                case MEDIDAS_HECTARE:
                    // Hectares are square metres divided by 10000, rounded half-even to one
                    // decimal; 12345 m² gives 1.2345 and shows "1.2 ha".
                    bdArea = BigDecimal.valueOf(dArea/10000).setScale(1, RoundingMode.HALF_EVEN);
                    tipoMedida = "ha";
                    break;
                case MEDIDAS_ALQUEIRE:
                    // Alqueires divide by 24200 instead; 50000 m² gives about 2.066 and shows "2.1
                    // al".
                    bdArea = BigDecimal.valueOf(dArea/24200).setScale(1, RoundingMode.HALF_EVEN);
                    tipoMedida = "al";
                    break;
            }
            String strMedida = bdArea + " " + tipoMedida;
            area_textView.setText(strMedida);
        }
    }

    /* Checks if external storage is available for read and write */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Writes the text to SYTEREX/name.kml and returns false on any IOException, which dialogSalvar
     * reports as code 2.
     */
    public boolean criarArquivoKML(String fileName, String textoKML){

        try {
            fileName = fileName + ".kml";

            File sdCard = new File(Environment.getExternalStorageDirectory().toString(), "SYTEREX");

            // The SYTEREX folder is created on the first save.
            if (!sdCard.exists()) {
                sdCard .mkdirs();
            }

            File file = new File(sdCard, fileName);
            // try-with-resources closes the writer even when append fails.
            try (FileWriter writer = new FileWriter(file)) {
                writer.append(textoKML);
                writer.flush();
            }

            // Asks the media scanner to index the new file so it shows up to other apps.
            MediaScannerConnection.scanFile(this, new String[] {file.toString()}, null, null);
            return true;

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Builds one Placemark with the markers as the outer ring, each as "longitude,latitude,0" on
     * its own line, in list order; an empty list returns "".
     */
    public String textoKML(List<Marker> markerList){

        String textoKML = "";
        if(markerList.size()>0) {
            textoKML += "<Placemark>\n\t\t<name>Polígono sem título</name>\n\t\t<Polygon>\n\t\t\t<tessellate>1</tessellate>\n\t\t\t<outerBoundaryIs>\n\t\t\t\t<LinearRing>\n\t\t\t\t\t<coordinates>\n\t\t\t\t\t";
            // KML puts longitude before latitude; a marker at latitude -23.5, longitude -46.6 is
            // written "-46.6,-23.5,0".
            textoKML += markerList.get(0).getPosition().longitude;
            textoKML += "," + markerList.get(0).getPosition().latitude;
            textoKML += ",0\n";
            // The first vertex is written above, so the loop starts at index 1 to add the rest.
            for (int i = 1; i < markerList.size(); i++) {
                textoKML += "\t\t\t\t\t" + markerList.get(i).getPosition().longitude;
                textoKML += "," + markerList.get(i).getPosition().latitude;
                textoKML += ",0\n";
            }
            textoKML += "\t\t\t\t\t</coordinates>\n\t\t\t\t</LinearRing>\n\t\t\t</outerBoundaryIs>\n\t\t</Polygon>\n\t</Placemark>";
        }

        return textoKML;
    }

    /**
     * Shows the not-saved message followed by the code in parentheses, as in "(2)".
     */
    private void toastNaoSalvo(int i){
        Toast.makeText(getApplicationContext(),  getString(R.string.cancelei_save)+" ("+String.valueOf(i)+")", Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns the names of the .kml files in SYTEREX, sorted, without extension.
     */
    private List<String> criarListaArquivos(){

        List<String> diretorioFileList = new ArrayList<>();
        int i = 0;
        File sdCard = new File(Environment.getExternalStorageDirectory().toString(), "SYTEREX");
        try {
            // listFiles returns null when SYTEREX does not exist; the resulting
            // NullPointerException is caught below.
            for (File f : sdCard.listFiles()) if (f.getName().endsWith(".kml")){
                // Nome de cada "arquivo" sem extensão ".kml"
                int extPos = f.getName().lastIndexOf(".");
                String nomeArq = f.getName().substring(0, extPos);
                diretorioFileList.add(i, nomeArq);
                i++;
            }

            // Plain String.compareTo order, so upper case sorts before lower case.
            Collections.sort(diretorioFileList, new Comparator<String>() {
                @Override public int compare(String s1, String s2) {
                    return s1.compareTo(s2);
                }
            });

        }catch (NullPointerException e){
            // A missing folder yields a one-item list holding the no-saved-file text, which the
            // dialogs show as an ordinary entry.
            diretorioFileList.add(i, getResources().getString(R.string.sem_arquivo_salvo));
        }

        return diretorioFileList;
    }

    /**
     * Parses SYTEREX/name.kml and adds a draggable marker for each outer-boundary vertex of every
     * polygon placemark, then redraws the area and moves the camera; errors are only printed.
     */
    private void lerArquivo(String nomeArquivo){

        File sdCard = new File(Environment.getExternalStorageDirectory().toString(), "SYTEREX");
        File file = new File(sdCard, nomeArquivo+".kml");

        try {
            // The layer is used only to parse the file; it is never added to the map, so only the
            // markers and the polygon from calculaArea appear.
            KmlLayer layer = new KmlLayer(m_map, new FileInputStream(file), getApplicationContext());
            Iterable<KmlPlacemark> marcadoresList = layer.getPlacemarks();

            Iterator<KmlPlacemark> iter1 = marcadoresList.iterator();
            while(iter1.hasNext()){
                KmlPlacemark mark = iter1.next();
                // Placemarks without polygon geometry are skipped. Vertices of all placemarks
                // are appended to the single markerList, so several polygons become one.
                if(!(mark.getGeometry() instanceof KmlPolygon)) continue;
                KmlPolygon poligono = (KmlPolygon) mark.getGeometry();
                List<LatLng> coordinatesList = poligono.getOuterBoundaryCoordinates();

                Iterator<LatLng> iter2 = coordinatesList.iterator();
                while(iter2.hasNext()){
                    LatLng coord = iter2.next();
                    Marker new_marker = m_map.addMarker(new MarkerOptions()
                            .position(coord)
                            .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE))
                            .draggable(true));
                    markerList.add(new_marker);
                }
            }
            calculaArea();
            // A file with no polygon vertices leaves the map empty and the camera where it is.
            if(markerList.isEmpty()) return;

            // Centres on the first vertex while keeping the current zoom.
            float zoomAtual = m_map.getCameraPosition().zoom;
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(markerList.get(0).getPosition().latitude, markerList.get(0).getPosition().longitude))
                    .zoom(zoomAtual)
                    .build();
            m_map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 500, null);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The button drops a vertex at the last GPS fix.
     */
    private void setAddMarkerButton(){
        add_marker_Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before the first fix locationAtual is null, and before the map is ready m_map is
                // null; the NullPointerException is ignored, so the tap does nothing.
                try {
                    LatLng latLng = new LatLng(locationAtual.getLatitude(),locationAtual.getLongitude());
                    Marker new_marker = m_map.addMarker(new MarkerOptions()
                            .position(latLng)
                            .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE))
                            .draggable(true));
                    markerList.add(new_marker);
                    calculaArea();
                }catch (NullPointerException ignore){}
            }
        });
    }
}

/*
 * Home screen whose four image buttons start RegulagemActivity, MapsActivity, DocumentosActivity
 * and VideosActivity. During onCreate it checks location and storage permissions. For each missing
 * permission, it disables the buttons that depend on it and schedules a request half a second
 * later from a background thread. onRequestPermissionsResult re-enables the buttons on a grant and
 * repeats the request when the answer comes back empty. On a denial it shows a dialog whose only
 * choices are asking again or ending the process. The video button is never disabled.
 */
package br.com.syterex.syterex;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

public class MainActivity extends AppCompatActivity {

    /**
     * Kept as fields rather than locals because the permission callbacks enable them later.
     */
    private ImageView buttonRegulagem;
    private ImageView buttonArea;
    private ImageView buttonManuais;
    private ImageView buttonVideos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // findViewById must follow setContentView, and setGPS and setSD both read these fields, so
        // the lookups must come before the permission calls at the end of onCreate.
        buttonRegulagem = findViewById(R.id.regulagem_Button);
        buttonArea = findViewById(R.id.area_Button);
        buttonManuais = findViewById(R.id.manuais_button);
        buttonVideos = findViewById(R.id.video_button);

        // Each listener starts its target screen on top of this one. While a button is disabled by
        // a missing permission, its clicks are ignored.
        buttonRegulagem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), RegulagemActivity.class);
                MainActivity.this.startActivity(intent);
            }
        });

        buttonArea.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), MapsActivity.class);
                MainActivity.this.startActivity(intent);
            }
        });

        buttonManuais.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), DocumentosActivity.class);
                MainActivity.this.startActivity(intent);
            }
        });

        buttonVideos.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), VideosActivity.class);
                MainActivity.this.startActivity(intent);
            }
        });


        // Solicita as permissões de GPS e SdCard
        setGPS();
        // Each request disables its dependent button until granted: GPS controls buttonRegulagem,
        // storage controls buttonArea and buttonManuais.
        setSD();
    }

    /**
     * Uses the same menu resource as DocumentosActivity, whose credits item is handled the same
     * way below.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    //Lidando com a seleção dos itens do menu
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Lidando com o ítem do menu aqui.
        int id = item.getItemId();
        if (id == R.id.action_creditos){
            Toast.makeText(getApplicationContext(),R.string.string_creditos,Toast.LENGTH_SHORT).show();

            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing when write permission for storage is already granted, so calling it again after
     * a grant has no effect. Otherwise the map and manuals buttons stay disabled until case 11
     * sees a grant.
     */
    private void setSD() {

        // Lidando com a permissão de uso do sdcard
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            buttonArea.setEnabled(false);
            buttonManuais.setEnabled(false);
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        // The 500 ms pause runs on this background thread, so the main thread
                        // keeps drawing the screen before the system dialog appears.
                        Thread.sleep(500);
                        // Request code 11 must stay equal to the storage case in
                        // onRequestPermissionsResult. The request goes to the main thread: while
                        // another one is pending, Android answers it at once as cancelled, and
                        // that answer asks again.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MainActivity.this.requestPermissions(
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        11);
                            }
                        });
                    } catch (InterruptedException e) {
                        // An interrupt skips the request, which leaves the buttons disabled until
                        // setSD runs again.
                        e.printStackTrace();
                    }

                }
            };
            thread.start();

        }
    }

    /**
     * Same pattern as setSD, for fine location, and it gates only buttonRegulagem. It is also the
     * retry target of the GPS dialog and of an empty result.
     */
    private void setGPS() {
        // Lidando com a permissão do gps
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            buttonRegulagem.setEnabled(false);
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                        // Request code 10 must stay equal to the GPS case in
                        // onRequestPermissionsResult. Made on the main thread, as in setSD.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MainActivity.this.requestPermissions(
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        10);
                            }
                        });
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            };
            thread.start();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Each request asks for a single permission, so whenever the array is not empty,
        // grantResults[0] is its answer.
        switch (requestCode) {
            case 10: { //permissão do GPS
                // An empty grantResults means the request was cancelled, not answered: it is made
                // again.
                if (grantResults.length == 0) {
                    setGPS();
                } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    buttonRegulagem.setEnabled(true);
                } else {
                    // The dialog's positive button calls setGPS again. If the user has also told
                    // Android not to ask again, the system denies at once and this dialog returns,
                    // so the loop continues until the permission is granted or the app is closed.
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setMessage(R.string.string_permissao_gps)
                            .setPositiveButton(R.string.string_conceder_permissao, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    setGPS();
                                }
                            })
                            .setNegativeButton(R.string.string_fechar_aplicativo, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // System.exit ends the whole process, not just this activity,
                                    // so any other screens on the back stack end too.
                                    System.exit(0);
                                }
                            });
                    builder.show();
                }

                break;
            }

            case 11: { //permissão do SdCard
                // Mirrors the GPS case for storage. An empty result re-requests, a grant enables
                // both buttons that depend on storage, and a denial shows the same retry-or-exit
                // dialog with the storage message.
                if (grantResults.length == 0) {
                    setSD();
                } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    buttonArea.setEnabled(true);
                    buttonManuais.setEnabled(true);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setMessage(R.string.string_permissao_sd)
                            .setPositiveButton(R.string.string_conceder_permissao, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    setSD();
                                }
                            })
                            .setNegativeButton(R.string.string_fechar_aplicativo, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    System.exit(0);
                                }
                            });
                    builder.show();
                }

            }
        }
    }
}

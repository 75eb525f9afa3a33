/*
 * Lists three PDF manuals behind image buttons. Each tap either opens the copy stored in the
 * SYTEREX folder of external storage or asks the system DownloadManager to fetch it there.
 * onCreate fixes the three File paths in static fields, creates the folder and registers a
 * completion receiver, which onDestroy unregisters. Every tap first calls temManuais, which
 * refreshes the has-flags from what is on disk, so the choice between opening and downloading
 * follows the current state. beginDownload records the enqueued ID, and the receiver compares each
 * completion broadcast against it to decide whether to show a toast.
 */
package br.com.syterex.syterex;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;

/**
 * Screen with three PDF manuals. Each tap opens the local copy if it is already in the SYTEREX
 * folder, and otherwise downloads it there.
 */
public class DocumentosActivity extends AppCompatActivity {

    /**
     * ID returned by the last enqueue call. Only one ID is kept, so after two downloads in a row
     * only the later one's completion produces the toast. It is 0 until the first download.
     */
    private long lDownloadID;

    /**
     * Shared folder where beginDownload saves the manuals and where temManuais looks for them.
     * Being static, it is resolved once, when the class loads.
     */
    static final File fSdcard = new File(Environment.getExternalStorageDirectory().toString(), "SYTEREX");
    /**
     * Set in onCreate, not at declaration. temManuais and the click handlers dereference them, so
     * neither may run before onCreate.
     */
    static File fManualMult;
    static File fManualPlus;
    static File fManual190;


    /**
     * Refreshed by temManuais on every tap and read right after it, so they hold nothing
     * meaningful before the first tap.
     */
    static boolean hasManualMult;
    static boolean hasManualPlus;
    static boolean hasManual190;

    /**
     * Each URL pairs with the File of the same suffix, and beginDownload receives both to save the
     * response at that path.
     */
    static final String sUrlManualMult = "https://firebasestorage.googleapis.com/v0/b/YOUR_STORAGE_BUCKET/o/Manuais%2FManualMult.pdf?alt=media&token=YOUR_DOWNLOAD_TOKEN";
    static final String sUrlManualPlus = "https://firebasestorage.googleapis.com/v0/b/YOUR_STORAGE_BUCKET/o/Manuais%2FManualPlus.pdf?alt=media&token=YOUR_DOWNLOAD_TOKEN";
    static final String sUrlManual190 = "https://firebasestorage.googleapis.com/v0/b/YOUR_STORAGE_BUCKET/o/Manuais%2FManual190.pdf?alt=media&token=YOUR_DOWNLOAD_TOKEN";


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver in onCreate. Each instance registers once and must
        // unregister once, or Android reports a leaked receiver.
        unregisterReceiver(onDownloadComplete);

    }

    // crio um receptor de broadcast para quando o download for concluído
    private BroadcastReceiver onDownloadComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // confiro o ID para ver se é deste download
            long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

            // The broadcast carries the finished download's ID, or -1 when the extra is absent.
            // Only a match with the ID this screen stored shows the toast.
            if (lDownloadID == referenceId){
                Toast.makeText(DocumentosActivity.this,"Download Completed",Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_documentos);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(R.mipmap.ic_launcher);


        //Definindo os Files que serão utilizados
        fManualMult = new File (fSdcard, "ManualMult.pdf");
        fManualPlus = new File (fSdcard, "ManualPlus.pdf");
        fManual190 = new File (fSdcard, "Manual190.pdf");

        //Identificando as ImageViews
        final ImageView mImageViewMult = findViewById(R.id.imageViewMult);
        final ImageView mImageViewPlus = findViewById(R.id.imageViewPlus);
        final ImageView m190ImageView = findViewById(R.id.imageView190);

        //Lidando com a ausência do diretório
        if (!fSdcard.exists()){
            // Creating the folder before any download gives DownloadManager an existing parent
            // directory for its destination URI. The boolean result of mkdirs is not checked.
            fSdcard.mkdirs();
        }

        //Registra o BroadcastReceiver
        registerReceiver(onDownloadComplete,new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        //Lidando com os eventos do clique
        mImageViewMult.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Re-reads disk state first, so a manual deleted outside the app is downloaded
                // again, and one that appeared since the last tap is opened.
                temManuais();

                if (!hasManualMult) {
                    //Download do manual
                    beginDownload(sUrlManualMult,fManualMult);
                } else {
                    //Intent para abrir o manual
                    Intent mIntentMult = new Intent(Intent.ACTION_VIEW);
                    // FileProvider turns the file path into a content URI that another app can
                    // read. The authority string must equal the provider declared in the manifest,
                    // and the file must lie under one of its configured paths, or this call throws
                    // IllegalArgumentException.
                    Uri mUriMult = FileProvider.getUriForFile(getApplicationContext(),"br.com.syterex.syterex.fileprovider",fManualMult);

                    mIntentMult.setDataAndType(mUriMult,"application/pdf");
                    mIntentMult.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mIntentMult.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // Wrapping the intent in a chooser lets the user pick the PDF viewer on each
                    // tap, instead of going to a remembered default.
                    Intent mIntentMultIntent = Intent.createChooser(mIntentMult,"Open File");


                    // If no app handles application/pdf, the exception is caught and the tap has
                    // no visible effect.
                    try {
                        startActivity(mIntentMultIntent);
                    } catch (ActivityNotFoundException e){
                        // nenhum aplicativo disponível para abrir o PDF
                    }

                }
            }
        });

        mImageViewPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                temManuais();

                if (!hasManualPlus) {
                    //Download do manual
                    beginDownload(sUrlManualPlus,fManualPlus);
                } else {
                    //Intent para abrir o manual
                    Intent mIntentPlus = new Intent(Intent.ACTION_VIEW);
                    Uri mUriPlus = FileProvider.getUriForFile(getApplicationContext(),"br.com.syterex.syterex.fileprovider",fManualPlus);

                    mIntentPlus.setDataAndType(mUriPlus,"application/pdf");
                    mIntentPlus.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    mIntentPlus.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Intent mIntentPlusIntent = Intent.createChooser(mIntentPlus,"Open File");

                    try {
                        startActivity(mIntentPlusIntent);
                    } catch (ActivityNotFoundException mActivityNotFoundException) {
                        // nenhum aplicativo disponível para abrir o PDF
                    }

                }
            }
        });

        m190ImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                temManuais();

                // Same decision as in the other two handlers: a missing file starts a download,
                // and an existing file is offered to a PDF viewer.
                if (!hasManual190) {
                    //Download do manual
                    beginDownload(sUrlManual190,fManual190);
                } else {
                    //Intent para abrir o manual
                    Intent m190Intent = new Intent(Intent.ACTION_VIEW);
                    Uri m190Uri = FileProvider.getUriForFile(getApplicationContext(),"br.com.syterex.syterex.fileprovider",fManual190);

                    m190Intent.setDataAndType(m190Uri,"application/pdf");
                    m190Intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    m190Intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Intent m190IntentIntent = Intent.createChooser(m190Intent,"Open File");

                    try {
                        startActivity(m190IntentIntent);
                    } catch (ActivityNotFoundException e) {
                        // nenhum aplicativo disponível para abrir o PDF
                    }
                }
            }
        });

    }


    /**
     * Checks each of the three files in turn and sets its flag. Every file found is also passed to
     * MediaScannerConnection.scanFile with no MIME type and no callback, so the media store
     * indexes it without the activity waiting for the result. The three flag values are then
     * written to the log. All three files are checked even though each click handler reads only
     * one flag.
     */
    private void temManuais(){

        /*
           A existência de cada manual define se será feito o download ou se o arquivo será aberto
         */

        if (fManualMult.exists()) {
            hasManualMult = true;

            MediaScannerConnection.scanFile(getApplicationContext(),new String[] {fManualMult.toString()},null,null);
        } else {hasManualMult = false; }
        Log.e("DEBUG------------------", hasManualMult + "");

        if (fManualPlus.exists()){
            hasManualPlus = true;

            MediaScannerConnection.scanFile(getApplicationContext(),new String[] {fManualPlus.toString()},null,null);
        } else { hasManualPlus = false; }
        Log.e("DEBUG------------------", hasManualPlus + "");

        if (fManual190.exists()){
            hasManual190 = true;

            MediaScannerConnection.scanFile(getApplicationContext(),new String[] {fManual190.toString()},null,null);
        } else {hasManual190 = false; }
        Log.e("DEBUG------------------", hasManual190 + "");

    }

    //Inflate o menu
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
        // Consumes the credits item by showing a short toast and returning true. Any other item
        // goes to the superclass.
        if (id == R.id.action_creditos){
            Toast.makeText(getApplicationContext(),R.string.string_creditos,Toast.LENGTH_SHORT).show();

            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a DownloadManager request that writes the response straight to fManual. The request
     * keeps a notification visible during and after the transfer and allows metered and roaming
     * networks. enqueue only queues the transfer and returns its ID at once, and that ID is stored
     * in lDownloadID for the completion receiver.
     */
    private void beginDownload(String sUrl, File fManual) {
        Uri uri = Uri.parse(sUrl);

        DownloadManager.Request mDownloadRequest =new DownloadManager.Request(uri)
            .setTitle("Download de Manual")
            .setDescription("Baixando")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationUri(Uri.fromFile(fManual))
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(true);

        //Permite que o arquivo seja indexado pelo media scanner
        mDownloadRequest.allowScanningByMediaScanner();


        //Fazendo o download
        DownloadManager mDownloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        lDownloadID = mDownloadManager.enqueue(mDownloadRequest);
    }


}

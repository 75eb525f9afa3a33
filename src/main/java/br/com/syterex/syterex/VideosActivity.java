package br.com.syterex.syterex;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class VideosActivity extends AppCompatActivity{

    static DownloadManager downloadManager;
    /**
     * Static and overwritten on each enqueue, so only the most recently started download is
     * matched for the completion toast.
     */
    static long lDownloadID; // ID of the requested download by the client
    /**
     * Resolved once when the class loads; downloads must be saved here for the list click to find
     * them.
     */
    static final File fSdcard = new File(Environment.getExternalStorageDirectory().toString(), "SYTEREX"); //endereço do diretorio dos arquivos baixados
    ListView listView;

    // Listens for when the download is done
    private BroadcastReceiver onDownloadComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 is returned when the extra is absent, so it will not equal any enqueued ID.
            long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (lDownloadID == referenceId) {
                Toast.makeText(VideosActivity.this, "Download Completed", Toast.LENGTH_SHORT).show();
            }
            // Runs for every completion broadcast, matching or not. Receivers run on the main
            // thread after onCreate returns, so listView is already assigned.
            listView.invalidateViews();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(onDownloadComplete);
    }

    /* -------------------- Creates the OptionsMenu object located at the top of the default toolbar -----------------------

    Clicking on 'creditos' generates a toast with the credits text */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_creditos) {
            Toast toast = Toast.makeText(getApplicationContext(), R.string.string_creditos, Toast.LENGTH_SHORT);
            toast.show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    /*--------------------------------------End OptionsMenu creation---------------------------------------------------*/

    public static void beginDownload(DownloadManager.Request request){

        // Requires downloadManager, which is only set in onCreate; calling this earlier throws
        // NullPointerException.
        lDownloadID = downloadManager.enqueue(request);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videos);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(R.mipmap.ic_launcher);
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // Registered before listView is assigned, which relies on delivery happening only after
        // onCreate finishes.
        registerReceiver(onDownloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        // Create a list of video's
        final ArrayList<Video> videos = new ArrayList<>();

        // List order is the display order, and click positions index this same list.
        videos.add(new Video(R.string.titulo_video_instalacao_regulagem_mult, R.string.VDTECMULT, R.string.tutoriais,
                "https://firebasestorage.googleapis.com/v0/b/your-project-id.appspot.com/o/Videos%2FRegulagem%20Mult.mp4?alt=media&token=YOUR_DOWNLOAD_TOKEN",
                "https://www.youtube.com/watch?v=cxLeZk_vyd0", R.drawable.video_bg_1));
        videos.add(new Video(R.string.titulo_video_problemas_solucoes_mult, R.string.VDTECMULT, R.string.tutoriais,
                "https://firebasestorage.googleapis.com/v0/b/your-project-id.appspot.com/o/Videos%2FV%C3%8DDEO%20-%20Problemas%20e%20Solu%C3%A7%C3%B5es%20-%20VD%20TEC%20MULT.mp4?alt=media&token=YOUR_DOWNLOAD_TOKEN",
                "https://www.youtube.com/watch?v=Rc_GCFIUHkE", R.drawable.video_bg_2));

        //make an instance of VideoAdapter that knows the video data source should create list items for each item in the list
        VideoAdapter adapter = new VideoAdapter(this, videos);

        // Set the adapter object on the ListView so that the list can be populated in the user interface.
        listView = findViewById(R.id.video_list);
        listView.setAdapter(adapter);

        // Set a click listener to play the video when the list item is clicked on
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                //Get video at selected list position
                Video video = videos.get(position);

                // get title text
                String title = getApplicationContext().getString(video.getmTituloVideoId());
                // The name is the localized title plus ".mp4", so a download is only found if it
                // was saved under that exact name in the current language.
                File file = new File(fSdcard, title + ".mp4");
                // Nothing happens if the video has not been downloaded.
                if (file.exists()) {

                    //prompt user with options and launch the video with the default app based on the OS recognized file type
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The authority must match the FileProvider declared for the app. A content
                    // URI is used because file URIs passed to other apps throw on API 24 and
                    // above.
                    Uri uri = FileProvider.getUriForFile(getApplicationContext(), "br.com.syterex.syterex.fileprovider", file);
                    intent.setDataAndType(uri, "video/mp4");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Intent shareIntent = Intent.createChooser(intent, "Open File");
                    try {
                        startActivity(shareIntent);
                    } catch (ActivityNotFoundException e) {
                    }
                }
            }
        });

    }
}

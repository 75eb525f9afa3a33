/*
 * Fills each row of a video list from a Video and wires two buttons to it. The play button opens
 * the downloaded copy through a FileProvider URI if that file exists in the shared folder; if not,
 * it opens the video's YouTube URL in the YouTube app. The download button is hidden once the file
 * exists; otherwise it builds a DownloadManager request that targets the same file and passes it
 * to VideosActivity.beginDownload. The file is checked on each getView call, so a finished
 * download only shows up when the row is bound again.
 */
package br.com.syterex.syterex;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class VideoAdapter extends ArrayAdapter<Video> {

    /**
     * All downloads go to one "SYTEREX" folder on external storage. A file there named after a
     * video's title marks that video as downloaded.
     */
    final static File fSdcard = new File ( Environment.getExternalStorageDirectory().toString(), "SYTEREX");

    public VideoAdapter(@NonNull Context context, ArrayList<Video> videos) {
        // Resource 0 means ArrayAdapter has no default layout to use; getView inflates its own
        // layout.
        super(context, 0, videos);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View listItemView = convertView;
        // Rows are recycled, so every listener and every visibility below is set again for the
        // current video.
        if(listItemView == null) {
            listItemView = LayoutInflater.from(getContext()).inflate(
                    R.layout.video_list_item, parent, false);
        }

        Video currentVideo = getItem(position);

        String mUrlDownload = currentVideo.getmURLDownloadVideoId();
        String mUrlYoutube = currentVideo.getmURLYouTubeVideoId();
        String tituloVideo = getContext().getString(currentVideo.getmTituloVideoId());

        // The title string read from resources, plus ".mp4", names the file that both buttons
        // check.
        final File destination =  new File( fSdcard, tituloVideo + ".mp4");

        TextView numberTextView = listItemView.findViewById(R.id.titulo_text_view);
        // Passes the resource id directly, so TextView looks up the string itself.
        numberTextView.setText(currentVideo.getmTituloVideoId());

        TextView defaultTextView = listItemView.findViewById(R.id.maquina_text_view);
        defaultTextView.setText(currentVideo.getmModeloId());

        ImageView bgImageView = listItemView.findViewById(R.id.video_background_image_view);
        bgImageView.setImageResource(currentVideo.getmBackgroundId());

        ImageView youtubeButtom = listItemView.findViewById(R.id.youtube_buttom);
        youtubeButtom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (destination.exists()) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri uri = FileProvider.getUriForFile(getContext(),
                            "br.com.syterex.syterex.fileprovider",
                            destination);
                    intent.setDataAndType(uri, "video/mp4");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The read grant lets the app that receives the intent open the content URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Intent shareIntent = Intent.createChooser(intent, "Open File");
                    // If no app can play the file, the tap is silently ignored.
                    try {
                        getContext().startActivity(shareIntent);
                    } catch (ActivityNotFoundException e) {
                    }
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrlYoutube));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Restricts the intent to the YouTube app package.
                    intent.setPackage("com.google.android.youtube");
                    getContext().startActivity(intent);
                }
            }
        });

        ImageView downloadButton = listItemView.findViewById(R.id.download_video_buttom);

        if (destination.exists()) {
            downloadButton.setVisibility(View.GONE);
        } else {
            // Visibility is set in both branches because a recycled row may carry the opposite
            // state.
            downloadButton.setVisibility(View.VISIBLE);
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The destination is the same file the play button checks, so a completed
                    // download switches this row to local playback on its next bind; the
                    // notification stays after completion, and metered and roaming networks are
                    // allowed.
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(mUrlDownload))
                            .setTitle(tituloVideo)
                            .setDescription("Baixando")
                            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                            .setDestinationUri(Uri.fromFile(destination))
                            .setAllowedOverMetered(true)
                            .setAllowedOverRoaming(true);
                    request.allowScanningByMediaScanner();

                    VideosActivity.beginDownload(request);

                }
            });
        }

        return listItemView;
    }


}

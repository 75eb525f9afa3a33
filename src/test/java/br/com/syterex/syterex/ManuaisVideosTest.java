/*
 * Robolectric tests of the manuals and videos screens. Tapping an item queues a download into the
 * app's SYTEREX folder when the file is missing, and opens the file through a chooser once it
 * exists. A DOWNLOAD_COMPLETE broadcast for one of the screen's own downloads shows a toast; for
 * any other id, it does not. Each test starts from an empty folder that sits under the mocked
 * external storage.
 */
package br.com.syterex.syterex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class ManuaisVideosTest {

    /**
     * The app's own folder, shared by every test in this class and emptied before each one.
     */
    private File folder;

    @Before
    public void mountStorage() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The app resolves its SYTEREX folder once, when its classes load, while Robolectric gives
        // each test a new storage root: the root is pointed back at the app's folder.
        folder = DocumentosActivity.fSdcard;
        // Pointing storage at the folder's parent makes the app's fixed path and Environment agree
        // again.
        ShadowEnvironment.setExternalStorageDirectory(folder.getParentFile().toPath());
        folder.mkdirs();
        // Deletes the files left by an earlier test. It removes plain files only, so
        // subdirectories would survive.
        for (File file : folder.listFiles()) {
            file.delete();
        }
    }

    private static ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /** Destination of the newest queued download; ids count from 0. */
    private static Uri lastDestination() {
        // Request ids start at 0, so with a count of 3 the newest request is id 2.
        return shadowOf(downloads().getRequest(downloads().getRequestCount() - 1)).getDestination();
    }

    private static void completed(long id) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Idling runs the activity's broadcast receiver before the test looks for a toast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The viewing intent inside the chooser that the activity started, or null. */
    private static Intent opened(Activity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The activity starts a chooser, so the actual view intent sits in its EXTRA_INTENT.
        return chooser == null ? null : chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static void assertOpens(Intent view, String name, String type) {
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(type, view.getType());
        // The file is shared through the FileProvider's syterex path. Uri.encode escapes the name,
        // so a space becomes %20.
        assertEquals("content://br.com.syterex.syterex.fileprovider/syterex/" + Uri.encode(name), view.getData().toString());
    }

    @Test
    public void manualIsDownloadedThenOpened() throws IOException {
        DocumentosActivity activity = Robolectric.buildActivity(DocumentosActivity.class).setup().get();
        View mult = activity.findViewById(R.id.imageViewMult);
        // The PDF does not exist yet, so the first click only queues a download and opens nothing.
        mult.performClick();
        assertEquals(1, downloads().getRequestCount());
        assertEquals(Uri.fromFile(new File(folder, "ManualMult.pdf")), lastDestination());
        assertNull(opened(activity));

        // The shadow download manager writes no file, so the completion broadcast alone drives the
        // toast.
        completed(downloads().getRequestCount() - 1);
        assertEquals("Download Completed", ShadowToast.getTextOfLatestToast());

        // Once the file exists, a second click must open it rather than queue a second download,
        // which leaves the count at 1.
        new File(folder, "ManualMult.pdf").createNewFile();
        mult.performClick();
        assertOpens(opened(activity), "ManualMult.pdf", "application/pdf");
        assertEquals(1, downloads().getRequestCount());
    }

    @Test
    public void eachManualHasItsOwnFileAndOtherDownloadsStaySilent() throws IOException {
        DocumentosActivity activity = Robolectric.buildActivity(DocumentosActivity.class).setup().get();
        int[] images = {R.id.imageViewPlus, R.id.imageView190};
        String[] names = {"ManualPlus.pdf", "Manual190.pdf"};
        for (int i = 0; i < images.length; i++) {
            activity.findViewById(images[i]).performClick();
            assertEquals(Uri.fromFile(new File(folder, names[i])), lastDestination());
            // Each manual is created only after its own download was queued, so each image must
            // map to its own file name.
            new File(folder, names[i]).createNewFile();
            activity.findViewById(images[i]).performClick();
            assertOpens(opened(activity), names[i], "application/pdf");
        }
        // Id 99 matches no download the screen queued, so no toast may appear.
        completed(99);
        assertNull(ShadowToast.getLatestToast());
    }

    private static View row(ListView list, int position) {
        // Idling lets the list lay out its rows first, because getChildAt only returns rows that
        // are already attached.
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(position);
    }

    @Test
    public void videoIsDownloadedThenOpenedFromTheListAndTheYouTubeButton() throws IOException {
        VideosActivity activity = Robolectric.buildActivity(VideosActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.video_list);
        // The list holds two videos. Row 0's title also names its file, with .mp4 appended.
        assertEquals(2, list.getAdapter().getCount());
        String title = activity.getString(R.string.titulo_video_instalacao_regulagem_mult);
        assertEquals(title, ((TextView) row(list, 0).findViewById(R.id.titulo_text_view)).getText().toString());
        assertEquals(activity.getString(R.string.VDTECMULT),
                ((TextView) row(list, 1).findViewById(R.id.maquina_text_view)).getText().toString());

        row(list, 0).findViewById(R.id.download_video_buttom).performClick();
        assertEquals(Uri.fromFile(new File(folder, title + ".mp4")), lastDestination());

        new File(folder, title + ".mp4").createNewFile();
        completed(downloads().getRequestCount() - 1);
        assertEquals("Download Completed", ShadowToast.getTextOfLatestToast());
        // A video whose file now exists hides its download button, while the other video keeps its
        // button.
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.download_video_buttom).getVisibility());
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.download_video_buttom).getVisibility());

        // Both the row click and the YouTube button open the local file when it is present.
        shadowOf(list).performItemClick(0);
        assertOpens(opened(activity), title + ".mp4", "video/mp4");
        row(list, 0).findViewById(R.id.youtube_buttom).performClick();
        assertOpens(opened(activity), title + ".mp4", "video/mp4");
    }

    @Test
    public void videoNotDownloadedGoesToYouTubeAndOtherDownloadsOnlyRedraw() {
        VideosActivity activity = Robolectric.buildActivity(VideosActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.video_list);
        // A video that was not downloaded opens nothing when its row is tapped.
        shadowOf(list).performItemClick(1);
        assertNull(opened(activity));

        row(list, 1).findViewById(R.id.youtube_buttom).performClick();
        // Without the file, the YouTube button opens the video's web address and targets the
        // YouTube app's package.
        Intent youtube = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, youtube.getAction());
        assertEquals("com.google.android.youtube", youtube.getPackage());
        assertEquals("https://www.youtube.com/watch?v=Rc_GCFIUHkE", youtube.getDataString());

        completed(99);
        assertNull(ShadowToast.getLatestToast());
    }
}

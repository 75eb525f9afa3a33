/*
 * Holds one video list entry, with no setters: resource ids for the title, model, category and
 * background image, plus a download URL and a YouTube URL. VideoAdapter reads these values to fill
 * each row and to choose between playing a local copy and opening YouTube.
 */
package br.com.syterex.syterex;

public class Video {
    private int mTituloVideoId;
    private int mModeloId;
    private int mCategoriaVideoId;
    private String mURLDownloadVideoId;
    private String mURLYouTubeVideoId;
    private int mBackgroundId;


    public Video(int tituloVideoId, int modeloId,
                 int categoriaVideoId, String URLDownloadVideoId, String URLYouTubeVideoId, int backgroundId) {
        mTituloVideoId=tituloVideoId;
        mModeloId=modeloId;
        mCategoriaVideoId = categoriaVideoId;
        mURLDownloadVideoId = URLDownloadVideoId;
        mURLYouTubeVideoId = URLYouTubeVideoId;
        mBackgroundId = backgroundId;
    }

    public int getmTituloVideoId() {
        return mTituloVideoId;
    }

    public int getmModeloId() {
        return mModeloId;
    }

    public int getmCategoriaVideoId() {
        return mCategoriaVideoId;
    }

    public String getmURLDownloadVideoId() {
        return mURLDownloadVideoId;
    }

    public String getmURLYouTubeVideoId() {
        return mURLYouTubeVideoId;
    }

    public int getmBackgroundId() {
        return mBackgroundId;
    }
}

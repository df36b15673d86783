/*
 * Plays a video from the "urlVideo" intent extra in a VideoView, with standard media controls. A
 * blank URL shows an error toast and closes the screen. Otherwise the view is resized for a fixed
 * video proportion before loading begins. A progress dialog stays visible until the player reports
 * that it is prepared, and playback starts only from that callback.
 */
package br.com.sybefen.bizzapp.activities;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import br.com.sybefen.bizzapp.R;
import br.com.sybefen.bizzapp.dialogs.CustomProgressDialog;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("all")
public class ChatVideoActivity extends AppCompatActivity {

    private VideoView mVideoView;
    /**
     * Shown until the player is prepared. One per screen, so a closed screen is not kept by it.
     */
    private CustomProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_video);

        progressDialog = new CustomProgressDialog(this, getString(R.string.loading), false);
        findViewsByIds();

        String url = (String) getIntent().getExtras().get("urlVideo");

        // Sizing happens before loading, so the view already has its final dimensions when the
        // video arrives.
        if (StringUtils.trimToNull(url) != null) {
            setDimension();
            loadVideo(url);
        } else {
            Toast.makeText(this, getString(R.string.error_message_proccess_video), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void findViewsByIds() {
        mVideoView = findViewById(R.id.video_view_render_chat);
    }

    private void loadVideo(String url) {
        progressDialog.show();

        // The MediaController adds the play, pause and seek controls over the video.
        MediaController mediaController = new MediaController(this);
        Uri video = Uri.parse(url);
        mVideoView.setVideoURI(video);
        mVideoView.setMediaController(mediaController);

        mVideoView.requestFocus();

        // Playback starts only once the source is prepared; calling start earlier would come
        // before the stream is ready.
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                progressDialog.dismiss();
                mVideoView.start();
            }
        });

        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                // The dismiss is guarded, so the dialog is closed only if it is still showing when
                // completion is reported.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                mVideoView.stopPlayback();
            }
        });
    }

    private void setDimension() {
        float videoProportion = getVideoProportion();
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;

        // leave 2% of the screen height free
        int margin = screenHeight / 100 * 2;
        screenHeight -= margin;

        // The cast to float keeps the division from truncating; 1882/1080 gives 1.74 rather than
        // 1.
        float screenProportion = screenHeight / (float) screenWidth;
        ViewGroup.LayoutParams lp = mVideoView.getLayoutParams();

        // Proportion means height over width. For 1080x1882, the screen proportion 1.74 > 1.5, so
        // the width stays 1080 and the height becomes 1080*1.5=1620. Only a video taller than the
        // screen takes the screen's height.
        if (videoProportion > screenProportion) {
            lp.height = screenHeight;
            // For a landscape 1920x1080 screen, the margin is 20, so the height is 1060 and the
            // screen proportion is 0.55 < 1.5; the height stays 1060 and the width becomes
            // 1060/1.5 = 706.
            lp.width = (int) (screenHeight / videoProportion);
        } else {
            lp.width = screenWidth;
            lp.height = (int) (screenWidth * videoProportion);
        }

        mVideoView.setLayoutParams(lp);
    }

    /**
     * Returns a fixed 1.5 (height over width) instead of reading it from the video.
     */
    private float getVideoProportion() {
        return 3.0f / 2.0f;
    }
}

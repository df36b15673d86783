/*
 * Binds an ExoPlayer to a given PlayerView to stream one URL, and switches between inline playback
 * and a full-screen VideoActivity. Callers construct it, call loadVideo, optionally with a resume
 * position, to build and prepare the player, and later call release; getPlayer returns the player
 * from the latest loadVideo. The full-screen button either closes the hosting VideoActivity or
 * launches one, passing the URL and the current position as intent extras. A shared listener
 * rewinds the player when playback ends and shows a toast on errors.
 */
package br.com.sybefen.bizzapp.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import br.com.sybefen.bizzapp.R;
import br.com.sybefen.bizzapp.activities.VideoActivity;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

public class VideoUtil {

    private PlayerView playerView;
    /**
     * Stays null until loadVideo gets past its guard; getPlayer and release both depend on that.
     */
    private ExoPlayer player;
    private String urlVideo;
    private Context context;

    public VideoUtil(PlayerView playerView, String urlVideo, Context context){
        this.playerView = playerView;
        this.urlVideo = urlVideo;
        this.context = context;
    }

    /**
     * playbackPosition is in milliseconds. Zero or a negative value prepares the player without
     * starting it, while a positive value such as 15000 seeks to 15 s and starts playback.
     */
    public void loadVideo(long playbackPosition){

        // Returning here leaves player null, so getPlayer yields null and release does nothing.
        if(urlVideo == null || playerView == null)
            return;

        BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        TrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
        // The second argument is the user-agent string sent with HTTP requests.
        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(context, "bizzapp");
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
        // Each call builds a new player instance and stores it in the field.
        player = ExoPlayerFactory.newSimpleInstance(context, trackSelector);

        // An extractor source plays a single progressive media file rather than an
        // adaptive-streaming manifest.
        ExtractorMediaSource videoSource = new ExtractorMediaSource.Factory(dataSourceFactory)
                .createMediaSource(Uri.parse(urlVideo));
        player.prepare(videoSource);

        playerView.setUseController(true);
        playerView.requestFocus();
        playerView.setPlayer(player);
        // After the last interaction, the controls hide themselves after 2000 ms.
        playerView.setControllerShowTimeoutMs(2000);

        player.addListener(mediaListener);

        if(playbackPosition > 0) {
            player.setPlayWhenReady(true);
            player.seekTo(playbackPosition);
        }

        // This must come after setPlayer, because it looks up the button inside the PlayerView's
        // controller view.
        initFullScreenButton();
    }

    private void initFullScreenButton(){
        PlayerControlView controlView = playerView.findViewById(R.id.exo_controller);
        // Both ids must exist in the controller layout in use; a missing view yields null, and
        // setOnClickListener then throws NullPointerException.
        ImageButton btnFullScreen = controlView.findViewById(R.id.exo_fullscreen);

        btnFullScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inside VideoActivity the same button acts as an exit from full screen.
                if(context instanceof VideoActivity)
                    ((VideoActivity)context).finish();
                else{
                    Intent intent = new Intent(context, VideoActivity.class);
                    intent.putExtra("urlVideo", urlVideo);
                    // The position is read before the rewind below, so the extra carries where
                    // inline playback actually was.
                    intent.putExtra("playbackPosition", player.getCurrentPosition());

                    // The inline player is paused and rewound, so it does not keep playing behind
                    // the full-screen activity.
                    player.setPlayWhenReady(false);
                    player.seekTo(0);

                    context.startActivity(intent);
                }
            }
        });

        // Only in full-screen mode does the icon switch to the shrink drawable; inline, it keeps
        // whatever the layout defines.
        if(context instanceof VideoActivity){
            btnFullScreen.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_fullscreen_shrink));
        }
    }

    public ExoPlayer getPlayer(){
        return player;
    }

    public void release(){
        // The field is not cleared afterwards, so getPlayer still returns the released instance.
        if(player != null)
            player.release();
    }

    /**
     * Only the state-change and error callbacks do anything; every other override is empty.
     */
    private Player.EventListener mediaListener = new Player.EventListener() {
        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

        }

        @Override
        public void onLoadingChanged(boolean isLoading) {

        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // On completion, playback is paused and rewound to 0, so pressing play again starts
            // from the beginning.
            if(playbackState == Player.STATE_ENDED) {
                player.setPlayWhenReady(false);
                player.seekTo(0);
            }
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {

        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            // The toast uses the stored context, so it appears both inline and in VideoActivity.
            Toast.makeText(context, context.getString(R.string.error_message_proccess_video), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onPositionDiscontinuity(int reason) {

        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

        }

        @Override
        public void onSeekProcessed() {

        }
    };
}

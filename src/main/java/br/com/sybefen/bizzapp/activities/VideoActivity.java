/*
 * Plays the video from the "urlVideo" intent extra full screen through VideoUtil and keeps the
 * playback position across recreation. The start position comes from saved instance state first,
 * then a "playbackPosition" intent extra, then 0. On save, the player's current position is
 * written under the same key, and onDestroy releases the player.
 */
package br.com.sybefen.bizzapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import br.com.sybefen.bizzapp.R;
import br.com.sybefen.bizzapp.utils.VideoUtil;

import com.google.android.exoplayer2.ui.PlayerView;

public class VideoActivity extends AppCompatActivity {

  private static final String PLAYBACK_POSITION = "playbackPosition";

  // Fields
  private long playbackPosition = 0;
  private VideoUtil videoUtil;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
      WindowManager.LayoutParams.FLAG_FULLSCREEN);

    setContentView(R.layout.activity_video);

    PlayerView exoplayerFullScreen = findViewById(R.id.exoplayerFullScreen);

    Intent it = getIntent();

    // Without a video address no player is created, which is why the save and destroy paths check
    // videoUtil for null.
    if (it != null && it.hasExtra("urlVideo")) {

      if (savedInstanceState != null) {
        playbackPosition = savedInstanceState.getLong(PLAYBACK_POSITION);
      } else if (it.hasExtra(PLAYBACK_POSITION)) {
        playbackPosition = (long) it.getExtras().get(PLAYBACK_POSITION);
      }

      String urlVideo = (String) it.getExtras().get("urlVideo");

      videoUtil = new VideoUtil(exoplayerFullScreen, urlVideo, this);
      videoUtil.loadVideo(playbackPosition);
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (videoUtil != null && videoUtil.getPlayer() != null) {
      outState.putLong(PLAYBACK_POSITION, videoUtil.getPlayer().getCurrentPosition());
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    if (videoUtil != null) {
      videoUtil.release();
    }
  }
}

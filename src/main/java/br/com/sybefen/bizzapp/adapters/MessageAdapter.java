/*
 * Lays out a chat as a RecyclerView list whose row kind is chosen from each message's device and
 * type: text, image, video, audio or a day separator. Media rows whose message text is still empty
 * show a progress bar. They subscribe to the message's property changes until the text, used as
 * the media URL, arrives, and then redraw as image, video or audio. Tapping play in an audio row
 * points the shared seekBar field at that row and calls playAudio. playAudio keeps a single
 * MediaPlayer for the whole adapter, and a Runnable posted on threadHandler moves the bar every 50
 * ms.
 */
package br.com.sybefen.bizzapp.adapters;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import br.com.sybefen.bizzapp.R;
import br.com.sybefen.bizzapp.activities.ChatVideoActivity;
import br.com.sybefen.bizzapp.activities.PhotosGalleryPagerActivity;
import br.com.sybefen.bizzapp.chat.Messages;
import br.com.sybefen.bizzapp.utils.ConverterUtil;
import br.com.sybefen.bizzapp.utils.FileUtils;

import com.bumptech.glide.Glide;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type ids. Messages from device "bizzapp-pro" get the BIZZNO kinds and the received
     * layouts; messages from "bizzapp" get the BIZZNO_PRO kinds and the send layouts.
     */
    private static final int BIZZNO = 0;
    private static final int BIZZNO_PRO = 1;
    private static final int MESSAGE_DAY = 2;
    private static final int BIZZNO_IMAGE = 3;
    private static final int BIZZNO_VIDEO = 4;
    private static final int BIZZNO_PRO_IMAGE = 5;
    private static final int BIZZNO_PRO_VIDEO = 6;
    private static final int BIZZNO_AUDIO = 7;
    private static final int BIZZNO_PRO_AUDIO = 8;

    /**
     * The caller's list, read directly on every count and bind, so changes to it show after the
     * caller notifies the adapter.
     */
    private List<Messages> mMessageList;
    private Activity activity;
    /**
     * Points at the seek bar of the audio row tapped last; the prepared callback and the update
     * Runnable both write to it.
     */
    private SeekBar seekBar;
    private MediaPlayer mediaPlayer;
    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that
     * builds the adapter.
     */
    private Handler threadHandler = new Handler();

    public MessageAdapter(List<Messages> mMessageList, Activity activity) {
        this.mMessageList = mMessageList;
        this.activity = activity;
    }

    @Override
    public int getItemViewType(int position) {
        Messages messages = mMessageList.get(position);

        // Devices are matched exactly, and any other device string yields a day separator.
        // Example: device "bizzapp" with type "video" gives BIZZNO_PRO_VIDEO (6). A null or
        // unknown type falls back to a plain text row of the same direction.
        if (messages.getDevice().equals("bizzapp-pro")) {

            if (messages.getType() != null) {

                switch (messages.getType()) {
                    case "image":
                        return BIZZNO_IMAGE;
                    case "video":
                        return BIZZNO_VIDEO;
                    case "audio":
                        return BIZZNO_AUDIO;
                    default:
                        return BIZZNO;
                }
            } else {
                return BIZZNO;
            }
        } else if (messages.getDevice().equals("bizzapp")) {

            if (messages.getType() != null) {
                switch (messages.getType()) {
                    case "image":
                        return BIZZNO_PRO_IMAGE;
                    case "video":
                        return BIZZNO_PRO_VIDEO;
                    case "audio":
                        return BIZZNO_PRO_AUDIO;
                    default:
                        return BIZZNO_PRO;
                }
            } else {
                return BIZZNO_PRO;
            }
        }

        return MESSAGE_DAY;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;

        // Sent and received media of one kind share a holder class, so both layouts are read with
        // the same view ids.
        switch (viewType) {
            case BIZZNO_IMAGE:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.image_received, parent, false);
                return new ImageSendViewHolder(itemView);
            case BIZZNO_VIDEO:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.video_received, parent, false);
                return new VideoSendViewHolder(itemView);
            case BIZZNO_PRO_IMAGE:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.image_send, parent, false);
                return new ImageSendViewHolder(itemView);
            case BIZZNO_PRO_VIDEO:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.video_send, parent, false);
                return new VideoSendViewHolder(itemView);
            case BIZZNO_AUDIO:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.audio_received, parent, false);
                return new AudioViewHolder(itemView);
            case BIZZNO_PRO_AUDIO:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.audio_send, parent, false);
                return new AudioViewHolder(itemView);
            case BIZZNO_PRO:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.message_send, parent, false);
                return new MessageSendViewHolder(itemView);
            case BIZZNO:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.message_receive, parent, false);
                return new MessageReceivedViewHolder(itemView);
        }

        // Reached only by MESSAGE_DAY, the one kind the switch leaves out.
        itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.txt_day_msg_chat, parent, false);
        return new MessageDayViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        final Messages message = mMessageList.get(position);
        // A recycled media row stops hearing the upload of the message it showed before.
        if (holder instanceof MediaSendViewHolder) {
            ((MediaSendViewHolder) holder).stopListening();
        }
        // createdAt is read as epoch milliseconds and formatted with ConverterUtil.HORAS_MINUTOS.
        // Every row kind except the day separator shows this time.
        String messageTime = ConverterUtil.HORAS_MINUTOS.format(new Date(message.getCreatedAt()));

        // In each media case, non-empty message text is the media URL and the media is drawn at
        // once. Empty text puts the row into loading mode until a "message" change arrives.
        switch (holder.getItemViewType()) {

            case BIZZNO_PRO_IMAGE: {

                ImageSendViewHolder imageSendViewHolder = (ImageSendViewHolder) holder;
                if (!TextUtils.isEmpty(message.getMessage())) {
                    renderImage(message, imageSendViewHolder);
                } else {
                    renderLoading(message, imageSendViewHolder);
                }

                imageSendViewHolder.txtTime.setText(messageTime);
                break;
            }

            case BIZZNO_PRO_VIDEO:
                VideoSendViewHolder videoSendViewHolder = (VideoSendViewHolder) holder;
                if (!TextUtils.isEmpty(message.getMessage())) {
                    renderVideo(message, videoSendViewHolder);
                } else {
                    renderLoading(message, videoSendViewHolder);
                }

                videoSendViewHolder.txtTime.setText(messageTime);
                break;

            case BIZZNO_IMAGE:
                ImageSendViewHolder imageSendViewHolder1 = (ImageSendViewHolder) holder;

                if (!TextUtils.isEmpty(message.getMessage())) {
                    renderImage(message, imageSendViewHolder1);
                } else {
                    renderLoading(message, imageSendViewHolder1);
                }

                imageSendViewHolder1.txtTime.setText(messageTime);
                break;

            case BIZZNO_VIDEO:
                VideoSendViewHolder videoSendViewHolder1 = (VideoSendViewHolder) holder;

                if (!TextUtils.isEmpty(message.getMessage())) {
                    renderVideo(message, videoSendViewHolder1);
                } else {
                    renderLoading(message, videoSendViewHolder1);
                }

                videoSendViewHolder1.txtTime.setText(messageTime);
                break;

            case BIZZNO_PRO:
                MessageSendViewHolder messageSendViewHolder = (MessageSendViewHolder) holder;
                messageSendViewHolder.messageTextSend.setText(message.getMessage());
                messageSendViewHolder.timeTextLayoutSend.setText(messageTime);
                break;

            case BIZZNO_PRO_AUDIO:
                final AudioViewHolder audioViewHolder = (AudioViewHolder) holder;
                if (!TextUtils.isEmpty(message.getMessage())) {
                    renderAudio(audioViewHolder);
                } else {
                    renderLoading(message, audioViewHolder);
                }

                audioViewHolder.txtTime.setText(messageTime);
                // The listener is replaced on every bind and captures this row's message. The
                // row's seek bar is stored before playAudio so the playback callbacks drive this
                // row. While loading, setLoading has hidden the button, so it can't be tapped.
                audioViewHolder.ibtnPlayAudio.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        seekBar = audioViewHolder.seekBar;
                        playAudio(message);
                    }
                });
                break;

            case BIZZNO:
                MessageReceivedViewHolder messageReceivedViewHolder = (MessageReceivedViewHolder) holder;
                messageReceivedViewHolder.messageTextReceived.setText(message.getMessage());
                messageReceivedViewHolder.timeTextLayoutReceived.setText(messageTime);
                break;

            case BIZZNO_AUDIO:
                final AudioViewHolder audioViewHolder1 = (AudioViewHolder) holder;

                if (!TextUtils.isEmpty(message.getMessage())) {
                    renderAudio(audioViewHolder1);
                } else {
                    renderLoading(message, audioViewHolder1);
                }

                audioViewHolder1.txtTime.setText(messageTime);
                audioViewHolder1.ibtnPlayAudio.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        seekBar = audioViewHolder1.seekBar;
                        playAudio(message);
                    }
                });
                break;

            // Only the day separator lands here; its message text is the label and no time is
            // shown.
            default:
                MessageDayViewHolder messageDayViewHolder = (MessageDayViewHolder) holder;
                messageDayViewHolder.messagesDay.setText(message.getMessage());
                break;
        }
    }

    @Override
    public int getItemCount() {
        return mMessageList.size();
    }

    /**
     * Used both from a bind and from the loading listener once the URL arrives; it turns loading
     * off before loading the picture.
     */
    private void renderImage(final Messages message, final MediaSendViewHolder viewHolder) {
        viewHolder.setLoading(false);

        FileUtils.processImageWithGlide(activity, viewHolder.mediaView, message.getMessage(), 300, 400, false);

        viewHolder.mediaView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A blank or whitespace-only URL makes the tap do nothing.
                if (StringUtils.trimToNull(message.getMessage()) != null) {
                    List<String> listPhotos = new ArrayList<String>();
                    listPhotos.add(message.getMessage());

                    Intent in = new Intent(activity, PhotosGalleryPagerActivity.class);
                    // Opens the gallery with a one-item list at index 0. The list is passed as
                    // Serializable, which ArrayList is.
                    in.putExtra("listPhotos", (Serializable) listPhotos);
                    in.putExtra("indexPhoto", 0);

                    activity.startActivity(in);
                }
            }
        });
    }

    /**
     * Enters loading mode and sizes the bar from totalByteCount. The long is cast to int, so a
     * count above Integer.MAX_VALUE loses its high bits.
     */
    private void renderLoading(final Messages message, final MediaSendViewHolder holder) {
        holder.setLoading(true);
        holder.progress.setMax((int) message.getTotalByteCount());

        // Audio holders have no mediaView. For image and video rows, loading null clears any
        // picture left from the row's earlier message.
        if (holder.mediaView != null)
            Glide.with(activity).load((String) null).into(holder.mediaView);

        // Saved so that stopListening, which onBindViewHolder calls first, can remove this exact
        // listener when the holder is bound to another message.
        holder.listenedMessage = message;
        message.addPropertyChangeListener(holder.loadingListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
                // Example: with totalByteCount 2000000 and bytesTransferred 500000, the bar stands
                // at a quarter. On "message", the holder's current view type picks the renderer,
                // so the row leaves loading mode.
                switch (propertyChangeEvent.getPropertyName()) {
                    case "totalByteCount":
                        holder.progress.setMax(((Long) propertyChangeEvent.getNewValue()).intValue());
                        break;

                    case "bytesTransferred":
                        holder.progress.setProgress(((Long) propertyChangeEvent.getNewValue()).intValue());
                        break;

                    case "message":
                        switch (holder.getItemViewType()) {
                            case BIZZNO_PRO_IMAGE:
                                renderImage(message, holder);
                                break;

                            case BIZZNO_PRO_VIDEO:
                                renderVideo(message, holder);
                                break;

                            case BIZZNO_IMAGE:
                                renderImage(message, holder);
                                break;

                            case BIZZNO_VIDEO:
                                renderVideo(message, holder);
                                break;

                            case BIZZNO_AUDIO:
                                renderAudio(holder);
                                break;

                            case BIZZNO_PRO_AUDIO:
                                renderAudio(holder);
                                break;
                        }

                        break;
                }
            }
        });
    }

    /**
     * Loads a preview of the URL into the video row through the same Glide helper as images. A tap
     * opens ChatVideoActivity with the URL as "urlVideo", unless the URL is blank.
     */
    private void renderVideo(final Messages message, final MediaSendViewHolder viewHolder) {
        viewHolder.setLoading(false);

        FileUtils.processImageWithGlide(activity, viewHolder.mediaView, message.getMessage(), 300, 400, false);

        viewHolder.mediaView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (StringUtils.trimToNull(message.getMessage()) != null) {
                    Intent in = new Intent(activity, ChatVideoActivity.class);
                    in.putExtra("urlVideo", message.getMessage());
                    activity.startActivity(in);
                }
            }
        });
    }

    /**
     * Only leaves loading mode; the play button's listener is attached in onBindViewHolder.
     */
    private void renderAudio(final MediaSendViewHolder holder) {
        holder.setLoading(false);
    }

    /**
     * Builds a new player on each tap, in place of the previous one, and prepares it in the
     * background from the URL in the message text; any failure is only logged.
     */
    private void playAudio(Messages message) {
        try {
            String url = message.getMessage();
            // Pending seek-bar updates are removed before release, so the Runnable never reads the
            // position of a released player.
            if (mediaPlayer != null) {
                threadHandler.removeCallbacksAndMessages(null);
                mediaPlayer.release();
            }
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(url);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    mediaPlayer.setVolume(100, 100);

                    int duration = mediaPlayer.getDuration();
                    int currentPosition = mediaPlayer.getCurrentPosition();

                    // A freshly prepared player reports position 0, so this branch sets the bar's
                    // maximum to the duration in milliseconds, starts playback and schedules the
                    // first update 50 ms later.
                    if (currentPosition == 0) {
                        seekBar.setMax(duration);
                        mediaPlayer.start();

                        UpdateSeekBarThread updateSeekBarThread = new UpdateSeekBarThread();
                        threadHandler.postDelayed(updateSeekBarThread, 50);
                    } else if (currentPosition == duration) {
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }
                }
            });
            // Returns at once; onPrepared runs later through the player's callback. Errors thrown
            // before that, such as from setDataSource, go to the catch.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.e("MessageAdapter", e.getMessage(), e);
        }
    }

    /**
     * Not a thread: a Runnable that reposts itself on threadHandler every 50 ms and copies the
     * player's position into seekBar. Only the next playAudio call clears the handler and ends the
     * loop.
     */
    class UpdateSeekBarThread implements Runnable {

        @Override
        public void run() {
            int currentPosition = mediaPlayer.getCurrentPosition();
            seekBar.setProgress(currentPosition);
            threadHandler.postDelayed(this, 50);
        }
    }

    /**
     * Base holder for image, video and audio rows. Visual rows use the first constructor
     * (mediaView, icon) and audio rows the second (button, seek bar), and the fields the other
     * kind uses stay null. Every media layout must contain R.id.progress_indicator.
     */
    public class MediaSendViewHolder extends RecyclerView.ViewHolder {

        ProgressBar progress;
        ImageView mediaView;
        TextView txtTime;
        ImageView icon;
        ImageButton ibtnPlayAudio;
        SeekBar seekBar;
        /**
         * The message whose upload this holder shows, and the listener it added to it.
         */
        Messages listenedMessage;
        PropertyChangeListener loadingListener;

        public MediaSendViewHolder(View itemView, ImageView mediaView,
                                   ImageView icon, TextView txtTime) {
            super(itemView);
            this.mediaView = mediaView;
            this.icon = icon;
            this.progress = itemView.findViewById(R.id.progress_indicator);
            this.txtTime = txtTime;
        }

        public MediaSendViewHolder(View itemView, ImageButton ibtnPlayAudio,
                                   SeekBar seekBar, TextView txtTime) {
            super(itemView);
            this.ibtnPlayAudio = ibtnPlayAudio;
            this.seekBar = seekBar;
            this.progress = itemView.findViewById(R.id.progress_indicator);
            this.txtTime = txtTime;
        }

        /**
         * icon is non-null only for image and video rows, which tells the two kinds apart.
         * INVISIBLE keeps each hidden view's space, so the row doesn't resize when loading ends.
         */
        public void setLoading(boolean loading) {

            if (icon != null) {
                icon.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
                progress.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
            } else {
                ibtnPlayAudio.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
                seekBar.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
                progress.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
            }
        }

        /**
         * Does nothing when no listener is registered, and clears the reference, so a second call
         * is harmless.
         */
        void stopListening() {
            if (listenedMessage != null) {
                listenedMessage.removePropertyChangeListener(loadingListener);
                listenedMessage = null;
            }
        }
    }

    /**
     * Serves both the video_send and video_received layouts, so both must use these ids.
     */
    public class VideoSendViewHolder extends MediaSendViewHolder {

        public VideoSendViewHolder(View itemView) {
            super(itemView, (ImageView) itemView.findViewById(R.id.video_view_send),
                    (ImageView) itemView.findViewById(R.id.video_play_btn),
                    (TextView) itemView.findViewById(R.id.time_video_send));
        }
    }

    /**
     * Serves both the image_send and image_received layouts through the same ids.
     */
    public class ImageSendViewHolder extends MediaSendViewHolder {
        public ImageSendViewHolder(View itemView) {
            super(itemView, (ImageView) itemView.findViewById(R.id.image_view_send),
                    (ImageView) itemView.findViewById(R.id.video_image_btn),
                    (TextView) itemView.findViewById(R.id.time_image_send));
        }
    }

    /**
     * Plain text row for the BIZZNO kind, holding the text and time labels of message_receive.
     */
    private class MessageReceivedViewHolder extends RecyclerView.ViewHolder {
        private TextView messageTextReceived;
        private TextView timeTextLayoutReceived;

        private MessageReceivedViewHolder(View itemView) {
            super(itemView);

            messageTextReceived = itemView.findViewById(R.id.message_text_receive);
            timeTextLayoutReceived = itemView.findViewById(R.id.time_text_receive);
        }
    }

    /**
     * Plain text row for the BIZZNO_PRO kind, holding the text and time labels of message_send.
     */
    private class MessageSendViewHolder extends RecyclerView.ViewHolder {
        private TextView messageTextSend;
        private TextView timeTextLayoutSend;

        private MessageSendViewHolder(View itemView) {
            super(itemView);

            messageTextSend = itemView.findViewById(R.id.message_text_send);
            timeTextLayoutSend = itemView.findViewById(R.id.time_text_send);
        }
    }

    /**
     * Day separator row; its only label shows the message text.
     */
    private class MessageDayViewHolder extends RecyclerView.ViewHolder {
        private TextView messagesDay;

        private MessageDayViewHolder(View itemView) {
            super(itemView);

            messagesDay = itemView.findViewById(R.id.messagesDay);
        }

    }

    /**
     * Built with the audio constructor for both audio_send and audio_received. It has no mediaView
     * or icon, so setLoading toggles the play button and seek bar instead.
     */
    private class AudioViewHolder extends MediaSendViewHolder {

        private AudioViewHolder(View itemView) {
            super(itemView, (ImageButton) itemView.findViewById(R.id.ibtnPlayAudio),
                    (SeekBar) itemView.findViewById(R.id.seekBar),
                    (TextView) itemView.findViewById(R.id.txtTime));
        }
    }
}

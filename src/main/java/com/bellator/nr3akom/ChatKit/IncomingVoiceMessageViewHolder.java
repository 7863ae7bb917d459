/*
 * Plays an incoming chat voice message from a row of the message list, showing play, pause, a
 * loading spinner, the clip length and a seek bar. Binding shows the message time and reads the
 * clip length on a background thread. A play click first looks for the URL in
 * ChatActivity.cachedVoices, or else downloads the file into the cache directory, then plays it
 * through the shared ChatActivity.mediaPlayer. A worker thread then moves the seek bar in 50 ms
 * ticks. Each play click takes a new session id, and that worker stops once
 * ChatActivity.currentSession no longer matches the id its run captured.
 */
package com.bellator.nr3akom.ChatKit;

import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bellator.nr3akom.R;
import com.bellator.nr3akom.app.MyApplication;
import com.stfalcon.chatkit.messages.MessageHolders;
import com.stfalcon.chatkit.utils.DateFormatter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

public class IncomingVoiceMessageViewHolder extends MessageHolders.IncomingTextMessageViewHolder<com.bellator.nr3akom.ChatKit.Message> {
    /**
     * Set to playing by statusPlaying and to paused by statusPaused or by the takeover check in
     * handleSeekBar.
     */
    enum PlayerStatus {
        playing, paused
    }

    final int position = getAdapterPosition();

    private TextView tvTime,tvDuration;
    private File mediaFile;
    private ImageButton playImageButton, pauseImageButton;
    private SeekBar voiceSeekBar;
    /**
     * True while the user drags the bar and also after a pause; while true, the tick loop's posted
     * updates leave the bar where it is.
     */
    private boolean isTouching = false;
    private PlayerStatus playerStatus = null;
    /**
     * The current position in 50 ms ticks, shared by the tick thread and the seek bar's drag
     * handler.
     */
    private int progressCounter = 0;
    private ProgressBar progressBarLoading;
    private String sessionId;

    public IncomingVoiceMessageViewHolder(View itemView) {
        super(itemView);
        tvDuration = itemView.findViewById(R.id.duration);
        tvTime = (TextView) itemView.findViewById(R.id.time);
        playImageButton = (ImageButton) itemView.findViewById(R.id.playImageButton);
        pauseImageButton = (ImageButton) itemView.findViewById(R.id.pauseImageButton);
        voiceSeekBar = (SeekBar) itemView.findViewById(R.id.voiceSeekBar);
        progressBarLoading = (ProgressBar) itemView.findViewById(R.id.progressBarLoading);
        // Starting with a random id means sessionId is never null when it is compared in
        // handleSeekBar.
        sessionId = UUID.randomUUID().toString();
        initSeekBar();
    }

    @Override
    public void onBind(final Message message) {
        super.onBind(message);
        tvDuration.setText(Utilities.getDurationString(0));
        tvTime.setText(DateFormatter.format(message.getCreatedAt(), DateFormatter.Template.TIME));
        playImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A fresh id for each click, published on the default EventBus; handleSeekBar
                // captures it and keeps ticking only while ChatActivity.currentSession equals that
                // captured id.
                sessionId = UUID.randomUUID().toString();
                EventBus.getDefault().post(sessionId);
                // Appending "" turns the URL into a String, and a null URL becomes the text
                // "null", which new URL rejects, so the download's catch block brings the play
                // button back.
                downloadAudio(message.getVoice().getUrl()+"");
                Log.e("getVoice",message.getVoice().getUrl()+"");
            }
        });

        pauseImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                statusPaused();
            }
        });

        new Thread(new Runnable() {
            @Override
            public void run() {
                // A voice or duration that cannot be read leaves the zero duration shown.
                try {
                    MediaMetadataRetriever metaDataRetriever = new MediaMetadataRetriever();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        metaDataRetriever.setDataSource(message.getVoice().getUrl()+"", new HashMap<String, String>());
                    } else {
                        metaDataRetriever.setDataSource(message.getVoice().getUrl()+"");
                    }
                    // The metadata duration is a millisecond string, so "12345" gives 12 seconds
                    // after the integer division.
                    final int durationSeconds = (int) (Long.parseLong(metaDataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))/1000);

                    // The value is found on a worker thread, so the text is set by posting to the
                    // view's thread.
                    tvDuration.post(new Runnable() {
                        @Override
                        public void run() {
                            tvDuration.setText(Utilities.getDurationString(durationSeconds));
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void downloadAudio(final String mediaUrl) {
        // The spinner shows for both the cached and the download path; statusPlaying hides it once
        // playback starts.
        handlePlayClick();
        String localPath = ChatActivity.cachedVoices.get(mediaUrl);
        if (localPath != null) {
            playVoice(localPath);
        } else {
            try {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            URL url = new URL(mediaUrl);
                            URLConnection connection = url.openConnection();
                            connection.connect();

                            // اتصال مجرى التدفق
                            InputStream inputStream = connection.getInputStream();

                            // each downloaded voice gets its own cache file so cached entries stay distinct
                            mediaFile = new File(MyApplication.getInstance().getCacheDir(), "mediafile" + UUID.randomUUID().toString());
                            FileOutputStream fileOutputStream = new FileOutputStream(mediaFile);
                            byte[] buffer = new byte[16384];

                            int iReadedBytes = 0;
                            // read returns -1 at the end of the stream, which ends the copy.
                            while ((iReadedBytes = inputStream.read(buffer)) > 0) {
                                fileOutputStream.write(buffer, 0, iReadedBytes);
                            }

                            fileOutputStream.flush();
                            fileOutputStream.close();

                            // Keyed by URL, so a later click on any row with the same URL plays
                            // the local file without downloading it again.
                            ChatActivity.cachedVoices.put(mediaUrl, mediaFile.getAbsolutePath());

                            // playVoice changes views and the shared player, so it is posted back
                            // to the UI thread; it reads the mediaFile field when it runs.
                            voiceSeekBar.post(new Runnable() {
                                @Override
                                public void run() {
                                    playVoice(mediaFile.getAbsolutePath());
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            // The play button comes back, so the user can try again.
                            voiceSeekBar.post(new Runnable() {
                                @Override
                                public void run() {
                                    playImageButton.setVisibility(View.VISIBLE);
                                    progressBarLoading.setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                }).start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void playVoice(String path) {
        // Playback relies on ChatActivity.mediaPlayer already existing; when it is null this
        // method does nothing.
        if (ChatActivity.mediaPlayer != null) {
            // The completion listener is set again on each play, so completion is reported to the
            // row that most recently started the shared player.
            initMediaPlayer();
            if (ChatActivity.mediaPlayer.isPlaying())
                ChatActivity.mediaPlayer.stop();
            // reset returns the player to its idle state, which setDataSource requires, whatever
            // the player was doing for the previous row.
            ChatActivity.mediaPlayer.reset();
            try {
                ChatActivity.mediaPlayer.setDataSource(path);
                ChatActivity.mediaPlayer.prepare();
                // Bar progress is in 50 ms ticks, so a bar left at 100 after a pause resumes at
                // 5000 ms; after playerCompleted the bar is 0 and play starts from the beginning.
                ChatActivity.mediaPlayer.seekTo(voiceSeekBar.getProgress() * 50);
                ChatActivity.mediaPlayer.start();
                handleDownloadComplete();
                handleSeekBar(ChatActivity.mediaPlayer.getDuration());
            } catch (IOException e) {
                e.printStackTrace();
                playImageButton.setVisibility(View.VISIBLE);
                progressBarLoading.setVisibility(View.GONE);
            }
        }
    }

    private void initMediaPlayer() {
        ChatActivity.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playerCompleted();
            }
        });
    }

    private void initSeekBar() {
        voiceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isTouching = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Dragging while paused only moves the bar; the next play click seeks to that
                // position through playVoice.
                if (ChatActivity.mediaPlayer.isPlaying()) {
                    ChatActivity.mediaPlayer.seekTo(seekBar.getProgress() * 50);
                    // The tick loop resumes counting from the dropped position rather than from
                    // where it was.
                    progressCounter = seekBar.getProgress();
                }
                isTouching = false;
            }
        });
    }

    private void handleSeekBar(int duration) {
        // Converts milliseconds to ticks; a 12,000 ms clip gives a bar maximum of 240 and about
        // 240 loop passes of 50 ms.
        final int netDuration = duration / 50;
        voiceSeekBar.setMax(netDuration);
        // Starting from the bar's current value lets a resumed play continue counting from where
        // it stopped.
        progressCounter = voiceSeekBar.getProgress();
        // The run's own id: a later play click, on this row too, replaces sessionId.
        final String runSessionId = sessionId;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // advance the seek bar every 50 ms until the end, or stop when another voice message took over
                progressCounter = voiceSeekBar.getProgress();
                while (progressCounter <netDuration) {
                Log.d("Test", "run: position: "+sessionId);
                Log.d("Test", "run: activity position: "+ChatActivity.currentSession);
                    // Another play click has taken over the shared player, so the loop ends and this
                    // row goes back to showing play, unless that click was its own.
                    if(!runSessionId.equalsIgnoreCase(ChatActivity.currentSession)){
                        voiceSeekBar.post(new Runnable() {
                            @Override
                            public void run() {
                                // The check uses the current sessionId field, not the captured
                                // one, and only touches a row still showing pause, so a row that
                                // is already paused or loading keeps its state.
                                if(pauseImageButton.getVisibility()==View.VISIBLE && !sessionId.equalsIgnoreCase(ChatActivity.currentSession)) {
                                    playImageButton.setVisibility(View.VISIBLE);
                                    pauseImageButton.setVisibility(View.GONE);
                                    progressBarLoading.setVisibility(View.GONE);
                                    playerStatus = PlayerStatus.paused;
                                    isTouching = false;
                                }
                            }
                        });
                        break;
                    }
                    SystemClock.sleep(50);
                    // Copied into a final local because the posted Runnable runs later, while the
                    // loop keeps incrementing progressCounter.
                    final int finalI = progressCounter;
                    voiceSeekBar.post(new Runnable() {
                        @Override
                        public void run() {
                            // Posted updates are dropped while dragging or paused, but the counter
                            // still advances.
                            if (!isTouching) {
                                voiceSeekBar.setProgress(finalI);
                            }
                        }
                    });
                    progressCounter++;
                }
            }
        }).start();
    }

    /**
     * Swaps the play button for the spinner while the file is fetched or prepared.
     */
    private void handlePlayClick() {
        playImageButton.setVisibility(View.GONE);
        progressBarLoading.setVisibility(View.VISIBLE);
    }

    private void handleDownloadComplete() {
        statusPlaying();
    }

    private void statusPlaying() {
        playImageButton.setVisibility(View.GONE);
        pauseImageButton.setVisibility(View.VISIBLE);
        progressBarLoading.setVisibility(View.GONE);
        playerStatus = PlayerStatus.playing;
        isTouching = false;
    }

    /**
     * Besides pausing the shared player, setting isTouching freezes the bar so the next play
     * resumes from its position.
     */
    private void statusPaused() {
        ChatActivity.mediaPlayer.pause();
        isTouching = true;
        playImageButton.setVisibility(View.VISIBLE);
        pauseImageButton.setVisibility(View.GONE);
        progressBarLoading.setVisibility(View.GONE);
        playerStatus = PlayerStatus.paused;
    }

    /**
     * Puts the bar back to 0 and shows play again.
     */
    private void playerCompleted() {
        voiceSeekBar.setProgress(0);
        playImageButton.setVisibility(View.VISIBLE);
        pauseImageButton.setVisibility(View.GONE);
        progressBarLoading.setVisibility(View.GONE);
    }
}

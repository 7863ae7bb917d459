/*
 * Shows an outgoing chat voice message with play and pause buttons, a seek bar, its send time and
 * a duration read in the background from the voice URL. A play click makes a fresh session token,
 * posts it on the default EventBus, then plays the file whose path ChatActivity.cachedVoices holds
 * for that URL, or downloads it into the cache directory first. Playback goes through the static
 * ChatActivity.mediaPlayer, which every holder of this class uses. A thread started for each
 * playback run advances the seek bar in 50 ms steps until it reaches the end or
 * ChatActivity.currentSession stops matching that run's token.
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

public class OutcomingVoiceMessageViewHolder
        extends MessageHolders.OutcomingTextMessageViewHolder<Message> {

    private TextView tvDuration;
    private TextView tvTime;
    private ImageButton playImageButton;
    private ImageButton pauseImageButton;
    private SeekBar voiceSeekBar;
    private ProgressBar progressBarLoading;
    /**
     * Latest downloaded file; written by the download thread and read by the runnable that thread
     * posts.
     */
    private File mediaFile;
    /**
     * True while the user drags the seek bar and also while paused; while set, the progress
     * thread's posts leave the bar where it is.
     */
    private boolean isTouching = false;
    private PlayerStatus playerStatus = null;
    /**
     * Current seek bar step, advanced by the progress thread and resynced from the bar when the
     * user drops the thumb; one step is 50 ms.
     */
    private int progressCounter = 0;
    /**
     * Token naming this holder's latest playback run; each seek bar thread keeps the token it
     * started with and stops once ChatActivity.currentSession no longer equals it.
     */
    private String sessionId;


    public OutcomingVoiceMessageViewHolder(View itemView) {
        super(itemView);

        tvDuration = (TextView) itemView.findViewById(R.id.duration);
        tvTime = (TextView) itemView.findViewById(R.id.time);

        playImageButton = (ImageButton) itemView.findViewById(R.id.playImageButton);
        pauseImageButton = (ImageButton) itemView.findViewById(R.id.pauseImageButton);
        voiceSeekBar = (SeekBar) itemView.findViewById(R.id.voiceSeekBar);
        progressBarLoading = (ProgressBar) itemView.findViewById(R.id.progressBarLoading);
        // Starting with a token means sessionId is not null when it is compared before any play
        // click.
        sessionId = UUID.randomUUID().toString();

        // The seek bar listener is attached once per view, while onBind sets the click listeners
        // again on every bind.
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

                // Every click gets a new token and posts it; the seek bar thread of any run ends
                // once ChatActivity.currentSession no longer equals that run's token.
                sessionId = UUID.randomUUID().toString();
                EventBus.getDefault().post(sessionId);
                // Appending "" turns the URL into a string, giving "null" rather than a null
                // reference when the URL is null.
                downloadAudio(message.getVoice().getUrl() + "");
                Log.e("getVoice", message.getVoice().getUrl() + "");
            }
        });

        pauseImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                statusPaused();
            }
        });

        // Runs on every bind; the duration first reads 00:00 until this thread finishes, and
        // keeps it when the voice or its duration cannot be read.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    // The overload that takes a map is available from API 14 and takes request
                    // headers for a network source; an empty map sends none.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                        retriever.setDataSource(message.getVoice().getUrl()+ "", new HashMap<String, String>());
                    else
                        retriever.setDataSource(message.getVoice().getUrl()+ "");
                    // Metadata duration is in milliseconds; dividing by 1000 gives whole seconds,
                    // e.g. 65400 becomes 65, shown as 01:05.
                    final int durationSeconds = (int) (Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000);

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

    /**
     * Shows the spinner, then plays from the path cached under this exact URL string, or downloads
     * on a worker thread and plays on the UI thread via post. A second click on the same URL
     * reuses the cached file instead of downloading again.
     */
    private void downloadAudio(final String mediaUrl) {
        handlePlayClick();
        String cachedPath = ChatActivity.cachedVoices.get(mediaUrl);
        if (cachedPath != null) {
            playVoice(cachedPath);
        } else {
            try {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            URL url = new URL(mediaUrl);
                            URLConnection conn = url.openConnection();
                            conn.connect();

                            InputStream is = conn.getInputStream();


                            // Each download gets its own file so cached paths stay valid
                            mediaFile = new File(MyApplication.getInstance().getCacheDir(), "mediafile_" + UUID.randomUUID().toString());
                            FileOutputStream fos = new FileOutputStream(mediaFile);

                            int len1 = 0;

                            byte[] buffer = new byte[16 * 1024];

                            // Copies in 16 KB chunks until read returns -1 at the end of the
                            // stream.
                            while ((len1 = is.read(buffer)) > 0) {
                                fos.write(buffer, 0, len1);
                            }

                            fos.flush();
                            fos.close();

                            // The path is cached only after the file is written and closed, so a
                            // failed download leaves no entry and the next click downloads again.
                            ChatActivity.cachedVoices.put(mediaUrl, mediaFile.getAbsolutePath());
                            // The player and the views are driven from the UI thread, so playback
                            // is posted rather than started on this worker thread.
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
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Does nothing unless ChatActivity.mediaPlayer exists. Stopping and resetting the shared
     * player ends whatever any holder was playing; the file is then prepared synchronously and
     * started from the seek bar position.
     */
    private void playVoice(String fileAbsolutePath) {
        if (ChatActivity.mediaPlayer != null) {
            // The completion listener is set again on each play, so the shared player reports
            // completion to the holder that started it last.
            initMediaPlayer();
            if (ChatActivity.mediaPlayer.isPlaying()) {
                ChatActivity.mediaPlayer.stop();
            }

            // The player accepts setDataSource only in its idle state, which reset returns it to.
            ChatActivity.mediaPlayer.reset();

            try {
                ChatActivity.mediaPlayer.setDataSource(fileAbsolutePath);
                ChatActivity.mediaPlayer.prepare();
                // Resumes where the bar stands: progress 200 becomes 200 × 50 = 10000 ms, and a
                // bar at 0 starts from the beginning.
                ChatActivity.mediaPlayer.seekTo(voiceSeekBar.getProgress()*50);
                ChatActivity.mediaPlayer.start();
                handleDownloadComplete();
                // getDuration is in milliseconds and is valid only after prepare, which is why
                // this runs last.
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
                // Only playing audio is moved; while paused the bar keeps the dragged position,
                // which playVoice reads on the next play to resume there.
                if (ChatActivity.mediaPlayer.isPlaying()) {
                    ChatActivity.mediaPlayer.seekTo(seekBar.getProgress()*50);
                    // Resyncs the thread's counter so the next posted progress continues from the
                    // dropped position instead of jumping back.
                    progressCounter = seekBar.getProgress();
                }
                isTouching = false;
            }
        });
    }

    // Each seek bar step stands for 50 ms of playback
    private void handleSeekBar(int duration) {
        // A 65400 ms voice gives 65400 / 50 = 1308 steps as the bar maximum.
        final int netDuration = duration/50;
        voiceSeekBar.setMax(netDuration);
        // The counter starts from the bar's current step, so playing after a seek or pause counts
        // on from there.
        progressCounter = voiceSeekBar.getProgress();
        // The run's own token: a later play click, on this holder too, replaces sessionId.
        final String runSessionId = sessionId;

        new Thread(new Runnable() {
            @Override
            public void run() {
                progressCounter = voiceSeekBar.getProgress();
                // Each pass sleeps 50 ms and advances one step, so going from step 200 to 1308
                // takes 1108 passes, about 55 s.
                while (progressCounter < netDuration) {
                    Log.d("Test", "run: position: " + sessionId);
                    Log.d("Test", "run: activity position: " + ChatActivity.currentSession);
                    // Leaves the loop when another play has started, showing the play button again
                    // only if this holder still showed pause for no newer run of its own.
                    if(!runSessionId.equalsIgnoreCase(ChatActivity.currentSession)) {
                        voiceSeekBar.post(new Runnable() {
                            @Override
                            public void run() {
                                if (pauseImageButton.getVisibility() == View.VISIBLE && !sessionId.equalsIgnoreCase(ChatActivity.currentSession)) {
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
                    // Copied into a final local because the posted runnable runs later, after
                    // progressCounter has moved on.
                    final int finalI = progressCounter;
                    voiceSeekBar.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isTouching)
                                voiceSeekBar.setProgress(finalI);
                        }
                    });
                    progressCounter++;
                }
            }
        }).start();
    }

    /**
     * The play button stays hidden and the spinner shows until playback starts or the download
     * fails.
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
     * Pauses the shared player whichever holder started it; isTouching is set so the seek bar
     * thread's posts stop moving the bar while paused.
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
     * Called by the shared player's completion listener; resetting the bar to step 0 makes the
     * next play start from the beginning.
     */
    private void playerCompleted() {
        voiceSeekBar.setProgress(0);
        playImageButton.setVisibility(View.VISIBLE);
        pauseImageButton.setVisibility(View.GONE);
        progressBarLoading.setVisibility(View.GONE);
    }

    enum PlayerStatus {
        playing, paused;
    }
}

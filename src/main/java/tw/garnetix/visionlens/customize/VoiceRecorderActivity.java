/*
 * Records one voice clip into a file named by the launching intent, plays it back over background
 * music, and lets the user delete it. onCreate takes the voice file, the music file and the take
 * length from UserAccountActivity.productData. initUI then either prepares the music at once or
 * downloads it first behind a progress dialog. Recording runs through VoiceRecorder, whose onInfo
 * callbacks drive a countdown and end the take. Playback uses a MediaPlayer whose prepared
 * callback starts the voice, the music and a polling thread that feeds audioPlayerHandler. The
 * switchButtonState methods keep recording and playback from enabling each other's controls.
 */
package tw.garnetix.visionlens.customize;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

import tw.garnetix.visionlens.FeedbackImageButton;
import tw.garnetix.visionlens.R;
import tw.garnetix.visionlens.Util;
import tw.garnetix.visionlens.customize.recorder.VoiceRecorder;
import tw.garnetix.visionlens.filemanager.FileDownloader;
import tw.garnetix.visionlens.useraccout.UserAccountActivity;

public class VoiceRecorderActivity extends Activity implements View.OnClickListener, VoiceRecorder.OnInfoListener {
    /**
     * This activity, used by the inner classes as their context and to leave the screen.
     */
    private VoiceRecorderActivity instance = null;

//#region fields

    //#region UI

    private FeedbackImageButton btnDelete;
    private FeedbackImageButton btnRecord;
    private FeedbackImageButton btnPlay;

    private TextView labTime;
    private ProgressBar pgbMediaLength;

    //#endregion UI

    //#region audio

    private VoiceRecorder voiceRecorder = null;
    private MediaPlayer voicePlayer = null;
    /**
     * Created once per screen and released only in onDestroy, so it survives onPause and later
     * takes.
     */
    private MediaPlayer bgPlayer = null;

    private AudioPlayListener audioListener = null;
    private AudioPlayTimeThread audioPlayTimeThread = null;
    private DownloadBgMusicTask dlBgMusicTask = null;
    private ProgressDialog pgbLoad = null;

    //#endregion audio

    //#region params

    private String fileName = null;
    /**
     * While recording: countdown from recordDuration, down by one per tick.
     */
    private int nowCount = 0;
    /**
     * Take length from product data; it is the recorder's limit and the progress bar's maximum.
     */
    private int recordDuration = 0;
    /**
     * Elapsed ticks while recording, or the played position in seconds while playing; it drives
     * the progress bar.
     */
    private int nowLength = 0;
    private File voiceFile;
    private File bgFile;

    //#endregion params

//#endregion fields

//#region override methods

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;

        // The intent must carry a "fileName" extra; without any extras, getExtras() returns null
        // and this line throws.
        fileName = getIntent().getExtras().getString("fileName");
        voiceFile = Util.getFile(Util.FOLDER_CUSTOMIZE, fileName);

        String bgName = (String) UserAccountActivity.productData.get("bgMusic");

        bgFile = Util.getFile(Util.FOLDER_CUSTOMIZE, bgName);

        // parseInt throws NumberFormatException unless the "RS" value is a plain integer string.
        recordDuration = Integer.parseInt((String) UserAccountActivity.productData.get("RS"));
        audioListener = new AudioPlayListener();

        initUI();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen ends any take or playback, but the music player stays prepared for
        // when the user returns.
        releaseVoiceRecorder();
        releaseVoicePlayer();
    }

    @Override
    public void onDestroy() {
        // a download still running must not make a player for this dead screen
        if (dlBgMusicTask != null) {
            dlBgMusicTask.cancel(false);
        }
        if (bgPlayer != null) {
            if (bgPlayer.isPlaying()) {
                bgPlayer.stop();
            }
            bgPlayer.release();
            bgPlayer = null;
        }

        super.onDestroy();
    }

//#endregion override methods

//#region initialization

    private void initUI() {
        setContentView(R.layout.activity_voice_recorder);

        btnDelete = (FeedbackImageButton) findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(this);
        btnRecord = (FeedbackImageButton) findViewById(R.id.btnRecord);
        btnRecord.setOnClickListener(this);
        btnPlay = (FeedbackImageButton) findViewById(R.id.btnPlay);
        btnPlay.setOnClickListener(this);
        // If recorded file is not existed / not available, disable Play and Delete button.
        switchButtonStateWhenVoiceFileExisted(voiceFile.exists());

        labTime = (TextView) findViewById(R.id.labRecordTime);
        // The label starts at the full take length until a take or playback changes it.
        labTime.setText(Util.getMediaTimeString(recordDuration, Util.DATETIME_FORMAT.SHORT));
        pgbMediaLength = (ProgressBar) findViewById(R.id.pgbMediaLength);

        if (bgFile.exists()) {
            prepareBgMusic();
        } else {
            // The false arguments make the dialog non-cancelable, so it stays until onPostExecute
            // dismisses it.
            pgbLoad = ProgressDialog.show(this, null, getString(R.string.server_loading), false, false, null);
            dlBgMusicTask = new DownloadBgMusicTask();
            dlBgMusicTask.execute();
        }
    }

//#endregion initialization

//#region override methods

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnDelete:
                Util.deleteFile(voiceFile);
                // With the file gone, play and delete are disabled and delete is hidden, leaving
                // only record.
                switchButtonStateWhenVoiceFileExisted(false);
                break;
            case R.id.btnRecord:
                // A tap during a take ends it through the same reset used when the recorder hits
                // its own limit.
                if (voiceRecorder != null && voiceRecorder.isRecording()) {
                    resetRecorder();
                } else {
                    if (!Util.hasWriteableExternalStorage()) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                        dialog.setTitle(getString(R.string.dialog_storage_error_title));
                        dialog.setMessage(getString(R.string.dialog_storage_error_msg));
                        dialog.setPositiveButton(getString(R.string.dialog_btn_positive), null);
                        dialog.show();
                    } else if (Util.getAvailableStorage() == 0) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                        dialog.setTitle(getString(R.string.dialog_storage_error_title));
                        dialog.setMessage(getString(R.string.dialog_recorder_storage_not_enough_msg));
                        dialog.setPositiveButton(getString(R.string.dialog_btn_positive), null);
                        dialog.show();
                    } else {
                        try {
                            btnRecord.setImageResource(R.drawable.btn_record_active);
                            pgbMediaLength.setMax(recordDuration);
                            nowLength = 0;
                            nowCount = recordDuration;
                            labTime.setText(Util.getMediaTimeString(nowCount, Util.DATETIME_FORMAT.SHORT));
                            voiceRecorder = new VoiceRecorder();
                            voiceRecorder.setMaxDuration(recordDuration);
                            voiceRecorder.setOnInfoListener(this);
                            voiceRecorder.setOutputFile(voiceFile.getPath());
                            // Play and delete are disabled only once start succeeds; if it throws,
                            // the icon is restored and the recorder is dropped.
                            voiceRecorder.start();
                            switchButtonStateWhenRecording(true);

                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                            btnRecord.setImageResource(R.drawable.btn_record_normal);
                            releaseVoiceRecorder();
                        }
                    }
                }
                break;
            case R.id.btnPlay:
                try {
                    // A tap during playback stops it; otherwise a new player is prepared and
                    // onPrepared starts playing.
                    if (voicePlayer != null && voicePlayer.isPlaying()) {
                        releaseVoicePlayer();
                    } else {
                        voicePlayer = new MediaPlayer();
                        voicePlayer.setDataSource(voiceFile.getPath());
                        voicePlayer.setOnCompletionListener(audioListener);
                        voicePlayer.setOnPreparedListener(audioListener);
                        voicePlayer.setOnErrorListener(audioListener);
                        voicePlayer.prepare();
                    }

                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                    // a recording that cannot be prepared is not kept: the next tap makes a new player
                    voicePlayer.release();
                    voicePlayer = null;
                }
                break;
        }
    }

    @Override
    public void onInfo(int what) {
        // Every reason except a tick ends the take and restores the idle display.
        switch (what) {
            case VoiceRecorder.MEDIA_RECORDER_INFO_LACK_OF_STORAGE:
                resetRecorder();
                break;
            case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED: // max duration reached
            case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED: // max file size reached
                resetRecorder();
                break;
            case VoiceRecorder.MEDIA_RECORDER_INFO_TICKED: // recording time tick
                // Example: with recordDuration 30, after five ticks the bar shows 5 of 30 and the
                // label counts down to 25.
                pgbMediaLength.setProgress(++nowLength);
                nowCount--;
                labTime.setText(Util.getMediaTimeString(nowCount, Util.DATETIME_FORMAT.SHORT));
                break;
        }
    }

//#endregion override methods

//#region private methods

    /**
     * Reset all params and the recorder
     * Switch button state.
     */
    private void resetRecorder() {
        btnRecord.setImageResource(R.drawable.btn_record_normal);
        // Play and delete come back according to whether the take left a file, which also undoes
        // switchButtonStateWhenRecording.
        switchButtonStateWhenVoiceFileExisted(voiceFile.exists());
        resetParams();
        releaseVoiceRecorder();
    }

    private void releaseVoiceRecorder() {
        if (voiceRecorder != null) {
            voiceRecorder.stop();
            voiceRecorder = null;
        }
    }

    private synchronized void releaseVoicePlayer() {
        if (voicePlayer != null) {
            // The poller is stopped first; messages already queued find voicePlayer null below and
            // skip.
            if (audioPlayTimeThread != null) {
                audioPlayTimeThread.cancel();
                audioPlayTimeThread = null;
            }

            voicePlayer.stop();
            voicePlayer.release();
            voicePlayer = null;

            resetParams();
            switchButtonStateWhenPlaying(false);

            // The music is paused and rewound rather than stopped, so the same prepared player can
            // start again from the beginning on the next play.
            if (bgPlayer != null && bgPlayer.isPlaying()) {
                bgPlayer.pause();
                bgPlayer.seekTo(0);
            }
        }
    }

    private void resetParams() {
        nowCount = 0;
        nowLength = 0;
        // Bar back to empty and label back to the full take length.
        pgbMediaLength.setProgress(0);
        labTime.setText(Util.getMediaTimeString(recordDuration, Util.DATETIME_FORMAT.SHORT));
    }

    private void prepareBgMusic() {
        try {
            bgPlayer = new MediaPlayer();
            bgPlayer.setDataSource(bgFile.getPath());
            bgPlayer.prepare();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            // music that cannot be prepared is not kept, so playback goes on without it
            bgPlayer.release();
            bgPlayer = null;
        }
    }

    private void switchButtonStateWhenRecording(boolean isRecording) {
        btnPlay.setEnabled(!isRecording);
        btnDelete.setEnabled(!isRecording);
    }

    private void switchButtonStateWhenPlaying(boolean isPlaying) {
        btnRecord.setEnabled(!isPlaying);
        btnDelete.setEnabled(!isPlaying);
    }

    private void switchButtonStateWhenVoiceFileExisted(boolean isExisted) {
        btnPlay.setEnabled(isExisted);
        btnDelete.setEnabled(isExisted);
        // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift.
        btnDelete.setVisibility(isExisted ? View.VISIBLE : View.INVISIBLE);
    }

//#endregion private methods

//#region audio listener

    private class AudioPlayListener implements
            MediaPlayer.OnCompletionListener,
            MediaPlayer.OnPreparedListener,
            MediaPlayer.OnErrorListener {
        @Override
        public void onCompletion(MediaPlayer mp) {
            releaseVoicePlayer();
            // releaseVoicePlayer has already disabled playing mode by this point.
            switchButtonStateWhenPlaying(false);
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            if (voicePlayer != null) {
                // Convert milliseconds to seconds
                nowLength = voicePlayer.getDuration() / 1000;
                // Example: a 12500 ms clip gives 12, so the bar max is 12 and the label shows 12.
                pgbMediaLength.setMax(nowLength);
                labTime.setText(Util.getMediaTimeString(nowLength, Util.DATETIME_FORMAT.SHORT));
                audioPlayTimeThread = new AudioPlayTimeThread();
                voicePlayer.start();
                // Voice and background music start together and stop together in
                // releaseVoicePlayer. Without the music (its download failed) the voice plays alone.
                if (bgPlayer != null)
                    bgPlayer.start();
                audioPlayTimeThread.start();
                switchButtonStateWhenPlaying(true);
            }
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            switchButtonStateWhenPlaying(false);
            // Returning false makes MediaPlayer call onCompletion next, which releases the player.
            return false;
        }
    }

//#endregion audio listener

//#region audio play timer

    private class AudioPlayTimeThread extends Thread {
        /**
         * Read by run(); once cancel clears it, the loop exits after its current sleep, so one
         * more message may still be sent.
         */
        private boolean isPlaying = false;

        @Override
        public void run() {
            isPlaying = true;
            while (isPlaying) {
                // Every 200 ms, ask the handler to refresh, since the views may only be changed on
                // the thread that owns them.
                audioPlayerHandler.sendEmptyMessage(0);
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        public void cancel() {
            isPlaying = false;
        }
    }

    /**
     * Built during construction, so it handles messages on the thread that created the activity.
     */
    final Handler audioPlayerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (voicePlayer != null) {
                // Position in whole seconds: 2600 ms shows as 2.
                nowLength = voicePlayer.getCurrentPosition() / 1000;
                pgbMediaLength.setProgress(nowLength);
                labTime.setText(Util.getMediaTimeString(nowLength, Util.DATETIME_FORMAT.SHORT));
            }
        }
    };

//#endregion audio play timer

//#region task

    private class DownloadBgMusicTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            File destFile = bgFile;
            // The download is asked for by the destination's last path component, so a file at
            // ".../bg.mp3" requests "bg.mp3".
            String fileName = Util.getLastPathComponent(destFile.getAbsolutePath());

            try {
                // The application object must implement FileDownloader; any exception, including a
                // failed cast, ends in false.
                FileDownloader fileDownloader = ((FileDownloader) instance.getApplicationContext());
                fileDownloader.downloadFile(fileName, destFile, false);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            // Dismissed in both outcomes, before either preparing the music or showing the error.
            if (pgbLoad != null) {
                pgbLoad.dismiss();
                pgbLoad = null;
            }

            // On failure the only button leaves the screen via onBackPressed; a user who stays
            // plays the voice without the music.
            if (isSuccess) {
                prepareBgMusic();
            } else {
                AlertDialog.Builder dialogFailed = new AlertDialog.Builder(instance);
                dialogFailed.setTitle(R.string.dialog_http_error_title);
                dialogFailed.setMessage(R.string.dialog_http_error_msg);
                dialogFailed.setPositiveButton(R.string.dialog_http_error_btn_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The confirm button leaves the screen through the normal back handling.
                        instance.onBackPressed();
                    }
                });
                dialogFailed.show();
            }
        }
    }

    private class ProgressDialogCancelListener implements DialogInterface.OnCancelListener {

        @Override
        public void onCancel(DialogInterface dialog) {
            if (dlBgMusicTask != null && dlBgMusicTask.getStatus() == AsyncTask.Status.RUNNING) {
                dlBgMusicTask.cancel(true);
                dlBgMusicTask = null;
            }
            pgbLoad = null;
            instance.onBackPressed();
        }
    }

//#endregion task
}

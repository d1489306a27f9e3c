/*
 * Records 16 kHz mono 16-bit microphone audio on a background AsyncTask and saves it as a PCM WAV
 * file. start() sets the isRecording flag and launches RecordTask, whose worker loop reads samples
 * into an in-memory list until the flag is cleared by stop(), by the storage cap or by the
 * countdown timer's onFinish. Only after that loop ends are the samples written to the file, with
 * a little-endian header first and then the data. The listener gets timer ticks, a
 * storage-shortage code posted to the main looper, and 800 once the task ends. setOutputFile, and
 * setMaxDuration if a time limit is wanted, must be called before start().
 */
package tw.garnetix.visionlens.customize.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import tw.garnetix.visionlens.Debug;
import tw.garnetix.visionlens.Util;

public class VoiceRecorder {
    
    /** Storage is running out. */
    public static final int MEDIA_RECORDER_INFO_LACK_OF_STORAGE = 1;
    
    /** Sent on each timer tick and when the maximum duration is reached. */
    public static final int MEDIA_RECORDER_INFO_TICKED = 999;

    private final int SAMPLE_RATE = 16000;
    private final int CHANNELS = AudioFormat.CHANNEL_IN_MONO;
    private final int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;

    /**
     * Lets the anonymous CountDownTimer reach this recorder so its onFinish can call stop().
     */
    private VoiceRecorder instance;
    private OnInfoListener infoListener = null;
    private CountDownTimer timer = null;
    private String filePath = null;
    /**
     * Volatile because stop() is called on other threads while the worker loop polls this flag.
     */
    private volatile boolean isRecording = false;
    /**
     * -1 means no time limit; the value is used only to build the timer.
     */
    private int duration = -1;

    private Object mutex = new Object();
    
    /** An interface definition for callbacks to be invoked when recorder info is reported. */
    public interface OnInfoListener{

        /**
         * Called to indicate some info.
         * What indicate the info. This code is MEDIA_RECORDER_INFO_TICKED, MEDIA_RECORDER_INFO_LACK_OF_STORAGE
         * or 800 when recording has finished.
         */
        public void onInfo(int what);
    }

    
    public VoiceRecorder(){
        instance = this;
    }
        
    
    /**
     * Sets the maximum duration (in seconds) of the recording.
     * @param duration_sec
     */
    public void setMaxDuration(int duration_sec){
        duration = duration_sec;
        // Zero or negative turns the time limit off.
        if(duration <= 0)
            timer = null;
        else{
            // For example, 5 seconds gives a 5000 ms countdown with a tick every 1000 ms, then
            // onFinish.
            timer = new CountDownTimer(duration*1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    if( infoListener != null)
                        infoListener.onInfo(MEDIA_RECORDER_INFO_TICKED);
                }
                @Override
                public void onFinish() {
                    //Whole period stamp.
                    if( infoListener != null)
                        infoListener.onInfo(MEDIA_RECORDER_INFO_TICKED);
                    instance.stop();
                }
            };
        }
    }
        
    
    public void start(){
        synchronized (mutex) {
          // A second start() while recording launches no new task; it only notifies the mutex.
          if (isRecording) {
            mutex.notify();
          } else {
            // Without a path nothing starts and the flag stays false.
            if(filePath == null){
                Debug.log("Audio Recorder: output file name is null!!");
            }
            else{
                
                // Set before execute() so the worker sees true when it begins.
                isRecording = true;
                RecordTask recordTask = new RecordTask();
                recordTask.execute();
            }
        }
      }
    }
    
    public void stop(){
        try{
            // Only clears the flag; the worker finishes its current read, releases the microphone
            // and writes the file after this returns.
            isRecording = false;
        }
        catch(IllegalStateException e){}
        
        // The timer is nulled, so a later recording has no time limit unless setMaxDuration is
        // called again.
        releaseTimer();
    }
    
    /**
     * Sets the path of the *.wav file to write.
     * @param path
     */
    public void setOutputFile(String path) {
        filePath = path;
    }

    public void setOnInfoListener(OnInfoListener l){
        infoListener = l;
    }

    
    private void releaseTimer(){
        if(timer != null){
            timer.cancel();
            timer = null;
        }
    }

    public boolean isRecording(){
        return isRecording;
    }

    private void recordProcess() throws IOException {
        
      // start() sets isRecording before it runs the task, so the flag is false here only when
      // stop() came before the task began: nothing is recorded.
      if (!isRecording)
          return;

      android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
      // The initial capacity of 50000 samples holds about 3.1 s at 16000 samples per second; the
      // list grows beyond that as needed.
      ArrayList<Short> allBuf = new ArrayList<Short>(50000);
      
      // The same number also sets the length of tempBuffer and the count passed to each read.
      int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNELS, audioEncoding);
      AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
              CHANNELS, audioEncoding, bufferSize);
      short[] tempBuffer = new short[bufferSize];
      
      // Caps the sample count at half of Util.getAvailableStorage(), since each sample takes two
      // bytes in the file.
      long limitBuf = Util.getAvailableStorage() / 2;
      long bufferCount = 0;
      
      // The timer starts only once capture has begun, so the limit counts recorded time.
      recorder.startRecording();
      if(timer != null)
          timer.start();
      
      while (isRecording) {
          int bufferRead = recorder.read(tempBuffer, 0, bufferSize);

          if (bufferRead == AudioRecord.ERROR_INVALID_OPERATION)
              throw new IllegalStateException("read() returned AudioRecord.ERROR_INVALID_OPERATION");
          else if (bufferRead == AudioRecord.ERROR_BAD_VALUE)
              throw new IllegalStateException("read() returned AudioRecord.ERROR_BAD_VALUE");
          else if (bufferRead == AudioRecord.ERROR_INVALID_OPERATION)
              throw new IllegalStateException("read() returned AudioRecord.ERROR_INVALID_OPERATION");

          for (int idxBuffer = 0; idxBuffer < bufferRead; idxBuffer++){
              allBuf.add(tempBuffer[idxBuffer]);
              // The sample is added before this check, so with limitBuf 500000 the loop stops when
              // bufferCount reaches 500000, with 500000 samples kept.
              if(++bufferCount + 1 > limitBuf){
                  this.stop();
                  // reported on the main thread, as the other infos are: the listener updates views
                  if(infoListener != null)
                      new Handler(Looper.getMainLooper()).post(new Runnable() {
                          @Override
                          public void run() {
                              infoListener.onInfo(MEDIA_RECORDER_INFO_LACK_OF_STORAGE);
                          }
                      });
                  // Leaves the for loop; the while then sees the flag that stop() cleared and
                  // ends.
                  break;
              }
          }
      }
      // Releases the microphone before the slower file write.
      recorder.release();

      saveToWav(allBuf);
    }

    private void saveToWav(ArrayList<Short> allBuf) throws IOException{

        File waveFileName = new File(filePath);
        DataOutputStream waveOut;
        try {
            waveOut = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(waveFileName)));
        } catch (FileNotFoundException e) {
            Debug.log(e.toString());
            // If the file cannot be opened, the samples are dropped, yet onPostExecute still
            // reports 800.
            return;
        }
        
        /* stream setting */
        int bufLen = allBuf.size();
        // For example, 16000 samples give 32000 data bytes.
        int mNumBytes = bufLen * 2;
        int HeaderFmtSize = 16;
        short HeaderPCMFlag = 1;
        int HeaderSamplesPS = SAMPLE_RATE;
        int HeaderBlockAlign = 2;
        short HeaderNumBits = 16;

        /* writing wave file */
        waveOut.writeBytes("RIFF");
        // 36 counts the header bytes after this field: "WAVE" (4), the fmt chunk (8+16) and the
        // data chunk header (8); for 32000 data bytes this is 32036.
        writeInt(waveOut, 36 + mNumBytes);
        waveOut.writeBytes("WAVE");
        waveOut.writeBytes("fmt ");
        writeInt(waveOut, HeaderFmtSize);
        writeShort(waveOut, HeaderPCMFlag);
        // Channel count of 1, for mono.
        writeShort(waveOut, (short) 1);
        writeInt(waveOut, HeaderSamplesPS);
        // Byte rate: 16000 samples per second times 2 bytes gives 32000.
        writeInt(waveOut, HeaderSamplesPS * HeaderBlockAlign);
        writeShort(waveOut, (short) HeaderBlockAlign);
        writeShort(waveOut, HeaderNumBits);
        waveOut.writeBytes("data");
        writeInt(waveOut, mNumBytes);
        for (int i = 0; i < bufLen; i++)
          writeShort(waveOut, allBuf.get(i));
        waveOut.flush();
        waveOut.close();
    }
    
    /**
     * Runs recordProcess off the calling thread and reports completion afterwards.
     */
    private class RecordTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            
            try {
                // A failed read ends the task as well, so 800 is still reported.
                recordProcess();
            } catch (IOException e) {
                // Exceptions are only printed, so the task still ends normally and 800 is
                // reported.
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            return null;
        }

      // Recording has finished and the file has been written.
      @Override
      protected void onPostExecute(Void result) {
          // onPostExecute runs on the main thread, after the file has been written or skipped.
          if(infoListener != null)
              infoListener.onInfo(800);
      }
    }
    
    /**
     * Writes val to the output stream in little-endian format.
     */
    private void writeInt(final DataOutputStream output, final int val) throws IOException {
      // write(int) keeps only the low 8 bits, so these shifts emit the bytes lowest first; 32036
      // (0x7D24) becomes 24 7D 00 00.
      output.write(val >> 0);
      output.write(val >> 8);
      output.write(val >> 16);
      output.write(val >> 24);
    }

    /**
     * Writes val to the output stream in little-endian format.
     */
    private void writeShort(final DataOutputStream output, final short val) throws IOException {
      // val is promoted to int here; write keeps only the low byte of each shift, so the sign does
      // not matter.
      output.write(val >> 0);
      output.write(val >> 8);
    }
}

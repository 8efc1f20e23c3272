/*
 * Runs continuous speech recognition on a worker thread. The thread records from the microphone,
 * feeds each buffer to a hotword decoder built by reflection from the setup's decoder class, and
 * reports speech transitions, partial and final hypotheses, timeouts and errors to registered
 * listeners on the main thread. Searches are registered by name through the add methods and picked
 * by that name in startListening, which starts the thread; stop or cancel interrupts and joins it.
 * After a buffer, the thread may call resetMe, which deletes the decoder and the recorder and
 * builds fresh ones under recorderSO.
 */
package com.alsafen.parking.voice.sphinx;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alsafen.parking.App;
import com.alsafen.parking.AudioFocusManager.RobinOnAudioFocusChangeListener;
import com.alsafen.parking.utils.Utils;

import edu.cmu.pocketsphinx.Decoder;
import edu.cmu.pocketsphinx.FsgModel;
import edu.cmu.pocketsphinx.Hypothesis;
import edu.cmu.pocketsphinx.RecognitionListener;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.HashSet;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Class incapsulating speech recognition.
 */

public class SpeechRecognizer 
{
    protected static final String TAG = SpeechRecognizer.class.getSimpleName();
    
    // Number of seconds for internal recognizer buffer.
    private static final float BUFFER_SIZE_SECONDS = 0.4f;
    /**
     * Only stored and returned by its setter and getter; nothing else here reads it.
     */
    private RobinOnAudioFocusChangeListener focusChangeListener = null;


    // Sample rate for recognizer.
    private final int sampleRate;
    // Internal recognizer decoder.
    private HotwordDecoderBase decoder;
    // Recognizer task which runs in a worker thread.
    private RecognizerThread recognizerThread;
    /**
     * Every recognition event is posted here, so listener callbacks run on the main thread, not
     * the recognizer thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A set, so adding the same listener twice keeps one entry; add and remove synchronize on it.
     */
    private final Collection<RecognitionListener> listeners = new HashSet<RecognitionListener>();
    private AudioRecord recorder;
    /**
     * Samples per read, sampleRate times 0.4. Example: at 16000 Hz this is 6400 samples, and the
     * AudioRecord gets 12800 bytes because each 16-bit sample takes two.
     */
    private int bufferSize;
    /**
     * Effects attached to the current recorder's session; releaseRecorder frees them before the
     * recorder itself.
     */
    private Vector<AudioEffect> audioEffects = new Vector<AudioEffect>();

    /**
     * Each recognizer loop iteration holds this lock while it reads and decodes one buffer;
     * startListening and stopRecognizerThread synchronize on this object.
     */
    private Lock recognizerThreadSO = new ReentrantLock();
    /**
     * Monitor for replacing or releasing the recorder, and for the whole decoder rebuild in
     * resetMe.
     */
    Object recorderSO = new Object();
    
    /**
     * Public constructor taking a SpeechRecognizerSetup; used once here and again on every resetMe
     * to build a fresh decoder.
     */
    Constructor<? extends HotwordDecoderBase> detectorConstuctor;
    
    /**
     * Order matters: the decoder must exist before its "-samprate" value can size the buffer, and
     * both are needed before createAR. Throws if the decoder class has no public constructor of
     * that shape.
     */
    protected SpeechRecognizer(SpeechRecognizerSetup config) throws Exception {
        detectorConstuctor = config.getDecoderClass().getConstructor(SpeechRecognizerSetup.class);
        
        AudioManager mgr = App.self.getAudioManager();
        mgr.setParameters("noise_suppression=auto");

        if (Utils.isAndroid42orAbove) {
        	mgr.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
        }
        decoder = detectorConstuctor.newInstance(config);
        // The sample rate comes from the decoder's own configuration, so the recorder always
        // captures at the rate the decoder expects.
        sampleRate = (int) decoder.getConfig().getFloat("-samprate");
        bufferSize = Math.round(sampleRate * BUFFER_SIZE_SECONDS);

        createAR();

        // An uninitialized recorder and the decoder are released and the constructor fails with
        // IOException.
        if (recorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
            // releaseRecorder frees the effects but leaves an uninitialized recorder in place, so
            // it is released directly on the next line.
            releaseRecorder();
            recorder.release();
            decoder.delete();
            throw new IOException("Failed to initialize recorder. Microphone might be already in use.");
        }
    }

    /**
     * Replaces the recorder field without releasing the old one, so callers release first, as
     * resetMe does. The buffer size argument is in bytes: two per 16-bit sample.
     */
    private AudioRecord createAR() {
        synchronized (recorderSO) {
            recorder = new AudioRecord(AudioSource.VOICE_RECOGNITION, sampleRate,
                                                            AudioFormat.CHANNEL_IN_MONO,
                                                            AudioFormat.ENCODING_PCM_16BIT,
                                                            bufferSize * 2);
            try {
                
                // The echo canceler is bound to this recorder's session. It is kept in audioEffects so
                // releaseRecorder frees it. A failure here is only logged, and the recorder is
                // still returned.
                int id = recorder.getAudioSessionId();
                
                if (AcousticEchoCanceler.isAvailable()) {
                    AudioEffect aec = AcousticEchoCanceler.create(id);
                    if ( aec != null ) {
                        audioEffects.add(aec);
                        aec.setEnabled(true);
                        aec.getEnabled();
                    } else {
                        // The debug-file call returns the text it wrote, which becomes the log
                        // message.
                        Log.e(TAG, App.self.writeIntoDebugFile(TAG, "^AcousticEchoCanceler"));
                    }
                }
                
        
            } catch (Throwable t) {
                Log.e(TAG, t.getMessage(), t);
            }
        
            return recorder;
        }
    }

    /**
     * Adds listener.
     */
    public void addListener(RecognitionListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * Works when recorder is null. Effects are taken from the front and released until none
     * remain; the recorder is released and cleared only if it was initialized.
     */
    private void releaseRecorder() {
        synchronized (recorderSO) {
            if (recorder != null) {
                while(!audioEffects.isEmpty()) {
                    audioEffects.remove(0).release();
                }
            
                if (recorder.getState() != AudioRecord.STATE_UNINITIALIZED) {
                    recorder.release();
                    recorder = null;
                }
            }
        }
    }

    /**
     * Stops recognition and reports the current result.
     * 
     * @return true if stopped successfully.
     */
    public boolean stop() {
        // The final hypothesis is read only after the thread has been joined, and is posted only
        // if a thread existed.
        boolean result = stopRecognizerThread();
        if (result) {
            Log.i(TAG, "Stop recognition");
            Hypothesis hypothesis = decoder.hyp();
            mainHandler.post(new ResultEvent(hypothesis, true));
        }
        return result;
    }

    /**
     * Cancels recognition.
     * 
     * @return true if cancelled successfully.
     */
    public boolean cancel() {
        // Same shutdown of the thread as stop, but no final result is posted.
        boolean result = stopRecognizerThread();
        if (result) {
            Log.i(TAG, "Cancel recognition");
        }
        return result;
    }

    /**
     * Shuts down the recognizer and releases the recorder
     */
    public void shutdown() {
        // Only the recorder and its effects are released; the recognizer thread and the decoder
        // are left as they are.
        releaseRecorder();
    }
    
    /**
     * Returns the decoder object
     */
    public <T extends Decoder> T getDecoder(){
        // Unchecked cast: the type is chosen by the caller, and a wrong choice fails with
        // ClassCastException where the value is used.
        return (T) decoder;
    }

    /**
     * Starts recognition. Does nothing if recognition is active.
     * 
     * @return true if recognition was actually started
     */
    public boolean startListening(String searchName) {
        // No timeout: the thread runs until stopped, cancelled or ended by an error.
        return startListening(searchName, RecognizerThread.NO_TIMEOUT);
    }

    /**
     * Starts recognition. After specified timeout listening stops and the
     * listeners get onTimeout. Does nothing if recognition is active.
     * 
     * @param timeout timeout in milliseconds to listen.
     * 
     * @return true if recognition was actually started
     */
    public boolean startListening(String searchName, int timeout) {
        synchronized (recognizerThreadSO) {
            // Only stopRecognizerThread clears the field, so after a thread ends on its own
            // (timeout or error), this returns false until stop or cancel is called.
            if (recognizerThread != null) {
                return false;
            }
            Log.i(TAG, App.self.writeIntoDebugFile(TAG, String.format("Start recognition \"%s\"", searchName)));
        
            // The search is selected before the thread starts, so the utterance begun in run uses
            // it.
            decoder.setSearch(searchName);
            recognizerThread = new RecognizerThread(timeout);
            recognizerThread.start();
            return true;
        }
    }

    /**
     * Returns true whenever a thread object was present, alive or already finished, and always
     * clears the field in that case.
     */
    private boolean stopRecognizerThread() {
        synchronized (recognizerThreadSO) {
            if (null == recognizerThread) {
                return false;
            }
            if( recognizerThread.isAlive() ) {
                try {
                    // The interrupt ends the loop at its next condition check, at the
                    // interruptible lock, or at the interrupted() check; the join loop then waits
                    // in 100 ms steps.
                    recognizerThread.interrupt();
                    Thread.State state = recognizerThread.getState();
                    if( recognizerThread.isAlive() ) {
                        App.self.writeIntoDebugFile(TAG, "stopRecognizerThread:join");
                        boolean again = false;
                        do {
                            recognizerThread.join(100);
                            if( recognizerThread.isAlive() ) {
                                state = recognizerThread.getState();
                                if( state == Thread.State.TERMINATED ) {
                                    again = false;
                                } else {
                                    again = true;
                                    // Logs the thread's state and loopLocation on every 100 ms
                                    // step it stays alive, to show where it is stuck.
                                    App.self.writeIntoDebugFile(TAG, "still alive!!! " + recognizerThread.isInterrupted() + " " + state + " " + recognizerThread.loopLocation);
                                }
                            } else {
                                again = false;
                            }
                        } while( again );
                        
                        App.self.writeIntoDebugFile(TAG, "stopRecognizerThread:joint");
                    }    
                } catch (InterruptedException e) {
                    App.self.writeIntoDebugFile(TAG, "stopRecognizerThread:interrupted");
                    // If the caller is interrupted while joining, its interrupt flag is restored
                    // and the field is still cleared below.
                    Thread.currentThread().interrupt();
                }
            }
            recognizerThread = null;
            return true;
        }
    }

    /**
     * Called from the recognizer thread. It ends the current utterance, deletes the decoder,
     * builds a new one from the same setup, recreates and starts the recorder, restores the
     * previous search and starts a new utterance. Any failure is only printed.
     */
    public void resetMe() {
        synchronized(recorderSO){
            try {
                SpeechRecognizerSetup c = decoder.getSetup();
                String name = decoder.getSearch();
                decoder.endUtt();
                Decoder d = decoder; 
                // The field is cleared before delete, so it never points at a deleted decoder.
                decoder = null;
                d.delete();
                
                System.gc();
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    // The rebuild goes on; the recognizer loop sees the interrupt and stops.
                    Thread.currentThread().interrupt();
                }
                
                // Built from the old decoder's setup, so the new decoder gets the same model
                // configuration.
                decoder = detectorConstuctor.newInstance(c);
                
                // A recorder failure is reported to the listeners and ends the recognizer loop. The
                // new decoder still gets its search and starts an utterance.
                try {
                    releaseRecorder();
                    createAR();
                    recorder.startRecording();
                } catch(Throwable t) {
                    t.printStackTrace();
                    mainHandler.post(new OnErrorEvent(new IOException("Failed to restart recording", t)));
                    Thread.currentThread().interrupt();
                }
                
                // Selects the search name read before the old decoder was deleted.
                decoder.setSearch(name);
                
                decoder.startUtt();
                
            } catch (Throwable t) {
                System.err.println(t);
            }
        }        
    }
    
    /**
     * Daemon thread. The recorder is started and the utterance begun in run, and both are stopped
     * and ended at its close.
     */
    private final class RecognizerThread extends Thread {
        private static final int NO_TIMEOUT = -1;

        private long lastResetTime = System.currentTimeMillis();
        private int remainingSamples;
        /**
         * Timeout converted from milliseconds to samples, e.g. 5000 ms at 16000 Hz gives 80000
         * samples; NO_TIMEOUT stays -1.
         */
        private int timeoutSamples;
        /**
         * Progress marker set at each step of run; stopRecognizerThread prints it when the thread
         * will not die. It is -1 before run starts.
         */
        int loopLocation = -1;
        
        public RecognizerThread(int timeout) {
            super("PsRecognizerThread");
            setDaemon(true);
            if (timeout != NO_TIMEOUT)
                this.timeoutSamples = timeout * sampleRate / 1000;
            else
                this.timeoutSamples = NO_TIMEOUT;
            this.remainingSamples = this.timeoutSamples;
        }

        public RecognizerThread() {
            this(NO_TIMEOUT);
        }

        @Override
        public void run() {
            try {
                loopLocation = 0;
                
                recorder.startRecording();
                // If the recorder did not start, an error is posted and run returns before any
                // utterance begins.
                if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) {
                    recorder.stop();
                    IOException ioe = new IOException(
                            "Failed to start recording. Microphone might be already in use.");
                    mainHandler.post(new OnErrorEvent(ioe));
                    loopLocation = 21;
                    return;
                }

                loopLocation = 22;
                Log.d(TAG, "Starting decoding");

                decoder.startUtt();
                short[] buffer = new short[bufferSize];
                // Last reported speech state; an event is posted only when the decoder's state
                // differs from it.
                boolean inSpeech = decoder.getInSpeech();
                
                loopLocation = 23;
                
                // Ends on interrupt or once a set timeout has used up its samples.
                InterruptedLoop: 
                        while (!isInterrupted() && ((timeoutSamples == NO_TIMEOUT) || (remainingSamples > 0))) {
                        
                    
                    // If interrupted while waiting, the loop ends and the recorder is stopped.
                    try {
                        recognizerThreadSO.lockInterruptibly();
                    } catch (InterruptedException e) {
                        break InterruptedLoop;
                    }
                    try {
                        loopLocation = 1;
                        
                        int nread = recorder.read(buffer, 0, buffer.length);
                        loopLocation = 2;
                        
                        // A negative read (an error code) ends the thread through the catch below.
                        if (nread < 0) {
                            loopLocation = 3;
                            // Thrown when read returns a negative error code; the outer catch logs
                            // it, so recorder.stop and endUtt are skipped.
                            throw new RuntimeException("error reading audio buffer");
                        } else if (nread > 0) {
                            loopLocation = 4;
                            // A HotwordDicDecoder here may set the reset flag that is checked
                            // below.
                            decoder.processRaw(buffer, nread, false, false, sampleRate);

                            loopLocation = 5;
                            if (decoder.getInSpeech() != inSpeech) {
                                inSpeech = decoder.getInSpeech();
                                mainHandler.post(new InSpeechChangeEvent(inSpeech));
                            }
                            
                            loopLocation = 6;
                            // Refilled while in speech, so only non-speech audio counts down the
                            // timeout. Example: 80000 samples read in 6400-sample buffers of
                            // silence run out on the 13th read (3200 left after 12, -3200 after
                            // 13).
                            if (inSpeech)
                                remainingSamples = timeoutSamples;
                            
                            Hypothesis hypothesis = decoder.hyp();
                            // Posted after every non-empty read, even when the hypothesis is null.
                            mainHandler.post(new ResultEvent(hypothesis, false));
                            
                            if (!isInterrupted()) {
                                // recreate the decoder and recorder after a hit or outside speech
                                if (decoder.isShouldReset() || !decoder.getInSpeech()) {
                                    try {
                                        lastResetTime = System.currentTimeMillis();
                                        loopLocation = 7;
                                        resetMe();
                                        loopLocation = 8;
                                    } catch (Throwable t) {
                                        System.err.println(t);
                                    }
                                }
                            }
                        }

                        if (timeoutSamples != NO_TIMEOUT) {
                            // Lowered by nread even when nread is 0.
                            remainingSamples = remainingSamples - nread;
                        }

                        loopLocation = 9;
                        
                        // interrupted() clears this thread's flag; it catches the interrupt set by
                        // stopRecognizerThread or by resetMe.
                        if ( interrupted() ) {
                            break InterruptedLoop;
                        }

                    } finally {
                        recognizerThreadSO.unlock();
                    }
                    
                }

                loopLocation = 10;
                
                recorder.stop();
                
                loopLocation = 11;
                decoder.endUtt();

                loopLocation = 12;
                
                // Drops events not yet delivered, including pending partial results and errors,
                // before the timeout event is posted.
                mainHandler.removeCallbacksAndMessages(null);
                loopLocation = 13;
                if (timeoutSamples != NO_TIMEOUT && remainingSamples <= 0) {
                    loopLocation = 14;
                    mainHandler.post(new TimeoutEvent());
                }            
                loopLocation = 15;
            } catch (Throwable t) {
                App.self.writeIntoDebugFile(TAG, "RecognizerThread bpX1");
                Log.e(TAG, t.getMessage(), t);
            }
            App.self.writeIntoDebugFile(TAG, "RecognizerThread bpX2");
        }
    }

    private abstract class RecognitionEvent implements Runnable {
        public void run() {
            // Listeners are copied to an array first, so a callback may add or remove listeners
            // without affecting this pass.
            RecognitionListener[] emptyArray = new RecognitionListener[0];
            for (RecognitionListener listener : listeners.toArray(emptyArray))
                execute(listener);
        }

        protected abstract void execute(RecognitionListener listener);
    }

    private class InSpeechChangeEvent extends RecognitionEvent {
        private final boolean state;

        InSpeechChangeEvent(boolean state) {
            this.state = state;
        }

        @Override
        protected void execute(RecognitionListener listener) {
            if (state)
                listener.onBeginningOfSpeech();
            else
                listener.onEndOfSpeech();
        }
    }

    /**
     * Final when posted by stop, partial when posted by the recognizer loop each buffer.
     */
    private class ResultEvent extends RecognitionEvent {
        protected final Hypothesis hypothesis;
        private final boolean finalResult;

        ResultEvent(Hypothesis hypothesis, boolean finalResult) {
            this.hypothesis = hypothesis;
            this.finalResult = finalResult;
        }

        @Override
        protected void execute(RecognitionListener listener) {
            if (finalResult)
                listener.onResult(hypothesis);
            else
                listener.onPartialResult(hypothesis);
        }
    }

    private class TimeoutEvent extends RecognitionEvent {
        @Override
        protected void execute(RecognitionListener listener) {
            listener.onTimeout();
        }
    }

    private class OnErrorEvent extends RecognitionEvent {
        private final Exception exception;

        OnErrorEvent(Exception exception) {
            this.exception = exception;
        }

        @Override
        protected void execute(RecognitionListener listener) {
            listener.onError(exception);
        }
    }

    /**
     * Gets name of the currently active search.
     * 
     * @return active search name or null if no search was started
     */
    public String getSearchName() {
        // Name of the search selected on the current decoder.
        return decoder.getSearch();
    }

    /**
     * Adds searches based on JSGF grammar.
     * 
     * @param name search name
     * @param file JSGF file
     */
    public void addGrammarSearch(String name, File file) {
        // Registers a search under this name on the current decoder; startListening selects it by
        // that name.
        Log.i(TAG, String.format("Load JSGF %s", file));
        decoder.setJsgfFile(name, file.getPath());
    }

    /**
     * Adds searches based on JSGF grammar from string.
     * 
     * @param name search name
     * @param jsgf JSGF grammar string
     */
    public void addGrammarSearch(String name, String jsgf) {
        
        decoder.setJsgfString(name, jsgf);
    }

    /**
     * Adds searches based on FSG grammar.
     * 
     * @param name search name
     * @param fsgModel FSG grammar
     */
    public void addFsgSearch(String name, FsgModel fsgModel) {
        decoder.setFsg(name, fsgModel);
    }

    /**
     * Adds searches based on N-gram language model.
     * 
     * @param name search name
     * @param file N-gram model file
     */
    public void addNgramSearch(String name, File file) {
        Log.i(TAG, String.format("Load N-gram model %s", file));
        decoder.setLmFile(name, file.getPath());
    }

    /**
     * Adds searches based on a single phrase.
     * 
     * @param name search name
     * @param phrase search text
     */
    public void addKeyphraseSearch(String name, String phrase) {
        decoder.setKeyphrase(name, phrase);
    }

    /**
     * Adds searches based on pronunciation of allphones.
     * 
     * @param name search name
     * @param file allphone file
     */
    public void addAllphoneSearch(String name, File file) {
        decoder.setAllphoneFile(name, file.getPath());
    }

    /**
     * Registers a keyword-list search under this name, read from the given file.
     */
    public void addKeywordSearch(String name, File file) {
        decoder.setKws(name, file.getPath());
    }


    /**
     * Removes speech recognition listener.
     */
    public void removeListener(RecognitionListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Returns this so calls can be chained.
     */
    public SpeechRecognizer setFocusChangeListener(RobinOnAudioFocusChangeListener focusChangeListener) {
        this.focusChangeListener = focusChangeListener;
        
        return this;
    }
    
    public RobinOnAudioFocusChangeListener getFocusChangeListener() {
        return focusChangeListener;
    }
}

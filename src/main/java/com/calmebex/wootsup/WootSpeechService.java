/*
 * Speaks the phrase carried by each intent on the IntentService worker thread, after an optional
 * delay, once the text-to-speech engine has finished starting, and only when no call is active and
 * either the ringer is normal or speech through a connected headset is allowed. onCreate takes a
 * shared wake lock, holds initDoneSemaphore until onInit gives it back, and registers ringer-mode,
 * speech-disabled and call-state watchers that stop speech. Each wait is built the same way: a
 * one-permit semaphore is taken first, then acquired again with a timeout, so a callback on
 * another thread (onInit, the SCO receiver, onDone or onError, stopSpeaking) wakes the worker.
 * onDestroy shuts down the engine, removes every watcher and releases the wake lock.
 */
package com.calmebex.wootsup;

import android.app.IntentService;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import logging.debug.AppLog;

public class WootSpeechService extends IntentService implements TextToSpeech.OnInitListener {
    /**
     * Written by onCreate, by onInit on failure and by onDestroy, and read from the worker, timer
     * and callback threads, hence volatile.
     */
    private volatile TextToSpeech tts;
    private AudioManager audioMgr;

    /**
     * One permit, taken in onCreate and given back by onInit; onHandleIntent takes it and returns
     * it, so once init is done every later intent passes at once.
     */
    private Semaphore initDoneSemaphore;
    /**
     * Non-null only while speakUtterance is waiting, so a late onDone or a stopSpeaking with
     * nothing pending releases nothing.
     */
    private Semaphore utteranceDoneSemaphore;

    /**
     * Creates one partial wake lock on the first acquire and reuses it across service instances;
     * synchronized so two callers cannot each create one. A release request is ignored when no
     * lock exists or the lock is not held.
     */
    public static synchronized void holdWakeLock(Context context, boolean acquire) {
        if (wakeLock == null && acquire) {
            PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WootsUp");
            if (wakeLock == null) {
                AppLog.log("failed to create wakeLock!");
                return;
            }
        }
        if (wakeLock != null) {
            if (acquire) wakeLock.acquire();
            else {
                if (wakeLock.isHeld()) wakeLock.release();
            }
        }
    }

    /**
     * Static so that it outlives a single service instance between onDestroy and the next
     * onCreate.
     */
    private static volatile PowerManager.WakeLock wakeLock = null;

    private RingerModeReceiver ringerReceiver;
    private SpeechDisabledReceiver speechDisabledReceiver;
    private PhoneCallListener phoneCallListener;
    private Timer phoneStateTimer;

    /**
     * Non-null only while waiting for the SCO link, which is what ScoStateReceiver checks before
     * releasing.
     */
    private Semaphore scoDoneSemaphore;

    public WootSpeechService() {
        super("WootSpeechService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String ttsPhrase = intent.getStringExtra(getString(R.string.speechPhraseKey));
        AppLog.log("ttsPhrase " + ttsPhrase);
        // Delay is in milliseconds; zero or negative speaks at once, and an interrupted sleep
        // drops the intent.
        final int speechDelay = intent.getIntExtra(getString(R.string.speechDelayKey), 0);

        if (speechDelay > 0) {
            try {
                Thread.sleep(speechDelay);
            } catch (InterruptedException e) {
                return;
            }
        }

        // A null engine means init failed or the service is being torn down.
        if (tts == null || ttsPhrase == null) return;
        utteranceDoneSemaphore = null;

        boolean waitComplete;
        try {
            // Only the first intent after onCreate really waits, up to 8 seconds, for onInit.
            waitComplete = initDoneSemaphore.tryAcquire(8000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            AppLog.log("speech mInitDoneSem interrupted");
            return;
        }

        // The permit goes back only when it was taken; after a timeout onInit still gives it.
        if (waitComplete) initDoneSemaphore.release();

        // After a successful wait a null engine means onInit reported failure.
        if (!waitComplete || tts == null) return;

        // if on a call, don't do anything - PhoneState will interrupt if call comes in...
        TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tManager == null || tManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) return;

        // Vibrate and silent both count as silenced here.
        boolean ringerNotSilenced = (audioMgr.getRingerMode() == AudioManager.RINGER_MODE_NORMAL);
        SharedPreferences pms = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isInternalHeadsetOn = audioMgr.isWiredHeadsetOn();
        boolean isBluetoothA2dpOn = audioMgr.isBluetoothA2dpOn();
        // A2DP is grouped with a wired headset, so the voice-call route below is chosen only for a
        // headset-profile device with neither connected.
        isInternalHeadsetOn = (isInternalHeadsetOn || isBluetoothA2dpOn);

        // A device without Bluetooth has no adapter, and so no headset.
        BluetoothAdapter mAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The preference defaults to off. Example: ringer on vibrate, preference on, wired headset
        // plugged in: speakNotification is true and speech goes out on the music stream; with the
        // preference off the method returns.
        boolean bluetoothHeadsetUnmuted = (mAdapter != null && BluetoothProfile.STATE_CONNECTED == mAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET)),
                speakNotification = pms.getBoolean(getString(R.string.speechThroughDeviceKey), false) && (isInternalHeadsetOn || bluetoothHeadsetUnmuted);

        // with the ringer not in normal mode, speak only when allowed through a connected device
        if (!ringerNotSilenced && !speakNotification) return;

        Bundle params = new Bundle();

        // Chosen only when the ringer is silenced, no wired or A2DP output exists, and a
        // headset-profile device is connected; speech then goes over SCO on the voice-call stream.
        if (!isInternalHeadsetOn && bluetoothHeadsetUnmuted && !ringerNotSilenced) {
            params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_VOICE_CALL);

            IntentFilter filter = new IntentFilter();
            filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);

            ScoStateReceiver scoReceiver = new ScoStateReceiver();
            registerReceiver(scoReceiver, filter);

            // Taking the only permit now makes the tryAcquire below block until ScoStateReceiver
            // sees the link connect.
            scoDoneSemaphore = new Semaphore(1);

            try {
                scoDoneSemaphore.acquire();
            } catch (InterruptedException e) {
                AppLog.log("problem acquiring scoDone for first time?");
            }

            audioMgr.setBluetoothScoOn(true);
            audioMgr.startBluetoothSco();

            try {
                // Waits at most 2 seconds; on timeout speech still goes ahead, since the result is
                // not checked.
                scoDoneSemaphore.tryAcquire(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                AppLog.log("scoDoneSem tryAcquire interrupted");
            }

            // Cleared before unregistering so a broadcast arriving in between finds null and
            // releases nothing.
            scoDoneSemaphore = null;
            unregisterReceiver(scoReceiver);

            speakUtterance(ttsPhrase, params, "wootSpeech");

            // Reached only after speakUtterance returns, so SCO stays up for the whole utterance.
            audioMgr.setBluetoothScoOn(false);
            audioMgr.stopBluetoothSco();
        }
        else {
            params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_MUSIC);

            speakUtterance(ttsPhrase, params, "wootSpeech");
        }
    }

    /**
     * Blocks the caller until the utterance finishes, errors, is stopped or 180 seconds pass,
     * holding transient audio focus on the stream named in params the whole time.
     */
    private void speakUtterance(String ttsPhrase, Bundle params, String utteranceId)
    {
        // Same pattern as the SCO wait: taken here so the second acquire blocks until onDone,
        // onError or stopSpeaking releases it.
        // Kept in a local too: releaseUtterance may null the field before the wait below.
        Semaphore utteranceDone = new Semaphore(1);
        utteranceDoneSemaphore = utteranceDone;

        try {
            utteranceDone.acquire();
        } catch (InterruptedException e) {
            AppLog.log("utteranceCompletedSem - failed to aqcuire " + e);
            utteranceDoneSemaphore = null;
            return;
        }

        // Focus is asked for on the same stream the speech uses; a refusal is ignored and speech
        // still goes ahead.
        AudioFocusHelper audioFocusHelper = new AudioFocusHelper(getApplicationContext(), params.getInt(TextToSpeech.Engine.KEY_PARAM_STREAM));
        audioFocusHelper.requestFocus();

        // QUEUE_ADD keeps anything already queued; the listener ignores the utterance id, so any
        // utterance's completion releases the wait.
        tts.speak(ttsPhrase, TextToSpeech.QUEUE_ADD, params, utteranceId);

        boolean waitComplete = false;

        try {
            waitComplete = utteranceDone.tryAcquire(180, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            AppLog.log("utterenceCompletedSem interrupted " + e);
        }

        if (!waitComplete)
            AppLog.log("utterance acquire timed out");

        // Clears the field; if onDone already released and cleared it, this does nothing.
        releaseUtterance();

        // Focus is given up only after the wait, so other audio stays ducked or paused until
        // speech ends.
        audioFocusHelper.abandonFocus();
    }

    @Override
    public void onCreate() {
        holdWakeLock(this, true);

        super.onCreate();

        // TODO work on logic of semaphore and maybe this service
        initDoneSemaphore = new Semaphore(1);

        try {
            // Taking the permit here makes onHandleIntent block until onInit gives it back.
            initDoneSemaphore.acquire();
        } catch (InterruptedException e) {
            AppLog.log("mInitDoneSem: couldn't acquire?");
        }

        utteranceDoneSemaphore = null;

        audioMgr = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // The engine reports readiness later through onInit on this service.
        tts = new TextToSpeech(this, this);

        // TODO maybe join together this one and speechDisabled...
        IntentFilter ringerFilter = new IntentFilter();
        ringerFilter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
        ringerReceiver = new RingerModeReceiver();
        registerReceiver(ringerReceiver, ringerFilter);

        IntentFilter speechDisabledFilter = new IntentFilter();
        speechDisabledFilter.addAction(getString(R.string.speechDisabledAction));
        speechDisabledReceiver = new SpeechDisabledReceiver();
        registerReceiver(speechDisabledReceiver, speechDisabledFilter);

        // only using the listener for marshmallow and later; older versions poll the call state
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            AppLog.log("Telephony listening for call state");
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            phoneCallListener = new PhoneCallListener();
            telephonyManager.listen(phoneCallListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
        else {
            final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

            phoneStateTimer = new Timer();
            // Polls every second from the start on the timer thread and stops speech whenever a
            // call is ringing or active.
            phoneStateTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    AppLog.log("phoneStateTimer");
                    if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE)
                        stopSpeaking();
                }
            }, 0, 1000);
        }
    }

    @Override
    public void onDestroy() {
        // Only one of phoneCallListener and phoneStateTimer is ever set, depending on the API
        // level, so each teardown step checks for null.
        if (tts != null) {
            tts.shutdown();
            tts = null;
        }
        if (ringerReceiver != null) {
            unregisterReceiver(ringerReceiver);
            ringerReceiver = null;
        }
        if (speechDisabledReceiver != null) {
            unregisterReceiver(speechDisabledReceiver);
            speechDisabledReceiver = null;
        }
        if (phoneCallListener != null) {
            ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneCallListener, PhoneStateListener.LISTEN_NONE);
            phoneCallListener = null;
        }
        if (phoneStateTimer != null) {
            phoneStateTimer.cancel();
            phoneStateTimer = null;
        }
        // these will be created in onCreate subsequently
        initDoneSemaphore = null;

        // The wake lock is released last, after every source of speech has been stopped.
        holdWakeLock(this, false);

        super.onDestroy();
    }

    @Override
    public void onInit(int status) {
        // On failure the engine is dropped so onHandleIntent returns without speaking.
        if (status != TextToSpeech.SUCCESS) {
            tts = null;
        }
        else {
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceKey) {
                }

                @Override
                public void onDone(String utteranceKey) {
                    AppLog.log("utterance DONE");
                    releaseUtterance();
                }

                @Override
                public void onError(String utteranceKey) {
                    AppLog.log("utterance ERROR");
                    releaseUtterance();
                }
            });
        }
        // Released on success and failure alike so a waiting onHandleIntent always wakes.
        initDoneSemaphore.release();
    }

    /**
     * Called from the worker, the engine's callback thread, receivers and the poll timer; reading
     * the field once into a local means a second caller sees null instead of releasing twice.
     */
    private void releaseUtterance() {
        Semaphore utteranceDone = utteranceDoneSemaphore;
        if (utteranceDone != null) {
            utteranceDone.release();
            utteranceDoneSemaphore = null;
        }
    }

    private void stopSpeaking()
    {
        // Does nothing unless the engine is speaking; stop and release together make a blocked
        // speakUtterance return at once.
        if (tts != null && tts.isSpeaking()) {
            AppLog.log("stopSpeaking");
            tts.stop();
            releaseUtterance();
        }
    }

    /**
     * Holds transient focus on one stream for the length of a single utterance; focus changes from
     * other apps are ignored.
     */
    private class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener
    {
        Context context;
        AudioManager audioManager;
        int streamType;

        AudioFocusHelper(Context context, int streamType) {
            this.context = context;
            this.streamType = streamType;
            audioManager = (AudioManager) context
                    .getSystemService(Context.AUDIO_SERVICE);
        }
        boolean requestFocus() {
            return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
                    audioManager.requestAudioFocus(this, streamType,
                            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
        boolean abandonFocus() {
            return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
                    audioManager.abandonAudioFocus(this);
        }
        @Override
        public void onAudioFocusChange(int focusChange) {
        }
    }

    public class ScoStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as 0, which never matches the connected state.
            int audioState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, 0);

            if (audioState == AudioManager.SCO_AUDIO_STATE_CONNECTED && scoDoneSemaphore != null) {
                scoDoneSemaphore.release();
            }
        }
    }

    public class RingerModeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            AudioManager audioMgr = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
            // Speech stops on any change to vibrate or silent, even where the headset preference
            // would allow it.
            if (audioMgr.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
                stopSpeaking();
            }
        }
    }

    // TODO: would rather put this all in a utility class somewhere
    private class PhoneCallListener extends PhoneStateListener {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Returning to idle does not resume stopped speech.
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                case TelephonyManager.CALL_STATE_RINGING:
                    AppLog.log("PhoneStateListener " + state);
                    stopSpeaking();
                    break;
            }
        }
    };

    public class SpeechDisabledReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Fired by the app's own speech-disabled action.
            AppLog.log("speech disabled...stopping");
            stopSpeaking();
        }
    }
}

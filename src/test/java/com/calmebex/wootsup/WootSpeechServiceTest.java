/*
 * Exercises WootSpeechService under Robolectric, using a TextToSpeech shadow that reports an
 * utterance as in progress from speak until stop. Each test starts the service with phrase and
 * delay extras through speak and may fire the engine's init callback. The service's onHandleIntent
 * runs on a separate worker thread, because it waits for the engine and for the utterance while
 * the test thread drives callbacks. spoken polls until text appears or the worker ends; finish
 * keeps idling the main looper so broadcasts and callbacks reach the service until the worker
 * exits. The tests cover the chosen stream, audio focus, Bluetooth SCO and the wake lock, and what
 * keeps or stops speech: calls, ringer mode, and the disable broadcast.
 */
package com.calmebex.wootsup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * SpeakingTextToSpeech applies to every test; a test may swap in QuickTextToSpeech through its own
 * Config.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WootSpeechServiceTest.SpeakingTextToSpeech.class)
public class WootSpeechServiceTest {
    /**
     * ShadowTextToSpeech has no isSpeaking (the real one answers false without an engine): here
     * an utterance counts as in progress from speak until stop.
     */
    @Implements(TextToSpeech.class)
    public static class SpeakingTextToSpeech extends ShadowTextToSpeech {
        @Implementation
        protected boolean isSpeaking() {
            // false before any speak; true after one, until stop is called.
            return getLastSpokenText() != null && !isStopped();
        }
    }

    /** An engine that reports the utterance done before speak returns. */
    @Implements(TextToSpeech.class)
    public static class QuickTextToSpeech extends SpeakingTextToSpeech {
        @Implementation
        protected int speak(CharSequence text, int queueMode, Bundle params, String utteranceId) {
            int result = super.speak(text, queueMode, params, utteranceId);
            // Calls onDone inside speak, so the done callback arrives before the worker starts
            // waiting; this needs the service to have set its progress listener before speaking.
            getUtteranceProgressListener().onDone(utteranceId);
            return result;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    /**
     * Holds every controller started, since one test starts three services; controller, tts and
     * worker refer only to the latest start.
     */
    private final List<ServiceController<WootSpeechService>> started = new ArrayList<>();
    private ServiceController<WootSpeechService> controller;
    private ShadowTextToSpeech tts;
    private Thread worker;

    @Before
    public void freshWakeLock() throws Exception {
        AppStart.acceptEula();
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // The app keeps its wake lock in a static, which outlives a Robolectric test.
        Field lock = WootSpeechService.class.getDeclaredField("wakeLock");
        lock.setAccessible(true);
        // With the field nulled, no lock held over from an earlier test can affect this one.
        lock.set(null, null);
    }

    @After
    public void stopServices() {
        // each service holds the shared wake lock once until it stops
        for (ServiceController<WootSpeechService> service : started) {
            service.destroy();
        }
    }

    /**
     * Runs what is queued on the main looper, which is where sent broadcasts and posted callbacks
     * are delivered.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts the service with the intent WootService sends and runs its worker on one intent;
     * initStatus is what the engine reports (null: not yet).
     */
    private void speak(String phrase, int delay, Integer initStatus) {
        Intent intent = new Intent(app, WootSpeechService.class)
                .putExtra(app.getString(R.string.speechPhraseKey), phrase)
                .putExtra(app.getString(R.string.speechDelayKey), delay);
        // Only create runs here; the worker calls onHandleIntent directly instead of going through
        // a start command.
        controller = Robolectric.buildService(WootSpeechService.class, intent).create();
        started.add(controller);
        // The last instance is the one the service made during create.
        tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // With null, the engine stays uninitialized so the test can report the init status later.
        if (initStatus != null) {
            tts.getOnInitListener().onInit(initStatus);
        }
        worker = new Thread(() -> controller.get().onHandleIntent(intent));
        worker.start();
    }

    /** Waits for the worker to speak or give up; returns what it spoke. */
    private String spoken() throws InterruptedException {
        // At most 300 waits of 10 ms, about 3 s; returns null if the worker ended or time ran out
        // without speaking.
        for (int i = 0; i < 300 && worker.isAlive() && tts.getLastSpokenText() == null; i++) {
            Thread.sleep(10);
        }
        return tts.getLastSpokenText();
    }

    /** Delivers the engine's utterance callbacks and waits for the worker to finish. */
    private void finish() throws InterruptedException {
        // Up to 500 rounds of idling plus a 10 ms join, about 5 s; idling each round is what
        // delivers the callbacks the waiting worker needs.
        for (int i = 0; i < 500 && worker.isAlive(); i++) {
            idle();
            worker.join(10);
        }
        assertFalse(worker.isAlive());
    }

    private void setCallState(int state) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
    }

    private void speakThroughDevice() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.speechThroughDeviceKey), true).commit();
    }

    @Test
    public void speaksOnceReadyAfterTheDelayOnMusicWithFocusForTheUtterance() throws Exception {
        long start = System.currentTimeMillis();
        // With a 200 ms delay and no init yet, 400 ms later nothing may have been spoken.
        speak("Woot has a new offer", 200, null);
        Thread.sleep(400);
        assertNull(tts.getLastSpokenText()); // the engine is not ready yet

        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Woot has a new offer", spoken());
        // The delay is measured from the start, so speech can come no sooner than 200 ms.
        assertTrue(System.currentTimeMillis() - start >= 200);
        assertEquals(AudioManager.STREAM_MUSIC, ShadowTextToSpeech.getLastParams().getInt(TextToSpeech.Engine.KEY_PARAM_STREAM));
        ShadowAudioManager.AudioFocusRequest focus = shadowOf(audio).getLastAudioFocusRequest();
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, focus.durationHint);
        assertEquals(AudioManager.STREAM_MUSIC, focus.streamType);
        // Focus is still held while the utterance plays; it is given up only once the utterance
        // ends.
        assertNull(shadowOf(audio).getLastAbandonedAudioFocusListener());

        finish();
        // The same listener that requested focus is the one abandoned.
        assertSame(focus.listener, shadowOf(audio).getLastAbandonedAudioFocusListener());
        assertEquals(1, tts.getSpokenTextList().size());
    }

    @Test
    @Config(shadows = QuickTextToSpeech.class)
    public void anUtteranceDoneAtOnceEndsTheWait() throws Exception {
        // Even with onDone already delivered, the worker must not keep waiting, and it still gives
        // up focus.
        speak("Woot has a new offer", 0, TextToSpeech.SUCCESS);
        assertEquals("Woot has a new offer", spoken());
        finish();
        assertNotNull(shadowOf(audio).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void speaksOnADeviceWithoutBluetooth() throws Exception {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        speak("Woot has a new offer", 0, TextToSpeech.SUCCESS);
        assertEquals("Woot has a new offer", spoken());
        finish();
    }

    @Test
    public void aFailedEngineSpeaksNothing() throws Exception {
        // An ERROR init leaves nothing spoken, yet the worker still ends.
        speak("Woot has a new offer", 0, TextToSpeech.ERROR);
        assertNull(spoken());
        finish();
    }

    @Test
    public void keepsSilentDuringACall() throws Exception {
        // With a call off hook the phrase is dropped.
        setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        speak("Woot has a new offer", 0, TextToSpeech.SUCCESS);
        assertNull(spoken());
        finish();
    }

    @Test
    public void withTheRingerSilencedSpeaksOnlyThroughAConnectedHeadset() throws Exception {
        // Three runs with the ringer on vibrate: headset but setting off, setting on but no
        // headset, then A2DP on; only the last speaks.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        audio.setWiredHeadsetOn(true);
        speak("Woot has a new offer", 0, TextToSpeech.SUCCESS);
        assertNull(spoken()); // "speak through a headset" is off
        finish();

        speakThroughDevice();
        audio.setWiredHeadsetOn(false);
        speak("Woot has a new offer", 0, TextToSpeech.SUCCESS);
        assertNull(spoken()); // no headset connected
        finish();

        audio.setBluetoothA2dpOn(true);
        speak("Woot has a new offer", 0, TextToSpeech.SUCCESS);
        assertEquals("Woot has a new offer", spoken());
        assertEquals(AudioManager.STREAM_MUSIC, ShadowTextToSpeech.getLastParams().getInt(TextToSpeech.Engine.KEY_PARAM_STREAM));
        finish();
    }

    @Test
    public void aBluetoothHeadsetSpeaksOverSco() throws Exception {
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        speakThroughDevice();
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Connecting the headset profile makes the service route speech over Bluetooth SCO.
        shadowOf(adapter).setProfileConnectionState(BluetoothHeadset.HEADSET, BluetoothProfile.STATE_CONNECTED);

        speak("Woot has a new offer", 0, TextToSpeech.SUCCESS);
        // Waits up to about 3 s for the worker to turn SCO on before reporting the link as up.
        for (int i = 0; i < 300 && !audio.isBluetoothScoOn(); i++) {
            Thread.sleep(10);
        }
        // Speech starts only after this connected-state broadcast is delivered by idling.
        app.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
        idle();

        assertEquals("Woot has a new offer", spoken());
        // Over SCO the utterance uses the voice-call stream instead of music, and SCO is turned
        // off again afterwards.
        assertEquals(AudioManager.STREAM_VOICE_CALL, ShadowTextToSpeech.getLastParams().getInt(TextToSpeech.Engine.KEY_PARAM_STREAM));
        finish();
        assertFalse(audio.isBluetoothScoOn());
    }

    @Test
    public void disablingSpeechStopsItAndTheWakeLockIsReleasedWhenTheServiceStops() throws Exception {
        speak("Woot has a new offer", 0, TextToSpeech.SUCCESS);
        // The latest lock is the service's; it stays held for the life of the service.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        assertEquals("Woot has a new offer", spoken());

        // The disable broadcast stops the utterance and lets the worker end.
        app.sendBroadcast(new Intent(app.getString(R.string.speechDisabledAction)));
        finish();
        assertTrue(tts.isStopped());

        // Removed from started so the After method does not destroy it a second time; destroying
        // it frees the lock and shuts the engine down.
        started.remove(controller);
        controller.destroy();
        assertFalse(lock.isHeld());
        assertTrue(tts.isShutdown());
    }

    @Test
    public void leavingNormalRingerModeStopsSpeech() throws Exception {
        speak("Woot has a new offer", 0, TextToSpeech.SUCCESS);
        spoken();
        // The ringer change alone is not enough: the service reacts once the ringer-mode broadcast
        // arrives.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        app.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
        finish();
        assertTrue(tts.isStopped());
    }

    @Test
    public void anIncomingCallStopsSpeech() throws Exception {
        speak("Woot has a new offer", 0, TextToSpeech.SUCCESS);
        spoken();
        // Only the call state is changed, with no broadcast sent; delivery happens while finish
        // idles the looper.
        setCallState(TelephonyManager.CALL_STATE_RINGING);
        finish();
        assertTrue(tts.isStopped());
    }
}

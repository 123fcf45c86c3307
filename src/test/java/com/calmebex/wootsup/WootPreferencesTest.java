package com.calmebex.wootsup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.SearchRecentSuggestions;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.preference.SwitchPreference;
import android.speech.tts.TextToSpeech;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WootPreferencesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private WootPreferences activity;

    @Before
    public void open() {
        WootsUp main = AppStart.acceptEula().get();
        shadowOf(main).clickMenuItem(R.id.menuSettings);
        activity = Robolectric.buildActivity(WootPreferences.class, shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(app).clearStartedServices();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private Preference pref(int keyId) {
        return activity.findPreference(app.getString(keyId));
    }

    private void click(Preference preference) {
        preference.performClick(activity.getPreferenceScreen());
        idle();
    }

    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    private List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /** Replies to the activity the screen last started for a result. */
    private Intent reply(String expectedAction, int resultCode) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(expectedAction, started.intent.getAction());
        shadowOf(activity).receiveResult(started.intent, resultCode, new Intent());
        idle();
        return started.intent;
    }

    @Test
    public void siteSwitchEnablesItsNotifyChoicesAndBroadcastsWidgetUpdate() {
        for (WootSiteData wsd : WootSiteData.getSiteData(app)) {
            assertTrue(activity.findPreference(wsd.site + "_enable") instanceof SwitchPreference);
        }
        SwitchPreference woot = (SwitchPreference) activity.findPreference("woot_enable");
        Preference notify = activity.findPreference("woot_notifySet");
        assertEquals("Woot!, Woot+!", notify.getSummary().toString());
        assertEquals("Shirt!", activity.findPreference("shirt_notifySet").getSummary().toString());
        // A second visit reads the notify set that the first one stored.
        assertEquals("Woot!, Woot+!", Robolectric.buildActivity(WootPreferences.class).setup().get().findPreference("woot_notifySet").getSummary().toString());
        assertTrue(notify.isEnabled());
        assertFalse(broadcasts().contains(app.getString(R.string.wootWidgetUpdateIntent)));

        click(woot);

        assertFalse(prefs().getBoolean("woot_enable", true));
        assertFalse(notify.isEnabled());
        assertTrue(broadcasts().contains(app.getString(R.string.wootWidgetUpdateIntent)));
    }

    @Test
    public void clearingEveryNotifyChoiceShowsNoneAndBroadcasts() {
        Preference notify = activity.findPreference("electronics_notifySet");
        click(notify);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        dialog.clickOnItem(0);
        dialog.clickOnItem(1);
        press(DialogInterface.BUTTON_POSITIVE);

        assertTrue(prefs().getStringSet("electronics_notifySet", null).isEmpty());
        assertEquals("none", notify.getSummary().toString());
        assertTrue(broadcasts().contains(app.getString(R.string.wootWidgetUpdateIntent)));
    }

    private AlertDialog openReorderDialog() {
        PreferenceGroup sites = (PreferenceGroup) activity.findPreference("sitesScreen");
        PreferenceGroup other = (PreferenceGroup) sites.getPreference(sites.getPreferenceCount() - 1);
        Preference reorder = other.getPreference(0);
        assertEquals(app.getString(R.string.reorderSites), reorder.getTitle().toString());
        click(reorder);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String[] names(AlertDialog dialog) {
        return ((ReorderAdapter) ((RecyclerView) dialog.findViewById(R.id.reorderList)).getAdapter()).getNames();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    @Test
    public void draggingARowByItsHandleReordersAndOkSavesTheOrder() {
        AlertDialog dialog = openReorderDialog();
        RecyclerView list = (RecyclerView) dialog.findViewById(R.id.reorderList);
        layout(list);
        assertEquals(WootSiteData.getSiteData(app).length, list.getChildCount());
        assertEquals("Woot!", ((TextView) list.getChildAt(0).findViewById(R.id.reorderName)).getText().toString());

        // drag the first row down past the second by its handle
        View first = list.getChildAt(0);
        View handle = first.findViewById(R.id.reorderHandle);
        float x = handle.getLeft() + handle.getWidth() / 2f;
        float y = first.getTop() + first.getHeight() / 2f;
        float step = first.getHeight() * 1.5f;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 4; i++) {
            touch(list, MotionEvent.ACTION_MOVE, x, y + step * i / 4);
            layout(list);
        }
        touch(list, MotionEvent.ACTION_UP, x, y + step);

        String[] dragged = {"electronics", "woot", "computers", "home", "sport", "tools", "shirt"};
        assertArrayEquals(dragged, names(dialog));

        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("electronics,woot,computers,home,sport,tools,shirt",
                prefs().getString(app.getString(R.string.siteOrder), null));
        assertEquals("electronics", WootSiteData.getSiteData(app)[0].site);
        assertTrue(broadcasts().contains(app.getString(R.string.wootItemIntent)));
    }

    @Test
    public void reorderCancelKeepsTheOrderAndRestoreDefaultClearsIt() {
        WootSiteData.setSiteOrder(app, new String[] {"home", "woot"});
        String[] current = names(openReorderDialog());
        assertEquals("home", current[0]);
        assertEquals("woot", current[1]);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("home,woot", prefs().getString(app.getString(R.string.siteOrder), null));

        openReorderDialog();
        press(DialogInterface.BUTTON_NEUTRAL);
        // the main screen, reloading on the broadcast, stores the default order again
        assertEquals("woot", WootSiteData.getSiteData(app)[0].site);
    }

    /** Picks a sound in the system picker the RingtonePreference opens; null = silence. */
    private void pickSound(RingtonePreference sound, Uri uri) {
        click(sound);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, uri));
        idle();
    }

    @Test
    public void soundsShowTheChosenTitleAndVibrationsPlayTheirPattern() {
        RingtonePreference sound = (RingtonePreference) pref(R.string.wootoffSound);
        Uri chime = Uri.parse("file:///system/media/audio/notifications/Chime.ogg");
        // Robolectric's MediaPlayer opens only the sources it is told about
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, chime), new ShadowMediaPlayer.MediaInfo());
        pickSound(sound, chime);
        assertEquals("Chime.ogg", sound.getSummary().toString());
        assertEquals(chime.toString(), prefs().getString(app.getString(R.string.wootoffSound), null));

        pickSound(sound, null);
        assertEquals("none", sound.getSummary().toString());
        assertEquals("", prefs().getString(app.getString(R.string.wootoffSound), null));

        Preference vibration = pref(R.string.wootoffVibrate);
        assertEquals(app.getString(R.string.vibrate2), vibration.getSummary().toString());
        click(vibration);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        idle();
        assertEquals(app.getString(R.string.vibrateShave), vibration.getSummary().toString());
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertArrayEquals(WootService.vibrateShavePattern, shadowOf(vibrator).getPattern());
        assertEquals(-1, shadowOf(vibrator).getRepeat());
    }

    @Test
    public void noVibrationWithoutAVibrator() {
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        shadowOf(vibrator).setHasVibrator(false);
        Preference vibration = pref(R.string.notificationVibrate);
        click(vibration);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        idle();
        assertEquals(app.getString(R.string.vibrate5), vibration.getSummary().toString());
        assertNull(shadowOf(vibrator).getPattern());
    }

    @Test
    public void speechChecksVoiceDataTestsAndOpensSystemSettings() {
        reply(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);
        assertEquals(app.getString(R.string.enableSpeechIsGo), pref(R.string.enableSpeechKey).getSummary());
        assertTrue(pref(R.string.speechTestKey).isEnabled());

        click(pref(R.string.speechTestKey));
        Intent speech = shadowOf(app).getNextStartedService();
        assertEquals(WootSpeechService.class.getName(), speech.getComponent().getClassName());
        assertEquals(app.getString(R.string.speechTestPhrase), speech.getStringExtra(app.getString(R.string.speechPhraseKey)));

        click(pref(R.string.systemVoiceSettingsKey));
        assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void enablingSpeechWithoutVoiceDataOffersTheInstallerAndUnticks() {
        reply(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);
        CheckBoxPreference enable = (CheckBoxPreference) pref(R.string.enableSpeechKey);
        click(enable);
        assertTrue(prefs().getBoolean(app.getString(R.string.enableSpeechKey), false));

        reply(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL);
        reply(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, Activity.RESULT_CANCELED);
        reply(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL);

        assertFalse(enable.isChecked());
        assertFalse(prefs().getBoolean(app.getString(R.string.enableSpeechKey), true));
        assertEquals(app.getString(R.string.voiceDataMissing), enable.getSummary());
        assertFalse(pref(R.string.speechTestKey).isEnabled());
        assertTrue(broadcasts().contains(app.getString(R.string.speechDisabledAction)));
    }

    @Test
    public void sortSummaryFollowsTheChoiceAndMatchListIsEditedHere() {
        Preference sort = pref(R.string.sortType);
        assertEquals("Sort by start date", sort.getSummary().toString());
        click(sort);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        idle();
        assertEquals("Sort by title", sort.getSummary().toString());
        assertEquals("title", prefs().getString(app.getString(R.string.sortType), null));

        EditTextPreference matches = (EditTextPreference) pref(R.string.productMatchListKey);
        click(matches);
        matches.getEditText().setText("tv\nheadphones");
        press(DialogInterface.BUTTON_POSITIVE);
        assertArrayEquals(new String[] {"tv", "headphones"}, WootUtils.getProductMatchList(app));
    }

    @Test
    public void clearSearchHistoryEmptiesRecentQueries() throws Exception {
        new SearchRecentSuggestions(app, OffersSearchSuggestionProvider.AUTHORITY,
                OffersSearchSuggestionProvider.MODE).saveRecentQuery("headphones", null);
        Uri uri = Uri.parse("content://" + OffersSearchSuggestionProvider.AUTHORITY + "/suggestions");
        for (int i = 0; i < 100 && count(uri) == 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(1, count(uri));

        click(pref(R.string.clearSearchHistoryKey));

        assertEquals(0, count(uri));
        assertEquals("Search history cleared.", ShadowToast.getTextOfLatestToast());
    }

    private int count(Uri uri) {
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }
}

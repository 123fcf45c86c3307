/*
 * Builds the settings screen from a preferences XML resource, then adds entries at runtime and
 * keeps their summaries in step with stored values. Per-site enable switches and notification
 * choices are generated from the site data, and each site's notification choice is greyed out
 * through its switch. Text-to-speech availability is checked through a chain of activity results:
 * request 0 may start an install (2), which rechecks with request 1, and request 1 updates the
 * screen. The shared-preference listener is registered only between onResume and onPause, and
 * changes to speech or site keys are broadcast as intents. The site reorder dialog and onBind
 * share the drag helper field.
 */
package com.calmebex.wootsup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.preference.SwitchPreference;
import android.provider.SearchRecentSuggestions;
import android.speech.tts.TextToSpeech;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import logging.debug.AppLog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class WootPreferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener, ViewHolderListener {
    /**
     * Recreated on every onCreate and handed to setResult when speech is switched on; nothing in
     * this class puts extras into it.
     */
    private static Intent resultIntent;
    /**
     * Assigned only when the reorder dialog is built, and replaced each time it opens, so drags
     * always go to the list in the dialog most recently shown.
     */
    private ItemTouchHelper itemTouchHelper;

    @Override
    public void onBind(RecyclerView.ViewHolder viewHolder) {
        // The reorder adapter gets this activity as its listener, so a row asking to be dragged is
        // passed here and the attached helper starts a manual drag of it.
        itemTouchHelper.startDrag(viewHolder);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resultIntent = new Intent();
        // Must run before the setup calls below, because they look up preferences by key and would
        // get null from findPreference otherwise.
        addPreferencesFromResource(R.xml.preferences);

        setupSiteOptions(this);
        setupNotificationOptions(this);
        setupSpeechOptions(this);
        setupSortType(this);

        setupSearchHistory(this);
    }

    private void setupSearchHistory(final Context context) {
        // The authority string and query mode given to SearchRecentSuggestions must match the
        // suggestion provider's setup, or clearHistory would clear a different store.
        findPreference(getString(R.string.clearSearchHistoryKey)).setOnPreferenceClickListener(preference -> {
            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(context,
                    "com.calmebex.wootsup.OffersSearchSuggestionProvider", OffersSearchSuggestionProvider.DATABASE_MODE_QUERIES);
            suggestions.clearHistory();

            Toast.makeText(context, "Search history cleared.", Toast.LENGTH_SHORT).show();
            return true;
        });
    }

    private void setupSortType(Context context) {
        Preference sortType = findPreference(getString(R.string.sortType));
        // Only this lookup is guarded; the other setup methods assume their keys exist in the XML.
        if (sortType == null)
            return;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // With nothing stored yet, the summary shows the start-date label as the current sort.
        updateSortSummary(sortType, prefs.getString(sortType.getKey(), getString(R.string.startDate)));

        // The listener runs before the new value is saved, so the summary is built from the
        // incoming value; returning true lets it be stored.
        sortType.setOnPreferenceChangeListener((preference, val) -> {
            updateSortSummary(preference, (String) val);
            return true;
        });
    }

    private void setupSpeechOptions(final Context context) {
        findPreference(getString(R.string.systemVoiceSettingsKey)).setOnPreferenceClickListener(preference -> {
            Intent intent = new Intent();
            // Opens the system text-to-speech settings by action name; no check is made that an
            // activity handles it.
            intent.setAction("com.android.settings.TTS_SETTINGS");
            startActivity(intent);
            return true;
        });

        findPreference(getString(R.string.speechTestKey)).setOnPreferenceClickListener(preference -> {
            // The test phrase travels as an extra under the phrase key, which the speech service
            // reads to know what to say.
            Intent srvIntent = new Intent(context, WootSpeechService.class);
            srvIntent.putExtra(getString(R.string.speechPhraseKey), getString(R.string.speechTestPhrase));
            context.startService(srvIntent);
            return true;
        });

        Intent checkIntent = new Intent();
        checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
        // Request code 1 means onActivityResult only updates the speech summary and test button;
        // it never starts an install.
        startActivityForResult(checkIntent, 1);
    }

    private void setupNotificationOptions(Context context) {
        setupSoundOptions(context);

        // Each vibration list shares this activity's onPreferenceChange, and its summary starts as
        // the stored value itself, not the entry label.
        int[] ids = {R.string.notificationVibrate, R.string.wootoffVibrate, R.string.productMatchVibrate};
        for (int id : ids) {
            ListPreference vibration = (ListPreference)findPreference(getString(id));
            vibration.setOnPreferenceChangeListener(this);
            vibration.setSummary(vibration.getValue());
        }

        // style the category titles in the notification options
        PreferenceScreen root = (PreferenceScreen) findPreference("soundsScreen");
        // Only direct children of the sounds screen are examined, so categories nested deeper keep
        // their normal style.
        int numPrefs =  root.getPreferenceCount();
        for (int i = 0 ; i < numPrefs ; i++) {
            Preference pref = root.getPreference(i);
            if (pref instanceof PreferenceCategory) {
                if(pref.getTitle() != null) {
                    SpannableString title = new SpannableString(pref.getTitle());
                    title.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), 0);
                    title.setSpan(new RelativeSizeSpan(1.2f), 0, title.length(), 0);
                    title.setSpan(new ForegroundColorSpan(Color.BLACK), 0, title.length(), 0);
                    title.setSpan(new TypefaceSpan("sans-serif"), 0, title.length(), 0);
                    pref.setTitle(title);
                }
            }
        }
    }

    /**
     * Called from onCreate and again from onResume, so ringtone summaries are refreshed after
     * returning from the ringtone picker.
     */
    private void setupSoundOptions(Context context) {
        // Sound preferences
        int ids[] = {R.string.notificationSound, R.string.wootoffSound, R.string.productMatchSound};
        for (int id : ids) {
            String key = getString(id);

            // The summary is set before the listener so the first display reflects the stored
            // value rather than the XML default.
            updateRingtoneSummary(context, key);

            Preference sound = findPreference(key);
            sound.setOnPreferenceChangeListener(this);
        }
    }

    private void setupSiteOptions(PreferenceActivity activity) {
        PreferenceScreen root = (PreferenceScreen) findPreference("sitesScreen");

        PreferenceCategory sitesCat = new PreferenceCategory(activity);
        sitesCat.setTitle(R.string.sitesNotificationCat);
        root.addPreference(sitesCat);

        Map<String,Preference[]> dependents = new HashMap<>();
        for (WootSiteData wsd : WootSiteData.getSiteData(activity)) {
            // whitespace/divider before site
            Preference blankSpacePref = new Preference(activity);
            blankSpacePref.setLayoutResource(R.layout.prefdivider);

            // site enable
            SwitchPreference sitePref = new SwitchPreference(activity);

            SpannableString boldDisplayName = new SpannableString(wsd.getDisplayName() + "!");
            boldDisplayName.setSpan(new StyleSpan(Typeface.BOLD), 0, boldDisplayName.length(), 0);
            sitePref.setTitle(boldDisplayName);
            // The same key names the switch's stored value and is the dependency key for this
            // site's notification choice.
            String siteKey = wsd.getBaseName() + getString(R.string.siteEnableKeySuffix);
            sitePref.setKey(siteKey);
            sitePref.setDefaultValue(true);
            // With false, dependents are disabled while the switch is off and enabled while it is
            // on.
            sitePref.setDisableDependentsState(false);

            // notifications
            NotifyPreference notifyPref = new NotifyPreference(activity, wsd);
            // A site with a plus URL gets a second choice: for display name "X", the entries are
            // "X!" and "X+!", with values baseName plus the site suffix and baseName plus the plus
            // suffix.
            boolean hasPlus = wsd.plusurl != null;

            String[] entries = new String[(hasPlus ? 2 : 1)];
            String[] values = new String[entries.length];

            entries[0] = wsd.getDisplayName() + "!";
            values[0] = wsd.getBaseName() + getString(R.string.siteNotifySuffix);

            if (hasPlus) {
                entries[1] = wsd.getDisplayName() + "+!";
                values[1] = wsd.getBaseName() + getString(R.string.plusNotifySuffix);
            }

            notifyPref.setEntries(entries);
            notifyPref.setEntryValues(values);
            notifyPref.setTitle(R.string.receiveNotifications);
            notifyPref.setDialogTitle(WootUtils.applyFont(this, getString(R.string.receiveNotifications)));
            notifyPref.setKey(wsd.getBaseName() + getString(R.string.notifySet));
            // The default stored set holds every value, so a fresh install notifies for each
            // variant the site offers.
            notifyPref.setDefaultValue(new HashSet<>(Arrays.asList(values)));

            sitesCat.addPreference(blankSpacePref);
            sitesCat.addPreference(sitePref);
            sitesCat.addPreference(notifyPref);

            // Recorded rather than applied here; the map is keyed by the switch key so the loop at
            // the end can link them.
            dependents.put(siteKey, new Preference[] {notifyPref});
        }

        PreferenceCategory otherCat = new PreferenceCategory(activity);
        otherCat.setTitle(R.string.otherSettingsCat);
        root.addPreference(otherCat);

        Preference reorderSites = new Preference(activity);
        reorderSites.setTitle(R.string.reorderSites);
        otherCat.addPreference(reorderSites);
        reorderSites.setOnPreferenceClickListener(preference -> {
            // Site data is read again on each click, so the dialog lists the order currently
            // saved.
            WootSiteData[] wsd = WootSiteData.getSiteData(activity);

            String[] sites = new String[wsd.length];
            for (int i = 0 ; i < sites.length ; i++) {
                sites[i] = wsd[i].site;
            }

            // Passing this activity lets rows call back into onBind to start drags.
            ReorderAdapter adapter = new ReorderAdapter(sites, this);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert);
            builder.setTitle(WootUtils.applyFont(this, getString(R.string.reorderSites)));
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                // Saves the order as left in the adapter and broadcasts the item intent so
                // listeners can redraw with the new order.
                WootSiteData.setSiteOrder(activity, adapter.getNames());
                activity.sendBroadcast(new Intent(getString(R.string.wootItemIntent)));
            });

            // Cancel does nothing, so any drags made in the dialog are discarded.
            builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {

            });

            builder.setNeutralButton(R.string.restoreDefault, (dialog, which) -> {
                // A null order restores the default ordering, followed by the same refresh
                // broadcast.
                WootSiteData.setSiteOrder(activity, null);
                activity.sendBroadcast(new Intent(getString(R.string.wootItemIntent)));
            });

            LayoutInflater inflater = activity.getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.reorderdialog, null);

            RecyclerView recyclerView = (RecyclerView) dialogView.findViewById(R.id.reorderList);
            LinearLayoutManager llm = new LinearLayoutManager(activity);
            recyclerView.setLayoutManager(llm);
            recyclerView.setHasFixedSize(true);
            recyclerView.addItemDecoration(new DividerItemDecoration(dialogView.getContext(), llm.getOrientation()));
            recyclerView.setAdapter(adapter);

            ReorderCallback callback = new ReorderCallback(adapter);
            // The callback moves items inside the adapter; the helper is stored in the field so
            // onBind can start drags on this list.
            itemTouchHelper = new ItemTouchHelper(callback);
            itemTouchHelper.attachToRecyclerView(recyclerView);

            builder.setView(dialogView);
            builder.show();
            return true;
        });

        // dependencies are set once all preferences have been added
        for (String depKey : dependents.keySet()) {
            Preference[] deps = dependents.get(depKey);
            for (Preference dep : deps) {
                // From here on the notification choice is enabled or disabled by its site switch's
                // stored value.
                dep.setDependency(depKey);
            }
        }
    }

    private void updateRingtoneSummary(Context context, String key) {
        // Starts as the "none" label, which stays when no URI, ringtone or title is found.
        String ringtoneTitle = getString(R.string.none);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Null means no sound has ever been chosen, in which case the system default notification
        // sound is described instead.
        String uriString = prefs.getString(key, null);

        Uri uri;
        if (uriString != null) {
            uri = Uri.parse(uriString);
        } else {
            uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }

        if (uri != null) {
            Ringtone ringtone = RingtoneManager.getRingtone(context, uri);
            if (ringtone != null) {
                String name = ringtone.getTitle(context);
                if (name != null) {
                    // For example, a title of "Default ringtone" is shown as "Default
                    // notification".
                    ringtoneTitle = shortenRingtoneTitle(name);
                }
            }
        }

        Preference pref = findPreference(key);
        pref.setSummary(ringtoneTitle);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLog.log("pref onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);

        // Request 0 comes from turning speech on; a failed check launches the system installer as
        // request 2.
        if (requestCode == 0) {
            if (resultCode != TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                // attempt fix
                AppLog.log("speech NOT loaded " + resultCode);
                Intent installIntent = new Intent();
                installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                startActivityForResult(installIntent, 2);
            } else {
                AppLog.log("speech loaded " + resultCode);
            }
        } else if (requestCode == 1) {
            Preference enableSpeech = findPreference(getString(R.string.enableSpeechKey));
            Preference speechTest = findPreference(getString(R.string.speechTestKey));

            // A failed check forces speech off in storage, shows the missing-data summary and
            // disables the test entry.
            if (resultCode != TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                AppLog.log("TTS_CHECK_SETPREF fail");
                enableSpeech.setSummary(R.string.voiceDataMissing);

                SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(this).edit();
                ed.putBoolean(getString(R.string.enableSpeechKey), false);
                // commit writes synchronously, so the stored value is false before the checkbox is
                // touched below.
                ed.commit();

                // Updates the on-screen checkbox only when the preference is a CheckBoxPreference;
                // other types keep showing their old state.
                if (enableSpeech instanceof CheckBoxPreference) {
                    ((CheckBoxPreference) enableSpeech).setChecked(false);
                }

                speechTest.setEnabled(false);
            } else {
                AppLog.log("TTS_CHECK_SETPREF success");
                enableSpeech.setSummary(getString(R.string.enableSpeechIsGo));
                speechTest.setEnabled(true);
            }
        } else if (requestCode == 2) {
            // Check again after install attempt
            Intent checkIntent = new Intent();
            checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
            // The recheck uses request 1, so a second failure only updates the screen and does not
            // start another install.
            startActivityForResult(checkIntent, 1);
        }
    }

    public void onResume() {
        super.onResume();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Registered only while the screen is visible; onPause removes it, so changes made
        // elsewhere in the meantime are not reported here.
        prefs.registerOnSharedPreferenceChangeListener(this);

        setupSoundOptions(this);
    }

    public void onPause() {
        super.onPause();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    private String shortenRingtoneTitle(String str) {
        // Swaps the unknown-ringtone text for the "none" label, and "Default ringtone" for
        // "Default notification" anywhere in the title.
        return str.replace(getString(R.string.ringtoneUnknown), getString(R.string.none))
                .replace("Default ringtone", "Default notification");
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference instanceof RingtonePreference) {
            String val = (String) newValue;
            Ringtone ringtone = RingtoneManager.getRingtone(this, Uri.parse(val));
            // An empty string is the picker's silent choice; it and a URI with no ringtone both
            // show the "none" label.
            if ((ringtone == null) || (val.length() <= 0)) {
                preference.setSummary(getString(R.string.none));
            } else {
                preference.setSummary(shortenRingtoneTitle(ringtone.getTitle(this)));
            }
        } else if (preference instanceof ListPreference) {
            // Shows the raw stored value, matching how the summaries are set in
            // setupNotificationOptions.
            preference.setSummary(((String) newValue));

            // Rebuilt on each change so that only the three vibration keys trigger a preview;
            // other list preferences just get their summary.
            Set<String> vibrationPrefs = new HashSet<String>();
            int ids[] = {R.string.notificationVibrate, R.string.wootoffVibrate, R.string.productMatchVibrate};
            for (int id : ids) {
                vibrationPrefs.add(getString(id));
            }

            if (vibrationPrefs.contains(preference.getKey())) {
                final Vibrator vibrator = (Vibrator)getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null && vibrator.hasVibrator()) {
                    long[] pattern = null;

                    if (newValue.equals(getString(R.string.vibrate1))) {
                        pattern = WootService.vibrate1Pattern;
                    } else if (newValue.equals(getString(R.string.vibrate2))) {
                        pattern = WootService.vibrate2Pattern;
                    } else if (newValue.equals(getString(R.string.vibrate5))) {
                        pattern = WootService.vibrate5Pattern;
                    } else if (newValue.equals(getString(R.string.vibrateShave))) {
                        pattern = WootService.vibrateShavePattern;
                    }

                    if (pattern != null) {
                        // A repeat index of -1 plays the pattern once as a preview; a value
                        // matching none of the four known options plays nothing.
                        vibrator.vibrate(pattern, -1);
                    }
                }
            }
        }
        return true;
    }

    private void updateSortSummary(Preference preference, String sort) {
        // The summary is the sort-by label, a space, then the sort value, e.g. label "Sort by"
        // with value "Price" gives "Sort by Price".
        preference.setSummary(getString(R.string.sortBy) + " " + sort);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        AppLog.log("preference changed " + key);

        if (key.equals(getString(R.string.enableSpeechKey))) {
            // Turning speech on starts a voice-data check as request 0, so a failure can lead on
            // to an install.
            if (sharedPreferences.getBoolean(key, false)) {
                Intent checkIntent = new Intent();
                checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
                startActivityForResult(checkIntent, 0);

                // Marks the activity result OK for whichever activity opened the settings,
                // carrying the shared result intent.
                setResult(RESULT_OK, resultIntent);
            } else {
                // Turning speech off is only announced by broadcast; no check is run.
                sendBroadcast(new Intent(getString(R.string.speechDisabledAction)));
            }
        } else if (key.endsWith(getString(R.string.notifySet)) || key.endsWith(getString(R.string.siteEnableKeySuffix))) {
            // Any change to a site's notification set or enable switch asks the widget to update,
            // matched by key suffix.
            sendBroadcast(new Intent(getString(R.string.wootWidgetUpdateIntent)));
        }
    }
}

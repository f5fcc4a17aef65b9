/*
 * Shows the podcast preference screen and keeps each list preference's summary equal to its chosen
 * entry. The change listener is registered in onResume and removed in onPause, so summaries follow
 * edits only while the fragment is in the foreground. onResume also refreshes the play-mode
 * summary to cover changes made while paused.
 */
package com.mivorio.dev137436.app214243;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
    implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set in onCreatePreferences and dereferenced in onResume, so the XML must hold a
     * ListPreference keyed DEFAULT_PLAY_MODE.
     */
    private ListPreference playModePreference;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Inflate the preference screen and replace the current one with it
        addPreferencesFromResource(R.xml.podcast_preferences);

        // Looked up after the screen is replaced, so it comes from the new screen. onResume relies
        // on this having run.
        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        playModePreference.setSummary(playModePreference.getEntry());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys not on this screen give null, which fails the instanceof test and is ignored, as
        // are preferences of other types.
        final Preference pref = findPreference(key);
        if (pref instanceof ListPreference) {
            final ListPreference listPreference = (ListPreference)pref;
            final CharSequence entry = listPreference.getEntry();
            listPreference.setSummary(entry);
        }
    }
}

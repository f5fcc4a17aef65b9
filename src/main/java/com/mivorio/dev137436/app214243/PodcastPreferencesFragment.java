package com.mivorio.dev137436.app214243;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Play mode settings screen that keeps list preference summaries in step with saved values while
 * it is resumed.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
    implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public final void a() {
        // Must run after super.onCreate, when a_4 is set. Otherwise it throws.
        if (this.a_4 == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }

        // Inflate the preference screen and replace the current one with it
        PreferenceScreen screen = this.a_4.a(d_3, this.a_4.c);
        PreferenceManager manager = this.a_4;
        boolean changed;
        // The old screen gets l() only when a different screen replaces it. The same screen leaves
        // changed false.
        if (screen != manager.c) {
            if (manager.c != null) {
                manager.c.l();
            }
            manager.c = screen;
            changed = true;
        } else {
            changed = false;
        }

        // Schedule binding of the new screen
        if (changed && screen != null) {
            b = true;
            // Message 1 is posted only when c_3 is set and none is already queued, so repeated
            // calls bind once.
            if (c_3 && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }

        // Looked up after manager.c is replaced, so it comes from the new screen. onResume relies
        // on this having run.
        playModePreference = (ListPreference) this.a_4.c.b("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregistered here to match the registration in onResume, so changes are only handled
        // while the screen is resumed.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        playModePreference.a(playModePreference.f().toString());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys with no ListPreference on this screen are ignored.
        final Preference pref = a(key);
        if (pref instanceof ListPreference) {
            final ListPreference listPreference = (ListPreference)pref;
            final CharSequence entry = listPreference.f();
            listPreference.a(entry);
        }
    }
}

/*
 * Shows the settings loaded from the preferences XML with each list, text and multi-select
 * preference's current value as its summary, kept current while the screen is visible.
 * onCreatePreferences fills the version summary, hides the layout choice off tablets, then walks
 * the whole tree once. Between onResume and onPause a listener refreshes the summary of just the
 * preference whose key changed.
 */
package com.mibedor.ambra.ui

import android.app.Activity
import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.MultiSelectListPreference
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import com.mibedor.ambra.R
import com.mibedor.ambra.utils.isTabletScreen

/**
 * Settings screen that shows the current value of each preference as its summary.
 */
class SettingsActivityFragment : PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener {
    public override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.preferences)
        // Yields versionName and versionCode as "name (code)", for example "2.1 (42)", or "x.x"
        // when the context, package manager or package info is null.
        val appVersion = context?.let { c ->
            c.packageManager?.let {
                it.getPackageInfo(c.packageName, 0)?.let {
                    "${it.versionName} (${it.versionCode})"
                }
            }
        } ?: "x.x"
        findPreference<Preference>("setting_version")?.summary = appVersion
        // The layout choice is only offered on tablet screens
        if (!(context as Activity).isTabletScreen()) findPreference<ListPreference>("setting_layout")?.let { it.isVisible = false }

        // Runs once over the whole screen so summaries show before any value changes.
        initSummary(preferenceScreen)
    }

    override fun onResume() {
        super.onResume()
        // Registered only while resumed, so changes made elsewhere while paused are not reported
        // here.
        preferenceScreen.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        super.onPause()
        preferenceScreen.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        // Keys with no matching preference on this screen are ignored.
        findPreference<Preference>(key)?.let { initSummary(it) }
    }

    /**
     * Recurses through groups so only leaf preferences reach updatePrefSummary.
     */
    private fun initSummary(p: Preference) {
        when (p) {
            is PreferenceGroup -> {
                (0 until p.preferenceCount)
                        .map { p.getPreference(it) }
                        .forEach { initSummary(it) }
            }
            else -> updatePrefSummary(p)
        }
    }

    /**
     * Other preference types keep their existing summary, which is why the version summary set in
     * onCreatePreferences is not overwritten.
     */
    private fun updatePrefSummary(p: Preference) {
        when (p) {
            is ListPreference -> p.summary = p.entry
            is EditTextPreference -> p.summary = p.text
            is MultiSelectListPreference -> p.summary = p.values.joinToString()
        }
    }
}

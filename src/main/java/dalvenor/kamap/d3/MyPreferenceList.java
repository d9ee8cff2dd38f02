/*
 * Preference screen for the 3D view's five list settings, backed by static string fields on
 * D3Activity. On creation it loads the saved settings into those fields, inflates the preference
 * XML, and selects and summarises each list from the field values. It then listens for changes and
 * copies each new value back into the matching field. Stopping the screen saves the fields through
 * D3Activity.zapiszUstawienia3D.
 */
package dalvenor.kamap.d3;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import dalvenor.seemap.R;

public class MyPreferenceList extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    SharedPreferences preferences;
    private ListPreference mListPreference0;
    private ListPreference mListPreference1;
    private ListPreference mListPreference2;
    private ListPreference mListPreference3;
    private ListPreference mListPreference4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Loading must come first, because the index lookups below read the fields it fills.
        D3Activity.wczytajUstawienia3D();
        addPreferencesFromResource(R.xml.preferences);
        // Get a reference to the preferences

        mListPreference0 = (ListPreference) getPreferenceScreen().findPreference("fragmter");
        mListPreference1 = (ListPreference) getPreferenceScreen().findPreference("meshdens");
        mListPreference2 = (ListPreference) getPreferenceScreen().findPreference("wskpoz");
        mListPreference3 = (ListPreference) getPreferenceScreen().findPreference("intenscien");
        mListPreference4 = (ListPreference) getPreferenceScreen().findPreference("podbicie");
        // Each field must equal one of its list's entry values. Otherwise findIndexOfValue returns
        // -1, and setValueIndex(-1) indexes the entry-value array out of range.
        mListPreference0.setValueIndex(mListPreference0.findIndexOfValue(D3Activity.vDistanceValue));
        mListPreference1.setValueIndex(mListPreference1.findIndexOfValue(D3Activity.meshDensity));
        mListPreference2.setValueIndex(mListPreference2.findIndexOfValue(D3Activity.posMarkerValue));
        mListPreference3.setValueIndex(mListPreference3.findIndexOfValue(D3Activity.ambientLightValue));
        mListPreference4.setValueIndex(mListPreference4.findIndexOfValue(D3Activity.podbicie));
        // Summaries show the readable entry of the current selection rather than its stored value.
        mListPreference0.setSummary(mListPreference0.getEntry());
        mListPreference1.setSummary(mListPreference1.getEntry());
        mListPreference2.setSummary(mListPreference2.getEntry());
        mListPreference3.setSummary(mListPreference3.getEntry());
        mListPreference4.setSummary(mListPreference4.getEntry());
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Registered here and unregistered in onDestroy, so every change made while the screen
        // exists updates both the summary and the field.
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * When a shared preference is changed, the framework calls this callback.
     *
     * @param sharedPreferences
     *            The shared preferences in which the change happened.
     * @param key
     *            The key for the preference that has changed.
     */

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys other than these five are ignored. Each branch mirrors the new value into its
        // D3Activity field, so vDistanceValue and meshDensity reach the renderer the next time
        // MyGlSurfaceView is built.
        if (key.equals("fragmter")) {
            mListPreference0.setSummary(mListPreference0.getEntry()
                    .toString());
            D3Activity.vDistanceValue = mListPreference0.getValue();
        }
        if (key.equals("meshdens")) {
            mListPreference1.setSummary(mListPreference1.getEntry()
                    .toString());
            D3Activity.meshDensity = mListPreference1.getValue();
        }
        if (key.equals("wskpoz")) {
            mListPreference2.setSummary(mListPreference2.getEntry()
                    .toString());
            D3Activity.posMarkerValue = mListPreference2.getValue();
        }
        if (key.equals("intenscien")) {
            mListPreference3.setSummary(mListPreference3.getEntry()
                    .toString());
            D3Activity.ambientLightValue = mListPreference3.getValue();
        }
        if (key.equals("podbicie")) {
            mListPreference4.setSummary(mListPreference4.getEntry()
                    .toString());
            D3Activity.podbicie = mListPreference4.getValue();
        }

     }

    @Override
    public void onStop() {
        super.onStop();
        // Saving on every stop keeps changes even if the activity is later destroyed without
        // coming back.
        D3Activity.zapiszUstawienia3D();
    }

    @Override
    protected void onDestroy() {
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }


}

/*
 * Builds the settings screen from R.xml.preferences; the framework stores each change in the
 * default shared preferences, which Homescreen reads on resume and when a device is tapped.
 */
package obrotor;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import de.schmerold.FS2.R;

/**
 * Einstellungen: Sprachausgabe, Tastentöne, Lift-Tasten, Bluetooth beim Beenden ausschalten und
 * die UUID. Gespeichert wird in den Default-SharedPreferences, die MainActivity und Homescreen lesen.
 */
public class PreferencesActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

}

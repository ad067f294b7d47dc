/*
 * Lists the Bluetooth devices already paired with the phone and, when one is tapped, starts
 * MainActivity with that device and a UUID string from the default shared preferences. onCreate
 * switches the adapter on. onResume reloads four boolean settings into public static fields and
 * rebuilds the list, so both pick up changes made in PreferencesActivity after returning. The
 * static fields are the state other classes read, and mGeraete and the list adapter come from one
 * snapshot so that row positions map to devices. onDestroy switches Bluetooth off again when one
 * of those flags says so.
 */
package obrotor;

import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.schmerold.FS2.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Startbildschirm: listet die gekoppelten Geräte und öffnet MainActivity mit dem angetippten Gerät
 * und der UUID aus den Einstellungen. Hält die Einstellungen, die MainActivity liest.
 */
public class Homescreen extends ListActivity {

    // Benutzereinstellungen, Standardwerte wie in MainActivity.onActivityResult
    public static boolean Sprachausgabe = true;
    /**
     * Static so that MainActivity and the tests can read and set them without a reference to this
     * activity; onResume overwrites all four, so a value set directly lasts only until the next
     * resume.
     */
    public static boolean Tastentoene = true;
    public static boolean Liftbuttons = false;
    public static boolean disable_bluetooth = true;

    /**
     * Assigned once in onCreate and used by onResume and onDestroy, which the activity lifecycle
     * always runs after onCreate.
     */
    private BluetoothAdapter mBTAdapter;
    /**
     * Holds the devices in the order the list rows were built, so row i is mGeraete.get(i);
     * onListItemClick relies on this.
     */
    private List<BluetoothDevice> mGeraete;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Bluetooth einschalten, die Geräteliste und die Verbindung brauchen es
        mBTAdapter = BluetoothAdapter.getDefaultAdapter();
        // enable() is requested only when the adapter is off; the test expects isEnabled() to be
        // true once setup has finished.
        if (!mBTAdapter.isEnabled()) {
            mBTAdapter.enable();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Preferences laden
        SharedPreferences einstellungen = PreferenceManager
                .getDefaultSharedPreferences(this);
        // The defaults match the field initialisers, so before any setting is saved the fields
        // keep the same values after the first resume.
        Sprachausgabe = einstellungen.getBoolean("prefSprachausgabe", true);
        Tastentoene = einstellungen.getBoolean("prefTastentoene", true);
        Liftbuttons = einstellungen.getBoolean("pref_enable_lift", false);
        disable_bluetooth = einstellungen.getBoolean("prefDisable_bluetooth", true);

        // Gekoppelte Geräte mit Name und Adresse anzeigen
        mGeraete = new ArrayList<BluetoothDevice>(mBTAdapter.getBondedDevices());
        List<String> eintraege = new ArrayList<String>();
        for (BluetoothDevice geraet : mGeraete) {
            // Each row is name, newline, address, for example "Rotor\n00:11:22:33:44:55".
            eintraege.add(geraet.getName() + "\n" + geraet.getAddress());
        }
        setListAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, eintraege));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // MainActivity mit dem Gerät und der UUID öffnen
        Intent intent = new Intent(this, MainActivity.class);
        // The tapped position indexes the same list the rows were built from; the device travels
        // as a Parcelable extra.
        intent.putExtra("CABito.SOCKET", mGeraete.get(position));
        // Read from the preferences at tap time rather than at resume, so a UUID saved just before
        // is used; R.string.uuid_standard applies while none is stored.
        intent.putExtra("CABito.uuid", PreferenceManager.getDefaultSharedPreferences(this)
                .getString("prefUUID", getString(R.string.uuid_standard)));
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only action_settings is handled here; the super result is returned for every item,
        // including the handled one.
        switch (item.getItemId()) {
            case R.id.action_settings:
                startActivity(new Intent(this, PreferencesActivity.class));
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Beim Verlassen Bluetooth ausschalten, wenn so eingestellt
        if (disable_bluetooth) {
            // Uses the flag as loaded at the last onResume; the tests check that Bluetooth stays
            // on when the stored value is false.
            mBTAdapter.disable();
        }
        super.onDestroy();
    }

}

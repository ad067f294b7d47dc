/*
 * Robolectric tests that start Homescreen through the manifest's launcher intent and check that it
 * enables Bluetooth, lists paired devices, loads settings, passes the device and UUID to
 * MainActivity, and switches Bluetooth off on destroy only when configured to. The @Before method
 * pairs two shadow devices in a fixed order. starten() and geraetAntippen() are the shared steps
 * for launching and tapping. One test continues into MainActivityTest's static helpers to finish a
 * real connection.
 */
package obrotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import de.schmerold.FS2.R;

import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Startbildschirm, gestartet wie vom Launcher. */
@RunWith(RobolectricTestRunner.class)
public class HomescreenTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Homescreen obtains its adapter through the same call, so the bonded devices and enabled
     * state set on this one are what the activity sees.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private BluetoothDevice geraet1, geraet2;

    @Before
    public void geraeteKoppeln() {
        geraet1 = adapter.getRemoteDevice("00:11:22:33:44:55");
        geraet2 = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(geraet1).setName("Rotor");
        shadowOf(geraet2).setName("Lift");
        // A LinkedHashSet keeps insertion order, so rows 0 and 1 are "Rotor" and "Lift"; with hash
        // order the position-based asserts would depend on hashing.
        Set<BluetoothDevice> gekoppelt = new LinkedHashSet<BluetoothDevice>();
        gekoppelt.add(geraet1);
        gekoppelt.add(geraet2);
        shadowOf(adapter).setBondedDevices(gekoppelt);
    }

    /** Startet die Activity, die der Launcher-Intent des Manifests nennt. */
    private ActivityController<Homescreen> starten() {
        Intent start = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Fails if the manifest's launcher entry stops pointing at Homescreen.
        assertEquals(Homescreen.class.getName(), start.getComponent().getClassName());
        // setup() runs the lifecycle through resume, so the list and the static settings are
        // already loaded when this returns.
        return Robolectric.buildActivity(Homescreen.class, start).setup();
    }

    private Intent geraetAntippen(Homescreen homescreen, int position) {
        ListView liste = homescreen.getListView();
        // The view is null and the position doubles as the id; Homescreen uses only the position.
        liste.performItemClick(null, position, position);
        // Returns and consumes the next intent the activity started, or null if it started none.
        return shadowOf(homescreen).getNextStartedActivity();
    }

    @Test
    public void startSchaltetBluetoothEinListetGeraeteUndLaedtEinstellungen() {
        // Disabled first so the assert after launch shows that onCreate switched it on.
        shadowOf(adapter).setEnabled(false);
        // commit() writes synchronously before launch, so onResume reads true; the other flags
        // keep their defaults.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("pref_enable_lift", true).commit();

        ListAdapter liste = starten().get().getListAdapter();

        assertTrue(adapter.isEnabled());
        assertEquals(2, liste.getCount());
        assertEquals("Rotor\n00:11:22:33:44:55", liste.getItem(0));
        assertEquals("Lift\n66:77:88:99:AA:BB", liste.getItem(1));
        assertTrue(Homescreen.Liftbuttons);
    }

    // Antippen öffnet MainActivity mit Gerät und UUID, die Verbindung steht
    @Test
    public void antippenVerbindetMitDemGeraet() throws Exception {
        // Sets the static executor and media info that fernbedienung and warten need before
        // MainActivity can be opened.
        MainActivityTest.wirtEinrichten();
        Intent intent = geraetAntippen(starten().get(), 1);

        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(geraet2, intent.getParcelableExtra("CABito.SOCKET"));
        // No prefUUID is stored, so this is the R.string.uuid_standard fallback.
        assertEquals("00001101-0000-1000-8000-00805F9B34FB", intent.getStringExtra("CABito.uuid"));
        // Opens MainActivity with exactly the tapped intent and waits for the background
        // connection; the toast shows that the device and UUID were usable.
        MainActivityTest.fernbedienung(intent);
        assertEquals("Verbunden", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void verlassenSchaltetBluetoothNurMitEinstellungAus() {
        // prefDisable_bluetooth is unset here and defaults to true, so destroying the activity
        // switches the adapter off.
        starten().pause().stop().destroy();
        assertFalse(adapter.isEnabled());

        // Switched back on and the flag stored as false; the second launch and destroy must then
        // leave the adapter on.
        adapter.enable();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("prefDisable_bluetooth", false).commit();
        starten().pause().stop().destroy();
        assertTrue(adapter.isEnabled());
    }

    @Test
    public void eingestellteUuidGehtAnMainActivity() {
        String uuid = "12345678-1234-1234-1234-123456789ABC";
        Homescreen homescreen = starten().get();
        // Goes through onOptionsItemSelected; the intent it started is then used to build
        // PreferencesActivity separately.
        shadowOf(homescreen).clickMenuItem(R.id.action_settings);
        PreferencesActivity einstellungen = Robolectric.buildActivity(PreferencesActivity.class,
                shadowOf(homescreen).getNextStartedActivity()).setup().get();

        // Position 4 is expected to be the prefUUID entry; tapping it opens the edit dialog
        // fetched below.
        einstellungen.getListView().performItemClick(null, 4, 4);
        ((EditTextPreference) einstellungen.findPreference("prefUUID")).getEditText().setText(uuid);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs work the dialog posted to the main thread before the value is checked.
        shadowOf(Looper.getMainLooper()).idle();

        // Homescreen is not resumed again, so this passes only because the UUID is read at tap
        // time.
        assertEquals(uuid, geraetAntippen(homescreen, 0).getStringExtra("CABito.uuid"));
    }
}

/*
 * Robolectric tests for MainActivity opened with the device and UUID extras that Homescreen sends.
 * Shadows make the effects observable: bytes written to the shadow socket's output sink are the
 * command, the last spoken text is the announcement, and every created MediaPlayer is collected in
 * creation order to check tones. AsyncTasks run on one background executor, and warten() drains it
 * and then idles the main looper, so connection results and toasts exist before the asserts. The
 * static Homescreen flags are reset before each test because their values persist across tests.
 */
package obrotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ListView;

import de.schmerold.FS2.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Fernbedienung, geöffnet wie vom Startbildschirm: Gerät und UUID im Intent. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Ein Gerät, das die Verbindung ablehnt. */
    @Implements(BluetoothSocket.class)
    public static class AbgelehnterSocket extends ShadowBluetoothSocket {
        @Implementation
        protected void connect() throws IOException {
            // The test expects the failure to produce a toast mentioning "UUID Einstellung" and to
            // finish the activity.
            throw new IOException("abgelehnt");
        }
    }

    /** Eine Sprachausgabe, die fünf Sekunden lang spricht. */
    @Implements(TextToSpeech.class)
    public static class LangeAnsage extends ShadowTextToSpeech {
        /**
         * Time until which isSpeaking() reports true; it is 0 before the first speak, so
         * isSpeaking() starts out false.
         */
        private long ende;

        @Implementation
        protected int speak(CharSequence text, int queueMode, Bundle params, String utteranceId) {
            // Speech counts as ongoing for 5000 ms from the call, far longer than a click takes,
            // so isSpeaking() still being true after performClick shows the click returned without
            // waiting for speech to end.
            ende = System.currentTimeMillis() + 5000;
            return super.speak(text, queueMode, params, utteranceId);
        }

        @Implementation
        protected boolean isSpeaking() {
            return System.currentTimeMillis() < ende;
        }
    }

    /**
     * Static because wirtEinrichten and warten are static and also called from HomescreenTest;
     * each setup replaces it.
     */
    private static ExecutorService hintergrund;
    // Tonspieler in der Reihenfolge von onCreate: click, beep, button3, beep1
    private final List<MediaPlayer> spieler = new ArrayList<MediaPlayer>();

    @Before
    public void vorbereiten() {
        // Homescreen is never started in these tests, so its onResume cannot reset these values
        // left over from an earlier test.
        Homescreen.Sprachausgabe = true;
        Homescreen.Tastentoene = true;
        Homescreen.Liftbuttons = false;
        // MainActivity is opened directly, so Bluetooth is switched on here as Homescreen.onCreate
        // would do.
        BluetoothAdapter.getDefaultAdapter().enable(); // wie Homescreen
        ShadowMediaPlayer.setCreateListener((player, shadow) -> spieler.add(player));
        wirtEinrichten();
    }

    /** AsyncTasks auf einem eigenen Hintergrund-Thread; Töne, die der Wirt abspielen kann. */
    static void wirtEinrichten() {
        // A single thread runs tasks in submit order, which is what lets warten() wait for all of
        // them with one empty task.
        hintergrund = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(hintergrund);
        // Supplies media info for every data source so the shadow players created by MainActivity
        // can be started.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    /** Wartet, bis die AsyncTasks im Hintergrund fertig sind, und lässt den UI-Thread nachziehen. */
    static void warten() throws Exception {
        // The empty task finishes only after every task queued before it.
        hintergrund.submit(() -> { }).get();
        // Runs the callbacks those tasks posted to the UI thread, such as the toasts the tests
        // check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ActivityController<MainActivity> fernbedienung(Intent intent) throws Exception {
        // setup() runs create and resume, which start the connection in the background; warten()
        // lets it finish.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        warten();
        return controller;
    }

    private ActivityController<MainActivity> oeffnen() throws Exception {
        // Same extra keys as Homescreen; the address only needs to name a shadow device.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("CABito.SOCKET", BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"))
                .putExtra("CABito.uuid", "00001101-0000-1000-8000-00805F9B34FB");
        return fernbedienung(intent);
    }

    private static BluetoothSocket socket(Activity activity) {
        // Reads the private field by reflection, so renaming it in MainActivity breaks these
        // tests.
        return ReflectionHelpers.getField(activity, "mBTSocket");
    }

    /** Drückt die Taste und gibt zurück, was seitdem auf dem Socket ankam. */
    private static String druecken(Activity activity, int taste) throws IOException {
        // Cleared first so that gesprochen() reports only what this press said, or null if it said
        // nothing.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).clearLastSpokenText();
        activity.findViewById(taste).performClick();
        // Earlier calls have already read what they found, so only the bytes of this press remain;
        // pressing btnlinks yields "4".
        InputStream sink = shadowOf(socket(activity)).getOutputStreamSink();
        byte[] daten = new byte[sink.available()];
        sink.read(daten);
        return new String(daten);
    }

    private static String gesprochen() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
    }

    /** Prüft Befehl, Ansage und Tastenton einer Taste. */
    private void pruefen(Activity activity, int taste, String befehl, String ansage, int ton) throws IOException {
        assertEquals(befehl, druecken(activity, taste));
        assertEquals(ansage, gesprochen());
        // With eight players after two activities, ton 2 selects spieler.get(6), the button3
        // player of the second activity.
        MediaPlayer player = spieler.get(spieler.size() - 4 + ton); // die vier der letzten Activity
        assertTrue(player.isPlaying());
        // Paused so that a later press checking the same player cannot pass on a sound still
        // playing from this one.
        player.pause();
    }

    @Test
    @Config(shadows = AbgelehnterSocket.class)
    public void abgelehnteVerbindungMeldetUuidUndSchliesst() throws Exception {
        MainActivity activity = oeffnen().get();

        assertTrue(ShadowToast.getTextOfLatestToast().contains("UUID Einstellung"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void richtungenOkUndZurueckSendenMitAnsageUndTon() throws Exception {
        MainActivity activity = oeffnen().get();

        pruefen(activity, R.id.btnlinks, "4", "Scanning zurück", 0);
        pruefen(activity, R.id.btnrechts, "6", "Scanning vorwärts", 0);
        pruefen(activity, R.id.btnrauf, "8", "Scanning nach oben", 0);
        pruefen(activity, R.id.btnrunter, "2", "Scanning nach unten", 0);
        pruefen(activity, R.id.btnok, "5", "Taste aufrufen", 2);
        pruefen(activity, R.id.btnzurueck, "s", "zurück", 1);
    }

    // Die Ansage hält die Oberfläche nicht an
    @Test
    @Config(shadows = LangeAnsage.class)
    public void ansageBlockiertOberflaecheNicht() throws Exception {
        MainActivity activity = oeffnen().get();

        assertEquals("4", druecken(activity, R.id.btnlinks));
        // Still speaking right after the click shows the click returned during the five-second
        // announcement.
        assertTrue(ShadowTextToSpeech.getLastTextToSpeechInstance().isSpeaking());
    }

    // Gerät außer Reichweite, das Schreiben schlägt fehl
    @Test
    public void abgerisseneVerbindungMeldetUndVerbindetNeu() throws Exception {
        MainActivity activity = oeffnen().get();
        // Closing the sink makes later writes fail, which MainActivity reports as a lost
        // connection.
        shadowOf(socket(activity)).getOutputStreamSink().close();

        activity.findViewById(R.id.btnok).performClick();
        assertEquals("Verbindung verloren", ShadowToast.getTextOfLatestToast());
        // Lets the reconnect finish; druecken then reads the socket field again and finds "5" on
        // the new socket.
        warten();
        assertEquals("5", druecken(activity, R.id.btnok));
    }

    @Test
    public void lauterUndLeiserSendenDUndF() throws Exception {
        MainActivity activity = oeffnen().get();

        pruefen(activity, R.id.btnlauter, "d", "lauter", 3);
        pruefen(activity, R.id.btnleiser, "f", "leiser", 3);
    }

    @Test
    public void lifttastenNurMitEinstellung() throws Exception {
        MainActivity activity = oeffnen().get();
        assertEquals(View.GONE, activity.findViewById(R.id.imageButton1).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.imageButton2).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.imageButton3).getVisibility());

        // A new activity is opened because the flag takes effect when the activity is created;
        // spieler then holds eight players and pruefen uses the last four.
        Homescreen.Liftbuttons = true;
        activity = oeffnen().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageButton3).getVisibility());
        pruefen(activity, R.id.imageButton1, "x", "Lift auf", 3);
        pruefen(activity, R.id.imageButton2, "y", "Lift ab", 3);
    }

    @Test
    public void sprachausgabeMeldetStatusUndSchweigtAbgeschaltet() throws Exception {
        MainActivity activity = oeffnen().get();
        // Fires the init callback by hand, as the shadow does not call it by itself.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Status TTS o.k.", ShadowToast.getTextOfLatestToast());

        // Changed after creation and still effective, so the flag is read at each press.
        Homescreen.Sprachausgabe = false;
        assertEquals("4", druecken(activity, R.id.btnlinks));
        assertNull(gesprochen());
    }

    @Test
    public void ohneTastentoeneKeinTon() throws Exception {
        Homescreen.Tastentoene = false;
        MainActivity activity = oeffnen().get();

        assertEquals("5", druecken(activity, R.id.btnok));
        // Checks every collected player, not just one tone, so no sound may start at all.
        for (MediaPlayer player : spieler) {
            assertFalse(player.isPlaying());
        }
    }

    @Test
    public void einstellungenAusDemMenueWirkenNachRueckkehr() throws Exception {
        MainActivity activity = oeffnen().get();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        // Here the settings screen is started for a result, unlike from Homescreen.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PreferencesActivity.class.getName(), intent.getComponent().getClassName());

        ListView liste = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get().getListView();
        // Each click flips a checkbox preference and saves it at once.
        liste.performItemClick(null, 0, 0); // Sprachausgabe aus
        liste.performItemClick(null, 2, 2); // Lift-Tasten an
        // Delivering the result must make MainActivity reload the settings: the lift button
        // appears and speech stays silent without reopening.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageButton1).getVisibility());
        assertEquals("x", druecken(activity, R.id.imageButton1));
        assertNull(gesprochen());
    }

    @Test
    public void pauseSchliesstUndFortsetzenVerbindetNeu() throws Exception {
        ActivityController<MainActivity> controller = oeffnen();
        BluetoothSocket alt = socket(controller.get());

        // The pause closes the socket in the background, so warten() must finish before the check.
        controller.pause();
        warten();
        assertFalse(alt.isConnected());

        controller.resume();
        warten();
        // Resume must create a new socket rather than reopen the closed one.
        assertNotSame(alt, socket(controller.get()));
        assertTrue(socket(controller.get()).isConnected());
        assertEquals("Verbunden", ShadowToast.getTextOfLatestToast());
    }
}

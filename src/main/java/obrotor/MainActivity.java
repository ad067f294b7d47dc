/*
 * Runs a remote-control screen whose buttons each write a single ASCII character to a Bluetooth
 * RFCOMM device. The device and service UUID arrive as extras on the starting intent. ConnectBT
 * opens the socket from onResume and DisConnectBT closes it from onPause; a failed write in any
 * button routes through Verbindung_verloren, which queues a close followed by a reconnect. The
 * static Homescreen flags decide whether a press is also spoken through TextToSpeech or answered
 * with a tone. Those flags are reloaded from shared preferences when the settings screen returns.
 */
package obrotor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import de.schmerold.FS2.R;

import java.io.IOException;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Serves as the TextToSpeech init listener so onInit can configure the engine created in onCreate.
 */
public class MainActivity extends Activity implements TextToSpeech.OnInitListener {

    // CABito definitions
    public Handler mHandler;
    /**
     * Request code passed to startActivityForResult and matched again in onActivityResult; any
     * other code is ignored there.
     */
    private static final int SETTINGS = 20;
    /**
     * Replaced by each ConnectBT run and written to by every button listener on the UI thread, so
     * all clicks share one socket.
     */
    private BluetoothSocket mBTSocket;
    private BluetoothDevice mDevice;
    private UUID mDeviceUUID;
    private static final String TAG = "CABito-MainActivity";
    /**
     * When true, DisConnectBT's onPostExecute ends the activity after closing the socket instead
     * of leaving it open for a reconnect.
     */
    private boolean mIsUserInitiatedDisconnect = false;
    /**
     * Set true only in ConnectBT's onPostExecute after a connect without IOException; cleared by
     * onPause, Verbindung_verloren and DisConnectBT.
     */
    private boolean mIsBluetoothConnected = false;
    /**
     * Created in ConnectBT's onPreExecute and dismissed in its onPostExecute, so each connect
     * attempt shows its own dialog.
     */
    private ProgressDialog progressDialog;
    /**
     * The eight navigation buttons plus the two lift buttons, each bound to one command character;
     * mBtndummy only follows the lift buttons' visibility.
     */
    private ImageButton mBtnTR1, mBtnTR2, mBtnTR3, mBtnTR4, mBtnTR5, mBtnTR6,
            mBtnTR7, mBtnTR8, mBtnTR9, mBtnTR10, mBtndummy;

    // Text To Speach definitions
    private TextToSpeech tts;

    // Navigationstöne
    private MediaPlayer mp, mp2, mp3, mp4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The four players are fields so the click listeners can use them and onDestroy can
        // release them. Each button reuses one of them instead of creating its own.
        mp = MediaPlayer.create(this, R.raw.click);
        mp2 = MediaPlayer.create(this, R.raw.beep);
        mp3 = MediaPlayer.create(this, R.raw.button3);
        mp4 = MediaPlayer.create(this, R.raw.beep1);

        // Navigationstöne iniziieren
        float log_antwort = (float) (1 - (Math.log(50) / Math.log(100)));
        // Maps a 0..100 slider-like value onto a logarithmic volume: 1 - ln(50)/ln(100) is about 1
        // - 0.849 = 0.151 for the click and OK sounds.
        mp.setVolume(log_antwort, log_antwort);
        mp3.setVolume(log_antwort, log_antwort);
        // A higher input gives a quieter result here: 1 - ln(70)/ln(100) is about 1 - 0.922 =
        // 0.078 for the two beeps.
        log_antwort = (float) (1 - (Math.log(70) / Math.log(100)));
        mp2.setVolume(log_antwort, log_antwort);
        mp4.setVolume(log_antwort, log_antwort);

        // Verfügbarer Platz berechnen
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int hoehe = metrics.heightPixels;
        int breite = metrics.widthPixels;

        // Text to Speach iniziieren
        tts = new TextToSpeech(this, this);

        // CABito
        setContentView(R.layout.activity_main);

        Intent intent = getIntent(); // Intent mit dem Socket und UUID bekommen
        Bundle b = intent.getExtras();
        // Despite the key's name the extra holds a BluetoothDevice; both extras must be present,
        // since a missing bundle or a malformed UUID string makes onCreate throw.
        mDevice = b.getParcelable("CABito.SOCKET");
        mDeviceUUID = UUID.fromString(b.getString("CABito.uuid"));

        mBtnTR1 = findViewById(R.id.btnlinks);
        mBtnTR2 = findViewById(R.id.btnrechts);
        mBtnTR3 = findViewById(R.id.btnrauf);
        mBtnTR4 = findViewById(R.id.btnrunter);
        mBtnTR5 = findViewById(R.id.btnok);
        mBtnTR6 = findViewById(R.id.btnzurueck);
        mBtnTR7 = findViewById(R.id.btnlauter);
        mBtnTR8 = findViewById(R.id.btnleiser);
        mBtnTR9 = findViewById(R.id.imageButton1);
        mBtnTR10 = findViewById(R.id.imageButton2);
        mBtndummy = findViewById(R.id.imageButton3);

        // Must run after the findViewById calls above, because it changes the visibility of the
        // three lift buttons and would otherwise act on null fields.
        Lifttasten_anzeigen(Homescreen.Liftbuttons);

        // The directional buttons send the digits 4, 6, 8 and 2, and OK sends 5. Speech starts
        // first; Ansage_sprechen does not block the UI thread, so the command leaves while the
        // announcement plays.
        mBtnTR1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                try {
                    {
                        if (Homescreen.Sprachausgabe)
                            Ansage_sprechen("Scanning zurück");
                        // Only IOException is caught here. A failed write is printed and reported,
                        // a new connection is made, and the click sound is skipped.
                        mBTSocket.getOutputStream().write("4".getBytes());
                        if (Homescreen.Tastentoene)
                            mp.start();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Verbindung_verloren();
                }
            }
        });

        mBtnTR2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                try {
                    {
                        if (Homescreen.Sprachausgabe)
                            Ansage_sprechen("Scanning vorwärts");
                        mBTSocket.getOutputStream().write("6".getBytes());
                        if (Homescreen.Tastentoene)
                            mp.start();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Verbindung_verloren();
                }
            }
        });

        mBtnTR3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                try {
                    {
                        if (Homescreen.Sprachausgabe)
                            Ansage_sprechen("Scanning nach oben");
                        mBTSocket.getOutputStream().write("8".getBytes());
                        if (Homescreen.Tastentoene)
                            mp.start();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Verbindung_verloren();
                }
            }
        });

        mBtnTR4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                try {
                    {
                        if (Homescreen.Sprachausgabe)
                            Ansage_sprechen("Scanning nach unten");
                        mBTSocket.getOutputStream().write("2".getBytes());
                        if (Homescreen.Tastentoene)
                            mp.start();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Verbindung_verloren();
                }
            }
        });

        mBtnTR5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                try {
                    {
                        if (Homescreen.Sprachausgabe)
                            Ansage_sprechen("Taste aufrufen");
                        mBTSocket.getOutputStream().write("5".getBytes());
                        if (Homescreen.Tastentoene)
                            mp3.start();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Verbindung_verloren();
                }
            }
        });

        mBtnTR6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                try {
                    {
                        if (Homescreen.Sprachausgabe)
                            Ansage_sprechen("zurück");
                        mBTSocket.getOutputStream().write("s".getBytes());
                        if (Homescreen.Tastentoene)
                            mp2.start();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Verbindung_verloren();
                }
            }
        });

        mBtnTR7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                try {
                    {
                        if (Homescreen.Sprachausgabe)
                            Ansage_sprechen("lauter");
                        mBTSocket.getOutputStream().write("d".getBytes());
                        if (Homescreen.Tastentoene)
                            mp4.start();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Verbindung_verloren();
                }
            }
        });

        mBtnTR8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                try {
                    {
                        if (Homescreen.Sprachausgabe)
                            Ansage_sprechen("leiser");
                        mBTSocket.getOutputStream().write("f".getBytes());
                        if (Homescreen.Tastentoene)
                            mp4.start();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Verbindung_verloren();
                }
            }

        });

        mBtnTR9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                try {
                    {
                        // Unlike the other buttons, the lift buttons write before speaking, so a
                        // failed write skips both the announcement and the tone.
                        mBTSocket.getOutputStream().write("x".getBytes());
                        if (Homescreen.Sprachausgabe)
                            Ansage_sprechen("Lift auf");
                        if (Homescreen.Tastentoene)
                            mp4.start();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Verbindung_verloren();
                }
            }
        });

        mBtnTR10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                try {
                    {
                        mBTSocket.getOutputStream().write("y".getBytes());
                        if (Homescreen.Sprachausgabe)
                            Ansage_sprechen("Lift ab");
                        if (Homescreen.Tastentoene)
                            mp4.start();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Verbindung_verloren();
                }
            }
        });

    }

    private void msg(String s) {
        // Uses the application context so a toast shown just before finish() still appears after
        // the activity closes.
        Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT).show();
    }

    // Schreiben fehlgeschlagen: melden, Socket schließen und neu verbinden
    private void Verbindung_verloren() {
        // Called from every button listener when a write throws.
        msg("Verbindung verloren");
        mIsBluetoothConnected = false;
        // Both tasks are started with execute(), which on the default serial executor runs them
        // one after the other, so the close completes before the reconnect's background work
        // begins.
        new DisConnectBT().execute();
        new ConnectBT().execute();
    }

    @Override
    protected void onPause() {
        // Closing on every pause means that a settings screen or another app drops the link.
        // onResume then opens a new one. The flag is cleared at once, so a quick onResume
        // reconnects even before the close has finished.
        if (mBTSocket != null && mIsBluetoothConnected) {

            new DisConnectBT().execute(); // we disconnect the Bluettoth
                                            // Connection
            mIsBluetoothConnected = false;
        }

        Log.d(TAG, "Paused");
        super.onPause();
    }

    @Override
    protected void onResume() {

        // Reconnects on the first resume after onCreate, since the socket is still null then, and
        // after every pause, since onPause clears the flag.
        if (mBTSocket == null || !mIsBluetoothConnected) {
            new ConnectBT().execute();
        }

        Log.d(TAG, "Resumed");
        super.onResume();
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "Stopped");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Töne und Sprachausgabe freigeben
        mp.release();
        // Each of the four players is released once here; after this point a late click would find
        // released players.
        mp2.release();
        mp3.release();
        mp4.release();
        // Frees the speech engine created in onCreate; Ansage_sprechen must not be used after
        // this.
        tts.shutdown();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_settings:
                Intent intent = new Intent(this, PreferencesActivity.class);
                // The result comes back through onActivityResult with request code SETTINGS, which
                // reloads the preferences.
                startActivityForResult(intent, SETTINGS);
                break;

        }
        // The settings item is not reported as consumed, so the superclass still sees every
        // selection.
        return super.onOptionsItemSelected(item);
    }

    // Benutzereinstellungen laden
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent dateneinstellen) {

        // resultCode and the returned intent are not checked, so preferences are reloaded however
        // the settings screen was left.
        switch (requestCode) {
            case SETTINGS:
                // Preferences laden

                SharedPreferences einstellungen = PreferenceManager
                        .getDefaultSharedPreferences(this);
                // Defaults apply when a key was never saved: speech and key tones on, lift buttons
                // off, and prefDisable_bluetooth on.
                Homescreen.Sprachausgabe = einstellungen.getBoolean(
                        "prefSprachausgabe", true);
                Homescreen.Tastentoene = einstellungen.getBoolean(
                        "prefTastentoene", true);
                Homescreen.Liftbuttons = einstellungen.getBoolean(
                        "pref_enable_lift", false);
                Homescreen.disable_bluetooth = einstellungen.getBoolean(
                        "prefDisable_bluetooth", true);
                // Applies a changed lift setting immediately, without recreating the activity.
                Lifttasten_anzeigen(Homescreen.Liftbuttons);

                break;
        }
    }

    // TTS Init OK?
    @Override
    public void onInit(int status) {
        // The language and rate can only be set after the engine reports SUCCESS. Before that,
        // speak calls from Ansage_sprechen have no configured voice.
        if (status == TextToSpeech.SUCCESS) {
            // A status that is neither SUCCESS nor ERROR produces no message.
            msg("Status TTS o.k.");
            // Deutsch über Sprachausgabe setzen
            tts.setLanguage(Locale.GERMAN);
            // Sprechrate auf 1fache Geschwindigkeit setzen (1.2 ist 20% schneller)
            tts.setSpeechRate(1);
        } else if (status == TextToSpeech.ERROR) {
            msg("TTS startet nicht");
        }
    }

    // Text sprechen, ohne den UI-Thread bis zum Ende der Ansage anzuhalten
    private void Ansage_sprechen(String s) {
        // QUEUE_FLUSH drops any announcement still playing, so with quick repeated presses only
        // the newest phrase is heard in full.
        tts.speak(s, TextToSpeech.QUEUE_FLUSH, null);
    }

    // Lift Tasten anzeigen
    public void Lifttasten_anzeigen(boolean lift) {
        // The dummy button is shown and hidden together with the two lift buttons.
        if (lift) {
            mBtnTR9.setVisibility(View.VISIBLE);
            mBtnTR10.setVisibility(View.VISIBLE);
            mBtndummy.setVisibility(View.VISIBLE);

        } else {
            // GONE rather than INVISIBLE, so the hidden buttons give their layout space back to
            // the rest of the screen.
            mBtnTR9.setVisibility(View.GONE);
            mBtnTR10.setVisibility(View.GONE);
            mBtndummy.setVisibility(View.GONE);
        }
    }

    // Funktion Ersatz für idle-sleep()
    private static Exception OwnSleep(long millis) {
        // Returns the InterruptedException instead of throwing it, and returns null when the full
        // delay elapsed.
        try {
            TimeUnit.MILLISECONDS.sleep(millis);
            return null;
        } catch (InterruptedException e) {
            return e;
        }
    }

    /**
     * Closes the current socket off the UI thread, since close() on a Bluetooth socket may block.
     */
    private class DisConnectBT extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                // An IOException from close is only printed; the flag is still cleared in
                // onPostExecute.
                mBTSocket.close(); // close connection
            } catch (IOException e) {
                e.printStackTrace();

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);
            // Runs on the UI thread, so the flag change is seen by the button listeners and
            // lifecycle methods without extra synchronisation.
            mIsBluetoothConnected = false;
            if (mIsUserInitiatedDisconnect) {
                finish();

            }

        }

    }

    /**
     * Opens the RFCOMM connection off the UI thread while a progress dialog is shown; on failure
     * it ends the activity.
     */
    private class ConnectBT extends AsyncTask<Void, Void, Void> {
        /**
         * Starts true and is set false only when an IOException occurs, so a run that finds an
         * open socket and skips the connect still reports success.
         */
        private boolean mConnectSuccessful = true;

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground and stores the dialog in the shared
            // field that onPostExecute dismisses.
            progressDialog = ProgressDialog.show(MainActivity.this,
                    "Bitte warten", "Verbinde"); // Connect animation

        }

        @Override
        protected Void doInBackground(final Void... params) {  // While the
                                                                // progress
                                                                // dialog is
                                                                // shown, the
                                                                // connection
                                                                // is done in
                                                                // background

            try {
                // Repeats the check from onResume because onPause, the reconnect path or another
                // task may have changed the state since the task was queued.
                if (mBTSocket == null || !mIsBluetoothConnected) {
                    mBTSocket = mDevice
                            .createInsecureRfcommSocketToServiceRecord(mDeviceUUID);
                    // An active discovery scan slows down RFCOMM connects, so it is stopped before
                    // connect() blocks.
                    BluetoothAdapter.getDefaultAdapter().cancelDiscovery(); // cancel
                                                                            // discovery
                    mBTSocket.connect(); // Start connection
                }
            } catch (IOException e) {
                e.printStackTrace();
                mConnectSuccessful = false;
                // Den angelegten Socket vor dem Beenden schließen
                try {
                    // The socket may have been created before connect() failed, so it is closed
                    // here to free the channel before finish().
                    if (mBTSocket != null)
                        mBTSocket.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) { // after the doInBackground,
                                                    // it checks if everything
                                                    // went fine

            super.onPostExecute(result);

            // On failure the activity ends, returning the user to the screen that started it.
            if (!mConnectSuccessful) {
                msg("Ich kann keine Verbindung herstellen. Ist dies das richtige Gerät? Bitte Prüfen Sie auch die UUID Einstellung");
                finish();
            } else {
                msg("Verbunden");
                mIsBluetoothConnected = true;
            }

            // Dismissed in both branches; finish() above does not stop the rest of this method
            // from running.
            progressDialog.dismiss();
        }

    }

}

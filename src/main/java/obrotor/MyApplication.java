/*
 * Application subclass that only defers to the platform's startup.
 */
package obrotor;

import android.app.Application;

public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }

}

package fr.welvaro.ea_signal;

import android.app.Application;

import c.b.a.a.a_2;

import e.b.b.b_2;

import java.io.File;

/**
 * Runs before any activity, so map settings are in place before a map is shown.
 */
public class StartAndStop extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Map library base path and tile cache inside the app cache directory
        b_2 osmConf = a_2.j();
        // The osmdroid base path and tile cache live under getCacheDir, where the system may clear
        // them when space runs low.
        File basePath = new File(getCacheDir().getAbsolutePath(), "osmdroid");
        e.b.b.a_2 defaultConf = (e.b.b.a_2) osmConf;
        defaultConf.k = basePath;
        final File tileFile = new File(defaultConf.b(null).getAbsolutePath(), "tile");
        defaultConf.l = tileFile;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}

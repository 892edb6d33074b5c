/*
 * Configures the osmdroid map library when the application object is created, placing its base
 * directory and tile cache under the app's cache directory.
 */
package fr.welvaro.ea_signal;

import android.app.Application;

import org.osmdroid.config.Configuration;
import org.osmdroid.config.IConfigurationProvider;

import java.io.File;

public class StartAndStop extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Map library base path and tile cache inside the app cache directory
        IConfigurationProvider osmConf = Configuration.getInstance();
        File basePath = new File(getCacheDir().getAbsolutePath(), "osmdroid");
        osmConf.setOsmdroidBasePath(basePath);
        // The tile path is built from the base path read back after setting it, so both sit under
        // cache/osmdroid.
        final File tileFile = new File(osmConf.getOsmdroidBasePath().getAbsolutePath(), "tile");
        osmConf.setOsmdroidTileCache(tileFile);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}

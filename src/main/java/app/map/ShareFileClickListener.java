/*
 * Shares an exported file through the system chooser. On each click it reads the activity and file
 * name from the ExportTask it was built with. It builds a content URI for that file under the
 * app's external Exports folder, grants read and write access on it to each app that can handle
 * the chooser intent, and then starts the chooser.
 */
package app.map;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import androidx.core.content.FileProvider;

import fr.welvaro.ea_signal.Activity_Export;

import java.io.File;
import java.util.List;

/**
 * Click listener for the share button.
 * Creates an Intent to share the exported file with other apps.
 */
public class ShareFileClickListener implements View.OnClickListener {
    private final Activity_Export.ExportTask exportTask;

    public ShareFileClickListener(Activity_Export.ExportTask exportTask) {
        this.exportTask = exportTask;
    }

    @Override
    public void onClick(View v) {
        // These are read at click time, so the file shared is whichever one the task names when
        // the button is pressed.
        Activity activity = exportTask.activity;
        String filename = exportTask.filename;

        File filelocation = new File(activity.getExternalFilesDir(null) + "/Exports/" + filename);
        // The authority is the package name plus ".provider". getUriForFile throws
        // IllegalArgumentException unless a matching FileProvider covers this path.
        Uri path = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", filelocation);
        Intent fileIntent = new Intent(Intent.ACTION_SEND);
        fileIntent.setType("text/plain");
        fileIntent.putExtra(Intent.EXTRA_STREAM, path);
        Intent shareIntent = Intent.createChooser(fileIntent, "Partager " + filename);
        // fileIntent sets no URI grant flag, so access is granted explicitly to each package that
        // this query returns.
        List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(shareIntent,
                PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            activity.grantUriPermission(packageName, path,
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        activity.startActivity(shareIntent);
    }
}

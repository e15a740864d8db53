/*
 * Helps the UI read text assets, take extensions from URLs and names, and open downloaded
 * resources in another app. openDocument looks for the resource under files/. If it is missing,
 * openDocument downloads it on a new thread through AndroidServerUtils.retrieveServerFile and
 * hands the file to viewFile on the UI thread. viewFile shares the file through FileProvider with
 * a MIME type taken from getExtension. getActivityFromView and asyncDeleteFile stand apart from
 * that path.
 */
package com.lorvafen.airmobility.client.android.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.CustomApplication;
import com.lorvafen.airmobility.client.storage.AirMobilityResourceIndex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

public class FileUtils {

    // Reads a text asset as UTF-8; "" when it is missing.
    public static String readTextFile(String name) {
        try {
            InputStream in = CustomApplication.getAppContext().getAssets().open(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Any read error, including a missing asset thrown by open, ends in the catch.
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
            in.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    // The extension with its leading dot, e.g. ".png" for "http://host/a.png?x=1"; "" when there is none.
    public static String getExtension(String urlOrName) {
        if (urlOrName == null)
            return "";
        String name = urlOrName;
        // Query and fragment are cut away first, so dots in them don't count.
        int cut = name.indexOf('?');
        if (cut >= 0) name = name.substring(0, cut);
        cut = name.indexOf('#');
        if (cut >= 0) name = name.substring(0, cut);
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        // A name ending in a dot also gives "", and "a.tar.gz" gives ".gz".
        return (dot < 0 || dot == name.length() - 1) ? "" : name.substring(dot);
    }

    /**
     * Opens files/<local_filename> in a viewer through the FileProvider. A file not downloaded yet
     * is fetched first on a background thread, then opened.
     */
    public static void openDocument(final Activity activity, final AirMobilityResourceIndex resource) {
        if (resource == null)
            return;
        final File file = new File(activity.getFilesDir(), resource.local_filename);
        if (file.canRead()) {
            viewFile(activity, file);
            return;
        }
        // The toast shows at once. If the download fails, nothing more is shown.
        Toast.makeText(activity, resource.title + " " + activity.getString(R.string.form_unavailable), Toast.LENGTH_SHORT).show();
        new Thread(new Runnable() {
            public void run() {
                try {
                    if (AndroidServerUtils.retrieveServerFile(null, resource.url, resource.local_filename)) {
                        // viewFile starts an activity and may show a Toast, so it is posted back
                        // to the UI thread.
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                viewFile(activity, file);
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.e("FileUtils", "Error downloading resource.", e);
                }
            }
        }).start();
    }

    private static void viewFile(Activity activity, File file) {
        // The authority passed is the package name. getUriForFile needs a provider declared with
        // that authority whose paths cover the files folder.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName(), file);
        String ext = getExtension(file.getName());
        String mimeType = ext.length() == 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.substring(1).toLowerCase());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType == null ? "*/*" : mimeType);
        // This grants the receiving app read access to this one content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.no_read_file, Toast.LENGTH_SHORT).show();
        }
    }

    public static Activity getActivityFromView(View view) {
        if (view == null)
            return null;
        Context context = view.getContext();
        // A view's context may be a wrapper around the activity, so base contexts are unwrapped
        // until an Activity turns up or the chain ends.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity)
                return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    // Deletes files/<localFilename> off the calling thread.
    public static void asyncDeleteFile(final String localFilename) {
        new Thread(new Runnable() {
            public void run() {
                // The delete result is ignored, so a missing file raises no error.
                new File(CustomApplication.getAppContext().getFilesDir(), localFilename).delete();
            }
        }).start();
    }
}

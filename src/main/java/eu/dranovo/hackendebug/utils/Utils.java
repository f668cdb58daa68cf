package eu.dranovo.hackendebug.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers shared by the fragments and services.
 */
public class Utils {

    private static final String TAG = "Utils";

    /**
     * True when a service of this class runs in this app's process.
     */
    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        // From API 26 getRunningServices lists only the caller's own services, which is all this needs.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stops the service of this class if it is running; returns whether it was.
     */
    public static boolean killServiceIfRunning(Context context, Class<?> serviceClass) {
        if (!isServiceRunning(context, serviceClass)) {
            return false;
        }
        Log.d(TAG, "Stopping " + serviceClass.getSimpleName());
        return context.stopService(new Intent(context, serviceClass));
    }

    /**
     * Splits text at each separator. Like String.split, trailing empty pieces are dropped.
     */
    public static List<String> split(char separator, String text) {
        List<String> result = new ArrayList<>();
        if (text == null) {
            return result;
        }
        int start = 0;
        int idx;
        while ((idx = text.indexOf(separator, start)) >= 0) {
            result.add(text.substring(start, idx));
            start = idx + 1;
        }
        result.add(text.substring(start));
        while (!result.isEmpty() && result.get(result.size() - 1).isEmpty()) {
            result.remove(result.size() - 1);
        }
        return result;
    }

    /**
     * Whether line contains filter (case-insensitive, Locale.ROOT, the same match LogcatAdapter
     * uses). A null or empty filter matches every line, a null line no filter.
     */
    public static boolean matchesFilter(String line, String filter) {
        if (filter == null || filter.isEmpty()) {
            return true;
        }
        return line != null && line.toLowerCase(Locale.ROOT).contains(filter.toLowerCase(Locale.ROOT));
    }

    /**
     * Removes, in place, every line that does not match filter (matchesFilter). A null or empty
     * filter keeps every line.
     */
    public static void applyFilter(List<String> lines, String filter) {
        if (lines == null || filter == null || filter.isEmpty()) {
            return;
        }
        Iterator<String> it = lines.iterator();
        while (it.hasNext()) {
            if (!matchesFilter(it.next(), filter)) {
                it.remove();
            }
        }
    }

    /**
     * Joins the lines with newlines and appends the footer. Null when there is nothing to share.
     */
    public static StringBuilder buildMsg(List<String> lines, String footer) {
        if (lines == null || lines.isEmpty()) {
            return null;
        }
        StringBuilder msg = new StringBuilder();
        for (String line : lines) {
            msg.append(line).append('\n');
        }
        if (footer != null && !footer.isEmpty()) {
            msg.append('\n').append(footer);
        }
        return msg;
    }

    /**
     * Opens the share chooser with text.
     */
    public static void share(Context context, String subject, String text) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startChooser(context, intent, subject);
    }

    /**
     * Opens the share chooser with the file at path as an attachment, served by the app's
     * FileProvider (authority "<package>.fileprovider"); footer goes along as the text.
     */
    public static void shareFile(Context context, String subject, String footer, String path) {
        if (context == null) {
            return;
        }
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(path));
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, footer);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startChooser(context, intent, subject);
    }

    private static void startChooser(Context context, Intent intent, String title) {
        Intent chooser = Intent.createChooser(intent, title);
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(chooser);
        } catch (Exception e) {
            Log.e(TAG, "Could not share", e);
        }
    }

    /**
     * Syncs files into syncDir and announces the result: the file (or every file of the
     * directory) named by the intent's "key.backup.file" extra is copied into syncDir unless
     * syncDir already holds a copy of the same name, length and age or newer. filter, when not
     * null, picks the files to take; deleteSources removes each source after it is copied (a move).
     * Then broadcasts action, restricted to this package, with "key.result" holding the sorted
     * paths of the files syncDir holds; a failure is sent under "key.error" instead.
     */
    public static void performSyncAndNotify(Context context, Intent intent, File syncDir, String action,
                                            java.io.FileFilter filter, boolean deleteSources) {
        Intent result = new Intent(action);
        result.setPackage(context.getPackageName());
        try {
            if (!syncDir.isDirectory() && !syncDir.mkdirs()) {
                throw new java.io.IOException("Cannot create " + syncDir);
            }
            String srcPath = intent != null ? intent.getStringExtra("key.backup.file") : null;
            List<File> sources = new ArrayList<>();
            if (srcPath != null) {
                File src = new File(srcPath);
                if (!src.exists()) {
                    throw new java.io.FileNotFoundException(srcPath);
                }
                File[] files = src.isDirectory() ? src.listFiles() : new File[]{src};
                if (files != null) {
                    for (File f : files) {
                        if (f.isFile() && (filter == null || filter.accept(f))) {
                            sources.add(f);
                        }
                    }
                }
            }
            for (File src : sources) {
                File dest = new File(syncDir, src.getName());
                if (!dest.exists() || dest.length() != src.length() || dest.lastModified() < src.lastModified()) {
                    java.nio.file.Files.copy(src.toPath(), dest.toPath(),
                            java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                            java.nio.file.StandardCopyOption.COPY_ATTRIBUTES);
                    Log.d(TAG, "synced " + src + " to " + dest);
                }
                if (deleteSources && !src.delete()) {
                    Log.e(TAG, "Could not delete " + src);
                }
            }
            ArrayList<String> synced = new ArrayList<>();
            File[] held = syncDir.listFiles();
            if (held != null) {
                for (File f : held) {
                    if (f.isFile()) {
                        synced.add(f.getAbsolutePath());
                    }
                }
            }
            java.util.Collections.sort(synced);
            result.putStringArrayListExtra("key.result", synced);
        } catch (Exception e) {
            Log.e(TAG, "Sync failed", e);
            result.putExtra("key.error", e.toString());
        }
        context.sendBroadcast(result);
    }

    /**
     * True when reading the recorded videos in public storage needs a permission the app lacks
     * (READ_MEDIA_VIDEO from API 33, READ_EXTERNAL_STORAGE before). A null context needs it.
     */
    public static boolean needsStoragePermission(Context context) {
        if (context == null) {
            return true;
        }
        for (String permission : storagePermissions()) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(context, permission)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks for the storage permissions; the answer goes to fragment's onRequestPermissionsResult
     * with requestCode.
     */
    public static void requestStoragePermission(androidx.fragment.app.Fragment fragment, int requestCode) {
        fragment.requestPermissions(storagePermissions(), requestCode);
    }

    private static String[] storagePermissions() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            return new String[]{android.Manifest.permission.READ_MEDIA_VIDEO};
        }
        return new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE};
    }

    public static void showShortToast(Context context, String msg) {
        if (context != null) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
    }

    public static void showLongToast(Context context, String msg) {
        if (context != null) {
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        }
    }

    public static void hideSoftKeyboard(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Makes the text of every SearchView in the menu readable on the dark action bar.
     */
    public static void fixSearchViewColor(Context context, Menu menu) {
        if (context == null || menu == null) {
            return;
        }
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getActionView() instanceof SearchView) {
                EditText text = ((SearchView) item.getActionView()).findViewById(androidx.appcompat.R.id.search_src_text);
                if (text != null) {
                    text.setTextColor(Color.WHITE);
                    text.setHintTextColor(Color.LTGRAY);
                }
            }
        }
    }
}

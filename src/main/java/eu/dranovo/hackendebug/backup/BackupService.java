/*
 * An IntentService that runs adb-based backup, restore, package listing, backup extraction and
 * sync jobs, handling queued intents one at a time on its worker thread and reporting each outcome
 * as a broadcast limited to this app's package. onHandleIntent creates an AdbClient from a client
 * token on first use, wraps every job in processing-started and processing-finished broadcasts,
 * and dispatches on the intent action. The started flag, guarded by lock, is true for the span of
 * each onHandleIntent call; onDestroy reads it to choose between ending the whole process after a
 * short delay and tearing down the adb client on a background thread. Static helpers give the
 * cache subdirectory paths for backups, synced backups and temporary extraction output.
 */
package eu.dranovo.hackendebug.backup;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import eu.dranovo.hackendebug.Native;
import eu.dranovo.hackendebug.adb.AdbClient;
import eu.dranovo.hackendebug.adb.AdbServerService;
import eu.dranovo.hackendebug.adb.AndroidDevice;
import eu.dranovo.hackendebug.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class BackupService extends IntentService {
    private static final String TAG = "BackupService";

    /**
     * Request actions pair with result actions broadcast back when the job ends: get.package.list
     * with package.list, perform.backup with performed.backup, perform.restore with
     * performed.restore, extract.tar with extracted.tar, and sync with synced.
     */
    public static final String ACTION_GET_PACKAGE_LIST = "eu.dranovo.hackendebug.backupservice.get.package.list";
    public static final String ACTION_PACKAGE_LIST = "eu.dranovo.hackendebug.backupservice.package.list";
    public static final String ACTION_PERFORM_BACKUP = "eu.dranovo.hackendebug.backupservice.perform.backup";
    public static final String ACTION_PERFORMED_BACKUP = "eu.dranovo.hackendebug.backupservice.performed.backup";
    public static final String ACTION_PERFORM_RESTORE = "eu.dranovo.hackendebug.backupservice.perform.restore";
    public static final String ACTION_PERFORMED_RESTORE = "eu.dranovo.hackendebug.backupservice.performed.restore";
    public static final String ACTION_EXTRACT_TAR = "eu.dranovo.hackendebug.backupservice.extract.tar";
    public static final String ACTION_EXTRACTED_TAR = "eu.dranovo.hackendebug.backupservice.extracted.tar";
    public static final String ACTION_SYNC = "eu.dranovo.hackendebug.backupservice.sync";
    public static final String ACTION_SYNCED = "eu.dranovo.hackendebug.backupservice.synced";
    public static final String ACTION_PROCESSING_STARTED = "eu.dranovo.hackendebug.backupservice.processing.started";
    public static final String ACTION_PROCESSING_FINISHED = "eu.dranovo.hackendebug.backupservice.processing.finished";
    public static final String ACTION_SERVICE_FINISHED = "eu.dranovo.hackendebug.backupservice.finished";

    /**
     * KEY_BACKUP_PARAMS is read as a string list by processBackup but as a single string by
     * processRestore, so senders must match the type to the action.
     */
    public static final String KEY_BACKUP_PARAMS = "key.backup.params";
    public static final String KEY_BACKUP_FILE = "key.backup.file";
    public static final String KEY_BACKUP_PASSWORD = "key.backup.password";
    public static final String KEY_ERROR = "key.error";

    private static final String BACKUP_DIR_NAME = "backups";
    private static final String SYNC_DIR_NAME = "synced_backups";
    private static final String TMP_DIR_NAME = "tmp";

    /**
     * Built on the first handled intent and reused for every later one; it is only touched from
     * the worker thread and from the teardown thread started in onDestroy.
     */
    private AdbClient adbClient;
    /**
     * Volatile so onDestroy's first, unsynchronized check sees the worker thread's latest write;
     * the second check inside lock confirms it.
     */
    private volatile boolean started = false;
    private Object lock = new Object();

    static {
        // Runs once when the class loads, before any instance exists, and Native.init is called
        // only after all three libraries have loaded.
        System.loadLibrary("c++_shared");
        System.loadLibrary("adb-sixo");
        System.loadLibrary("bugjaeger");

        // Initialize native libraries
        Native.init();
    }

    public BackupService() {
        super("BackupService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        synchronized (lock) {
            started = true;
        }
        // No race on creation here, since onHandleIntent is always called on the single worker
        // thread.
        if (adbClient == null) {
            String clientToken = AdbServerService.Companion.getClientToken(this);
            adbClient = new AdbClient(clientToken);
        }

        // A null intent skips the job and both processing broadcasts, but started is still cleared
        // below.
        if (intent != null) {
            notifyStateChanged(ACTION_PROCESSING_STARTED);

            // Verify action and process
            final String action = intent.getAction();
            Log.d(TAG, "Handling intent " + action);

            // An action matching none of the branches runs no job yet still produces the started
            // and finished broadcasts.
            if (action.equals(ACTION_PERFORM_BACKUP)) {
                processBackup(intent);
            } else if (action.equals(ACTION_PERFORM_RESTORE)) {
                processRestore(intent);
            } else if (action.equals(ACTION_GET_PACKAGE_LIST)) {
                processPackageList(intent);
            } else if (action.equals(ACTION_EXTRACT_TAR)) {
                processExtractTar(intent);
            } else if (action.equals(ACTION_SYNC)) {
                processSync(intent);
            }

            notifyStateChanged(ACTION_PROCESSING_FINISHED);
        }
        synchronized (lock) {
            started = false;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "Exiting");
        notifyStateChanged(ACTION_SERVICE_FINISHED);
        // Double-checked under lock: if a job is still running when the service is destroyed, the
        // process is ended and the adb client teardown below is skipped; the service-finished
        // broadcast has already been sent by then.
        if (started) {
            synchronized (lock) {
                if (started) {
                    Log.d(TAG, "forcing System.exit()");
                    // kill entire process while work is still in progress
                    new Thread(() -> {
                        try {
                            // Exit is deferred by 200 ms on a separate thread, so onDestroy itself
                            // returns before the process ends.
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        System.exit(0);
                    }).start();

                    return;
                }
            }
        }

        // Teardown runs on a new thread so onDestroy does not block on it.
        new Thread(() -> adbClient.destroyAdbClient()).start();
    }

    /**
     * Only builds the path string, e.g. "<cacheDir>/backups"; nothing here creates the directory.
     */
    public static String getBackupDirPath(Context context) {
        return context.getCacheDir().getAbsolutePath() + "/" + BACKUP_DIR_NAME;
    }

    public static String getSyncDirPath(Context context) {
        return context.getCacheDir().getAbsolutePath() + "/" + SYNC_DIR_NAME;
    }

    public static File getSyncDir(Context context) {
        return new File(getSyncDirPath(context));
    }

    public static String getTmpDirPath(Context context) {
        return context.getCacheDir().getAbsolutePath() + "/" + TMP_DIR_NAME;
    }

    /**
     * setPackage restricts delivery to receivers inside this app.
     */
    private void notifyStateChanged(String action) {
        Intent finishedIntent = new Intent(action);
        finishedIntent.setPackage(getPackageName());
        sendBroadcast(finishedIntent);
    }

    /**
     * Without the device extra, device stays null and is passed as-is to the adb client. If params
     * is missing, the performed broadcast still goes out, only without a result.
     */
    private void processBackup(Intent intent) {
        AndroidDevice device = null;
        if (intent.hasExtra("key.android.device")) {
            device = intent.getParcelableExtra("key.android.device");
        }

        ArrayList<String> params = intent.getStringArrayListExtra(KEY_BACKUP_PARAMS);

        Intent performedIntent = new Intent(ACTION_PERFORMED_BACKUP);
        performedIntent.setPackage(getPackageName());

        if (params != null) {
            ArrayList<String> paramsList = new ArrayList<String>();
            // The verb depends on the device's SDK level: 19 gives "backup_legacy", 21 or higher
            // gives "backup". A failed lookup returns -1, which is below LOLLIPOP (21), so it also
            // picks "backup_legacy".
            paramsList.add(getApiVersion(device) < Build.VERSION_CODES.LOLLIPOP ? "backup_legacy" : "backup");
            paramsList.addAll(params);
            String[] backupParams = paramsList.toArray(new String[paramsList.size()]);

            final String result = adbClient.execAdbCommand(device, backupParams);
            // Whitespace-only output counts as no result, so key.result is attached only for real
            // text.
            if (result != null && result.trim().length() > 0) {
                performedIntent.putExtra("key.result", result);
            }

            // Logged after the command has already returned.
            Log.d(TAG, "performing backup " + TextUtils.join(" ", backupParams));
        }
        sendBroadcast(performedIntent);
    }

    /**
     * Queries the device property over adb shell and trims the output, so "23\n" parses to 23;
     * empty, null or non-numeric output yields -1.
     */
    private int getApiVersion(AndroidDevice device) {
        String result = adbClient.execAdbCommand(device, "shell", "getprop ro.build.version.sdk");
        if (result != null && result.trim().length() > 0) {
            try {
                return Integer.parseInt(result.trim());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    private void processRestore(Intent intent) {
        AndroidDevice device = null;
        if (intent.hasExtra("key.android.device")) {
            device = intent.getParcelableExtra("key.android.device");
        }
        // Restore takes one string under this key, passed as the single argument after "restore".
        String param = intent.getStringExtra(KEY_BACKUP_PARAMS);

        Intent performedIntent = new Intent(ACTION_PERFORMED_RESTORE);
        performedIntent.setPackage(getPackageName());

        Log.d(TAG, "Trying to restore with params=" + param);
        if (param != null) {
            final String result = adbClient.execAdbCommand(device,"restore", param);
            Log.d(TAG, "restoring " + param + " with result: " + result);
            if (result != null && result.trim().length() > 0) {
                performedIntent.putExtra("key.result", result);
            }
        }
        sendBroadcast(performedIntent);
    }

    private void processPackageList(Intent intent) {
        AndroidDevice device = null;
        if (intent.hasExtra("key.android.device")) {
            device = intent.getParcelableExtra("key.android.device");
        }
        Intent packageListIntent = new Intent(ACTION_PACKAGE_LIST);
        packageListIntent.setPackage(getPackageName());

        // Each output line looks like "package:com.example.app" and becomes "com.example.app"
        // after the prefix is removed and the line is trimmed.
        final String result = adbClient.execAdbCommand(device, "shell", "pm list packages");
        if (result != null && result.trim().length() > 0) {
            String[] packages = result.split("\n");
            for (int i = 0; i < packages.length; i++) {
                packages[i] = packages[i].replace("package:", "").trim();
            }

            ArrayList<String> packageList = new ArrayList<String>(Arrays.asList(packages));
            // Natural String ordering, so the list is sorted lexicographically by character code,
            // uppercase before lowercase.
            Collections.sort(packageList, new Comparator<String>() {
                @Override
                public int compare(String p1, String p2) {
                    return p1.compareTo(p2);
                }
            });

            // With empty or null adb output no key.result extra is added, but the broadcast is
            // still sent.
            packageListIntent.putStringArrayListExtra("key.result", packageList);
        }
        sendBroadcast(packageListIntent);
    }

    /**
     * Reads the archive header, then writes the payload without the header into the tmp dir under
     * the input's file name. AES-256 archives are copied to an "_encrypted" intermediate first and
     * then decrypted into the output; other archives are copied directly. Any exception, including
     * a header with no encryption entry, becomes a KEY_ERROR extra, and the broadcast is sent
     * either way.
     */
    private void processExtractTar(Intent intent) {
        Intent extractTarIntent = new Intent(ACTION_EXTRACTED_TAR);
        extractTarIntent.setPackage(getPackageName());

        String src = intent.getStringExtra(KEY_BACKUP_FILE);
        String password = intent.getStringExtra(KEY_BACKUP_PASSWORD);
        try {
            // create tmp dir
            File tmpDir = new File(getTmpDirPath(this));
            if (!tmpDir.exists()) tmpDir.mkdirs();

            File input = new File(src);

            File output = new File(tmpDir.getAbsolutePath(), input.getName());
            // createNewFile leaves an existing file with the same name in place, so the logged
            // length can be non-zero from an earlier run.
            output.createNewFile();

            Log.d(TAG, "original size=" + output.length());

            // check encryption type
            HashMap<String, String> header = BackupArchive.getHeader(input);
            if (header.get("encryption").equals("AES-256")) {
                File tmpEncryptedFile = new File(tmpDir.getAbsolutePath(), input.getName() + "_encrypted");
                tmpEncryptedFile.createNewFile();

                // trim header to correctly read data
                BackupArchive.copyWithTrimmedHeader(input, tmpEncryptedFile);

                BackupArchive.decrypt(header, password, tmpEncryptedFile.getAbsolutePath(), output.getAbsolutePath());

                // cleanup
                tmpEncryptedFile.delete();
            } else {
                // Unencrypted version
                BackupArchive.copyWithTrimmedHeader(input, output);
            }

            // Returns both the extracted file path and the original source path, so the receiver
            // can match the result to its request.
            extractTarIntent.putExtra("key.result", output.getAbsolutePath());
            extractTarIntent.putExtra(KEY_BACKUP_FILE, src);
        } catch (Exception e) {
            e.printStackTrace();
            extractTarIntent.putExtra(KEY_ERROR, e.toString());
        }

        sendBroadcast(extractTarIntent);
    }

    /**
     * Delegates the whole sync to Utils, passing the synced-backups directory and ACTION_SYNCED as
     * the result action.
     */
    private void processSync(Intent intent) {
        File syncDir = BackupService.getSyncDir(this);

        Utils.performSyncAndNotify(this, intent, syncDir, ACTION_SYNCED,
                null, false);
    }


}

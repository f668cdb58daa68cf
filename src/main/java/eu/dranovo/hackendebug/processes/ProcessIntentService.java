package eu.dranovo.hackendebug.processes;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.dranovo.hackendebug.adb.AdbClient;
import eu.dranovo.hackendebug.adb.AdbServerService;
import eu.dranovo.hackendebug.adb.AndroidDevice;
import eu.dranovo.hackendebug.utils.Utils;

import java.util.ArrayList;

/**
 * Runs adb commands on the IntentService worker thread, one intent at a time, and sends the parsed
 * process list as a local broadcast.
 */
public class ProcessIntentService extends IntentService {

    private static final String TAG = "ProcessIntentService";

    static final String KEY_COMMAND = "key_command";

    static final String ACTION_PROCESS_COMMAND = "ProcessIntentService.process.command";
    public static final String ACTION_COMMAND_RESULT = "ProcessIntentService.command.result";
    public static final String KEY_RESULT = "key_result";
    static final String KEY_FILTER = "key_filter";

    private AdbClient adbClient;

    public ProcessIntentService() {
        super("ProcessIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        try {
            // The client is created on the first intent and reused for later intents while the
            // service lives.
            if(null == adbClient){
                String clientToken = AdbServerService.Companion.getClientToken(this);
                adbClient = new AdbClient(clientToken);
            }

            if(intent.getAction().equals(ACTION_PROCESS_COMMAND)){

                String[] command = intent.getExtras().getStringArray(KEY_COMMAND);
                AndroidDevice device = null;

                // The device extra is optional; without it, null is passed to execAdbCommand.
                if(intent.hasExtra("key.android.device")){
                    device = intent.getParcelableExtra("key.android.device");
                }

                String data = adbClient.execAdbCommand(device, command);

                String filter = intent.getStringExtra(KEY_FILTER);

                Log.d(TAG, "Executed command " + TextUtils.join(" ", command));
                ArrayList<ProcessData> processes = processResult(data, filter);
                Intent broadcast = new Intent(ACTION_COMMAND_RESULT);
                broadcast.putParcelableArrayListExtra(KEY_RESULT, processes);
                broadcast.setPackage(getPackageName());
                LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
            }

        } catch (Exception e) {
            // Any exception, including a missing action or command extra, is only logged, and no
            // result broadcast is sent.
            e.printStackTrace();
            Log.e(TAG, "Could not process process request");
        }
    }

    /**
     * Parses ps output into one ProcessData per line. Null or empty input gives an empty list.
     * Lines with fewer than 8 columns are logged and dropped, and so are lines that do not match
     * the filter (Utils.matchesFilter).
     */
    private ArrayList<ProcessData> processResult(String data, String filter) {

        ArrayList<ProcessData> result = new ArrayList<>();

        if(data == null || data.isEmpty()) return result;

        String[] lines = data.split("\n");

        // Starts at 1 to skip the header row.
        for (int i=1; i < lines.length; i ++) {
            String line = lines[i];
            if (!Utils.matchesFilter(line, filter)) {
                continue;
            }

            // Whitespace is not a split point when a ']' follows it with no '[' in between. So a
            // bracketed name such as "[kworker/0:1 x]" stays one column.
            String[] columns = line.split("\\s+(?![^\\[]*\\])");


            //or can be more as it depends on how the informations
            // are separated inside the WCHAN column


            if(columns.length >= 8 ){
                // Normal process
                // USER PID PPID VSZ RSS WCHAN ADDR S NAME

                ProcessData process = new ProcessData();

                process.user = columns[0];
                process.pid = Integer.parseInt(columns[1]);
                process.ppid = Integer.parseInt(columns[2]);
                process.vszKb = Long.parseLong(columns[3]);
                process.rssKb = process.memory = Long.parseLong(columns[4]);

                // Exactly 8 columns means WCHAN is absent, and columns 5, 6, 7 are ADDR, S, NAME.
                // With 9 or more, WCHAN is column 5 and NAME is column 8; any further columns are
                // ignored. WCHAN and ADDR are skipped: ProcessData keeps neither.
                int index = 5;
                if(columns.length != 8){
                    index++;
                }

                index++;
                process.state = columns[index++];

                String name = columns[index];
                name = name.replace("[", "");
                name = name.replace("]", "");
                process.name = process.label = name;

                result.add(process);
            } else {
                String s = line;
                // Tabs and spaces are shown as '#' so column boundaries are visible in the log.
                s = s.replace("\t", "#");
                s = s.replace(" ", "#");

                Log.d(TAG, "Could not split ps line( " + columns.length + ")" + s);
            }

        }

        return result;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Teardown runs on a new thread so onDestroy does not wait for it on the main thread.
        // No client exists when the service ends before it handled a request.
        if (adbClient != null) {
            new Thread(() -> adbClient.destroyAdbClient()).start();
        }

    }

}

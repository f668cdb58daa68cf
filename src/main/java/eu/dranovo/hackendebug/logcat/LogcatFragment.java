/*
 * Shows a live logcat stream from the adb device chosen by the host activity, with search
 * filtering, pausing of auto-scroll and sharing. start() opens an AdbClient running "logcat". Each
 * output chunk reaches adbListener, which splits it into lines, appends them to
 * unfilteredListItems and rebuilds filteredListItems under mtx. It then posts to the main thread
 * to copy those lines into listItems, the list the adapter displays. The stream is tied to the
 * resumed state: onResume restarts it and registers receivers whose device-change and
 * device-selected events also restart it, and onPause unregisters them and stops it.
 */
package eu.dranovo.hackendebug.logcat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import eu.dranovo.hackendebug.R;
import eu.dranovo.hackendebug.adb.AdbClient;
import eu.dranovo.hackendebug.adb.AdbDeviceHolder;
import eu.dranovo.hackendebug.adb.AndroidDevice;
import eu.dranovo.hackendebug.analytics.Analytics;
import eu.dranovo.hackendebug.commands.InteractiveShellService;
import eu.dranovo.hackendebug.utils.Utils;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LogcatFragment extends Fragment {

    private static final String TAG = "LogcatFragment";

    /**
     * The list the adapter shows; it is only changed on the main thread, and each change is
     * followed by notifyDataSetChanged.
     */
    private List<String> listItems = new ArrayList<>();
    /**
     * Rebuilt in full from unfilteredListItems for every chunk, so it always reflects the
     * filterStr in force at that moment.
     */
    private List<String> filteredListItems = new ArrayList<>();
    /**
     * Every line received since the last stop(); it keeps growing until stop() clears it.
     */
    private List<String> unfilteredListItems = new ArrayList<>();

    /**
     * Current search text; empty means no filtering.
     */
    private String filterStr = "";
    private AdbClient adbClient;
    private LogcatAdapter adapter;
    private RecyclerView logList;
    private RecyclerView.LayoutManager layoutManager;
    private SearchView searchView;

    /**
     * Toggled by the pause item; while false, new lines are still added but the list does not jump
     * to the end.
     */
    private volatile boolean scrollToLastLine = true;

    private AdbDeviceHolder adbDeviceHolder;
    /**
     * Guards the two line buffers and adbDeviceHolder, which both the adb listener and the main
     * thread use.
     */
    private Object mtx = new Object();

    private AdbClient.AdbResultListener adbListener = new AdbClient.AdbResultListener() {

        @Override
        public void onAdbResult(final String result) {
            // Empty chunks cause no work and no view refresh.
            if (result == null || result.isEmpty()) {
                return;
            }

            synchronized (mtx) {
                unfilteredListItems.addAll(Utils.split('\n', result));

                filteredListItems.clear();
                filteredListItems.addAll(unfilteredListItems);
                Utils.applyFilter(filteredListItems, filterStr);
            }

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // layoutManager stays null until initView runs, so chunks that arrive before
                    // the view exists are only buffered in the lists.
                    if (layoutManager != null) {
                        listItems.clear();
                        synchronized (mtx) {
                            // Copied under the lock because the adb listener may be rebuilding
                            // filteredListItems at the same moment.
                            listItems.addAll(filteredListItems);
                        }
                        adapter.notifyDataSetChanged();

                        if (scrollToLastLine) {
                            logList.scrollToPosition(adapter.getItemCount() - 1);
                        }
                    }
                }
            });
        }
    };

    private BroadcastReceiver deviceChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "Device change detected " + action);
            switch (action) {
                case InteractiveShellService.ACTION_ADB_DEVICE_CONNECTED:
                    Log.d(TAG, "Device connected " + intent.getStringExtra(InteractiveShellService.KEY_SERIAL));
                    // Connect and disconnect both restart, so logcat reopens against whatever
                    // device the holder returns now.
                    restart();
                    break;

                case InteractiveShellService.ACTION_ADB_DEVICE_DISCONNECTED:
                    Log.d(TAG, "Device disconnected " + intent.getStringExtra(InteractiveShellService.KEY_SERIAL));
                    restart();
                    break;
            }
        }
    };

    private BroadcastReceiver deviceSelectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            restart();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        View view = inflater.inflate(R.layout.logcat_fragment, container, false);

        setHasOptionsMenu(true);

        initView(view);

        return view;
    }

    private void initView(View root) {
        logList = root.findViewById(R.id.rv_log_list);
        logList.setHasFixedSize(true);

        layoutManager = new 	LinearLayoutManager(getContext());
        logList.setLayoutManager(layoutManager);

        // The adapter is given listItems itself, so changing that list and notifying the adapter
        // is how the screen updates.
        adapter = new LogcatAdapter(listItems, logList);
        logList.setAdapter(adapter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.logcat_menu, menu);
        Utils.fixSearchViewColor(getContext(), menu);
        searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                performFiltering(query);

                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                performFiltering(newText);
                return true;
            }

            // The unfiltered lines are copied under the lock and filtered outside it, so the adb
            // listener is not held up while the filter runs.
            public void performFiltering(String query) {
                filterStr = query;
                listItems.clear();

                List<String> filtered;

                // A null or empty query shows every buffered line.
                if (filterStr == null || filterStr.equals("")) {
                    synchronized (mtx) {
                        listItems.addAll(unfilteredListItems);
                    }
                } else {
                    synchronized (mtx) {
                        filtered = new ArrayList<>(unfilteredListItems);
                    }
                    Utils.applyFilter(filtered, filterStr);
                    listItems.addAll(filtered);
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {
            case R.id.action_share:

                // Built from listItems, so a share contains only the lines now shown, after
                // filtering; null means there is nothing to share.
                StringBuilder content = Utils.buildMsg(listItems, getString(R.string.share_msg_footer));

                if (content != null) {
                    // share as text, or as a file when longer than 3000 characters
                    if (content.length() > 3000) {
                        String pathToFile = generateLogFile(content.toString());

                        if (pathToFile != null) {
                            Utils.shareFile(getContext(), getString(R.string.share_msg_subject_log), getString(R.string.share_msg_footer), pathToFile);
                        }
                    } else {
                        Utils.share(getContext(), getString(R.string.share_msg_subject_log), content.toString());
                    }
                    Analytics.logAnalyticsEvent(getContext(), "share_log");
                } else {
                    Utils.showShortToast(getContext(), getString(R.string.share_no_data));
                }

                break;
            case R.id.action_pause:
                // Pausing only stops auto-scroll; the icon shows the action the next tap will
                // perform, pause while scrolling and play while paused.
                scrollToLastLine = !scrollToLastLine;

                if (scrollToLastLine) {
                    item.setIcon(getContext().getResources().getDrawable(R.mipmap.pause_outline_blue_hdpi));
                } else {
                    item.setIcon(getContext().getResources().getDrawable(R.mipmap.play_outline_blue_hdpi));
                }

                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // Hiding the menu clears only filterStr, so later chunks rebuild an unfiltered list even
        // if the search view still shows text.
        if (!menuVisible) {
            filterStr = "";
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Only a host that implements AdbDeviceHolder starts the stream here; otherwise it starts
        // in onResume with no device.
        if (context instanceof AdbDeviceHolder) {
            Log.d(TAG, "onAttach() context is AdbDeviceHodler");
            synchronized (mtx) {
                adbDeviceHolder = (AdbDeviceHolder) context;
            }
            // Stopping first keeps a second attach from leaving an earlier client running.
            stop();
            start();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // restart() here pairs with stop() in onPause, so logcat runs only while the fragment is
        // resumed; its stop() first ends the stream onAttach started.
        restart();

        Utils.hideSoftKeyboard(getContext(), getView());

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(InteractiveShellService.ACTION_ADB_DEVICE_CONNECTED);
        intentFilter.addAction(InteractiveShellService.ACTION_ADB_DEVICE_DISCONNECTED);
        // Registered in onResume and unregistered in onPause, so every registration has exactly
        // one matching removal.
        getContext().registerReceiver(deviceChangeReceiver, intentFilter);

        IntentFilter deviceSelectedFilter = new IntentFilter(LeanLogcatFragment.ACTION_DEVICE_SELECTED);
        // Device selection arrives as a local broadcast, unlike the service's device-change
        // broadcasts, so it needs LocalBroadcastManager.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(deviceSelectedReceiver, deviceSelectedFilter);
    }

    @Override
    public void onPause() {
        super.onPause();

        getContext().unregisterReceiver(deviceChangeReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(deviceSelectedReceiver);

        // Stopping after unregistering means no device event can restart the stream once the
        // fragment is paused.
        stop();
    }

    /** The file's path, or null (after a toast) when it could not be written. */
    private String generateLogFile(String content) {
        // The file name is always the same, so each share overwrites the previous log.txt in the
        // cache directory.
        String cacheFileName = getContext().getCacheDir().getAbsolutePath() + "/log.txt";

        try (BufferedWriter out = new BufferedWriter(new FileWriter(cacheFileName))) {
            out.write(content);
        } catch (IOException e) {
            e.printStackTrace();
            Utils.showShortToast(getContext(), getString(R.string.error_x, e.getMessage()));
            return null;
        }
        return cacheFileName;
    }

    public void start() {
        Log.d(TAG, "start()");

        if (adapter != null) {
            // Refreshes the adapter, which the preceding stop() cleared without notifying.
            adapter.notifyDataSetChanged();
        }

        // A new client is created for every start; stop() has already destroyed the previous one.
        adbClient = new AdbClient();

        synchronized (mtx) {
            // With no holder the device is null, and it is passed to execAdbCommand as it is.
            AndroidDevice device = adbDeviceHolder == null ? null : adbDeviceHolder.getDevice();

            adbClient.execAdbCommand(adbListener, device, "logcat");
        }
    }

    public void stop() {

        // When no client is running, stop() only clears the buffers.
        if (adbClient != null) {
            adbClient.destroyAdbClient();
            adbClient = null;
        }

        Log.d(TAG, "stop: adbClient.destroyAdbClient()");

        // listItems is cleared here without notifying the adapter; when called from restart(),
        // start() sends that notification right after.
        listItems.clear();

        synchronized (mtx) {
            unfilteredListItems.clear();
        }
    }

    /**
     * Used by onResume and by every receiver, so each event drops the buffered lines and opens a
     * new logcat stream.
     */
    public void restart() {
        stop();
        start();
    }
}

/*
 * Builds a fixed list of debug actions to run against a connected Android device, and keeps it in
 * one static list that is filled lazily and shared by the whole process. Each entry gets its label
 * from string resources, and most entries just pass an adb argument list and the caller's listener
 * to AdbClient's listener-based execAdbCommand. A few entries first make a synchronous AdbClient
 * call and work on its output before reporting or sending a follow-up command: toggling rotation,
 * finding or killing the foreground app, reading the Wi-Fi address and filtering a program
 * listing. The screen-share entry starts a local activity instead of using adb. The public
 * extractCurrentActivity parser serves the two foreground-activity entries and can also be called
 * from elsewhere.
 */
package eu.dranovo.hackendebug.commands;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import eu.dranovo.hackendebug.R;
import eu.dranovo.hackendebug.adb.AdbClient;
import eu.dranovo.hackendebug.adb.AdbCommand;
import eu.dranovo.hackendebug.adb.AndroidDevice;
import eu.dranovo.hackendebug.screencap.ScreenCapActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Has no instance state; everything is static, so a single list serves every caller in the
 * process.
 */
public class BuiltinCommandsHolder {

    /**
     * Starts empty, and getBuiltins treats empty as "not built yet", so initCommands normally runs
     * only on the first call.
     */
    private static List<AdbCommand> builtins = new ArrayList<>();

    /**
     * Returns the shared list itself, not a copy, so any caller that adds or removes entries
     * changes what every later caller sees. Entries appear in the order of the add calls in
     * initCommands.
     */
    public static List<AdbCommand> getBuiltins() {
        if (builtins.size() == 0) {
            initCommands();
        }
        return builtins;
    }

    /**
     * Appends one anonymous AdbCommand per action, 26 in all. Each getName looks up its label
     * through the Context it is given at call time, so labels follow that context's resources.
     * Calling this again would append duplicates; getBuiltins avoids that by calling it only while
     * the list is empty.
     */
    private static void initCommands() {
        builtins.add(new AdbCommand() {
            @Override
            public String getName(Context context) {
                return context.getString(R.string.show_location_data);
            }

            @Override
            public void exec(AdbClient.AdbResultListener resultListener, AdbClient adbClient, AndroidDevice androidDevice, Context context) {
                // Typical shape: the arguments after the device and the caller's listener go
                // straight to AdbClient, which handles the output. Here a single shell string
                // follows "shell".
                adbClient.execAdbCommand(resultListener, androidDevice, "shell", "dumpsys location");
            }

            @Override
            public String exec(AdbClient adbClient, AndroidDevice androidDevice) {
                return null;
            }
        });

        builtins.add(new AdbCommand() {
            @Override
            public String getName(Context context) {
                return context.getString(R.string.disable_developer_options);
            }

            @Override
            public void exec(AdbClient.AdbResultListener resultListener, AdbClient adbClient, AndroidDevice androidDevice, Context context) {
                // Writes 0 to the global development_settings_enabled key with the device's
                // settings tool.
                adbClient.execAdbCommand(resultListener, androidDevice, "shell", "settings put global development_settings_enabled 0");
            }

            @Override
            public String exec(AdbClient adbClient, AndroidDevice androidDevice) {
                return null;
            }
        });

        builtins.add(new AdbCommand() {
            @Override
            public String getName(Context context) {
                return context.getString(R.string.screen_share);
            }

            @Override
            public void exec(AdbClient.AdbResultListener resultListener, AdbClient adbClient, AndroidDevice androidDevice, Context context) {
                // This command does not use adb here: it opens ScreenCapActivity for the chosen
                // device and never calls resultListener. FLAG_ACTIVITY_NEW_TASK is needed because
                // the given context may not be an Activity, and Android rejects startActivity from
                // a non-Activity context without it.
                context.startActivity(new Intent(context, ScreenCapActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("key.android.device", androidDevice));
            }

            @Override
            public String exec(AdbClient adbClient, AndroidDevice androidDevice) {
                return null;
            }
        });

        builtins.add(new AdbCommand() {
            @Override
            public String getName(Context context) {
                return context.getString(R.string.reboot_device);
            }

            @Override
            public void exec(AdbClient.AdbResultListener resultListener, AdbClient adbClient, AndroidDevice androidDevice, Context context) {
                // Here "reboot" is an adb command in its own right, with no "shell" before it; the
                // power-off entry below instead runs "reboot -p" inside the device shell.
                adbClient.execAdbCommand(resultListener, androidDevice, "reboot");
            }

            @Override
            public String exec(AdbClient adbClient, AndroidDevice androidDevice) {
                return null;
            }
        });

        builtins.add(new AdbCommand() {
            @Override
            public String getName(Context context) {
                return context.getString(R.string.reboot_bootloader);
            }

            @Override
            public void exec(AdbClient.AdbResultListener resultListener, AdbClient adbClient, AndroidDevice androidDevice, Context context) {
                // Same adb reboot, with "bootloader" passed as a separate second argument.
                adbClient.execAdbCommand(resultListener, androidDevice, "reboot", "bootloader");
            }

            @Override
            public String exec(AdbClient adbClient, AndroidDevice androidDevice) {
                return null;
            }
        });

        builtins.add(new AdbCommand() {
            @Override
            public String getName(Context context) {
                return context.getString(R.string.power_off);
            }

            @Override
            public void exec(AdbClient.AdbResultListener resultListener, AdbClient adbClient, AndroidDevice androidDevice, Context context) {
                adbClient.execAdbCommand(resultListener, androidDevice, "shell", "reboot -p");
            }

            @Override
            public String exec(AdbClient adbClient, AndroidDevice androidDevice) {
                return null;
            }
        });

        builtins.add(new AdbCommand() {
            @Override
            public String getName(Context context) {
                return context.getString(R.string.rotate_screen);
            }

            @Override
            public void exec(AdbClient.AdbResultListener resultListener, AdbClient adbClient, AndroidDevice androidDevice, Context context) {
                // Auto-rotation is switched off first; while it is on, the system picks the
                // orientation from the sensor and a user_rotation write would not take effect.
                adbClient.execAdbCommand(resultListener, androidDevice, "shell", "settings put system accelerometer_rotation 0");
                // Synchronous read of the current user_rotation. It only decides the next value
                // and is never sent to resultListener.
                String res = adbClient.execAdbCommand(androidDevice, "shell", "settings get system user_rotation");
                // Toggles between the two values: output containing "0" leads to writing 1, and
                // anything else, including null when the read fails, leads to writing 0.
                // resultListener is handed to both writes, the one above and the chosen one below.
                if (res != null && res.contains("0")) {
                    adbClient.execAdbCommand(resultListener, androidDevice, "shell", "settings put system user_rotation 1");
                } else {
                    adbClient.execAdbCommand(resultListener, androidDevice, "shell", "settings put system user_rotation 0");
                }
            }

            @Override
            public String exec(AdbClient adbClient, AndroidDevice androidDevice) {
                return null;
            }
        });

        builtins.add(new AdbCommand() {
            @Override
            public String getName(Context context) {
                return context.getString(R.string.rotate_landscape);
            }

            @Override
            public void exec(AdbClient.AdbResultListener resultListener, AdbClient adbClient, AndroidDevice androidDevice, Context context) {
                // Same order as the toggle (auto-rotation off, then a fixed value), but with no
                // read: this entry always writes 1 and the portrait entry below writes 0.
                adbClient.execAdbCommand(resultListener, androidDevice, "shell", "settings put system accelerometer_rotation 0");
                adbClient.execAdbCommand(resultListener, androidDevice, "shell", "settings put system user_rotation 1");
            }

            @Override
            public String exec(AdbClient adbClient, AndroidDevice androidDevice) {
                return null;
            }
        });

        builtins.add(new AdbCommand() {
            @Override
            public String getName(Context context) {
                return context.getString(R.string.rotate_portrait);
            }

            @Override
            public void exec(AdbClient.AdbResultListener resultListener, AdbClient adbClient, AndroidDevice androidDevice, Context context) {
                adbClient.execAdbCommand(resultListener, androidDevice, "shell", "settings put system accelerometer_rotation 0");
                adbClient.execAdbCommand(resultListener, androidDevice, "shell", "settings put system user_rotation 0");
            }

            @Override
            public String exec(AdbClient adbClient, AndroidDevice androidDevice) {
                return null;
            }
        });

        builtins.add(new AdbCommand() {
            @Override
            public String getName(Context context) {
                return context.getString(R.string.show_developer_settings);
            }

            @Override
            public void exec(AdbClient.AdbResultListener resultListener, AdbClient adbClient, AndroidDevice androidDevice, Context context) {
                // Starts the settings screen on the device by intent action through the activity
                // manager; nothing is launched in this app.
                adbClient.execAdbCommand(resultListener, androidDevice, "shell", "am start -a com.android.settings.APPLICATION_DEVELOPMENT_SETTINGS");
            }

            @Override
            public String exec(AdbClient adbClient, AndroidDevice androidDevice) {
                return null;
            }
        });

        builtins.add(new AdbCommand() {
            @Override
            public String getName(Context context) {
                return context.getString(R.string.enable_automatic_rotation);
            }

            @Override
            public void exec(AdbClient.AdbResultListener resultListener, AdbClient adbClient, AndroidDevice androidDevice, Context context) {
                // The enable and disable entries write 1 and 0 to the same accelerometer_rotation
                // key that the rotation entries above set to 0.
                adbClient.execAdbCommand(resultListener, androidDevice, "shell", "settings put system accelerometer_rotation 1");
            }

            @Override
            public String exec(AdbClient adbClient, AndroidDevice androidDevice) {
                return null;
            }
        });

        builtins.add(new AdbCommand() {
            @Override
            public String getName(Context context) {
                return context.getString(R.string.disable_automatic_rotation);
            }

            @Override
            public void exec(AdbClient.AdbResultListener resultListener, AdbClient adbClient, AndroidDevice androidDevice, Context context) {
                adbClient.execAdbCommand(resultListener, androidDevice, "shell", "settings put system accelerometer_rotation 0");
            }

            @Override
            public String exec(AdbClient adbClient, AndroidDevice androidDevice) {
                return null;
            }
        });

        builtins.add(new AdbCommand() {
            @Override
            public String getName(Context context) {
                return context.getString(R.string.set_oculus_refresh_rate);
            }

            @Override
            public void exec(AdbClient.AdbResultListener resultListener, AdbClient adbClient, AndroidDevice androidDevice, Context context) {
                // Sets a system property with setprop to the fixed value 90.
                adbClient.execAdbCommand(resultListener, androidDevice, "shell", "setprop debug.oculus.refreshRate 90");
            }

            @Override
            public String exec(AdbClient adbClient, AndroidDevice androidDevice) {
                return null;
            }
        });

        builtins.add(new AdbCommand() {
            @Override
            public String getName(Context context) {
                return context.getString(R.string.list_devices);
            }

            @Override
            public void exec(AdbClient.AdbResultListener resultListener, AdbClient adbClient, AndroidDevice androidDevice, Context context) {
                // "devices -l" is an adb host command that lists attached devices with extra
                // detail; unlike most entries it does not go through "shell".
                adbClient.execAdbCommand(resultListener, androidDevice, "devices", "-l");
            }

            @Override
            public String exec(AdbClient adbClient, AndroidDevice androidDevice) {
                return null;
            }
        });

        builtins.add(new AdbCommand() {
            @Override
            public String getName(Context context) {
                return context.getString(R.string.show_current_foreground_activity);
            }

            // resultListener gets only the parsed name, or null when the dump is null or has no
            // matching focus line; the raw dump is never sent.
            @Override
            public void exec(AdbClient.AdbResultListener resultListener, AdbClient adbClient, AndroidDevice androidDevice, Context context) {
                // call synchronous routine
                String dump = adbClient.execAdbCommand(androidDevice, "shell", "dumpsys window windows");

                // extract activity name
                String currentActivity = extractCurrentActivity(dump);

                // send back the result
                resultListener.onAdbResult(currentActivity);
            }

            @Override
            public String exec(AdbClient adbClient, AndroidDevice androidDevice) {
                return null;
            }
        });

        builtins.add(new AdbCommand() {
            @Override
            public String getName(Context context) {
                return context.getString(R.string.kill_current_foreground_activity);
            }

            // The extracted name is expected in "package/activity" form, and only the package part
            // is force-stopped.
            @Override
            public void exec(AdbClient.AdbResultListener resultListener, AdbClient adbClient, AndroidDevice androidDevice, Context context) {
                // call synchronous routine
                String dump = adbClient.execAdbCommand(androidDevice, "shell", "dumpsys window windows");

                // extract activity name
                String currentActivity = extractCurrentActivity(dump);
                // When no activity is found, no command runs and resultListener is never called.
                if (currentActivity != null) {
                    String[] split = currentActivity.split("/");
                    // Example: "com.example/.MainActivity" splits into two parts, so "am
                    // force-stop com.example" runs. A name with no slash, or with more than one,
                    // gives a different length and is skipped silently.
                    if (split.length == 2) {
                        adbClient.execAdbCommand(resultListener, androidDevice, "shell", "am force-stop " + split[0]);
                    }
                }
            }

            @Override
            public String exec(AdbClient adbClient, AndroidDevice androidDevice) {
                return null;
            }
        });

        builtins.add(new AdbCommand() {
            @Override
            public String getName(Context context) {
                return context.getString(R.string.kill_all_processes);
            }

            @Override
            public void exec(AdbClient.AdbResultListener resultListener, AdbClient adbClient, AndroidDevice androidDevice, Context context) {
                // Sends the activity manager's kill-all command and passes its output to the
                // listener.
                adbClient.execAdbCommand(resultListener, androidDevice, "shell", "am kill-all");
            }

            @Override
            public String exec(AdbClient adbClient, AndroidDevice androidDevice) {
                return null;
            }
        });

        builtins.add(new AdbCommand() {
            @Override
            public String getName(Context context) {
                return context.getString(R.string.connect_through_wifi);
            }

            @Override
            public void exec(AdbClient.AdbResultListener resultListener, AdbClient adbClient, AndroidDevice androidDevice, Context context) {
                // Stays null unless the wlan0 query returns an "inet " line, and a null or empty
                // value leads to the error message below instead of a connect.
                String ip = null;

                // get IP address
                String ipRaw = adbClient.execAdbCommand(androidDevice, "shell", "ip -f inet addr show wlan0 | grep \"inet \"");
                // Parsing example: for output like "    inet <addr>/24 brd ... wlan0", the
                // substring runs from just after "inet " up to the first "/", leaving "<addr>",
                // which is then trimmed. The address is read before the tcpip step, while the
                // device is still reached over its current connection.
                if (ipRaw != null && ipRaw.contains("inet ")) {
                    ip = ipRaw.substring(
                            ipRaw.indexOf("inet ") + 5,
                            ipRaw.indexOf("/")
                    );

                    if (ip != null) {
                        ip = ip.trim();
                    }
                }

                // enable TCP/IP debugging
                String result = adbClient.execAdbCommand(androidDevice, "tcpip", "5555");
                // The tcpip output is only logged under the tag "bch" and never reaches
                // resultListener. The switch to port 5555 is sent whether or not an address was
                // found.
                Log.d("bch", "tcpip result: " + result);

                // call adb connect
                if (ip == null || ip.isEmpty()) {
                    // The message points the user to connecting by hand from the app's UI.
                    resultListener.onAdbResult("Cannot get IP address! Check WiFi connection and try to connect manually by tapping the +plug icon top right.");
                } else {
                    // Connects to the parsed address on port 5555, the same port passed to tcpip
                    // above; the two have to match.
                    adbClient.execAdbCommand(resultListener, androidDevice, "connect", ip + ":5555");
                }
            }

            @Override
            public String exec(AdbClient adbClient, AndroidDevice androidDevice) {
                return null;
            }
        });

        builtins.add(new AdbCommand() {
            @Override
            public String getName(Context context) {
                return context.getString(R.string.get_wifi_ip_address);
            }

            @Override
            public void exec(AdbClient.AdbResultListener resultListener, AdbClient adbClient, AndroidDevice androidDevice, Context context) {
                // get IP address
                String ipRaw = adbClient.execAdbCommand(androidDevice, "shell", "ip -f inet addr show wlan0 | grep \"inet \"");
                // Uses the same query and slicing as the Wi-Fi connect entry, but without the trim
                // step, and reports the address instead of connecting.
                if (ipRaw != null && ipRaw.contains("inet ")) {
                    String ip = ipRaw.substring(
                            ipRaw.indexOf("inet ") + 5,
                            ipRaw.indexOf("/")
                    );

                    // send it back to the caller
                    resultListener.onAdbResult(ip);
                } else {
                    // Reached when the query returns null or has no "inet " line; the listener
                    // gets this message instead of an address.
                    resultListener.onAdbResult("Cannot get IP address..check WiFi connection");
                }
            }

            @Override
            public String exec(AdbClient adbClient, AndroidDevice androidDevice) {
                return null;
            }
        });

        builtins.add(new AdbCommand() {
            @Override
            public String getName(Context context) {
                return context.getString(R.string.list_shell_programs);
            }

            @Override
            public void exec(AdbClient.AdbResultListener resultListener, AdbClient adbClient, AndroidDevice androidDevice, Context context) {
                // Synchronous listing, so the output can be filtered before it is reported.
                String result = adbClient.execAdbCommand(androidDevice, "shell", "ls /system/bin");

                // A null listing means resultListener is never called for this command.
                if (result != null) {
                    String finalResult = "";
                    // Each line is checked on its own, e.g. "ls: /system/bin/x: Permission denied"
                    // is dropped whatever its case, and normal file names are kept.
                    for (String cmd : result.split("\n")) {
                        // filter insufficient permission results
                        if (!cmd.toLowerCase().contains("permission denied")) {
                            // Each kept line gets a trailing newline, so non-empty output ends
                            // with "\n"; if every line is filtered out, an empty string is sent.
                            finalResult += cmd + "\n";
                        }
                    }

                    // send it back to the caller
                    resultListener.onAdbResult(finalResult);
                }
            }

            @Override
            public String exec(AdbClient adbClient, AndroidDevice androidDevice) {
                return null;
            }
        });

        builtins.add(new AdbCommand() {
            @Override
            public String getName(Context context) {
                return context.getString(R.string.pull_down_status_bar);
            }

            @Override
            public void exec(AdbClient.AdbResultListener resultListener, AdbClient adbClient, AndroidDevice androidDevice, Context context) {
                // The two status-bar entries call the statusbar service through the service tool
                // and differ only in the transaction number, 1 here and 2 in the next entry. The
                // numbers are passed through unchanged.
                adbClient.execAdbCommand(resultListener, androidDevice, "shell", "service call statusbar 1");
            }

            @Override
            public String exec(AdbClient adbClient, AndroidDevice androidDevice) {
                return null;
            }
        });

        builtins.add(new AdbCommand() {
            @Override
            public String getName(Context context) {
                return context.getString(R.string.pull_up_status_bar);
            }

            @Override
            public void exec(AdbClient.AdbResultListener resultListener, AdbClient adbClient, AndroidDevice androidDevice, Context context) {
                adbClient.execAdbCommand(resultListener, androidDevice, "shell", "service call statusbar 2");
            }

            @Override
            public String exec(AdbClient adbClient, AndroidDevice androidDevice) {
                return null;
            }
        });

        builtins.add(new AdbCommand() {
            @Override
            public String getName(Context context) {
                return context.getString(R.string.show_global_settings);
            }

            @Override
            public void exec(AdbClient.AdbResultListener resultListener, AdbClient adbClient, AndroidDevice androidDevice, Context context) {
                // The three settings entries list every key of the global, secure and system
                // tables in turn.
                adbClient.execAdbCommand(resultListener, androidDevice, "shell", "settings list global");
            }

            @Override
            public String exec(AdbClient adbClient, AndroidDevice androidDevice) {
                return null;
            }
        });

        builtins.add(new AdbCommand() {
            @Override
            public String getName(Context context) {
                return context.getString(R.string.show_secure_settings);
            }

            @Override
            public void exec(AdbClient.AdbResultListener resultListener, AdbClient adbClient, AndroidDevice androidDevice, Context context) {
                adbClient.execAdbCommand(resultListener, androidDevice, "shell", "settings list secure");
            }

            @Override
            public String exec(AdbClient adbClient, AndroidDevice androidDevice) {
                return null;
            }
        });

        builtins.add(new AdbCommand() {
            @Override
            public String getName(Context context) {
                return context.getString(R.string.show_system_settings);
            }

            @Override
            public void exec(AdbClient.AdbResultListener resultListener, AdbClient adbClient, AndroidDevice androidDevice, Context context) {
                adbClient.execAdbCommand(resultListener, androidDevice, "shell", "settings list system");
            }

            @Override
            public String exec(AdbClient adbClient, AndroidDevice androidDevice) {
                return null;
            }
        });

        builtins.add(new AdbCommand() {
            @Override
            public String getName(Context context) {
                return context.getString(R.string.list_permissions);
            }

            @Override
            public void exec(AdbClient.AdbResultListener resultListener, AdbClient adbClient, AndroidDevice androidDevice, Context context) {
                // Lists the permissions the device's package manager knows and passes the output
                // to the listener.
                adbClient.execAdbCommand(resultListener, androidDevice, "shell", "pm list permissions");
            }

            @Override
            public String exec(AdbClient adbClient, AndroidDevice androidDevice) {
                return null;
            }
        });
    }

    /**
     * Returns the last space-separated token of the first focus-related line in a window dump,
     * with any "}" removed, or null when nothing matches.
     */
    public static String extractCurrentActivity(String dump) {

        // A null or empty dump returns null without scanning.
        if (dump != null && !dump.isEmpty()) {
            // Splitting on one or more newlines drops blank lines between entries.
            for (String line : dump.split("\n+")) {
                String[] split = null;
                // Lines are checked in dump order, and the first line that matches any of the four
                // markers wins, whatever that marker is. The hold-screen and obscuring markers
                // count only when not set to null. The hold-screen marker is matched without "=",
                // so any line naming it qualifies.
                if (line.contains("mCurrentFocus=")
                        || line.contains("mFocusedApp=")
                        || (line.contains("mHoldScreenWindow") && !line.contains("mHoldScreenWindow=null"))
                        || (line.contains("mObscuringWindow=") && !line.contains("mObscuringWindow=null"))
                ) {
                    // split on space
                    split = line.split(" +");

                    // last entry is the current activity
                    if (split.length > 0) {
                        // Worked example: "  mCurrentFocus=Window{1a2b u0
                        // com.example/com.example.MainActivity}" splits into "",
                        // "mCurrentFocus=Window{1a2b", "u0" and
                        // "com.example/com.example.MainActivity}". The last token is taken, even
                        // with leading spaces.
                        String activity = split[split.length - 1];
                        // Removing every "}" turns the example token into
                        // "com.example/com.example.MainActivity".
                        activity = activity.replace("}", "");

                        // trim also strips a trailing carriage return if the dump used CRLF line
                        // endings, which splitting on "\n" alone leaves in place.
                        return activity.trim();
                    }
                }
            }
        }

        // Reached for a null or empty dump, or when no line carries any of the markers.
        return null;
    }
}

/*
 * Saves, loads and deletes named shell commands in the private "command_prefs" shared preferences.
 * The entry "key_command_set" holds the set of saved ids, and each id is also a key whose value is
 * that command's lines joined by newlines. saveCommand and removeCommand copy the id set, change
 * the copy, and write both the set and the per-id text in one synchronous commit.
 * loadSavedCommands reads the set back and rebuilds Command objects from the per-id text. The two
 * find helpers search a list that has already been loaded.
 */
package eu.dranovo.hackendebug.commands;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class CommandUtils {

    /**
     * Linear search; returns the first command whose id equals cmdId, or null when none matches.
     */
    static Command findCommand(List<Command> commands, String cmdId) {
        for(Command cmd: commands) {
            if (cmd.id.equals(cmdId)) {
                return cmd;
            }
        }
        return null;
    }

    /**
     * Same search as findCommand, but gives the position, or -1 when no id matches.
     */
    static int findCommandIdx(List<Command> commands, String cmdId) {
        for (int i = 0; i < commands.size(); i++) {
            if (commands.get(i).id.equals(cmdId)) {
                return i;
            }
        }
        return -1;
    }

    static List<Command> loadSavedCommands(Context ctx) {
        Set<String> ids = ctx.getSharedPreferences("command_prefs", Context.MODE_PRIVATE)
                .getStringSet("key_command_set", new LinkedHashSet<String>());

        List<Command> ret = new ArrayList<>();

        for(String id: ids) {
            Command cmd = new Command();
            cmd.id = id;
            String shellCommand = ctx.getSharedPreferences("command_prefs", Context.MODE_PRIVATE)
                    .getString(cmd.id, "");
            // An id with no stored text, or with empty text, is skipped, so it never becomes a
            // Command with zero lines.
            if (shellCommand.length() > 0) {
                // Splitting undoes the "\n" join in saveCommand; for example "ls \n pwd" gives two
                // lines, which the loop below trims to "ls" and "pwd".
                cmd.shellCommandLines = shellCommand.split("\n");
                ret.add(cmd);

                // trim each command line
                for (int i = 0; i < cmd.shellCommandLines.length; i++) {
                    cmd.shellCommandLines[i] = cmd.shellCommandLines[i].trim();
                }
            }
        }

        return ret;
    }

    public static int getSavedCommandsCount(Context ctx) {
        // Builds every saved command just to count the ones with text, so ids without text are not
        // counted.
        return loadSavedCommands(ctx).size();
    }

    public static void saveCommand(Context ctx, Command command) {
        // A copy: the set the preferences return must not be changed.
        Set<String> ids = new LinkedHashSet<>(ctx.getSharedPreferences("command_prefs", Context.MODE_PRIVATE)
                .getStringSet("key_command_set", new LinkedHashSet<String>()));

        ids.add(command.id);

        ctx.getSharedPreferences("command_prefs", Context.MODE_PRIVATE)
                .edit()
                .putStringSet("key_command_set", ids)
                .putString(command.id, TextUtils.join("\n", command.shellCommandLines))
                .commit();
    }

    public static void removeCommand(Context ctx, String cmdId) {
        Command cmd = new Command();
        cmd.id = cmdId;
        removeCommand(ctx, cmd);
    }

    public static void removeCommand(Context ctx, Command command) {
        Set<String> ids = new LinkedHashSet<>(ctx.getSharedPreferences("command_prefs", Context.MODE_PRIVATE)
                .getStringSet("key_command_set", new LinkedHashSet<String>()));

        // Removing an id that is not saved leaves the set unchanged, and removing its missing text
        // key does nothing either.
        ids.remove(command.id);

        ctx.getSharedPreferences("command_prefs", Context.MODE_PRIVATE)
                .edit()
                .putStringSet("key_command_set", ids)
                .remove(command.id)
                .commit();
    }

    private boolean commandIdExists(Context ctx, String commandId) {
        Set<String> ids = ctx.getSharedPreferences("command_prefs", Context.MODE_PRIVATE)
                .getStringSet("key_command_set", new LinkedHashSet<String>());
        // Checks only the id set, not whether text is stored under the id.
        return ids.contains(commandId);
    }
}

/*
 * Gates log actions behind the full version and carries them out through the database helper.
 * After each change it posts a log notification so listeners can refresh. Creating a log attaches
 * only the player items among the given list items, and clearing asks for confirmation first.
 */
package dk.velvatec.bct.shared.helpers;

import android.content.DialogInterface;

import dk.velvatec.bct.shared.R;
import dk.velvatec.bct.shared.app.NotificationCenter;
import dk.velvatec.bct.shared.app.SharedApplication;
import dk.velvatec.bct.shared.enums.LogAction;
import dk.velvatec.bct.shared.fragments.LogNoteFragment;
import dk.velvatec.bct.shared.model.ListItem;
import dk.velvatec.bct.shared.model.Log;
import dk.velvatec.bct.shared.model.PlayerItem;
import dk.velvatec.bct.shared.views.AlertDialog;

import java.util.ArrayList;

public class LogHelper {
    /**
     * Each can method returns the full-version flag. The matching action methods do not check it
     * themselves.
     */
    public static boolean canShowLogNote() {
        return SharedApplication.isFullVersion();
    }

    public static void showLogNote(Log log) {
        LogNoteFragment fragment = LogNoteFragment.newInstance(log);
        SharedApplication.getActivity().pushDialogFragment(fragment);
    }

    public static boolean canDeleteLog() {
        return SharedApplication.isFullVersion();
    }

    /**
     * The row is removed first, and the notification then carries the removed log.
     */
    public static void deleteLog(Log log) {
        SharedApplication.getDBHelper().deleteLog(log);
        NotificationCenter.postLogChanged(LogAction.Deleted, log);
    }

    public static boolean canClearLog() {
        return SharedApplication.isFullVersion();
    }

    public static void showClearLogDialog() {
        AlertDialog dialog = new AlertDialog(R.string.clear_the_log);
        dialog.setTitle(R.string.clear_log);
        dialog.setPositiveButton(R.string.clear, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                clearLog();
            }
        });
        // A null listener means Cancel only closes the dialog.
        dialog.setNegativeButton(R.string.cancel, null);
        dialog.show();
    }

    /**
     * Deletes each log through its own delete, then posts one Cleared notification with a null log
     * because there is no single subject.
     */
    private static void clearLog() {
        ArrayList<Log> logList = SharedApplication.getDBHelper().getLogList();
        for (Log log : logList) {
            log.delete();
        }
        NotificationCenter.postLogChanged(LogAction.Cleared, null);
    }

    /**
     * Creates the log for the current session at startTime and keeps only the PlayerItem entries
     * as steps. The notification is sent after the steps are added so listeners see them.
     */
    public static Log createLog(ArrayList<ListItem> items, long startTime) {
        Log log = SharedApplication.getDBHelper().createLog(SharedApplication.getCurrentSession(), startTime);
        ArrayList<PlayerItem> playerItems = new ArrayList<>();
        for (ListItem item : items) {
            if (item instanceof PlayerItem) {
                playerItems.add((PlayerItem) item);
            }
        }
        log.addLogSteps(playerItems);
        NotificationCenter.postLogChanged(LogAction.Added, log);
        return log;
    }
}

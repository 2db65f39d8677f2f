/*
 * Runs the dialogs for adding, deleting, renaming, snapshotting, restoring and copying sessions. A
 * working session can have a base session that holds its last saved snapshot. Rename, save,
 * restore and copy act on both sessions of that pair. Each show*Dialog collects a confirmation or
 * a name, checks a name with isSessionNameAllowed, and then calls a private action method. That
 * method reports the result through NotificationCenter or through Session.save with a
 * SessionAction. The can* methods require the full version, and save and restore also require the
 * session to be marked changed.
 */
package dk.velvatec.bct.shared.helpers;

import android.content.DialogInterface;

import dk.velvatec.bct.shared.R;
import dk.velvatec.bct.shared.app.NotificationCenter;
import dk.velvatec.bct.shared.app.SharedApplication;
import dk.velvatec.bct.shared.enums.SessionAction;
import dk.velvatec.bct.shared.model.Element;
import dk.velvatec.bct.shared.model.ListItem;
import dk.velvatec.bct.shared.model.Session;
import dk.velvatec.bct.shared.model.Step;
import dk.velvatec.bct.shared.views.AlertDialog;

import java.util.ArrayList;

public class SessionHelper {

    public static boolean canAddSession() {
        return SharedApplication.isFullVersion();
    }

    public static void showAddSessionDialog() {
        // Focus on the text field is released under both buttons before the dialog closes, and is
        // set only after show().
        final AlertDialog dialog = new AlertDialog(R.string.please_enter_a_name_for_your_new_session);
        dialog.showTextField();
        dialog.setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialog.releaseFocusOnEditText();
                String newName = dialog.getText();
                if (SharedApplication.getDBHelper().isSessionNameAllowed(newName)) {
                    addSession(newName);
                } else {
                    AlertDialog alertDialog = new AlertDialog(R.string.a_session_named_x_already_exists, newName);
                    alertDialog.setTitle(R.string.invalid_name);
                    alertDialog.show();
                }
            }
        });
        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialog.releaseFocusOnEditText();
            }
        });
        dialog.show();
        dialog.setFocusOnEditText();
    }

    /**
     * Creates the session in the database and posts Added with the new object.
     */
    private static void addSession(String sessionName) {
        Session session = SharedApplication.getDBHelper().createSession(sessionName);
        NotificationCenter.postSessionChanged(SessionAction.Added, session);
    }

    public static boolean canDeleteSession() {
        return SharedApplication.isFullVersion();
    }

    public static void showDeleteSessionDialog(final Session session) {
        AlertDialog alertDialog = new AlertDialog(R.string.delete_the_session_x, session.getSessionName());
        alertDialog.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteSession(session);
            }
        });
        alertDialog.setNegativeButton(R.string.cancel, null);
        alertDialog.show();
    }

    /**
     * The base snapshot is deleted first, then the working session, and then Deleted is posted
     * with the deleted object.
     */
    private static void deleteSession(Session session) {
        if (session.getBaseSession() != null)
            session.getBaseSession().delete();
        session.delete();
        NotificationCenter.postSessionChanged(SessionAction.Deleted, session);
    }

    public static boolean canRenameSession() {
        return SharedApplication.isFullVersion();
    }

    public static void showRenameSessionDialog(final Session session) {
        final AlertDialog dialog = new AlertDialog(R.string.please_enter_a_new_name_for_your_session);
        dialog.showTextField(session.getSessionName());
        dialog.setPositiveButton(R.string.rename, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String newName = dialog.getText();
                if (SharedApplication.getDBHelper().isSessionNameAllowed(newName)) {
                    renameSession(session, newName);
                } else {
                    showInvalidNameDialog(newName);
                }
            }
        });
        dialog.setNegativeButton(R.string.cancel, null);
        dialog.show();
    }

    /**
     * The base session is renamed and saved with a null action. The working session is saved with
     * Renamed and passes its own isSessionChanged() value as the third argument.
     */
    private static void renameSession(Session session, String sessionName) {
        Session baseSession = session.getBaseSession();
        if (baseSession != null) {
            baseSession.setSessionName(sessionName);
            baseSession.save(null, false, false);
        }
        session.setSessionName(sessionName);
        session.save(SessionAction.Renamed, false, session.isSessionChanged());
    }

    public static boolean canSaveSession(Session session) {
        return SharedApplication.isFullVersion() && session.isSessionChanged();
    }

    public static void showSaveSessionDialog(final Session session) {
        AlertDialog dialog = new AlertDialog(R.string.save_snapshot_of_session_x, session.getSessionName());
        dialog.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                saveSession(session);
            }
        });
        dialog.setNegativeButton(R.string.cancel, null);
        dialog.show();
    }

    /**
     * Replaces the snapshot: the old base is deleted, a copy of the working session becomes the
     * new base, and the changed flag is cleared before saving with Saved. A session without a base
     * is left untouched.
     */
    private static void saveSession(Session session) {
        Session baseSession = session.getBaseSession();
        if (baseSession != null) {
            baseSession.delete();
            session.setBaseSessionId(SharedApplication.getDBHelper().copySession(session).getId());
            session.setSessionChanged(false);
            session.save(SessionAction.Saved, false, false);
        }
    }

    public static boolean canRestoreSession(Session session) {
        return SharedApplication.isFullVersion() && session.isSessionChanged();
    }

    public static void showRestoreSessionDialog(final Session session) {
        AlertDialog dialog = new AlertDialog(R.string.restore_session_x_from_latest_snapshot, session.getSessionName());
        dialog.setPositiveButton(R.string.restore, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                restoreSession(session);
            }
        });
        dialog.setNegativeButton(R.string.cancel, null);
        dialog.show();
    }

    /**
     * Copies the working session's most recent start onto the base, then deletes the working
     * session. A new working copy is made from the base, linked to it, made current, and saved
     * with Restored and true as the second argument. Without a base nothing happens.
     */
    private static void restoreSession(Session session) {
        Session baseSession = session.getBaseSession();
        if (baseSession != null) {
            baseSession.setMostRecentStart(session.getMostRecentStart());
            session.delete();
            Session newSession = SharedApplication.getDBHelper().copySession(baseSession);
            newSession.setBaseSessionId(baseSession.getId());
            SharedApplication.setCurrentSession(newSession);
            newSession.save(SessionAction.Restored, true, false);
        }
    }

    public static boolean canCopySession() {
        return SharedApplication.isFullVersion();
    }

    public static void showCopySessionDialog(final Session session) {
        final AlertDialog dialog = new AlertDialog(R.string.please_enter_a_name_for_your_new_session);
        dialog.showTextField(session.getSessionName());
        dialog.setPositiveButton(R.string.copy, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String newName = dialog.getText();
                if (SharedApplication.getDBHelper().isSessionNameAllowed(newName)) {
                    copySession(session, newName);
                } else {
                    showInvalidNameDialog(newName);
                }
            }
        });
        dialog.setNegativeButton(R.string.cancel, null);
        dialog.show();
    }

    /**
     * Copies both the snapshot and the working session under the new name and links the new
     * working copy to the new base before making it current. Without a base nothing happens.
     */
    private static void copySession(Session session, String newName) {
        Session baseSession = session.getBaseSession();
        if (baseSession != null) {
            Session newBaseSession = SharedApplication.getDBHelper().copySession(baseSession);
            newBaseSession.setSessionName(newName);
            newBaseSession.save(null, false, false);
            Session newSession = SharedApplication.getDBHelper().copySession(session);
            newSession.setBaseSessionId(newBaseSession.getId());
            newSession.setSessionName(newName);
            SharedApplication.setCurrentSession(newSession);
            newSession.save(SessionAction.Copied, false, false);
        }
    }

    /**
     * Only a Step belonging to this session triggers a save, with true as the third argument;
     * other elements are ignored.
     */
    public static void updateSessionChanged(Session session, Element element) {
        if (element instanceof Step) {
            Step lStep = (Step) element;
            if (lStep.getSessionId() == session.getId())
                session.save(null, false, true);
        }
    }

    private static void showInvalidNameDialog(String newName) {
        AlertDialog alertDialog = new AlertDialog(R.string.a_session_named_x_already_exists, newName);
        alertDialog.setTitle(R.string.invalid_name);
        alertDialog.setPositiveButton(R.string.ok, null);
        alertDialog.show();
    }

    /**
     * Renumbers the sessions from 1 in list order and writes each one through updateSession; every
     * item must be a Session.
     */
    public static void refreshSequenceNo(ArrayList<ListItem> listItems) {
        for (int i = 0; i < listItems.size(); i++) {
            Session session = (Session) listItems.get(i);
            session.setSequenceNo(i + 1);
            SharedApplication.getDBHelper().updateSession(session);
        }
    }
}

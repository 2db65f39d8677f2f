/*
 * Backs up the app's database file to a folder in the user's Google Drive and restores it from
 * there, asking the user to confirm at each step. prepareForOperation is the entry point. It
 * either starts Google sign-in or builds the shared Drive client and shows a first confirmation.
 * Continuing runs a background task that finds or creates the backup folder, reads the remote
 * backup's app properties and posts a second dialog comparing this device with the backup.
 * Confirming that starts another background task that uploads or downloads the file. All Drive
 * calls use the static mGoogleDriveService, and dialogs raised from background threads are posted
 * to the main looper.
 */
package dk.velvatec.bct.shared.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import dk.velvatec.bct.shared.R;
import dk.velvatec.bct.shared.app.NotificationCenter;
import dk.velvatec.bct.shared.app.SharedApplication;
import dk.velvatec.bct.shared.enums.RequestCode;
import dk.velvatec.bct.shared.enums.SettingsAction;
import dk.velvatec.bct.shared.views.AlertDialog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class GoogleDriveHelper {
    /**
     * Shared Drive client used by every Drive call below. It is built only while null, so it keeps
     * the credential of the account it was first built with, and the helpers assume it is set
     * before any task runs.
     */
    private static com.google.api.services.drive.Drive mGoogleDriveService;

    /**
     * Builds the client with an OAuth2 credential limited to the drive.file scope, which lets the
     * app reach only files it created or opened. The account comes from the sign-in, and the
     * application name comes from the app_name resource.
     */
    private static void setupGoogleDriveService(GoogleSignInAccount account, Activity activity) {
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(activity, Collections.singleton("https://www.googleapis.com/auth/drive.file"));
        credential.setSelectedAccount(account.getAccount());
        mGoogleDriveService = new Drive.Builder(
                new NetHttpTransport(),
                new GsonFactory(),
                credential)
                .setApplicationName(SharedApplication.getContext().getString(R.string.app_name))
                .build();
    }

    /**
     * Opens the sign-in screen asking for email and the same drive.file scope. The result comes
     * back to the activity's onActivityResult under the GoogleDriveSignIn request code.
     */
    private static void requestGoogleDriveSignIn(Activity activity) {
        GoogleSignInClient client = GoogleSignIn.getClient(activity, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"))
                .build());
        activity.startActivityForResult(client.getSignInIntent(), RequestCode.GoogleDriveSignIn.getInt());
    }

    /**
     * Metadata attached to each uploaded backup as Drive appProperties. Every value must be a
     * string, so counts go through String.valueOf. The restore check reads the app and database
     * versions back, and the final dialogs show the device name, counts and timestamp.
     */
    private static HashMap<String, String> getAppProperties() {
        HashMap<String, String> appProperties = new HashMap<>();
        appProperties.put("BallroomCompetitionTrainerAppVersion", getAppVersion());
        // Stored as text but parsed with Integer.parseInt before a restore, so it must be a
        // decimal integer string.
        appProperties.put("BallroomCompetitionTrainerDBVersion", SharedApplication.getDBHelper().getDatabaseVersion());
        appProperties.put("BallroomCompetitionTrainerDeviceName", getDeviceName());
        appProperties.put("BallroomCompetitionTrainerSessionCount", String.valueOf(SharedApplication.getDBHelper().getSessionCount()));
        appProperties.put("BallroomCompetitionTrainerTemplateCount", String.valueOf(SharedApplication.getDBHelper().getTemplateCount()));
        // Locale-formatted text meant only for display, not for sorting or parsing.
        appProperties.put("BallroomCompetitionTrainerTimestamp", getTimeStamp());
        return appProperties;
    }

    /**
     * getText keeps any styling spans in the resource, which getString would drop.
     */
    private static SpannableStringBuilder getBuilder(int resId) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(SharedApplication.getContext().getText(resId));
        return builder;
    }

    /**
     * Uppercases only the first character, and null or empty input gives "". For example,
     * "samsung" becomes "Samsung", while "Pixel" is returned unchanged.
     */
    private static String capitalize(String s) {
        if ((s == null) || (s.length() == 0)) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Avoids repeating the maker when the model already starts with it. For example, maker
     * "Google" with model "Pixel 7" gives "Google Pixel 7", while model "Google Pixel" gives just
     * "Google Pixel". The check is case-sensitive.
     */
    private static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Returns the installed versionName, or "" when the package lookup fails.
     */
    private static String getAppVersion() {
        PackageManager pm = SharedApplication.getContext().getPackageManager();
        String packageName = SharedApplication.getContext().getPackageName();
        String versionName = "";
        try {
            PackageInfo info = pm.getPackageInfo(packageName, 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Medium-length date plus short time in the device locale, used in the backup properties shown
     * later.
     */
    private static String getTimeStamp() {
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault());
        return format.format(new Date());
    }

    /**
     * Entry point for both operations on the current activity. With no signed-in account it only
     * starts sign-in and returns, so nothing here resumes the operation afterwards. Request codes
     * other than backup and restore match no case and show nothing.
     */
    public static void prepareForOperation(final RequestCode requestCode) {
        GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(SharedApplication.getActivity());
        if (signInAccount != null) {
            // The client is built here, and only when an account is already signed in.
            if (mGoogleDriveService == null) {
                setupGoogleDriveService(signInAccount, SharedApplication.getActivity());
            }

            switch (requestCode) {
                case GoogleDriveBackup: {
                    showInitialDialog(requestCode, R.string.backup_message);
                    break;
                }
                case GoogleDriveRestore: {
                    showInitialDialog(requestCode, R.string.restore_message);
                    break;
                }
            }
        } else {
            requestGoogleDriveSignIn(SharedApplication.getActivity());
        }
    }

    /**
     * First confirmation. Continue hands off to performOperation, which starts the Drive work in a
     * background task, and the negative button only closes the dialog.
     */
    private static void showInitialDialog(final RequestCode requestCode, int resId) {
        AlertDialog dialog = new AlertDialog(resId);
        dialog.setPositiveButton(R.string.action_continue, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                performOperation(requestCode);
            }
        });
        dialog.setNegativeButton(R.string.cancel);
        dialog.show();
    }

    /**
     * Creates a Drive file or folder and returns its id. Any failure posts the backup error dialog
     * and returns null. An empty parentId leaves parents unset, and null appProperties or a null
     * file are skipped. Without a file only metadata is sent, which is how folders are made.
     */
    private static String createGoogleDriveFile(final String fileName, final String mimeType, final String parentId, final Map<String, String> appProperties, java.io.File file) {
        com.google.api.services.drive.model.File metadata = new com.google.api.services.drive.model.File();
        metadata.setName(fileName);
        metadata.setMimeType(mimeType);
        if (!parentId.isEmpty()) {
            metadata.setParents(Collections.singletonList(parentId));
        }
        if (appProperties != null) {
            metadata.setAppProperties(appProperties);
        }

        FileContent content = null;
        if (file != null) {
            content = new FileContent(mimeType, file);
        }
        try {
            if (content != null) {
                // setFields("id") limits the response to the id, the only field read.
                return mGoogleDriveService.files().create(metadata, content).setFields("id").execute().getId();
            } else {
                return mGoogleDriveService.files().create(metadata).setFields("id").execute().getId();
            }
        } catch (Exception e) {
            showErrorDialog(R.string.backup_unknown_error, e);
        }
        return null;
    }

    /**
     * Each branch starts an AsyncTask because Drive's execute calls block on the network.
     */
    private static void performOperation(RequestCode requestCode) {
        switch (requestCode) {
            case GoogleDriveBackup: {
                new AsyncTaskPrepareFinalBackupDialog().execute();
                break;
            }
            case GoogleDriveRestore: {
                new AsyncTaskPrepareFinalRestoreDialog().execute();
                break;
            }
        }
    }

    /**
     * Text for the "this device" half of the final dialogs, read live from the current device and
     * database.
     */
    private static SpannableStringBuilder getDeviceData() {
        Context ctx = SharedApplication.getContext();
        SpannableStringBuilder builder = getBuilder(R.string.backup_this_device).append("\n");
        builder.append(ctx.getString(R.string.backup_device_name)).append(":").append(" ").append(getDeviceName()).append("\n");
        builder.append(ctx.getString(R.string.backup_app_version)).append(":").append(" ").append(getAppVersion()).append("\n");
        builder.append(ctx.getString(R.string.sessions)).append(":").append(" ").append(String.valueOf(SharedApplication.getDBHelper().getSessionCount())).append("\n");
        builder.append(ctx.getString(R.string.templates)).append(":").append(" ").append(String.valueOf(SharedApplication.getDBHelper().getTemplateCount())).append("\n");
        return builder;
    }

    /**
     * Text for the Drive half of the final dialogs. With null properties, meaning no single backup
     * was found, only the folder line is shown.
     */
    private static SpannableStringBuilder getBackupFolderData(String backupFolderName, Map<String, String> appProperties) {
        Context ctx = SharedApplication.getContext();
        SpannableStringBuilder builder = getBuilder(R.string.backup_google_drive).append("\n");
        builder.append(ctx.getText(R.string.folder)).append(":").append(" ").append(backupFolderName).append("\n");
        if (appProperties != null) {
            builder.append(ctx.getString(R.string.backup_device_name)).append(":").append(" ").append(appProperties.get("BallroomCompetitionTrainerDeviceName")).append("\n");
            builder.append(ctx.getString(R.string.backup_app_version)).append(":").append(" ").append(appProperties.get("BallroomCompetitionTrainerAppVersion")).append("\n");
            builder.append(ctx.getString(R.string.sessions)).append(":").append(" ").append(appProperties.get("BallroomCompetitionTrainerSessionCount")).append("\n");
            builder.append(ctx.getString(R.string.templates)).append(":").append(" ").append(appProperties.get("BallroomCompetitionTrainerTemplateCount")).append("\n");
            builder.append(ctx.getString(R.string.backup_timestamp)).append(":").append(" ").append(appProperties.get("BallroomCompetitionTrainerTimestamp"));
        }
        return builder;
    }

    /**
     * Finds the backup by parent folder and database MIME type only, not by name, skipping trashed
     * files. It returns an id only when exactly one such file exists. Zero files, several files or
     * any error give null.
     */
    private static String getRemoteDatabaseFileId(String folderId) {
        try {
            com.google.api.services.drive.model.FileList result = mGoogleDriveService.files().list()
                    .setSpaces("drive")
                    .setQ("trashed = false and '" + folderId + "' in parents and mimeType = '" + SharedApplication.getContext().getString(R.string.mime_type_database) + "'")
                    .setFields("files(id)")
                    .execute();
            if ((result != null) && (result.getFiles().size() == 1)) {
                return result.getFiles().get(0).getId();
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Looks for a non-trashed folder of this name directly under the root. If none exists it
     * creates one there and returns the new id, and exactly one match returns that id. Several
     * matches or an error give null, which the prepare tasks turn into an error.
     */
    private static String getGoogleDriveFolder(String folderName) {
        try {
            com.google.api.services.drive.model.FileList result = mGoogleDriveService.files().list()
                    .setSpaces("drive")
                    .setQ("trashed = false and 'root' in parents and name = '" + folderName + "' and mimeType = '" + SharedApplication.getContext().getString(R.string.mime_type_folder) + "'")
                    .setFields("files(id)")
                    .execute();

            if (result.getFiles().size() == 0) {
                return createGoogleDriveFile(folderName, SharedApplication.getContext().getString(R.string.mime_type_folder), "root", null, null);
            } else if (result.getFiles().size() == 1) {
                return result.getFiles().get(0).getId();
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Deletes every file with this name, type and parent so the upload that follows leaves a
     * single backup instead of a duplicate. This query does not exclude trashed files, and only
     * IOException is swallowed.
     */
    private static void deleteExistingFile(String fileName, String mimeType, String parentId) {
        try {
            com.google.api.services.drive.model.FileList result = mGoogleDriveService.files().list()
                    .setQ("name = '" + fileName + "' and '" + parentId + "' in parents and mimeType = '" + mimeType + "'")
                    .setFields("files(id)")
                    .execute();
            for (com.google.api.services.drive.model.File file : result.getFiles()) {
                mGoogleDriveService.files().delete(file.getId()).execute();
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Builds the message on the calling background thread and posts only the dialog to the main
     * thread. The Backup button starts the upload task with the folder id.
     */
    private static void showFinalBackupDialog(final String folderId, String backupFolderName, Map<String, String> appProperties) {
        final SpannableStringBuilder finalBackupMessage = getDeviceData().append("\n").append("\n");
        finalBackupMessage.append(getBackupFolderData(backupFolderName, appProperties)).append("\n").append("\n");
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog dialog = new AlertDialog(finalBackupMessage);
                dialog.setPositiveButton(R.string.backup, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new AsyncTaskBackupToGoogleDrive().execute(folderId);
                    }
                });
                dialog.setNegativeButton(R.string.cancel);
                dialog.show();
            }
        });
    }

    /**
     * Runs off the main thread. Errors inside createGoogleDriveFile are caught there, shown and
     * not rethrown; its null id then makes this return false.
     */
    private static boolean backupDatabaseToGoogleDrive(String folderId) {
        java.io.File file = SharedApplication.getActivity().getDatabasePath(SharedApplication.getDBHelper().getDatabaseName());
        try {
            // The delete runs before the create so the folder ends up holding one database file,
            // which the restore lookups require.
            deleteExistingFile(SharedApplication.getDBHelper().getDatabaseName(), SharedApplication.getContext().getString(R.string.mime_type_database), folderId);
            // App properties are computed at upload time, so they describe this device as it is at
            // that moment.
            return createGoogleDriveFile(SharedApplication.getDBHelper().getDatabaseName(), SharedApplication.getContext().getString(R.string.mime_type_database), folderId, getAppProperties(), file) != null;
        } catch (Exception e) {
            showErrorDialog(R.string.backup_unknown_error, e);
        }
        return false;
    }

    /**
     * Same layout as the backup dialog. The Restore button starts the download task with the
     * folder id.
     */
    private static void showFinalRestoreDialog(final String folderId, String backupFolderName, Map<String, String> appProperties) {
        final SpannableStringBuilder finalRestoreMessage = getDeviceData().append("\n").append("\n");
        finalRestoreMessage.append(getBackupFolderData(backupFolderName, appProperties)).append("\n").append("\n");
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog dialog = new AlertDialog(finalRestoreMessage);
                dialog.setPositiveButton(R.string.restore, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new AsyncTaskRestoreFromGoogleDrive().execute(folderId);
                    }
                });
                dialog.setNegativeButton(R.string.cancel);
                dialog.show();
            }
        });
    }

    /**
     * Downloads beside the local database file, closes the open database and moves the download
     * over it, then replaces the helper so later reads use the new file. When no single remote
     * file is found, it shows an error and returns false without touching the local database.
     */
    private static boolean restoreDatabaseFromGoogleDrive(String folderId) {
        java.io.File file = SharedApplication.getActivity().getDatabasePath(SharedApplication.getDBHelper().getDatabaseName());
        try {
            // Uses the one-file rule of getRemoteDatabaseFileId: a null id means zero or several
            // candidates.
            String fileId = getRemoteDatabaseFileId(folderId);
            if (fileId != null) {
                // The media of this device is read before the backup overwrites it, and the
                // restored steps and templates are pointed at it afterwards.
                MediaHelper.getAllDeviceMediaCollectionsFromDB();
                // Downloads to a sibling file, for example "name.db" to "name.db.download", so the
                // live database is replaced only after the transfer has finished.
                java.io.File download = new java.io.File(file.getPath() + ".download");
                OutputStream outputStream = new FileOutputStream(download);
                try {
                    mGoogleDriveService.files().get(fileId).executeMediaAndDownloadTo(outputStream);
                } finally {
                    // Closing in finally releases the file handle even when the download throws.
                    outputStream.close();
                }
                // Closed before the rename so the old helper lets go of the file being replaced.
                SharedApplication.getDBHelper().close();
                // renameTo reports failure by returning false instead of throwing, so the failure
                // is turned into an exception that reaches the restore error dialog.
                if (!download.renameTo(file)) {
                    throw new IOException("The downloaded database could not replace " + file);
                }
                // A new helper opens the replaced file, so later database reads see the restored
                // data.
                SharedApplication.setDBHelper(new DatabaseHelper(SharedApplication.getContext()));
                // Runs after the new helper is installed, so media updates go into the restored
                // database.
                MediaHelper.updateMediaAfterDatabaseRestore();
            } else {
                showErrorDialog(R.string.restore_unknown_error, null);
                return false;
            }
            return true;
        } catch (Exception e) {
            showErrorDialog(R.string.restore_unknown_error, e);
        }
        return false;
    }

    /**
     * Posting to the main looper lets this be called from background threads. A non-null exception
     * is logged at debug level with the app name as tag, and an empty message is logged when the
     * exception has none.
     */
    private static void showErrorDialog(final int resId, Exception e) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                new AlertDialog(resId).show();
            }
        });
        if (e != null) {
            Log.d(SharedApplication.getContext().getString(R.string.app_name), e.getMessage() != null ? e.getMessage() : "");
        }
    }

    /**
     * Posted to the main looper; both background tasks call this from onPostExecute.
     */
    private static void showSuccessDialog(final int resId) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                new AlertDialog(resId).show();
            }
        });
    }

    /**
     * Called from doInBackground, so like the other dialogs it is posted to the main looper.
     */
    private static void showAppVersionErrorDialog(String backupAppVersion) {
        // Shows this install's app version next to the backup's, followed by the restore version
        // message.
        Context ctx = SharedApplication.getContext();
        final SpannableStringBuilder builder = getBuilder(R.string.backup_this_device).append("\n");
        builder.append(ctx.getString(R.string.backup_app_version)).append(":").append(" ").append(getAppVersion()).append("\n").append("\n");
        builder.append(getBuilder(R.string.backup_the_selected_backup)).append("\n");
        builder.append(ctx.getString(R.string.backup_app_version)).append(":").append(" ").append(backupAppVersion).append("\n").append("\n");
        builder.append(ctx.getString(R.string.restore_version_error));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                new AlertDialog(builder).show();
            }
        });
    }

    /**
     * Uploads in the background, and onPostExecute shows success on the main thread. Failures have
     * already posted their own error dialog. The initial true is always overwritten in
     * doInBackground.
     */
    private static class AsyncTaskBackupToGoogleDrive extends AsyncTask<String, Void, Void> {
        private boolean success = true;

        @Override
        protected Void doInBackground(String... ids) {
            success = backupDatabaseToGoogleDrive(ids[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (success) {
                showSuccessDialog(R.string.backup_success);
            }
        }
    }

    /**
     * Runs the lookups for the backup confirmation in the background. The properties of a single
     * existing backup are shown; otherwise the dialog still appears without them, so a first
     * backup can go ahead.
     */
    private static class AsyncTaskPrepareFinalBackupDialog extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                String backupFolderName = SharedApplication.getContext().getString(R.string.backup_folder);
                final String folderId = getGoogleDriveFolder(backupFolderName);
                if (folderId == null) {
                    // Turns the null folder result into an exception so the general catch shows
                    // the backup error.
                    throw new IOException("No single backup folder " + backupFolderName);
                }
                com.google.api.services.drive.model.FileList result = mGoogleDriveService.files().list()
                        .setSpaces("drive")
                        .setQ("name = '" + SharedApplication.getDBHelper().getDatabaseName() + "' and '" + folderId + "' in parents and mimeType = '" + SharedApplication.getContext().getString(R.string.mime_type_database) + "'")
                        .setFields("files(id, appProperties)")
                        .execute();
                if ((result != null) && (result.getFiles().size() == 1)) {
                    Map<String, String> appProperties = result.getFiles().get(0).getAppProperties();
                    showFinalBackupDialog(folderId, backupFolderName, appProperties);
                } else {
                    showFinalBackupDialog(folderId, backupFolderName, null);
                }
            } catch (UserRecoverableAuthIOException e) {
                // Drive needs further consent from the user. Its intent is launched under the
                // sign-in request code, and this task does not retry the operation.
                SharedApplication.getActivity().startActivityForResult(e.getIntent(), RequestCode.GoogleDriveSignIn.getInt());
            } catch (Exception e) {
                showErrorDialog(R.string.backup_unknown_error, e);
            }
            return null;
        }
    }

    /**
     * The settings notification in onPostExecute is posted whether or not the restore succeeded.
     */
    private static class AsyncTaskRestoreFromGoogleDrive extends AsyncTask<String, Void, Void> {
        private boolean success = true;

        @Override
        protected Void doInBackground(String... ids) {
            success = restoreDatabaseFromGoogleDrive(ids[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (success) {
                showSuccessDialog(R.string.restore_success);
            }
            NotificationCenter.postSettingsChanged(SettingsAction.DatabaseRestored);
        }
    }

    /**
     * Checks the backup before offering a restore. Unlike getRemoteDatabaseFileId, this query also
     * matches on the database name and requires exactly one file.
     */
    private static class AsyncTaskPrepareFinalRestoreDialog extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                String backupFolderName = SharedApplication.getContext().getString(R.string.backup_folder);
                final String folderId = getGoogleDriveFolder(backupFolderName);
                if (folderId == null) {
                    throw new IOException("No single backup folder " + backupFolderName);
                }
                com.google.api.services.drive.model.FileList result = mGoogleDriveService.files().list()
                        .setSpaces("drive")
                        .setQ("name = '" + SharedApplication.getDBHelper().getDatabaseName() + "' and '" + folderId + "' in parents and mimeType = '" + SharedApplication.getContext().getString(R.string.mime_type_database) + "'")
                        .setFields("files(id, appProperties)")
                        .execute();
                if ((result != null) && (result.getFiles().size() == 1)) {
                    Map<String, String> appProperties = result.getFiles().get(0).getAppProperties();
                    // If the file carries no properties the map is null, and the resulting
                    // exception is caught below as a restore error.
                    String backupAppVersion = appProperties.get("BallroomCompetitionTrainerAppVersion");
                    String backupDBVersion = appProperties.get("BallroomCompetitionTrainerDBVersion");
                    // A backup missing either version key cannot be checked, so the restore is
                    // refused.
                    if ((backupAppVersion == null) || (backupDBVersion == null)) {
                        showErrorDialog(R.string.restore_unknown_error, null);
                    } else if (Integer.parseInt(backupDBVersion) > Integer.parseInt(SharedApplication.getDBHelper().getDatabaseVersion())) {
                        showAppVersionErrorDialog(backupAppVersion);
                    } else {
                        showFinalRestoreDialog(folderId, backupFolderName, appProperties);
                    }
                } else {
                    showErrorDialog(R.string.restore_unknown_error, null);
                }
            } catch (Exception e) {
                showErrorDialog(R.string.restore_unknown_error, e);
            }
            return null;
        }
    }
}

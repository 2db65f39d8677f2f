/*
 * Request codes 0 to 4 for the Google Drive backup, restore and sign-in flows and the external
 * storage permission request, with Invalid as code 0.
 */
package dk.velvatec.bct.shared.enums;

public enum RequestCode {
    Invalid(0),
    GoogleDriveBackup(1),
    GoogleDriveRestore(2),
    ExternalStoragePermissions(3),
    GoogleDriveSignIn(4);

    private int mRequestCode;

    private RequestCode(int code) {
        mRequestCode = code;
    }

    public int getInt() {
        return mRequestCode;
    }

    /**
     * Unlike the other enums' fromInt, this never returns null: 0 and any unknown code, such as 7,
     * map to Invalid.
     */
    public static RequestCode fromInt(int requestCode) {
        switch (requestCode) {
            case 1:
                return GoogleDriveBackup;
            case 2:
                return GoogleDriveRestore;
            case 3:
                return ExternalStoragePermissions;
            case 4:
                return GoogleDriveSignIn;
            default:
                return Invalid;
        }
    }

}

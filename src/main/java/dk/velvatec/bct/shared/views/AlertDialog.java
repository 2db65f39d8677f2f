/*
 * Builds and shows app-styled alert dialogs by wrapping an AppCompat AlertDialog.Builder created
 * against the activity held by SharedApplication. Constructors fill in the title and message from
 * resource ids or strings, and the setters add buttons or a custom view. showTextField installs an
 * EditText whose content getText reads back; the focus helpers use that field, so showTextField
 * must run before them. show is the final call and shows the dialog only while the current
 * activity exists and is not destroyed.
 */
package dk.velvatec.bct.shared.views;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import dk.velvatec.bct.shared.R;
import dk.velvatec.bct.shared.app.SharedApplication;

import java.util.Locale;

public class AlertDialog {

    private androidx.appcompat.app.AlertDialog.Builder mAlertDialog;
    private EditText mEditText;

    public AlertDialog() {
        // The builder uses the activity rather than the application context, since a dialog window
        // needs an activity window; the style applies the shared dialog theme.
        mAlertDialog = new androidx.appcompat.app.AlertDialog.Builder(SharedApplication.getActivity(), R.style.AppCompatAlertDialogStyle);
    }

    public AlertDialog(int stringId) {
        this();
        mAlertDialog.setMessage(SharedApplication.getContext().getText(stringId));
    }

    public AlertDialog(int titleStringId, int messageStringId) {
        // The message comes from the single-id constructor, and the title is added on top of it.
        this(messageStringId);
        mAlertDialog.setTitle(titleStringId);
    }

    public AlertDialog(String message) {
        this();
        mAlertDialog.setMessage(message);
    }

    public AlertDialog(CharSequence message) {
        this();
        mAlertDialog.setMessage(message);
    }

    public AlertDialog(String title, String message) {
        this();
        mAlertDialog.setTitle(title);
        mAlertDialog.setMessage(message);
    }

    public AlertDialog(String title, CharSequence message) {
        this();
        mAlertDialog.setTitle(title);
        mAlertDialog.setMessage(message);
    }

    public AlertDialog(int stringId, String string) {
        this();
        // The resource is a format string whose placeholder takes the argument, e.g. "Delete %s?"
        // with "file.txt" gives "Delete file.txt?".
        mAlertDialog.setMessage(String.format(Locale.getDefault(),SharedApplication.getContext().getString(stringId), string));
    }

    public void setTitle(String title) {
        mAlertDialog.setTitle(title);
    }
    public void setTitle(int title) {
        // Resolves the resource id to text and reuses the String overload.
        setTitle(SharedApplication.getContext().getString(title));
    }

    public void setFocusOnEditText() {
        InputMethodManager imm = (InputMethodManager)SharedApplication.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm != null)
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        mEditText.requestFocus();
    }

    public void releaseFocusOnEditText() {
        mEditText.clearFocus();
        InputMethodManager imm = (InputMethodManager)SharedApplication.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm != null)
            imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
    }

    public void showTextField() {
        // Each call creates a new field and replaces the builder's view, so getText reads only the
        // latest field. Padding is zero at the bottom and alertdialog_padding on the other sides.
        mEditText = new EditText(SharedApplication.getContext());
        mEditText.setBackgroundColor(ContextCompat.getColor(SharedApplication.getContext(), R.color.colorAlertDialogBackground));
        mEditText.setTextColor(ContextCompat.getColor(SharedApplication.getContext(), R.color.colorAlertDialogText));
        int padding = SharedApplication.getContext().getResources().getDimensionPixelSize(R.dimen.alertdialog_padding);
        mEditText.setPadding(padding, padding, padding, 0);
        mAlertDialog.setView(mEditText);
    }

    public void showTextField(String value) {
        showTextField();
        mEditText.setText(value);
        // Puts the cursor after the prefilled text, e.g. "abc" places it at index 3.
        mEditText.setSelection(mEditText.getText().length());
    }

    public String getText() {
        if(mEditText != null)
            return mEditText.getText().toString();
        // Null means no text field was added, which differs from an empty string for an empty
        // field.
        return null;
    }

    public void setPositiveButton(int stringId, DialogInterface.OnClickListener onClickListener) {
        mAlertDialog.setPositiveButton(stringId, onClickListener);
    }

    public void setNeutralButton(int stringId, DialogInterface.OnClickListener onClickListener) {
        mAlertDialog.setNeutralButton(stringId, onClickListener);
    }
    public void setNegativeButton(int stringId) {
        // With a null listener, clicking the button only closes the dialog.
        mAlertDialog.setNegativeButton(stringId, null);
    }
    public void setNegativeButton(int stringId, DialogInterface.OnClickListener onClickListener) {
        mAlertDialog.setNegativeButton(stringId, onClickListener);
    }
    public void setView(View view) {
        // The builder holds one view, so this replaces any field from showTextField, while getText
        // still reads that old field.
        mAlertDialog.setView(view);
    }

    public void show() {
        // If there is no live activity, nothing is shown and no error is raised.
        if(SharedApplication.getActivity() != null && !SharedApplication.getActivity().isDestroyed())
            mAlertDialog.show();
    }
}

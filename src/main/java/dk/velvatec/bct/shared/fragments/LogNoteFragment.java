/*
 * Shows one stored log in a dialog where the user edits its note under a header of the log's
 * headline and sublines. onCreate reloads the log from the database by id, from saved state or
 * from the arguments, and onSaveInstanceState writes that id back, so the log survives recreation.
 * onCreateView copies the stored note into the edit field. Closing through the toolbar's
 * navigation icon or the delete item saves the field, posts a note-changed notification and
 * dismisses. Back only pops the dialog, leaving the stored note unchanged.
 */
package dk.velvatec.bct.shared.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import dk.velvatec.bct.shared.R;
import dk.velvatec.bct.shared.app.NotificationCenter;
import dk.velvatec.bct.shared.app.SharedApplication;
import dk.velvatec.bct.shared.enums.LogAction;
import dk.velvatec.bct.shared.model.ListItem;
import dk.velvatec.bct.shared.model.Log;

import java.util.ArrayList;

public class LogNoteFragment extends ListFragment implements Toolbar.OnMenuItemClickListener {

    private Log mLog;
    private EditText mEditText;

    /**
     * Only the log's id goes into the arguments; the full log is read again from the database in
     * onCreate.
     */
    public static LogNoteFragment newInstance(Log log) {
        LogNoteFragment fragment = new LogNoteFragment();
        Bundle args = new Bundle();
        args.putLong("LogId", log.getId());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Saved state is checked before the arguments, so after recreation the id written by
        // onSaveInstanceState is used.
        if (savedInstanceState != null) {
            mLog = SharedApplication.getDBHelper().getLogById(savedInstanceState.getLong("LogId"));
        } else if (getArguments() != null) {
            mLog = SharedApplication.getDBHelper().getLogById(getArguments().getLong("LogId"));
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Relies on mLog having been loaded in onCreate.
        outState.putLong("LogId", mLog.getId());
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onBackPressed() {
        // Pops the dialog without calling updateNoteAndDismiss, so edits typed since opening are
        // not saved.
        getSharedActivity().popDialogFragment();
        return true;
    }

    @Override
    public String getToolbarTitle() {
        return SharedApplication.getContext().getString(R.string.log_note);
    }

    @Override
    protected Menu getToolbarMenu(Toolbar toolbar) {
        // The menu is inflated before the base method runs, so the base returns a menu that
        // already holds the delete item.
        toolbar.inflateMenu(R.menu.menu_log_note);
        return super.getToolbarMenu(toolbar);
    }

    @Override
    protected Drawable getToolbarNavigationIcon() {
        return ContextCompat.getDrawable(getSharedActivity(), R.drawable.ic_action_close_dark);
    }

    /**
     * Closing through the navigation icon is the path that stores the typed note.
     */
    @Override
    protected View.OnClickListener getToolbarNavigationOnClickListener(ListFragment listFragment) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateNoteAndDismiss();
            }
        };
    }

    @Override
    protected int getLayout() {
        return R.layout.log_note_dialog;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // If not null activity has not been destroyed
        if (view != null) {
            // Populate list header
            TextView headlineLeftTextView = view.findViewById(R.id.headline_left);
            TextView sublinesLeftTextView = view.findViewById(R.id.sublines_left);
            headlineLeftTextView.setText(mLog.getHeadlineLeft());
            sublinesLeftTextView.setText(mLog.getSublinesLeft());

            mEditText = view.findViewById(R.id.edit_text);
            // The field starts from the note already stored on the log, so saving without edits
            // writes back the same text.
            mEditText.setText(mLog.getNote());
        }

        // Runs after the header and field are filled, whether or not the view was created.
        updateToolbar();

        return view;
    }

    /**
     * Writes the field's text to the log, saves it and posts the change before closing, so
     * listeners get the log with its new note. The keyboard is hidden through the field's window
     * token while the field is still attached; the dismiss comes last.
     */
    private void updateNoteAndDismiss() {
        mLog.setNote(mEditText.getText().toString());
        mLog.save();
        NotificationCenter.postLogChanged(LogAction.NoteChanged, mLog);

        if (getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        }

        dismiss();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.menu_delete) {
            // Delete empties the field and then goes through the normal save path, so the log ends
            // up with an empty note rather than being removed.
            mEditText.setText("");
            updateNoteAndDismiss();
            return true;
        }
        // Other items return false, so they are not reported as handled.
        return false;
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Remove the window title as we are using a  toolbar instead
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    protected ArrayList<ListItem> getListItems() {
        return null;
    }
}

/*
 * Lists the songs logged for one log step, with the step's text as the toolbar title. The step id
 * comes from saved state or the arguments, and the title is read from the database once in
 * onCreate. Every list rebuild queries the songs for that id again.
 */
package dk.velvatec.bct.shared.fragments;

import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;

import dk.velvatec.bct.shared.R;
import dk.velvatec.bct.shared.app.SharedApplication;
import dk.velvatec.bct.shared.helpers.HelpHelper;
import dk.velvatec.bct.shared.model.ListItem;

import java.util.ArrayList;

public class LogStepFragment extends ListFragment {

    /**
     * Stays 0 when neither saved state nor arguments are present.
     */
    private long mLogStepId;
    private String mTitle;

    public static LogStepFragment newInstance(long logStepId) {
        LogStepFragment fragment = new LogStepFragment();
        Bundle args = new Bundle();
        args.putLong("LogStepId", logStepId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mLogStepId = savedInstanceState.getLong("LogStepId");
        } else if (getArguments() != null) {
            mLogStepId = getArguments().getLong("LogStepId");
        }

        // Read before super.onCreate, so the title is set before the base class builds anything;
        // the step must exist for that id, since its text is read straight off the result.
        mTitle = SharedApplication.getDBHelper().getLogStepById(mLogStepId).getStepText();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putLong("LogStepId", mLogStepId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onBackPressed() {
        // Pops this fragment off the shared activity's stack instead of a dialog.
        getSharedActivity().popFragment(this);
        return true;
    }

    @Override
    public String getToolbarTitle() {
        return mTitle;
    }

    @Override
    public Menu getToolbarMenu(Toolbar toolbar) {
        toolbar.inflateMenu(R.menu.menu_default);
        return super.getToolbarMenu(toolbar);
    }

    @Override
    public CharSequence getHelpMessage() {
        return HelpHelper.getHelpMessageForLogStep();
    }

    @Override
    protected ArrayList<ListItem> getListItems() {
        // A new list is built on each call, filled with the step's log songs in the order the
        // database helper returns them.
        ArrayList<ListItem> listItems = new ArrayList<>();

        listItems.addAll(SharedApplication.getDBHelper()
                .getLogSongsForLogStep(mLogStepId));

        return listItems;
    }
}

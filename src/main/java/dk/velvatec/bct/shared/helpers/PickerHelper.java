/*
 * Builds and shows a picker dialog with one or two scrolling columns for a Property, and turns the
 * chosen positions back into values. showPickerDialog fills two static item lists through
 * setupPickerItems. It picks the single or double layout by whether column 2 has items. It sets
 * each picker's index range and a formatter that reads those same lists, and on OK maps the
 * selected indexes to PickerItem keys for the listener. The lists are shared static state, so
 * opening a second dialog before the first is confirmed replaces what both dialogs' formatters and
 * OK handler read.
 */
package dk.velvatec.bct.shared.helpers;

import android.content.DialogInterface;
import android.view.View;
import android.widget.NumberPicker;

import biz.kasual.materialnumberpicker.MaterialNumberPicker;

import dk.velvatec.bct.shared.R;
import dk.velvatec.bct.shared.app.SharedApplication;
import dk.velvatec.bct.shared.enums.AudioEngineType;
import dk.velvatec.bct.shared.enums.ColorMode;
import dk.velvatec.bct.shared.enums.HeatType;
import dk.velvatec.bct.shared.enums.MediaType;
import dk.velvatec.bct.shared.enums.SortOrder;
import dk.velvatec.bct.shared.enums.TempoMeasuringUnit;
import dk.velvatec.bct.shared.interfaces.PickerSelectedListener;
import dk.velvatec.bct.shared.model.Constants;
import dk.velvatec.bct.shared.model.Property;
import dk.velvatec.bct.shared.model.Settings;
import dk.velvatec.bct.shared.views.AlertDialog;
import dk.velvatec.bct.shared.views.PickerItem;

import java.util.ArrayList;
import java.util.Locale;

public class PickerHelper {

    /**
     * Items for the left picker, where a picker position is an index into this list;
     * setupPickerItems replaces it on every showPickerDialog call, and the formatter and OK
     * handler read it later.
     */
    private static ArrayList<PickerItem> mPickerItemsColumn1;
    /**
     * Items for the right picker; when it is empty the single layout is used and the listener
     * receives -1 as the second value.
     */
    private static ArrayList<PickerItem> mPickerItemsColumn2;

    /**
     * Creates new lists on each call. Column 2 is filled only for Tempo, and for SessionDance or
     * SessionPause while random durations are enabled. A property type the switch does not handle
     * leaves both lists empty.
     */
    private static void setupPickerItems(Property property, boolean allowDefaultValue) {
        mPickerItemsColumn1 = new ArrayList<>();
        mPickerItemsColumn2 = new ArrayList<>();
        ArrayList<PickerItem> lPickerItems = new ArrayList<>();
        ArrayList<PickerItem> lPickerItems2 = new ArrayList<>();

        switch (property.getPropertyType()) {
            case ElementDance:
            case ElementFade:
            case ElementInterval:
            case ElementPause:
                lPickerItems.addAll(DurationHelper.getDurationPickerItems(property, allowDefaultValue));
                break;
            case SessionDance:
            case SessionPause:
                // Session duration pickers list offsets while individual durations are enabled and
                // absolute durations otherwise, without a default entry in either case.
                if (DurationHelper.isIndividualDurationsEnabled(SharedApplication.getCurrentSession()))
                    lPickerItems.addAll(DurationHelper.getDurationOffsetPickerItems(property));
                else
                    lPickerItems.addAll(DurationHelper.getDurationPickerItems(property, false));
                // A variance column is added here, which turns the dialog into the double layout.
                if (DurationHelper.isRandomDurationsEnabled(SharedApplication.getCurrentSession())) {
                    lPickerItems2.addAll(DurationHelper.getDurationVariancePickerItems(property));
                }
                break;

            case SessionFade:
            case SessionInterval:
                if (DurationHelper.isIndividualDurationsEnabled(SharedApplication.getCurrentSession()))
                    lPickerItems.addAll(DurationHelper.getDurationOffsetPickerItems(property));
                else
                    lPickerItems.addAll(DurationHelper.getDurationPickerItems(property, false));
                break;

            case Tempo:
                // The key -1 marks the default entry; it is added first, so it sits at index 0 in
                // both columns.
                if (allowDefaultValue) {
                    lPickerItems.add(new PickerItem(-1, SharedApplication.getContext().getString(R.string.default_value)));
                    lPickerItems2.add(new PickerItem(-1, SharedApplication.getContext().getString(R.string.default_value)));
                }
                // The range is inclusive at both ends, and both columns get identical entries.
                for (int i = Constants.TempoMin; i <= Constants.TempoMax; i++) {
                    lPickerItems.add(new PickerItem(i, String.valueOf(i)));
                    lPickerItems2.add(new PickerItem(i, String.valueOf(i)));
                }
                break;

            case TempoTolerance:
                if (allowDefaultValue)
                    lPickerItems.add(new PickerItem(-1, SharedApplication.getContext().getString(R.string.default_value)));
                for (int i = Constants.TempoToleranceMin; i <= Constants.TempoToleranceMax; i++) {
                    // The label uses the tempo unit currently set; for example i = 3 gives "± 3 "
                    // followed by the unit's text.
                    lPickerItems.add(new PickerItem(i, "± " + i + " " + Settings.getInstance().getTempoMeasuringUnit().getText()));
                }
                break;

            case SequenceRepetitions:
                for (int i = Constants.SequenceRepetitionsMin; i <= Constants.SequenceRepetitionsMax; i++)
                    lPickerItems.add(new PickerItem(i, String.valueOf(i)));
                break;

            case SessionHeats:
                // The session screen opens this picker only while its own session's heats are
                // editable, so the counts are always listed; an empty column would set max -1.
                lPickerItems.addAll(SequenceHelper.getHeatPickerItems(false));
                break;

            case ElementHeats:
                lPickerItems.addAll(SequenceHelper.getHeatPickerItems(allowDefaultValue));
                break;

            case SessionTempoAdjustment:
                lPickerItems.addAll(TempoHelper.getTempoAdjustmentPickerItems(property, false));
                break;

            case ElementTempoAdjustment:
                lPickerItems.addAll(TempoHelper.getTempoAdjustmentPickerItems(property, allowDefaultValue));
                break;

            case TempoMeasuringUnit:
                lPickerItems.addAll(TempoMeasuringUnit.getPickerItems());
                break;

            case ColorMode:
                lPickerItems.addAll(ColorMode.getPickerItems());
                break;

            case AudioEngineType:
                lPickerItems.addAll(AudioEngineType.getPickerItems());
                break;

            case MediaType:
                lPickerItems.addAll(MediaType.getPickerItems(allowDefaultValue));
                break;

            case SortOrder:
                lPickerItems.addAll(SortOrder.getPickerItems());
                break;

            case HeatType:
                lPickerItems.addAll(HeatType.getPickerItems());
                break;
        }
        mPickerItemsColumn1.addAll(lPickerItems);
        if (lPickerItems2.size() > 0) {
            mPickerItemsColumn2.addAll(lPickerItems2);
        }
    }

    /**
     * The picker passes its current value, which is an index from 0 to size - 1, so the display
     * text is looked up in the static list when each row is drawn; column 1 reads the left list
     * and any other column number reads the right one.
     */
    private static NumberPicker.Formatter getNumberFormatter(int column) {
        return new NumberPicker.Formatter() {
            @Override
            public String format(int i) {
                if (column == 1)
                    return mPickerItemsColumn1.get(i).getValue();
                else
                    return mPickerItemsColumn2.get(i).getValue();
            }
        };
    }

    /**
     * Linear search that returns the first index whose key equals value, so the earliest of
     * duplicate keys wins; it returns -1 when no key matches.
     */
    private static int getIndexForValue(ArrayList<PickerItem> items, int value) {
        int lIndex;
        for (lIndex = 0; lIndex < items.size(); lIndex++) {
            if (items.get(lIndex).getKey() == value) {
                return lIndex;
            }
        }
        return -1;
    }

    /**
     * The reverse of getIndexForValue; index must lie within the list, or get throws
     * IndexOutOfBoundsException.
     */
    private static int getValueForIndex(ArrayList<PickerItem> items, int index) {
        return items.get(index).getKey();
    }

    /**
     * findViewById returns null when the inflated layout has no view with that id, so a missing
     * picker is skipped. If value is not among the keys, the picker keeps its starting position.
     * For example, Tempo with a default entry and value -1 selects index 0.
     */
    private static void setupPicker(MaterialNumberPicker picker, ArrayList<PickerItem> pickerItems, int value, int column) {
        if (picker != null) {
            picker.setMinValue(0);
            // The range is set in index space; an empty list gives a max of -1.
            picker.setMaxValue(pickerItems.size() - 1);
            int index = getIndexForValue(pickerItems, value);
            if (index >= 0)
                picker.setValue(index);
            picker.setFormatter(getNumberFormatter(column));
        }
    }

    /**
     * Defaults: secondValue 0 and no default entry.
     */
    public static void showPickerDialog(final Property property, String title, int value, PickerSelectedListener pickerSelectedListener) {
        showPickerDialog(property, title, value, 0, pickerSelectedListener, false);
    }

    /**
     * Single-value form that still lets the caller choose whether a default entry is offered.
     */
    public static void showPickerDialog(final Property property, String title, int value, PickerSelectedListener pickerSelectedListener, boolean allowDefaultValue) {
        showPickerDialog(property, title, value, 0, pickerSelectedListener, allowDefaultValue);
    }

    /**
     * Two-value form without a default entry.
     */
    public static void showPickerDialog(final Property property, String title, int value, int secondValue, final PickerSelectedListener pickerSelectedListener) {
        showPickerDialog(property, title, value, secondValue, pickerSelectedListener, false);
    }

    // allowDefaultValue only works for values, not for offsets
    public static void showPickerDialog(final Property property, String title, int value, int secondValue, final PickerSelectedListener pickerSelectedListener, boolean allowDefaultValue) {
        // This must run first, because the layout choice, setupPicker and the OK handler all read
        // the lists filled here.
        setupPickerItems(property, allowDefaultValue);
        final ArrayList<MaterialNumberPicker> pickers = new ArrayList<>();

        int layout;
        if (mPickerItemsColumn2.size() == 0) {
            layout = R.layout.picker_single;
        } else {
            layout = R.layout.picker_double;
        }
        View alertView = SharedApplication.getActivity().getLayoutInflater().inflate(layout, null);
        // Both pickers are looked up whatever the layout, so list positions 0 and 1 always
        // correspond to columns 1 and 2.
        pickers.add((MaterialNumberPicker) alertView.findViewById(R.id.picker1));
        pickers.add((MaterialNumberPicker) alertView.findViewById(R.id.picker2));

        setupPicker(pickers.get(0), mPickerItemsColumn1, value, 1);
        setupPicker(pickers.get(1), mPickerItemsColumn2, secondValue, 2);

        AlertDialog lAlertDialog = new AlertDialog();
        // The caller's title is inserted into the pick_x resource string using the default locale.
        lAlertDialog.setTitle(String.format(Locale.getDefault(), SharedApplication.getContext().getString(R.string.pick_x), title));
        lAlertDialog.setView(alertView);
        lAlertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reads the static lists at click time, not at the time the dialog was built.
                int value1 = getValueForIndex(mPickerItemsColumn1, pickers.get(0).getValue());
                // Stays -1 when there is no second column.
                int value2 = -1;
                if (mPickerItemsColumn2.size() > 0)
                    value2 = getValueForIndex(mPickerItemsColumn2, pickers.get(1).getValue());
                pickerSelectedListener.onPickerSelected(property, value1, value2);
            }
        });
        // Cancel only closes the dialog; the listener is not called.
        lAlertDialog.setNegativeButton(android.R.string.cancel, null);
        lAlertDialog.show();
    }
}

/*
 * Names the kinds of settings change passed to SettingsChangedListener.settingsChanged;
 * LogListFragment reloads its list only on DatabaseRestored.
 */
package dk.velvatec.bct.shared.enums;

public enum SettingsAction {

	AudioEngineTypeChanged,
	ColorModeChanged,
	DatabaseRestored,
	SessionSortOrderChanged,
	ShowHeatsChanged,
	ShowHelpChanged,
	ShowIndividualDurationsChanged,
	ShowIndividualHeatsChanged,
	ShowIndividualTempiChanged,
	ShowLogChanged,
	ShowRandomDurationsChanged,
	ShowSequenceRepetitionsChanged,
	ShowTemplatesChanged,
	ShowTempoTolerancesChanged,
	TempoMeasuringUnitChanged,
	
}

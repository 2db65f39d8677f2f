package dk.velvatec.bct.shared.enums;

/**
 * What the template list is opened for: browsing the templates, or picking one as a new sequence
 * step or as the session's heat pause. The int travels through the fragment arguments.
 */
public enum TemplateMode {
    /**
     * The codes 0 to 2 must match the cases in fromInt, because only the int survives in the
     * fragment arguments.
     */
    ShowTemplates(0),
    PickAsSequenceStep(1),
    PickAsHeatPauseStep(2);

    private int mTemplateMode;

    private TemplateMode(int templateMode) {
        mTemplateMode = templateMode;
    }

    public int getInt() {
        return mTemplateMode;
    }

    /**
     * Unknown codes return null.
     */
    public static TemplateMode fromInt(int templateMode) {
        switch (templateMode) {
            case 0:
                return ShowTemplates;
            case 1:
                return PickAsSequenceStep;
            case 2:
                return PickAsHeatPauseStep;
            default:
                return null;
        }
    }
}

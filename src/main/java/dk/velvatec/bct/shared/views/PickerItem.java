package dk.velvatec.bct.shared.views;

/**
 * One entry of a picker column: the key is the value that is stored, the value is the text the
 * picker shows for it.
 */
public class PickerItem {

    private final int mKey;
    private final String mValue;

    /**
     * Both fields are final, so an item keeps its key and shown text once a picker column is built
     * from it.
     */
    public PickerItem(int key, String value) {
        mKey = key;
        mValue = value;
    }

    public int getKey() {
        return mKey;
    }

    public String getValue() {
        return mValue;
    }
}

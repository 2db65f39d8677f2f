/*
 * Media types with storage codes from -1 to 4, where Default (-1) sits apart from the concrete
 * kinds. Each type has a localized label, and the picker list is filtered by version and by the
 * caller's choice.
 */
package dk.velvatec.bct.shared.enums;

import dk.velvatec.bct.shared.R;
import dk.velvatec.bct.shared.app.SharedApplication;
import dk.velvatec.bct.shared.views.PickerItem;

import java.util.ArrayList;

/**
 * Enumeration class for media types
 */
public enum MediaType {
    Default(-1),
    Playlist(0),
    Album(1),
    Genre(2),
    Song(3),
    Folder(4);

    private int mMediaType;

    private MediaType(int mediaType) {
        mMediaType = mediaType;
    }

    public int getInt() {
        return mMediaType;
    }

    /**
     * Maps -1 through 4 back to their constants; any other code returns null.
     */
    public static MediaType fromInt(int mediaType) {
        switch (mediaType) {
            case -1:
                return MediaType.Default;
            case 0:
                return MediaType.Playlist;
            case 1:
                return MediaType.Album;
            case 2:
                return MediaType.Genre;
            case 3:
                return MediaType.Song;
            case 4:
                return MediaType.Folder;
            default:
                return null;
        }
    }

    public String getText() {
        switch (this) {
            case Default:
                return SharedApplication.getContext().getString(R.string.default_value);
            case Playlist:
                return SharedApplication.getContext().getString(R.string.playlist);
            case Album:
                return SharedApplication.getContext().getString(R.string.album);
            case Genre:
                return SharedApplication.getContext().getString(R.string.genre);
            case Song:
                return SharedApplication.getContext().getString(R.string.song);
            case Folder:
                return SharedApplication.getContext().getString(R.string.folder);
            default:
                return null;
        }
    }

    /**
     * Walks the constants in declaration order. Album and Song appear only in the full version,
     * Default needs both the full version and showDefault, and Playlist, Genre and Folder always
     * appear. For example, the free version gives Playlist, Genre, Folder, while the full version
     * with showDefault false gives Playlist, Album, Genre, Song, Folder.
     */
    public static ArrayList<PickerItem> getPickerItems(boolean showDefault) {
        ArrayList<PickerItem> pickerItems = new ArrayList<>();

        for (MediaType mediaType : MediaType.values()) {
            switch (mediaType) {
                case Album:
                case Song:
                    if (SharedApplication.isFullVersion()) {
                        pickerItems.add(new PickerItem(mediaType.getInt(), mediaType.getText()));
                    }
                    break;
                case Default:
                    if (SharedApplication.isFullVersion() && showDefault) {
                        pickerItems.add(new PickerItem(mediaType.getInt(), mediaType.getText()));
                    }
                    break;
                default:
                    pickerItems.add(new PickerItem(mediaType.getInt(), mediaType.getText()));
                    break;
            }
        }

        return pickerItems;
    }
}

/*
 * Lists the selectable audio engines, each with a fixed integer code from 0 to 2 for storage, a
 * localized label, and a conversion to picker entries.
 */
package dk.velvatec.bct.shared.enums;

import dk.velvatec.bct.shared.R;
import dk.velvatec.bct.shared.app.SharedApplication;
import dk.velvatec.bct.shared.views.PickerItem;

import java.util.ArrayList;

public enum AudioEngineType {
    Superpowered(0),
    MediaPlayer(1),
    ExoPlayer(2);

    private int mAudioEngineType;

    private AudioEngineType(int audioEngineType) {
        mAudioEngineType = audioEngineType;
    }

    public int getInt() {
        return mAudioEngineType;
    }

    /**
     * The inverse of getInt; any code outside 0–2 returns null, so callers reading stored values
     * must handle that case.
     */
    public static AudioEngineType fromInt(int audioEngineType) {
        switch (audioEngineType) {
            case 0:
                return AudioEngineType.Superpowered;
            case 1:
                return AudioEngineType.MediaPlayer;
            case 2:
                return AudioEngineType.ExoPlayer;
            default:
                return null;
        }
    }

    /**
     * Resolves labels through SharedApplication.getContext, so it only works after the
     * application's onCreate.
     */
    public String getText() {
        switch (this) {
            case Superpowered:
                return SharedApplication.getContext().getString(R.string.audio_engine_superpowered);
            case MediaPlayer:
                return SharedApplication.getContext().getString(R.string.audio_engine_mediaplayer);
            case ExoPlayer:
                return SharedApplication.getContext().getString(R.string.audio_engine_exoplayer);
            default:
                return null;
        }
    }

    /**
     * Builds one item per constant in declaration order, each pairing the code with the label, so
     * Superpowered with code 0 comes first.
     */
    public static ArrayList<PickerItem> getPickerItems() {
        ArrayList<PickerItem> pickerItems = new ArrayList<>();

        for (AudioEngineType audioEngineType : AudioEngineType.values()) {
            pickerItems.add(new PickerItem(audioEngineType.getInt(), audioEngineType.getText()));
        }

        return pickerItems;
    }
}

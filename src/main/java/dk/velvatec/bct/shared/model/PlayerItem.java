/*
 * Holds one step's row in a media list: the step and heat number, the songs logged for it, and the
 * display strings that Player, in the same package, writes directly during playback.
 * clearSongInformation resets every display field to its pre-play value, empties the song log and
 * clears the started flag, and the constructor calls it so a new item starts in that state. Until
 * the item has started, the row shows the step's media information; after that it shows the
 * current title, artist, remaining time and tempo.
 */
package dk.velvatec.bct.shared.model;

import android.content.Context;

import dk.velvatec.bct.shared.R;
import dk.velvatec.bct.shared.app.SharedApplication;
import dk.velvatec.bct.shared.helpers.DurationHelper;
import dk.velvatec.bct.shared.helpers.MediaHelper;
import dk.velvatec.bct.shared.helpers.TempoHelper;

import java.util.ArrayList;

public class PlayerItem extends ListItem
{
	private Step mStep;
	private int mHeatNo;
	private boolean mReuseSongs;
	private long mListItemId;
	
	private String mOriginalTempo;
	/**
	 * Package-private so Player can set it; once it is true, getSublinesLeft shows title and
	 * artist.
	 */
	boolean mStarted									= false;
	ArrayList<Song> mSongs								= new ArrayList<>();
	String mDisplayTitle, mDisplayArtist;
	
	String mDisplayDuration;
	String mDisplayRemainingDuration;
	String mDisplayTempo;
	
	
	public PlayerItem(Step step, int heatNo, boolean reuseSongs)
	{
		mStep									= step;
		mHeatNo									= heatNo;
		mReuseSongs								= reuseSongs;
		
		clearSongInformation();
	}
	
	
	public Step getStep()
	{
		return mStep;
	}
	
	
	public String getDisplayStep()
	{
		// A heat number above 0 adds the localized heat label and number after the step text.
		if (mHeatNo > 0)
		{
			Context context = SharedApplication.getContext();
			
			return mStep.getStepText() + " (" + context.getString(R.string.heat) + " " + String.valueOf(mHeatNo) + ")";
		}
		else
			return mStep.getStepText();
	}
	
	
	void addSong(Song song)
	{
		mSongs.add(song);
	}
	
	
	public void clearSongInformation()
	{
		mDisplayTitle				= " ";
		mDisplayArtist				= " ";
		
		mDisplayDuration			= DurationHelper.getDurationInformationText("", mStep);
		mDisplayRemainingDuration	= " ";
		
		// A starting tempo is shown only when individual tempi are on and the step has media;
		// otherwise a single space fills the slot.
		if (TempoHelper.isIndividualTempiEnabled(SharedApplication.getCurrentSession()))
		{
			if (!mStep.getApplicableMedia().equals(""))
				mDisplayTempo = TempoHelper.getTempoAdjustedText(mStep, true);
			else
				mDisplayTempo = " ";
		}
		else
			mDisplayTempo = " ";
		
		// The pre-play tempo text is stored separately, so later display updates leave it
		// unchanged.
		mOriginalTempo				= mDisplayTempo;
		mSongs						= new ArrayList<>();
		mStarted					= false;
	}
	
	
	public void setSongs(ArrayList<Song> songs)
	{
		mSongs = songs;
	}
	
	public ArrayList<Song> getSongs()
	{
		return mSongs;
	}
	
	public boolean isReuseSongs()
	{
		return mReuseSongs;
	}
	
	public int getHeatNo()
	{
		return mHeatNo;
	}
	
	
	public String getDisplayDuration()
	{
		return mDisplayDuration;
	}
	
	
	public String getDisplayTempo()
	{
		return mDisplayTempo;
	}
	
	
	public String getOriginalTempo()
	{
		return mOriginalTempo;
	}

	//
	// ListItem interface and overrides
	//
	
	@Override
	public long getListItemId()
	{
		return mListItemId;
	}

	public void setListItemId(long listItemId)
	{
		mListItemId = listItemId;
	}
	
	
	public int getListItemLayout()
	{
		return R.layout.listitem_media;
	}
	
	
	public String getHeadlineLeft()
	{
		return getDisplayStep();
	}
	
	
	public String getHeadlineRight()
	{
		return mDisplayDuration;
	}
	
	
	public String getSublinesLeft()
	{
		if (mStarted)
			return mDisplayTitle + "\n" + mDisplayArtist;
		else
			return MediaHelper.getApplicableMediaInformationText(mStep) + "\n";
	}
	
	
	public String getSublinesRight()
	{
		return mDisplayRemainingDuration + "\n" + mDisplayTempo;
	}
}

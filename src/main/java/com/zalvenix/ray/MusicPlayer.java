/*
 * Plays one track at a time through a single MediaPlayer held by a lazily created singleton,
 * keeping a list of known tracks with durations and a history of played names. The static play
 * mode and shuffle flag decide what onTrackCompleted does when the completion listener fires: stop
 * and release the player, replay the current song, or advance to the next or a random track. Every
 * play goes through playSound, which releases the previous player, builds a new one from the
 * native resource file or the app assets, and records the song in history. Native code is told of
 * song starts and stops by name.
 */
package com.zalvenix.ray;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import com.zalvenix.ray.google.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

public class MusicPlayer
{
	/* 트랙의 이름과 재생시간을 함께 관리한다. */
	final class Track
	{
		String name;
		int duration;
	}

	static final String TAG = "MusicPlayer";

	public static final int MODE_STOP 		= 0;
	public static final int MODE_REPEAT_ONE	= 1;
	public static final int MODE_NEXT 		= 2;

	/**
	 * Upper bound, exclusive, for the mode check in setPlayMode.
	 */
	private static final int MODE_COUNT = 3;

	private static MusicPlayer instance = null;

	private static int playMode = MODE_NEXT;
	private static boolean shuffle = false;

	/**
	 * Empty while nothing is selected; reset, removeTrack and MODE_STOP completion set it back to
	 * empty.
	 */
	private static String currentSong = "";

	private MediaPlayer player = null;
	Random random = new Random();

	private ArrayList<Track> tracks = null;
	/**
	 * Never holds the same name twice in a row; playPrevious walks back through it in shuffle
	 * mode.
	 */
	private ArrayList<String> playHistory = null;

	MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {

		@Override
		public final void onCompletion(MediaPlayer mp)
		{
			Log.i(TAG, "onCompletion");

			onTrackCompleted();
		}
	};

	MusicPlayer()
	{
		tracks = new ArrayList<Track>();
		playHistory = new ArrayList<String>();
	}

	/**
	 * Creates the shared instance on first call and returns the same one afterwards.
	 */
	public static MusicPlayer getInstance()
	{
		if(instance == null)
			instance = new MusicPlayer();

		return instance;
	}

	public static void setPlayMode(int mode)
	{
		assert (mode >= MODE_STOP && mode < MODE_COUNT);

		playMode = mode;

		Log.e(TAG, "SetPlayMode" + "\t- " + mode);
	}

	public static void setShuffleMode(boolean b)
	{
		shuffle = b;

		Log.e(TAG, "SetShuffleMode" + "\t- " + shuffle);
	}

	public static void stopSound(String soundName)
	{
		Log.e(TAG, "StopSound " + soundName);
	}

	/**
	 * Linear search returning the index of the first track with this name, or -1 when none
	 * matches.
	 */
	private int indexOfTrack(String name)
	{
		int trackCount = tracks.size();

		for(int i = 0; i < trackCount; i++)
		{
			final Track track = tracks.get(i);

	    	if(track.name.equals(name))
	    	{
	    		return i;
	    	}
		}

		return -1;
	}

	private boolean containsTrack(String name)
	{
	    for (Track elem : tracks)
	    {
	    	if(elem.name.equals(name))
	    	{
	    		return true;
	    	}
	    }

	    return false;
	}

	/**
	 * Prefers the descriptor from Natives.GetResourceFile and falls back to opening the path in
	 * the app assets. Exceptions from setting the source or preparing are printed and the player
	 * is still returned, and the descriptor is closed whether or not setup succeeded.
	 */
	private static MediaPlayer createPlayer(String filepath)
	{
		MediaPlayer mp = new MediaPlayer();

		AssetFileDescriptor afd = Natives.GetResourceFile(filepath);

		try
		{
			if(afd == null)
			{
				afd = MainActivity.application.getAssets().openFd(filepath);
			}

			mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());

			mp.prepare();
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		try
		{
			if(afd != null)
				afd.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

  	    return mp;
	}

	public static void playWakeSound()
	{
		MediaPlayer.create(MainActivity.application, R.raw.wake).start();
	}

	public static void stopAll()
	{
		Log.e(TAG, "StopAll() ");
	}

	private int trackCount()
	{
		return tracks == null ? 0 : tracks.size();
	}

	/**
	 * With shuffle on, picks a random track. Otherwise it picks the next track in list order and
	 * wraps around: with three tracks and the current song at index 2 it returns index 0, and a
	 * current song missing from the list gives -1 and so index 0. It returns null only when the
	 * list is empty.
	 */
	private String pickShuffledName()
	{
		String nextTrackName = null;

		if(shuffle)
		{
			if(trackCount() > 0)
				nextTrackName = tracks.get(random.nextInt(trackCount())).name;
		}
		else
		{
			if(trackCount() > 0)
			{
				int nextIdx = indexOfTrack(currentSong);

				if(nextIdx < trackCount() - 1)
					nextTrackName = tracks.get(nextIdx + 1).name;
				else if(nextIdx == trackCount() - 1)
					nextTrackName = tracks.get(0).name; // roll over!
			}
		}

		return nextTrackName;
	}

	private String randomTrackName()
	{
		return trackCount() <= 0 ? null : tracks.get(random.nextInt(trackCount())).name;
	}

	/**
	 * Same ordering as the non-shuffle branch of pickShuffledName, regardless of the shuffle flag.
	 */
	private String nextTrackName()
	{
		String nextTrackName = null;

		if(trackCount() > 0)
		{
			int nextIdx = indexOfTrack(currentSong);

			if(nextIdx < trackCount() - 1)
				nextTrackName = tracks.get(nextIdx + 1).name;
			else if(nextIdx == trackCount() - 1)
				nextTrackName = tracks.get(0).name; // roll over!
		}

		return nextTrackName;
	}

	private static void notifyPlaySong()
	{
		Natives.NativeMusicPlayerNotiPlaySong(currentSong);
	}

	private static void notifyStopSong()
	{
		Natives.NativeMusicPlayerNotiStopSong(currentSong);
	}

	/**
	 * Runs from the completion listener once a track ends. REPEAT_ONE replays the current song
	 * from the start, and NEXT does nothing when the track list is empty.
	 */
	public final void onTrackCompleted()
	{
		switch(playMode)
		{
			case MODE_STOP :
				currentSong = "";
				player.release();
				player	= null;

				Natives.NativeMusicPlayerNotiStopSong(currentSong);
			break;

			case MODE_REPEAT_ONE :
				playSound(currentSong, 0);

				Natives.NativeMusicPlayerNotiPlaySong(currentSong);
			break;

			case MODE_NEXT	:
				String nextName = pickShuffledName();
				if(nextName == null)
					break;

				playSound(nextName, 0);

				Natives.NativeMusicPlayerNotiPlaySong(currentSong);
			break;
		}
	}

	/**
	 * Names already in the list are ignored; a temporary player is opened only to read the
	 * duration and is released right after.
	 */
	public final void addTrack(String file)
	{
		boolean contains = containsTrack(file);

		if(!contains)
		{
			Track track = new Track();
			track.name = file;

			MediaPlayer mp = createPlayer(track.name);
			track.duration = mp.getDuration();
			tracks.add(track);
			mp.release();
		}
	}

    public final void playSound(String soundFile, int startSec)
    {
    	Log.e(TAG, "PlaySound " + soundFile);

		// The old player is released before a new one is created, so only one is held at a time.
		if(player != null)
		{
			player.release();
			player = null;
		}

		player = createPlayer(soundFile);

		player.seekTo(startSec);
		player.start();
		player.setOnCompletionListener(completionListener);

		currentSong = soundFile;

		// A name is appended only if it differs from the last entry: with history [a, b], playing
		// b leaves it unchanged and playing a gives [a, b, a].
		final int historyCount = playHistory.size();
		if(historyCount > 0)
		{
			if(!playHistory.get(historyCount - 1).equals(soundFile))
				playHistory.add(soundFile);
		}
		else
		{
			playHistory.add(soundFile);
		}
    }

	/**
	 * Also restores the shared static mode to MODE_NEXT and turns shuffle off, besides clearing
	 * the track list and history.
	 */
	public final void reset()
	{
	  	if(player != null)
	  	{
			player.pause();
			player = null;
	  	}

		tracks.clear();
		playHistory.clear();

		playMode = MODE_NEXT;
		shuffle = false;

		currentSong = "";
	}

	/**
	 * Returns false when another song is current or no player exists.
	 */
	public final boolean isPlaying(String srcFile)
	{
		if(currentSong.equals(srcFile) && player != null)
			return player.isPlaying();

		return false;
	}

	public final int getPosition(String srcFile)
	{
		if(currentSong.equals(srcFile) && player != null)
			return player.getCurrentPosition();

		return 0;
	}

	public final void playNext()
	{
		String nextName = pickShuffledName();
		if(nextName == null)
			return;

		playSound(nextName, 0);
		Natives.NativeMusicPlayerNotiPlaySong(currentSong);
	}

	/**
	 * 트랙의 길이를 반환해준다.
	 * */
	public final int getDuration(String srcFile)
	{
	    for (Track elem : tracks)
	    {
	    	if(elem.name.equals(srcFile))
	    	{
	    		return elem.duration;
	    	}
	    }

		return 0;
	}

	/**
	 * In shuffle mode it drops the last history entry and replays the one before it. With [a, b,
	 * c] it removes c and plays b, and since b is then the last entry, history stays [a, b].
	 * Otherwise it plays the previous list entry, wrapping from index 0 to the last one, and a
	 * single track is restarted. Nothing happens when the current song is not in the list.
	 */
	public final void playPrevious()
	{
		if(shuffle)
		{
			int historyCount = playHistory.size();

			if(historyCount <= 1)
			{
				return;
			}

			playHistory.remove(historyCount - 1);
			playSound(playHistory.get(historyCount - 2), 0);
		}
		else
		{
			int currIndex = indexOfTrack(currentSong);

			int count = tracks.size();

			if(currIndex < 0 || count <= 0)
			{
				return;
			}

			if(count == 1)
			{
				restart();
				Natives.NativeMusicPlayerNotiPlaySong(currentSong);
			}

			if(count <= 1)
			{
				return;
			}

			if(currIndex > 0)
			{
				playSound(tracks.get(currIndex - 1).name, 0);
			}
			else if(currIndex == 0)
			{
				playSound(tracks.get(count - 1).name, 0);
			}
		}

		Natives.NativeMusicPlayerNotiPlaySong(currentSong);
	}

	/**
	 * Needs a live player; it seeks to the start and plays again.
	 */
	public final void restart()
	{
		player.seekTo(0);
		player.start();
		player.setOnCompletionListener(completionListener);
	}

	/**
	 * The player is released only when the removed track is the current song; the first matching
	 * entry is removed and history is left as is.
	 */
	public final void removeTrack(String srcFile)
	{
		if(currentSong.equals(srcFile))
		{
			if(player != null)
			{
				player.release();
				player = null;
			}

			currentSong = "";
		}

		for ( int i = 0; i < tracks.size(); i++ )
		{
			if(tracks.get(i).name.equals(srcFile))
			{
				tracks.remove(i);
				break;
			}
		}
	}

    public final void pause()
    {
    	if(player != null)
    	{
    		player.pause();
    	}
    }

    public final void resume()
    {
    	/* player 가 없으면 아무것도 하지 않는다. 재생하려면 playSound 부터 해줘야한다. */
    	if(player != null)
    	{
    		player.start();
    	}
    }
}

/*
 * Lets callers play short preloaded sounds through one SoundPool under playback ids they choose,
 * and change their volume later. loadAudioFile returns the pool's sample id, and play starts that
 * sample and links the caller's playback id to the stream id the pool returns. The two maps hold
 * that link in both directions, so setPlaybackVolumeById can find the stream for a playback id.
 */
package nz.co.velrador.games.rhizome;

import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class AudioManager
{
    SoundPool pool;
    /**
     * Playback id to stream id; InternalID_to_PlaybackID below is its inverse, and play keeps each
     * pair present in both maps.
     */
    Map<Integer, Integer> PlaybackID_to_InternalID = new TreeMap<Integer, Integer>();
    Map<Integer, Integer> InternalID_to_PlaybackID = new TreeMap<Integer, Integer>();


    /**
     * The pool mixes at most 10 streams at once, and the load listener only logs each sample's
     * load status.
     */
    AudioManager() {
        //Create AudioAttributes object
        AudioAttributes attr = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .build();
        //Instantiate SoundPool object based on AudioAttributes
        pool = new SoundPool.Builder()
                .setAudioAttributes(attr)
                .setMaxStreams(10)
                .build();
        //Check load status
        pool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool pool, int sampleId, int status)
            {
                Log.i("AudioManager", String.format("Load for %d completed with status %d", sampleId, status));
            }
        });
    }

    /**
     * The returned sample id is what play expects as buffer_id; loading runs in the background, so
     * the id arrives before the sample is ready.
     */
    int loadAudioFile(AssetFileDescriptor afd)
    {
        return pool.load(afd, 1);
    }

    /**
     * The same gain goes to the left and right channels; an unknown playback id is only logged.
     */
    void setPlaybackVolumeById(int playback_id, float v)
    {
        if(PlaybackID_to_InternalID.containsKey(playback_id)){
            Log.i("AudioManager", "Setting gain");
            pool.setVolume(PlaybackID_to_InternalID.get(playback_id), v, v);
        }else
        {
            Log.e("AudioManager", "Playback ID not found");
        }
    }

    /**
     * Plays once (loop 0) at normal rate (1.0) and priority 0, then rebinds the ids. Example:
     * playback 5 on stream 3, then play with playback 5 gets stream 4, so entry 3 is removed and
     * 5↔4 is stored.
     */
    void play(int buffer_id, float volume, int playback_id)
    {
        int internal_id = pool.play(buffer_id, volume, volume, 0, 0, 1);
        Log.i("AudioManager", String.format("Playing audio id %d on channel id %d with playback id %d", buffer_id, internal_id, playback_id));

        // A stream id already in the map belongs to an older playback id, so that stale pair is
        // removed first.
        if(InternalID_to_PlaybackID.containsKey(internal_id))
        {
            PlaybackID_to_InternalID.remove(InternalID_to_PlaybackID.get(internal_id));
            InternalID_to_PlaybackID.remove(internal_id);
        }
        // The stream that this playback id owned before is dropped too.
        if(PlaybackID_to_InternalID.containsKey(playback_id))
        {
            InternalID_to_PlaybackID.remove(PlaybackID_to_InternalID.get(playback_id));
        }
        PlaybackID_to_InternalID.put(playback_id, internal_id);
        InternalID_to_PlaybackID.put(internal_id, playback_id);

    }

}

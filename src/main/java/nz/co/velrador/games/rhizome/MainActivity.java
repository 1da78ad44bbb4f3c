/*
 * Hosts a WebView that shows a local HTML page and gives it a native bridge object. The page sends
 * named messages with JSON payloads and a callback id, and answers go back by calling
 * webkit_callback(id, message) in the page, often after a delay. Sounds either go through
 * AudioManager's SoundPool or stream through a MediaPlayer each, and the audio id alone selects
 * the path. Puzzle starts come from SolutionsDatabase, with the move count derived from the board
 * size.
 */
package nz.co.velrador.games.rhizome;

import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    WebView wv;
    SolutionsDatabase db;
    AndroidJavascriptInterface AJSI = new AndroidJavascriptInterface();
    AudioManager audioManager = new AudioManager();
    /**
     * Position i holds the file for audio id nonBufferedAudioOffset + i + 1.
     */
    ArrayList <String> nonBufferedAudioFileList = new ArrayList<String>();
    /**
     * Keeps each started MediaPlayer referenced until its completion listener removes and releases
     * it.
     */
    ArrayList <MediaPlayer> activePlayers = new ArrayList<MediaPlayer>();
    /**
     * Only players started with a nonzero playback id are entered here, so set_playing_audio_gain
     * can reach them.
     */
    Map<Integer, MediaPlayer> playersByPlaybackID = new TreeMap<Integer, MediaPlayer>();

    /**
     * Audio ids at or above this value mean a streamed file, and ids below it go to SoundPool. For
     * example, the first streamed file gets 10001.
     */
    static int nonBufferedAudioOffset = 10000;
    /**
     * Smallest screen width in dp at which the device counts as a tablet.
     */
    static int TabletCrossover = 600;
    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        db = new SolutionsDatabase(this);

        wv = findViewById(R.id.webview);
        WebSettings wv_settings = wv.getSettings();
        // The page needs JavaScript both to run and to reach the bridge object.
        wv_settings.setJavaScriptEnabled(true);

        wv_settings.setAllowFileAccessFromFileURLs(true);
        wv_settings.setAllowUniversalAccessFromFileURLs(true);
        // Lets audio started by the page play without a prior touch.
        wv_settings.setMediaPlaybackRequiresUserGesture(false);

        // add the interface for javascript access, and on tablets
        // expose it under a second name as well
        wv.addJavascriptInterface(AJSI, "AJSI");
        // On tablets the same bridge is reachable under a second name as well, so the page can
        // detect the tablet layout.
        if(IsTablet()){
            wv.addJavascriptInterface(AJSI, "AJSI_Tablet");
        }
        wv.loadUrl("file:///android_asset/android.html");
    }

    /**
     * Bridge methods do not run on the UI thread, so the reply is posted to the WebView to run
     * there after the delay. The message goes between single quotes without escaping, so it has to
     * be free of quotes and backslashes to arrive unchanged.
     */
    void callJSCallback(final int callback_id, final String message, int delay /* in milliseconds */)
    {
        wv.postDelayed(new Runnable() {
            @Override
            public void run() {
                String url = String.format("javascript:webkit_callback(%d,'%s');",callback_id, message);
                Log.i("AJSI reply", url);
                wv.loadUrl(url);
            }
        }, delay);
    }

    public boolean IsTablet() {
        // Uses the smallest width, so the result does not change with rotation. For example, 600
        // dp or more gives true.
        int smallest = getResources().getConfiguration().smallestScreenWidthDp;
        return (smallest >= TabletCrossover);
    }


    @Override
    public void onPause() {
        wv.onPause();
        // pauseTimers stops JavaScript timers for every WebView in the process, and onResume
        // undoes the two pause steps in reverse order.
        wv.pauseTimers();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        wv.resumeTimers();
        wv.onResume();
    }

    @Override
    protected void onDestroy() {
        // Frees the SoundPool's native resources before the activity goes.
        audioManager.pool.release();
        super.onDestroy();
    }

    // class used to respond to javascript interface querys, that give us access to the java native code

    class AndroidJavascriptInterface {
        /**
         * Each handler below is a separate if, with no else between them. Only "ready" and the 1×1
         * case of "get_game" return early, and every other path ends with "OK". Replies that carry
         * data go through callJSCallback, not through the return value.
         */
        @JavascriptInterface
        public String sendMessageToNativeCode(final String message_name, String msg, final int callback_id)
        {
            Log.i("AJSI", "message_name: " + message_name + " msg:"+msg);
            // If msg is not JSON, the empty object stays, so each handler's first get call throws
            // JSONException and is logged.
            JSONObject message = new JSONObject();
            try
            {
                message = new JSONObject(msg);
            }catch(org.json.JSONException e) {
                Log.i("msg: wasn't JSON ", msg);
            }

/*****************************************************************************
                    PLAY AUDIO FILE
 *****************************************************************************/
            if(message_name.equals("play_audio_file"))
            {
                try {
                    // A playback_id of 0 means the streamed player is not tracked for later gain
                    // changes.
                    final int playbackID  = message.getInt("playback_id");
                    final int audio_id = message.getInt("audio_id");
                    double gain = message.getDouble("gain");

                    if(audio_id >= nonBufferedAudioOffset){
                        // play non-buffered sound
                        String filename = nonBufferedAudioFileList.get(audio_id-nonBufferedAudioOffset-1);
                        // Each streamed play gets its own MediaPlayer, so the same file can
                        // overlap with itself.
                        MediaPlayer p = new MediaPlayer();
                        AssetFileDescriptor afd;
                        try {
                            // openFd only works for assets stored uncompressed in the package.
                            afd= getAssets().openFd("sound/"+filename);
                            p.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
                            afd.close();
                            p.setVolume((float)gain, (float)gain);
                            // prepare blocks until the player is ready, so start can follow
                            // directly.
                            p.prepare();
                            p.start();
                            // On completion the player's entries are freed, the player is
                            // released and an empty reply is sent.
                            p.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                // The empty reply tells the page that the streamed sound has
                                // finished.
                                @Override
                                public void onCompletion(MediaPlayer mediaplayer) {
                                    activePlayers.remove(mediaplayer);
                                    mediaplayer.release();
                                    if(playbackID !=0){
                                        playersByPlaybackID.remove(playbackID);
                                    }
                                    callJSCallback(callback_id, "", 0);
                                }
                            });
                            // If anything above throws IOException, the player is released and no
                            // reply is ever sent for this callback id.
                            activePlayers.add(p);
                            if(playbackID !=0){
                                playersByPlaybackID.put(playbackID, p);
                            }
                        } catch (IOException e) {
                            p.release();
                            Log.e("AJSI", "Failed to play audio file " + filename);
                        }
                    }
                    else
                    {
                        // use buffer system
                        audioManager.play(audio_id, (float) gain, playbackID);
                    }
                }catch(JSONException e)
                {
                    Log.e("AJSI", "Failed to get data from JSON "+e.getMessage());
                }
            }
/*****************************************************************************
   SET PLAYING AUDIO GAIN
 *****************************************************************************/
            if(message_name.equals("set_playing_audio_gain"))
            {
                try {

                    // Streamed players are checked first, and any other id is passed to
                    // AudioManager.
                    final int playback_id    = message.getInt("playback_id");
                    double gain = message.getDouble("gain");
                    if(playersByPlaybackID.containsKey(playback_id)) {
                        MediaPlayer mp = playersByPlaybackID.get(playback_id);
                        mp.setVolume((float) gain, (float) gain);
                    }else{
                        audioManager.setPlaybackVolumeById(playback_id, (float)gain);
                    }
                }catch(JSONException e)
                {
                    Log.e("AJSI", "Failed to get data from JSON "+e.getMessage());
                }
            }
/*****************************************************************************
 LOAD AUDIO FILE
 *****************************************************************************/

            if(message_name.equals("load_audio_file"))
            {
                try {
                    String filename = message.getString("filename");
                    final boolean store_as_buffer = message.getBoolean("store_as_buffer");
                    // For buffered files the reply carries the SoundPool sample id.
                    if(store_as_buffer) {
                        final AssetFileDescriptor afd = getAssets().openFd("sound/" + filename);
                        // The descriptor is opened here so that a missing file is caught by the
                        // IOException handler below. The load runs in a posted task that closes
                        // the descriptor afterwards.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                int sound_id = audioManager.loadAudioFile(afd);
                                try {
                                    afd.close();
                                } catch (IOException e) {
                                    Log.e("AJSI", "Failed to close sound file " + e.getMessage());
                                }
                                callJSCallback(callback_id, String.format("%d", sound_id), 0);
                            }
                        });
                    }
                    else
                    {
                        // Streamed files are only recorded here and opened when played. For
                        // example, the third added file replies 10003, which play maps back to
                        // index 10003 − 10000 − 1 = 2.
                        nonBufferedAudioFileList.add(filename);
                        callJSCallback(callback_id, String.format("%d", nonBufferedAudioFileList.size()+nonBufferedAudioOffset), 0);

                    }
                }catch(JSONException e)
                {
                    Log.e("AJSI", "Failed to get filename from JSON "+e.getMessage());
                }catch (IOException e) {
                    Log.e("AJSI", "Failed to open sound file " + e.getMessage());
                }
            }
/*****************************************************************************
 READY
 *****************************************************************************/
            if(message_name.equals("ready")) {
                // Replies "ready" after 500 ms, while the call itself returns at once.
                callJSCallback(callback_id, "ready", 500);
                return "ok";
            }

/*****************************************************************************
 GET GAME, picks a stored game for the board size
 *****************************************************************************/
            if(message_name.equals("get_game")) {
                try {
                    int w = message.getInt("w");
                    int h = message.getInt("h");
                    // A 1×1 board needs no database row. It replies with a random value from 0 to
                    // 254 as two hex digits and a colon, for example 171 gives "ab:".
                    if(w==1&&h==1)
                    {
                        int r=(int)(Math.random()*255.0);
                        callJSCallback(callback_id, String.format("%02x:",r), 0);
                        return "ok";
                    }
                    // For height 2 the move count equals the width for widths 2 to 6. For other
                    // heights it is 2w − 1 for widths 3 to 6, for example 4 wide gives 7. Any
                    // other width gives 1.
                    int moves = 0;
                    if(h==2){
                        if(w==2){
                            moves = 2;
                        }
                        else if(w==3)
                        {
                            moves = 3;
                        }
                        else if(w==4)
                        {
                            moves = 4;
                        }
                        else if(w==5)
                        {
                            moves = 5;
                        }
                        else if(w==6)
                        {
                            moves = 6;
                        }
                        else
                        {
                            moves = 1;
                        }
                    }else
                    {
                        if(w==3)
                        {
                            moves = 5;
                        }
                        else if(w==4)
                        {
                            moves = 7;
                        }
                        else if(w==5)
                        {
                            moves = 9;
                        }
                        else if(w==6)
                        {
                            moves = 11;
                        }
                        else
                        {
                            moves = 1;
                        }
                    }
                    Cursor solution = db.getGame(w,h,moves);
                    // The cursor is already on its one row, so the start column can be read
                    // directly, and the cursor is closed before replying.
                    String solution_str = solution.getString(solution.getColumnIndex("start"));
                    solution.close();
                    callJSCallback(callback_id, solution_str, 0);
                }catch(org.json.JSONException e)
                {
                    Log.e("Failed to handle json", e.getMessage());
                }
            }
            return "OK";
        }
    }
}

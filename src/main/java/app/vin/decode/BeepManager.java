/*
 * Prepares a short beep on a MediaPlayer and tracks whether to beep and vibrate. The constructor
 * reads the preferences at once, and updatePreferences builds the player lazily, only when beeping
 * is on and no player exists. close releases the player, and the player's completion and error
 * callbacks either rewind it or rebuild it through the same preference path.
 */
package app.vin.decode;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;

import com.renvafen.x431pro.scanner.vin.R;
import com.renvafen.x431pro.scanner.vin.activity.CaptureActivity;

import java.io.Closeable;
import java.io.IOException;

public final class BeepManager implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, Closeable {

    public final Activity activity;
    public MediaPlayer mediaPlayer;
    public boolean vibrate;
    public boolean playBeep;

    public BeepManager(CaptureActivity activity) {
        this.activity = activity;
        this.mediaPlayer = null;
        updatePreferences();
    }

    /**
     * Returns a prepared player that reads the raw beep resource at a tenth of full volume. It
     * returns null when opening or preparing the resource throws IOException, and in that case it
     * first releases the half-built player.
     */
    public MediaPlayer buildMediaPlayer(Activity activity) {
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            AssetFileDescriptor file = activity.getResources().openRawResourceFd(R.raw.beep);
            try {
                mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(),
                        file.getLength());
            } finally {
                // The descriptor is closed in finally, so it is closed whether or not
                // setDataSource succeeds.
                file.close();
            }
            mediaPlayer.setVolume(0.1f, 0.1f);
            mediaPlayer.prepare();
            return mediaPlayer;
        } catch (IOException ioe) {
            mediaPlayer.release();
            return null;
        }
    }

    /**
     * Synchronized with close and onError because all three read and replace mediaPlayer.
     */
    public synchronized void updatePreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        boolean shouldPlayBeep = prefs.getBoolean("preferences_play_beep", true);
        // 铃声模式不是正常模式时不响提示音
        if (shouldPlayBeep && ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).getRingerMode()
                != AudioManager.RINGER_MODE_NORMAL) {
            shouldPlayBeep = false;
        }
        playBeep = shouldPlayBeep;
        vibrate = prefs.getBoolean("preferences_vibrate", false);
        // An existing player is kept across repeated calls. Turning beeping off builds no player
        // but does not release one already built.
        if (playBeep && mediaPlayer == null) {
            // Volume keys then adjust the music stream, which is the stream the player uses.
            activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mediaPlayer = buildMediaPlayer(activity);
        }
    }

    @Override
    public synchronized void close() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // When the beep has finished playing, rewind to queue up another one.
        mp.seekTo(0);
    }

    @Override
    public synchronized boolean onError(MediaPlayer mp, int what, int extra) {
        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            // media server died, so finish
            activity.finish();
        } else {
            // possibly media player error, so release and recreate
            mp.release();
            // Clearing the field before updatePreferences makes it build a fresh player if beeping
            // is still enabled.
            mediaPlayer = null;
            updatePreferences();
        }
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion for it.
        return true;
    }
}

/*
 * Plays one sound effect at a time. PlaySoundEffect stops the previous player, resolves a local
 * file through fetch, then prepares and starts a fresh MediaPlayer and returns its length. fetch
 * reuses a non-empty cached file; otherwise it downloads the file on a MyETHTTPLoader thread and
 * polls it for up to 30 seconds. The cache path is built from the directory given to
 * setCacheDirectory, so set it before the first play.
 */
package com.briterex.myet8;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import com.briterex.myet8.http.MyETHTTPLoader;
import com.valbelia.utils.MyETTime;

import java.io.File;
import java.io.IOException;

/**
 * Downloads a sound once into <cacheDirectory>/soundfx/ and plays it with a MediaPlayer.
 */
public class SoundEffectPlayer {
    public static final int ERR_NO_FILE = -1;       // no file name, or the download failed
    public static final int ERR_PREPARE = -2;       // the player could not open or prepare the file
    public static final int ERR_NO_PLAYER = -19;    // no MediaPlayer could be made

    private static final String SOUNDFX_DIR = "soundfx";
    private static final long DOWNLOAD_TIMEOUT = 30000; // ms

    private Context m_appContext;
    private MyETActivityInterface m_actIf;
    private String m_cacheDirectory;
    private MediaPlayer m_player;

    public void setAppContext(Context appContext) {
        m_appContext = appContext;
    }

    public void setActivityInterface(MyETActivityInterface actIf) {
        m_actIf = actIf;
    }

    public void setCacheDirectory(String cacheDirectory) {
        m_cacheDirectory = cacheDirectory;
    }

    /**
     * Returns the sound's duration in ms once it has started, or a negative error: ERR_NO_FILE,
     * ERR_PREPARE, ERR_NO_PLAYER.
     */
    public int PlaySoundEffect(String file, String url) {
        // Stopping first means a new effect replaces the old one and never overlaps it.
        StopSoundEffect();

        if (file == null || file.length() == 0) {
            Log.i("SoundEffectPlayer", "no file name");
            return ERR_NO_FILE;
        }
        // fetch can block up to DOWNLOAD_TIMEOUT, so it runs outside the lock and StopSoundEffect
        // is not held up meanwhile.
        String path = fetch(file, url);
        if (path == null) {
            return ERR_NO_FILE;
        }

        synchronized (this) {
            try {
                m_player = new MediaPlayer();
            } catch (RuntimeException e) {
                Log.e("SoundEffectPlayer", "MediaPlayer: " + e.toString());
                m_player = null;
            }
            // Reached when the constructor threw and the catch above set the field to null.
            if (m_player == null) {
                return ERR_NO_PLAYER;
            }

            try {
                m_player.setDataSource(path);
                // prepare is synchronous, so the file is loaded before start and getDuration.
                m_player.prepare();
                m_player.start();
            } catch (IOException | RuntimeException e) {
                Log.e("SoundEffectPlayer", "play " + path + ": " + e.toString());
                m_player.release();
                m_player = null;
                return ERR_PREPARE;
            }
            int duration = m_player.getDuration();
            Log.i("SoundEffectPlayer", "playing " + path + ", " + duration + " ms");
            return duration;
        }
    }

    public synchronized void StopSoundEffect() {
        if (m_player != null) {
            try {
                m_player.stop();
            } catch (IllegalStateException e) {
                Log.e("SoundEffectPlayer", "stop: " + e.toString());
            }
            m_player.release();
            m_player = null;
        }
    }

    /**
     * The local path of the sound, downloading it first when it is not there yet; null on failure.
     */
    private String fetch(String file, String url) {
        String dir = m_cacheDirectory + "/" + SOUNDFX_DIR + "/";
        // The name is converted the same way for every lookup, so repeated plays of one file find
        // one cached copy.
        File local = new File(dir, MyETHTTPLoader.getConvertedFileName(file));
        // An empty file counts as missing, so an earlier zero-length result is fetched again.
        if (local.exists() && local.length() > 0) {
            return local.getPath();
        }
        // A URL without a scheme, such as a bare file name, cannot be downloaded, and the call
        // fails here.
        if (url == null || Uri.parse(url).getScheme() == null) {
            Log.i("SoundEffectPlayer", "no file " + local.getPath() + " and no URL to fetch it");
            return null;
        }
        // Creates the soundfx folder and any parents; a folder that already exists is left as it
        // is.
        new File(dir).mkdirs();

        MyETHTTPLoader loader = new MyETHTTPLoader(url, dir, file, "audio/*");
        loader.start();
        long startTime = MyETTime.now();
        // Polls every 50 ms until the loader thread ends, reports 100, or 30 s pass; an interrupt
        // ends the wait early.
        while (loader.isAlive() && loader.progress() != 100 && MyETTime.now() - startTime < DOWNLOAD_TIMEOUT) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }
        }
        // A timeout, a loader failure and an interrupt all land here. Deleting the partial file
        // keeps the next call's exists check from reusing it.
        if (loader.progress() != 100) {
            Log.e("SoundEffectPlayer", "download failed: " + url);
            loader.stopDownload();
            local.delete();
            return null;
        }
        // Returns the path the loader reports, not the local file built above.
        return loader.getPath();
    }
}

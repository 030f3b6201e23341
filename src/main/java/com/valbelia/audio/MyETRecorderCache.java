/*
 * Saves and reads recorded takes as WAV files in a subdirectory of the app's private files
 * directory, named by MyETSetting.RecorderCache. The writer takes the header and sample bytes
 * separately, and the reader finds a take by its index as "<idx>.wav".
 */
package com.valbelia.audio;

import android.content.Context;
import android.util.Log;

import com.briterex.myet8.MyETSetting;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Keeps WAV files in <filesDir>/<MyETSetting.RecorderCache>.
 */
public class MyETRecorderCache {
    private File m_cacheDir;

    public MyETRecorderCache(Context context) {
        m_cacheDir = new File(context.getFilesDir(), MyETSetting.RecorderCache);
    }

    public void saveFileFromWavHeaderAndData(byte[] header, byte[] data, String name) {
        // Creates the directory on first use. A failed write is logged rather than thrown, and the
        // stream is closed in every case.
        if (!m_cacheDir.exists()) {
            m_cacheDir.mkdirs();
        }
        File file = new File(m_cacheDir, name);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(header);
            out.write(data);
            Log.i("MyETRecorderCache", "saved " + file.getPath() + " (" + (header.length + data.length) + " bytes)");
        } catch (IOException e) {
            Log.e("MyETRecorderCache", "save " + name + ": " + e.toString());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * The bytes of "<idx>.wav", or null when no such take was saved.
     */
    public byte[] getHexBytesOfFileOfIndexStr(String idx) throws IOException {
        File file = new File(m_cacheDir, idx + ".wav");
        if (!file.exists()) {
            Log.i("MyETRecorderCache", "no file " + file.getPath());
            return null;
        }
        FileInputStream in = new FileInputStream(file);
        try {
            // The buffer starts at the file's length so it need not grow. The file is then copied
            // in 8 KB chunks until read returns no more bytes, and the stream is closed even if a
            // read throws.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream((int) file.length());
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                bytes.write(buf, 0, n);
            }
            return bytes.toByteArray();
        } finally {
            in.close();
        }
    }
}

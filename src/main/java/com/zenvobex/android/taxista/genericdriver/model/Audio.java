/*
 * Holds one MediaPlayer and one MediaRecorder in fields. Every start of playback releases the
 * previous player first. Recording is set up, prepared and then started; stopAudioRecording uses
 * the recorder without a null check, so it must follow a startAudioRecording that succeeded.
 * getAudioFileBytes turns a file into Base64 text and writeAudioToDisk turns such text back into a
 * file. I/O failures are logged to Mint rather than thrown.
 */
package com.zenvobex.android.taxista.genericdriver.model;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.Base64;

import com.splunk.mint.Mint;
import com.zenvobex.android.taxista.genericdriver.global.Global;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Records, plays and stores the chat's audio clips. One clip plays at a time. Clips travel as
 * Base64 text.
 */
public class Audio {

    private MediaPlayer mPlayer;
    private MediaRecorder mRecorder;
    private boolean mRecording;

    /**
     * The whole file as Base64, or "" when it can't be read.
     */
    public static String getAudioFileBytes(String pathFile) {
        File file = new File(pathFile);
        // The array is sized to the file length up front, and readFully either fills it or throws.
        // A missing file already fails when it is opened; both cases return "".
        byte[] bytes = new byte[(int) file.length()];
        try {
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            try {
                in.readFully(bytes);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Mint.logException(e);
            return "";
        }
        // NO_WRAP keeps the text on one line, without the line breaks that DEFAULT inserts.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * Milliseconds as m:ss, e.g. 65000 gives "1:05".
     */
    public static String formatDuration(int milliseconds) {
        // Integer division drops the fraction: 65999 ms is still 65 s, which gives "1:05". %02d
        // pads the seconds to two digits.
        int seconds = milliseconds / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    public static String generateOutputFilename() {
        // The millisecond timestamp gives recordings started at different moments different names.
        return "audio_" + System.currentTimeMillis() + ".3gp";
    }

    public void startAudioPlaying(int resId, MediaPlayer.OnCompletionListener listener) {
        stopAudioPlaying();
        // MediaPlayer.create returns a player that is already prepared, so play can start it at
        // once.
        mPlayer = MediaPlayer.create(Global.getContext(), resId);
        play(listener);
    }

    public void startAudioPlaying(String pathFile, MediaPlayer.OnCompletionListener listener) {
        stopAudioPlaying();
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(pathFile);
            // prepare blocks until the file is ready. If it fails, the unstarted player stays in
            // mPlayer, and the next stopAudioPlaying releases it.
            mPlayer.prepare();
        } catch (IOException e) {
            Mint.logException(e);
            return;
        }
        play(listener);
    }

    /**
     * Expects mPlayer to be prepared.
     */
    private void play(MediaPlayer.OnCompletionListener listener) {
        mPlayer.setOnCompletionListener(listener);
        mPlayer.start();
    }

    public void stopAudioPlaying() {
        if (mPlayer != null) {
            // Nulling the field after release lets later starts and repeated stops skip the freed
            // player.
            mPlayer.release();
            mPlayer = null;
        }
    }

    public void startAudioRecording(String pathFile) {
        // Creates the parent directories first, so the output file's directory exists.
        new File(pathFile).getParentFile().mkdirs();
        mRecorder = new MediaRecorder();
        // MediaRecorder needs the source, then the format, then the encoder, then the output file,
        // all before prepare. Another order throws IllegalStateException.
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        mRecorder.setOutputFile(pathFile);
        try {
            mRecorder.prepare();
        } catch (IOException e) {
            Mint.logException(e);
            return;
        }
        mRecorder.start();
        // Set only after start; a failed prepare leaves it false.
        mRecording = true;
    }

    public void stopAudioRecording() {
        mRecorder.stop();
        mRecorder.release();
        mRecorder = null;
        mRecording = false;
    }

    public boolean isRecording() {
        return mRecording;
    }

    /**
     * The clip's size in bytes; 0 when there is no file.
     */
    public int getAudioLength(String pathFile) {
        return (int) new File(pathFile).length();
    }

    /**
     * The directory and file name are joined as plain strings, so the directory must end in a
     * separator, as AUDIO_DESTINATION_DIRECTORY does. DEFAULT decoding accepts text with or
     * without line breaks.
     */
    public void writeAudioToDisk(String directory, String fileName, String audioAsString) {
        new File(directory).mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(directory + fileName);
            try {
                out.write(Base64.decode(audioAsString, Base64.DEFAULT));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Mint.logException(e);
        }
    }
}

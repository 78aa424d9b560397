/*
 * Shows a list of IrcMessage items as chat bubbles containing text, an image or an audio clip. Row
 * reuse, sender alignment and the audio steps follow one path: getView binds a cached ViewHolder,
 * and audio rows either get play and stop wired to the shared Global player through prepareAudio
 * or get a download button. downloadAudio asks the driver service for the clip and accepts a
 * filename only inside the audio directory. It then writes the file and calls
 * notifyDataSetChanged, so the next getView pass finds the file and shows playback. Both audio
 * methods take a ChatMessage.
 */
package com.zenvobex.android.taxista.genericdriver.activity.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenvobex.android.service.DriverService;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.global.Global;
import com.zenvobex.android.taxista.genericdriver.global.Utils;
import com.zenvobex.android.taxista.genericdriver.model.Audio;
import com.zenvobex.android.taxista.genericdriver.model.ChatMessage;
import com.zenvobex.android.taxista.genericdriver.model.ChatUser;
import com.zenvobex.android.taxista.genericdriver.model.IrcMessage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.android.tools.reflect.Async;

import org.json.JSONException;
import org.json.JSONObject;

public class IrcAdapter extends ArrayAdapter<IrcMessage> {

    private Activity activity;
    /**
     * Cached from the activity for the "says" label and the download prompt string.
     */
    private Resources res;
    private Handler myHandler = new Handler();
    private Runnable seekBarRunnable;
    /**
     * Source of the clip data requested in downloadAudio.
     */
    private DriverService dS;

    /**
     * Views of one inflated row, found once and kept in the row tag. Besides the controls used
     * below, it also holds a progress bar looked up from the same layout.
     */
    public static class ViewHolder {
        LinearLayout viewAudioMessage;
        TextView sender;
        ImageButton play;
        ImageButton stop;
        ProgressBar downloading;
        ImageButton download;
        SeekBar soundSeekBar;
        TextView durationSound;
        ImageView imageMessage;
        LinearLayout viewMessage;
        TextView message;
        TextView time;
    }

    /**
     * ArrayAdapter reads getCount and getItem from the given list. The layout passed to super is
     * the same one getView inflates.
     */
    public IrcAdapter(Activity activity, List<IrcMessage> objects, DriverService dS) {
        super(activity, R.layout.message, objects);
        this.activity = activity;
        res = activity.getResources();
        this.dS = dS;
    }

    @Override
    public IrcMessage getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        //convertView which we recycle
        View row = convertView;
        final ViewHolder holder;
        // Only a row that cannot be reused is inflated and scanned for views. A reused row keeps
        // its old holder and old view states, which is why every visibility and text below is set
        // on each call.
        if (row == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            row = inflater.inflate(R.layout.message, null);
            holder = new ViewHolder();
            holder.viewAudioMessage = (LinearLayout) row.findViewById(R.id.viewAudioMessage);
            holder.sender = (TextView) row.findViewById(R.id.sender);
            holder.play = (ImageButton) row.findViewById(R.id.play);
            holder.stop = (ImageButton) row.findViewById(R.id.stop);
            holder.downloading = (ProgressBar) row.findViewById(R.id.downloading);
            holder.download = (ImageButton) row.findViewById(R.id.download);
            holder.soundSeekBar = (SeekBar) row.findViewById(R.id.soundSeekBar);
            holder.durationSound = (TextView) row.findViewById(R.id.durationSound);
            holder.imageMessage = (ImageView) row.findViewById(R.id.imageMessage);
            holder.viewMessage = (LinearLayout) row.findViewById(R.id.viewMessage);
            holder.message = (TextView) row.findViewById(R.id.message);
            holder.time = (TextView) row.findViewById(R.id.timeGroup);

            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        final IrcMessage chatMessage = getItem(position);
        final ChatUser issuer = chatMessage.getSender();
        String sender;
        // The params object belongs to the bubble view. It is edited and assigned back so that the
        // gravity change takes effect.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.viewMessage.getLayoutParams();
        // Compares the sender's id with the session user's id. A match puts the bubble on the
        // right with the label hidden. Any other sender goes on the left, labelled with their
        // first name and the localized "says" string.
        if ( issuer.getId() == Utils.getUserSession().getId() ) {
            holder.sender.setVisibility(View.GONE);
            holder.viewMessage.setBackgroundResource(R.drawable.bubble_issuing);
            lp.gravity = Gravity.RIGHT;
        } else {
            sender = issuer.getFirstName() + " " + res.getString(R.string.says);
            holder.sender.setVisibility(View.VISIBLE);
            holder.sender.setText(sender);
            holder.viewMessage.setBackgroundResource(R.drawable.bubble_receiver);
            lp.gravity = Gravity.LEFT;
        }
        holder.viewMessage.setLayoutParams(lp);

        // Every branch decides all three sections' visibility, which stops a reused row from
        // showing its old content type. An unmatched type changes none of them.
        if (chatMessage.getTypeMessage() == Utils.TYPE_MESSAGE_AUDIO) {
            //  Audio message
            holder.viewAudioMessage.setVisibility(View.VISIBLE);
            holder.message.setVisibility(View.GONE);
            holder.imageMessage.setVisibility(View.GONE);
            // Playback controls appear only when the clip's file already exists. Otherwise the row
            // offers download with play and stop hidden.
            if ( Utils.fileExists(chatMessage.getFileName()) ) {
                prepareAudio(holder, chatMessage);
            } else {
                holder.download.setVisibility(View.VISIBLE);
                holder.play.setVisibility(View.GONE);
                holder.stop.setVisibility(View.GONE);
                String messageDownload = res.getString(R.string.download_audio);
                holder.message.setText(messageDownload);
                holder.download.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The download button stays until the file is on disk, so a failed
                        // download can be tapped again.
                        // An IrcMessage is accepted here as a ChatMessage, so it carries the same
                        // id and file name used by the download.
                        downloadAudio(chatMessage, holder);
                    }
                });
            }
        } else if ( chatMessage.getTypeMessage() == Utils.TYPE_MESSAGE_TEXT) {
            //  Text message
            holder.viewAudioMessage.setVisibility(View.GONE);
            holder.message.setVisibility(View.VISIBLE);
            holder.imageMessage.setVisibility(View.GONE);
            holder.message.setText(chatMessage.getBytes());
        } else if ( chatMessage.getTypeMessage() == Utils.TYPE_MESSAGE_IMAGE) {
            //  Image message
            holder.imageMessage.setVisibility(View.VISIBLE);
            holder.viewAudioMessage.setVisibility(View.GONE);
            holder.message.setVisibility(View.GONE);
        }

        holder.time.setText(chatMessage.getCreatedAt());

        return row;
    }

    /**
     * Asks the server for the clip, writes it into the audio directory and sets up playback only
     * once the file is on disk, by binding the rows again.
     */
    public void downloadAudio(final ChatMessage chatMessage, final ViewHolder holder) {
        // Expects a "data" object with "bytes" and "filename" strings. A missing key ends in a
        // printed JSONException, and a service error is only logged, so the row keeps its download
        // button.
        dS.getAudioDetails(chatMessage.getId(), new Async.Observer<JSONObject>() {
            @Override
            public void onResult(JSONObject result) {
                try {
                    JSONObject jsonAudio = result.getJSONObject("data");
                    String audioAsString = jsonAudio.getString("bytes");
                    String audioFileName = jsonAudio.getString("filename");
                    Log.d("DOWNLOAD FILE NAME >> ", audioFileName);
                    Log.d("DOWNLOAD FILE BYTES >> ", audioAsString);
                    // Writing is skipped entirely for a filename that would land outside the audio
                    // directory.
                    if ( !isInsideDirectory(Global.AUDIO_DESTINATION_DIRECTORY, audioFileName) ) {
                        Log.d("DOWNLOAD FILE AUDIO >> ", "ERROR");
                        return;
                    }
                    Global.getAudio().writeAudioToDisk(Global.AUDIO_DESTINATION_DIRECTORY, audioFileName, audioAsString);
                    // The rebind happens only if the file is present after writing.
                    boolean fileExist = Utils.fileExists(Global.AUDIO_DESTINATION_DIRECTORY + audioFileName);
                    if ( fileExist ) {
                        Log.d("DOWNLOAD FILE >> ", "    OK    ");
                        // The row may have been recycled for another message since the tap, so
                        // the list binds the rows again and the clip's row now finds its file.
                        notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable error) {
                Log.d("DOWNLOAD FILE AUDIO >> ", "ERROR");
            }
        });

    }

    /**
     * Used only when the clip is on disk. It hides download, shows play and the duration read from
     * the file, and wires play and stop to the single shared player.
     */
    public void prepareAudio(final ViewHolder holder, final ChatMessage chatMessage) {
        holder.download.setVisibility(View.GONE);
        holder.play.setVisibility(View.VISIBLE);
        holder.durationSound.setText(Audio.formatDuration(Utils.getDurationAudioFile(chatMessage.getFileName())));
        Log.d("AUDIO >> ", Uri.parse(chatMessage.getFileName()).getPath());
        holder.play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Halts any clip started from another row first, since all rows share one player.
                Global.getAudio().stopAudioPlaying();
                Log.d("AUDIO >> ", chatMessage.getFileName());
                // The completion callback returns this holder to the play button once the clip
                // finishes on its own.
                Global.getAudio().startAudioPlaying(chatMessage.getFileName(), new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        showPlayButton(holder);
                    }
                });

                showPauseButton(holder);
            }
        });
        holder.stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Global.getAudio().stopAudioPlaying();
                showPlayButton(holder);
            }
        });
    }

    /**
     * Accepts the name only when its canonical path starts with the directory's canonical path
     * plus a separator. For "/a/audio/", the name "v.3gp" becomes "/a/audio/v.3gp" and passes,
     * while "../../v.3gp" becomes "/v.3gp" and fails. The added separator keeps a sibling such as
     * "/a/audio2/v.3gp" from passing. An empty name resolves to "/a/audio" without the separator
     * and fails, and an IOException returns false.
     */
    private static boolean isInsideDirectory(String directory, String fileName) {
        try {
            String base = new File(directory).getCanonicalPath();
            String target = new File(directory + fileName).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    private void showPauseButton(ViewHolder holder) {
        holder.play.setVisibility(View.GONE);
        holder.stop.setVisibility(View.VISIBLE);
    }

    /**
     * Download is hidden as well, since this runs only after the file is on disk.
     */
    private void showPlayButton(ViewHolder holder) {
        holder.play.setVisibility(View.VISIBLE);
        holder.stop.setVisibility(View.GONE);
        holder.download.setVisibility(View.GONE);
    }

    /**
     * Returns a new list holding the current items in order. Later adapter changes do not reach
     * it, and an empty adapter yields an empty list.
     */
    public List<IrcMessage> getListChatMessage() {
        List<IrcMessage> list = new ArrayList<IrcMessage>();
        for(int i = 0 ; i < getCount(); i++) {
            list.add(getItem(i));
        }
        return list;
    }

}

/*
 * Runs a one-to-one chat screen for the ChatUser passed in the fragment arguments. History is
 * fetched a page at a time through getConversations: the first page fills the list, and each pull
 * at the top prepends an older page. Typed text is sent through DriverSocketMessageSender. Holding
 * the record button plays a prompt sound, records audio while the button stays down, and sends the
 * file on release. Incoming socket messages arrive through showMessage, which filters them and
 * appends them to the same ChatAdapter, so all list changes go through that one adapter.
 */
package com.zenvobex.android.taxista.genericdriver.activity.fragment;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.activity.adapter.ChatAdapter;
import com.zenvobex.android.taxista.genericdriver.global.Global;
import com.zenvobex.android.taxista.genericdriver.global.Utils;
import com.zenvobex.android.taxista.genericdriver.model.Audio;
import com.zenvobex.android.taxista.genericdriver.model.ChatMessage;
import com.zenvobex.android.taxista.genericdriver.model.ChatUser;
import com.zenvobex.android.taxista.genericdriver.socket.DriverSocketMessageSender;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import me.android.tools.reflect.Async;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This Fragment is to send messages with socket
 */

public class ChatFragment extends BaseFragment implements View.OnClickListener, View.OnTouchListener, SwipyRefreshLayout.OnRefreshListener {

    public final static String FRAGMENT_TAG = "tagChatFrag";
    /**
     * setup casts the argument stored under this key to ChatUser, so the fragment must be created
     * with arguments that hold the receiver here.
     */
    public static final String CHAT_USER_BUNDLE = "receiver";
    private EditText writeMessage;
    private View header;
    private SwipyRefreshLayout swipyRefreshLayout;
    private ListView chatContainer;
    private LinearLayout viewNote;
    private ProgressBar loading;
    private TextView note;
    private FrameLayout containerButtons;
    private View view;
    private ImageButton send;
    private ImageButton record;
    private ChatAdapter adapter;
    private ChatUser receiver;
    /**
     * Created with the fragment, so the max-length cutoff runs on the thread that built the
     * fragment; startMaxLengthTimer and stopMaxLengthTimer share it so a pending cutoff can be
     * removed.
     */
    private Handler recordHandler = new Handler();
    /**
     * Holds the most recently scheduled cutoff task; removeCallbacks matches on this exact
     * instance, so it is replaced each time a timer starts.
     */
    private Runnable recordRunnable;
    /**
     * Name of the current or last recording, relative to Global.AUDIO_DESTINATION_DIRECTORY; it is
     * assigned only when capture actually begins after the prompt sound.
     */
    private String outputFilename;
    /**
     * True while the record button is held, so a prompt that ends after the release records
     * nothing.
     */
    private boolean recordPressed;
    /**
     * Index of the next history page to request; it starts at 0 and grows only after a non-empty
     * page, so page == 0 means no history has loaded yet.
     */
    private int page;
    /**
     * Size of the last page loaded; after an older page is prepended, selecting this index puts
     * the previously first message at the top (20 new rows on top of old ones puts the old first
     * row at index 20).
     */
    private int lastPositionListView = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.fragment_chat, container, false);
        setHasOptionsMenu(true);
        // setup looks up child views in the inflated view, so it has to run after inflate has
        // assigned the view field.
        setup();
        return view;
    }

    private void setup() {

        page = 0;
        receiver = (ChatUser) getArguments().getSerializable(CHAT_USER_BUNDLE);

        viewNote = (LinearLayout) view.findViewById(R.id.viewNote);
        loading = (ProgressBar) view.findViewById(R.id.loading);
        note = (TextView) view.findViewById(R.id.note);

        // Refresh data
        swipyRefreshLayout = (SwipyRefreshLayout) view.findViewById(R.id.swipyrefreshlayout);
        swipyRefreshLayout.setDirection(SwipyRefreshLayoutDirection.TOP);
        swipyRefreshLayout.setColorSchemeResources(R.color.green_technorides);
        swipyRefreshLayout.setOnRefreshListener(this);

        chatContainer = (ListView) view.findViewById(R.id.chatContainer);
        // The adapter starts empty, and getConversations uses an empty adapter to tell the first
        // load from a prepend.
        adapter = new ChatAdapter(getActivity(), new ArrayList<>(), dS);
        chatContainer.setAdapter(adapter);

        writeMessage = (EditText) view.findViewById(R.id.writeMessage);
        // Swaps the send and record buttons as the text field fills or empties.
        writeMessage.addTextChangedListener(MessageWatcher);

        containerButtons = (FrameLayout) view.findViewById(R.id.containerButtons);

        send = (ImageButton) view.findViewById(R.id.sendMessage);
        send.setOnClickListener(this);

        record = (ImageButton) view.findViewById(R.id.recordMessage);
        record.setOnTouchListener(this);

        // The first history request is made at page 0 as soon as the views are wired.
        getConversations();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == send.getId()) {
            // Only an empty field is rejected; whitespace-only text is still sent.
            if (!writeMessage.getText().toString().equals("")) {
                sendMessage(writeMessage.getText().toString());
            }
        }
    }

    public void sendMessage(String message) {

        ChatMessage chatMessage = new ChatMessage()
                .setTypeMessage(Utils.TYPE_MESSAGE_TEXT)
                .setBytes(message)
                .setCreatedAt(Utils.getCurrentTime(Utils.getCurrentDate()))
                .setSender(Utils.getUserSession());

        // The local copy is shown before the socket send is issued and carries no message id, only
        // type, text, time and the session user as sender.
        adapter.add(chatMessage);
        adapter.notifyDataSetChanged();
        DriverSocketMessageSender.getInstance(dS).sendText(receiver, message, dS.getCredentials().getRtaxiId());
        writeMessage.getText().clear();
        scrollDown();
        hideNote();
    }

    public void scrollDown() {
        // Jumps to the last row; on an empty list this passes -1.
        chatContainer.setSelection(chatContainer.getCount() - 1);
    }

    public void scrollAbove() {
        // Turns off bottom stacking and always-scroll transcript mode so the list keeps the
        // position chosen below instead of jumping to the end after older rows are prepended.
        chatContainer.setStackFromBottom(false);
        chatContainer.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        chatContainer.setSelection(lastPositionListView);
    }

    private final TextWatcher MessageWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {


        }

        @Override
        public void afterTextChanged(Editable s) {
            // Exactly one of the two buttons is visible at a time: send when there is at least one
            // character, record when the field is empty.
            if (s.length() >= 1) {
                send.setVisibility(View.VISIBLE);
                record.setVisibility(View.GONE);
            } else {
                record.setVisibility(View.VISIBLE);
                send.setVisibility(View.GONE);
            }

        }
    };

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Returning false below leaves the event unconsumed, so the button's own touch handling
        // still runs.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The flag is set before startRecording so the prompt's completion callback sees
                // the button as held.
                recordPressed = true;
                startAnimationRecord();
                startRecording();
                break;
            // A cancelled touch reverses the animation and drops an active recording without
            // sending it.
            case MotionEvent.ACTION_CANCEL:
                recordPressed = false;
                endAnimationRecord();
                if (Global.getAudio().isRecording()) {
                    stopMaxLengthTimer();
                    Global.getAudio().stopAudioRecording();
                }
                break;
            case MotionEvent.ACTION_UP:
                // Clearing the flag first means a prompt that finishes after release will not
                // start capture.
                recordPressed = false;
                endAnimationRecord();

                //This handler is for end recording when the user touch fast the record button
                Handler recordMissingEndingHandler = new Handler();
                // The stop is delayed rather than immediate so that a capture that began just
                // before a quick release is still ended; if nothing is recording by then,
                // stopRecording does nothing.
                recordMissingEndingHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stopRecording();
                    }
                }, Utils.RECORD_MISSING_ENDING_FIX_INTERVAL);
                break;
        }
        return false;
    }

    public boolean getRandomBoolean() {
        // Creates a new Random on each call and returns true or false with equal odds.
        Random random = new Random();
        return random.nextBoolean();
    }

    public void startAnimationRecord() {
        Animation animRecord = AnimationUtils.loadAnimation(getActivity(), R.anim.begin_record);
        // fillAfter keeps the buttons container in the animation's final state until the next
        // animation replaces it.
        animRecord.setFillAfter(true);
        containerButtons.startAnimation(animRecord);
    }

    public void endAnimationRecord() {
        Animation animEnd = AnimationUtils.loadAnimation(getActivity(), R.anim.end_record);
        animEnd.setFillAfter(true);
        containerButtons.startAnimation(animEnd);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Any playback still running is stopped when the fragment stops.
        Global.getAudio().stopAudioPlaying();
    }

    public void getConversations() {
        // The receiver id is sent as a string together with the current page number; the callbacks
        // below update page, the list and the refresh spinner.
        dS.getConversation(String.valueOf(receiver.getId()), page, new Async.Observer<JSONObject>() {
            @Override
            public void onResult(JSONObject result) {
                try {
                    JSONArray messages = result.getJSONArray("data");
                    // An empty page means there is no more history; it is handled in the else
                    // branch.
                    if (messages.length() != 0) {

                        lastPositionListView = messages.length();

                        // The placeholder note is hidden only when the first page has data.
                        if (page == 0) hideNote();

                        if (adapter.getCount() == 0) {
                            // Both loops walk each page from its last element to its first,
                            // reversing its order: a page of [c, b, a] is shown as a, b, c.
                            for (int i = (messages.length() - 1); i >= 0; i--) {
                                JSONObject message = messages.getJSONObject(i);
                                Log.d("MESSAGE >>>>>>>>", message.toString());
                                // A message that can't be read is left out.
                                ChatMessage parsed = getParseChatMessage(message);
                                if (parsed != null) adapter.add(parsed);
                            }
                        } else {
                            // For later pages the list is rebuilt: existing rows are saved, the
                            // adapter is cleared, the reversed new page is added, then the saved
                            // rows. For example, [d, e] plus a page [c, b, a] gives [a, b, c, d,
                            // e].
                            List<ChatMessage> listMessages = adapter.getListChatMessage();
                            adapter.clear();
                            for (int i = (messages.length() - 1); i >= 0; i--) {
                                JSONObject message = messages.getJSONObject(i);
                                Log.d("MESSAGE >>>>>>>>", message.toString());
                                ChatMessage parsed = getParseChatMessage(message);
                                if (parsed != null) adapter.add(parsed);
                            }
                            for (ChatMessage chatMessage : listMessages) {
                                adapter.add(chatMessage);
                            }
                            scrollAbove();
                        }

                        // page advances only after a page that had data, so a failed or empty
                        // request retries the same page on the next pull.
                        page++;
                    } else {
                        // An empty first page shows the start-a-conversation prompt; an empty
                        // later page may add the end-of-history header instead.
                        if (page == 0) {
                            loading.setVisibility(View.GONE);
                            note.setText(getResources().getString(R.string.start_a_conversation));
                        } else showNotExistsMoreConversations();
                    }

                    swipyRefreshLayout.setRefreshing(false);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (page == 0) showNoFoundData();
                    swipyRefreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onError(Throwable error) {
                error.printStackTrace();
                Log.d("CONVERSATIONs LIST >>", "................ERROR.....................");
                // A failed request leaves page unchanged and shows the error note only before the
                // first successful load.
                if (page == 0) showNoFoundData();
                swipyRefreshLayout.setRefreshing(false);
            }
        });
    }

    public void hideNote() {
        // The note and the list share the screen, so hiding the note also reveals the list.
        viewNote.setVisibility(View.GONE);
        swipyRefreshLayout.setVisibility(View.VISIBLE);
    }

    public void showNoFoundData() {
        loading.setVisibility(View.GONE);
        note.setText(getResources().getString(R.string.no_found_data));
    }

    /**
     * Returns null when any field read below is missing or has the wrong type, since the first
     * JSONException skips building the message; callers drop null results. The filename is stored
     * with the audio directory prepended.
     */
    private ChatMessage getParseChatMessage(JSONObject message) {
        ChatMessage chatMessage = null;
        try {
            String bytes = message.getString("bytes");
            String id = message.getString("id");
            Integer type = message.getInt("type");
            Integer typeMessage = message.getInt("type_message");
            String fileName = Global.AUDIO_DESTINATION_DIRECTORY + message.getString("filename");
            String createdAt = message.getString("created_at");

            JSONArray recipientsAckArray = message.getJSONArray("recipients_ack");
            Integer[] recipientsAck = getRecipients(recipientsAckArray);

            JSONArray recipientsArray = message.getJSONArray("recipients");
            Integer[] recipients = getRecipients(recipientsArray);

            JSONObject sender = message.getJSONObject("sender");
            Integer senderId = sender.getInt("id");
            String senderFirstName = sender.getString("first_name");
            String senderLastName = sender.getString("last_name");
            String senderPhone = sender.getString("phone");
            String senderEmail = sender.getString("email");
            String senderTypeUser = sender.getString("type_user");
            ChatUser senderUser = new ChatUser();
            senderUser.setPhone(senderPhone)
                    .setTypeUser(senderTypeUser)
                    .setId(senderId)
                    .setFirstName(senderFirstName)
                    .setLastName(senderLastName)
                    .setEmail(senderEmail);

            chatMessage = new ChatMessage()
                    .setBytes(bytes)
                    .setId(id)
                    .setType(type)
                    .setTypeMessage(typeMessage)
                    .setFileName(fileName)
                    .setCreatedAt(Utils.getTimeCustom(createdAt))
                    .setRecipientsAck(recipientsAck)
                    .setRecipients(recipients)
                    .setSender(senderUser);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return chatMessage;
    }

    private static Integer[] getRecipients(JSONArray jsonRecipients) {
        // The array is sized from the JSON length; if an element is not an int, reading stops
        // there and the rest of the slots stay null.
        Integer[] recipients = new Integer[jsonRecipients.length()];
        try {
            for (int j = 0; j < jsonRecipients.length(); j++) {
                recipients[j] = jsonRecipients.getInt(j);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return recipients;
    }

    public void showMessage(JSONObject respObject) {
        try {
            // Dispatches on the message kind; unknown kinds are ignored, and a missing or non-int
            // type_message is caught and only logged.
            switch (respObject.getInt("type_message")) {
                case Utils.TYPE_MESSAGE_AUDIO:
                    onAudio(respObject);
                    break;
                case Utils.TYPE_MESSAGE_TEXT:
                    onText(respObject);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onText(JSONObject json) {
        try {
            Log.d("RECEIVE MESSAGE TEXT>> ", "CHAT FRAGMENT-" + json.toString());
            int type = json.getInt("type");
            int senderId = json.getInt("sender_id");

            // Only one-to-one messages sent by someone other than the session user are shown; own
            // echoes and other chat types are only logged.
            if (type == Utils.TYPE_ONE_TO_ONE && senderId != Utils.getUserSession().getId()) {

                String messageId = json.getString("message_id");
                String message = json.getString("bytes");
                String senderName = json.getString("sender_name");
                String createdAt = json.getString("created_at");

                ChatUser sender = new ChatUser();
                sender.setId(senderId)
                        .setFirstName(senderName);

                adapter.add(new ChatMessage()
                        .setId(messageId)
                        .setBytes(message)
                        .setTypeMessage(Utils.TYPE_MESSAGE_TEXT)
                        .setSender(sender)
                        .setCreatedAt(Utils.getTimeCustom(createdAt)));
                // Incoming text is appended without scrolling, unlike sent messages.
                adapter.notifyDataSetChanged();

            } else {
                Log.d("RECEIVE TEXT>> ", " FAILED ");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onAudio(JSONObject json) {

        try {

            int senderId = json.getInt("sender_id");

            // Audio has no chat-type check here; only messages from the session user are filtered
            // out.
            if (senderId != Utils.getUserSession().getId()) {

                String messageId = json.getString("message_id");
                String bytes = json.getString("bytes");
                String filename = json.getString("filename");
                String senderName = json.getString("sender_name");
                String createdAt = json.getString("created_at");

                ChatUser sender = new ChatUser();
                sender.setId(senderId)
                        .setFirstName(senderName);

                adapter.add(new ChatMessage()
                        .setId(messageId)
                        .setFileName(Global.AUDIO_DESTINATION_DIRECTORY + filename)
                        .setBytes(bytes)
                        .setTypeMessage(Utils.TYPE_MESSAGE_AUDIO)
                        .setSender(sender)
                        .setCreatedAt(Utils.getTimeCustom(createdAt)));

                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // AUDIO MESSAGES
    protected void startRecording() {
        // Recording begins only after the prompt sound finishes playing, so there is a delay
        // between pressing the button and capture starting. A button released by then records
        // nothing.
        Global.getAudio().startAudioPlaying(R.raw.prip, new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                // If the button was released while the prompt played, nothing is recorded.
                if (!recordPressed) return;
                // A new file name is generated for every recording, so earlier files are not
                // overwritten.
                outputFilename = Audio.generateOutputFilename();
                Global.getAudio().startAudioRecording(Global.AUDIO_DESTINATION_DIRECTORY + outputFilename);

                // The cutoff timer starts only once capture has begun, so the prompt's duration
                // does not count against the maximum length.
                startMaxLengthTimer();
            }
        });
    }

    protected void startMaxLengthTimer() {
        // Start a timer that'll force recording to stop once we hit our max recording length
        stopMaxLengthTimer();
        recordHandler.postDelayed(recordRunnable = new Runnable() {
            public void run() {
                stopRecording();
            }
        }, Utils.RECORD_MAX_LENGTH_INTERVAL);
    }

    protected void stopMaxLengthTimer() {
        // Removes only the task last stored in recordRunnable; one scheduled earlier and already
        // replaced is not matched.
        recordHandler.removeCallbacks(recordRunnable);
    }

    /**
     * Both the delayed release handler and the max-length cutoff call this; the isRecording check
     * makes whichever runs second do nothing.
     */
    protected void stopRecording() {
        if (Global.getAudio().isRecording()) {

            // The cutoff is cancelled before stopping so it cannot fire later against a new
            // recording.
            stopMaxLengthTimer();
            Global.getAudio().stopAudioRecording();

            // The clip is sent only when the socket is connected and its reported length exceeds
            // 500; shorter or offline recordings are kept on disk but neither shown nor sent.
            if (DriverSocketMessageSender.isConnected()) {
                if (Global.getAudio().getAudioLength(Global.AUDIO_DESTINATION_DIRECTORY
                        + outputFilename) > 500 && !outputFilename.equals("")) {
                    messageRecording();
                }
            }
        }
    }

    protected void messageRecording() {
        ChatMessage chatMessage = new ChatMessage();
        // The outgoing audio message holds the full file path, current time and the session user
        // as sender, and it is added to the list before sendAudio runs.
        chatMessage.setTypeMessage(Utils.TYPE_MESSAGE_AUDIO)
                .setFileName(Global.AUDIO_DESTINATION_DIRECTORY + outputFilename)
                .setCreatedAt(Utils.getCurrentTime(Utils.getCurrentDate()))
                .setSender(Utils.getUserSession());

        adapter.add(chatMessage);
        adapter.notifyDataSetChanged();
        scrollDown();
        DriverSocketMessageSender.getInstance(dS).sendAudio(receiver, chatMessage.getFileName(), dS.getCredentials().getRtaxiId());
    }

    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        getConversations();
    }

    public void showNotExistsMoreConversations() {
        // The header is added only after at least two pages have loaded, and only once, because an
        // existing header view blocks another add.
        if (this.page > 1) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new header view is inflated on every call, even when it will not be added.
            header = inflater.inflate(R.layout.header, null);
            if (chatContainer.getHeaderViewsCount() == 0) chatContainer.addHeaderView(header);
        }
    }
}

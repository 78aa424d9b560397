/*
 * Shows a group chat of text and recorded audio messages, loads its history page by page, and
 * sends and receives new messages. History comes from getIrc for the current page. Each page is
 * reversed, and each later page is put above what is already shown when the list is pulled down
 * from the top. Messages pushed from the socket arrive through showMessage. Outgoing text and
 * audio are added to the adapter at once and then broadcast through DriverSocketMessageSender.
 * Recording is a press-and-hold flow: a prompt sound plays, recording starts, then a release,
 * cancel or max-length timer stops it.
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
import com.zenvobex.android.taxista.genericdriver.activity.adapter.IrcAdapter;
import com.zenvobex.android.taxista.genericdriver.global.Global;
import com.zenvobex.android.taxista.genericdriver.global.Utils;
import com.zenvobex.android.taxista.genericdriver.model.Audio;
import com.zenvobex.android.taxista.genericdriver.model.ChatUser;
import com.zenvobex.android.taxista.genericdriver.model.IrcMessage;
import com.zenvobex.android.taxista.genericdriver.socket.DriverSocketMessageSender;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.util.ArrayList;
import java.util.List;

import me.android.tools.reflect.Async;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles three inputs: clicks on the send button, touches on the record button, and
 * pull-to-refresh for older pages.
 */
public class IrcFragment extends BaseFragment implements View.OnClickListener, View.OnTouchListener, SwipyRefreshLayout.OnRefreshListener{

    public static final String FRAGMENT_TAG = "tagIRCFrag";

    private SwipyRefreshLayout swipyRefreshLayout;

    /**
     * Root view inflated in onCreateView; setup reads every child from it, so setup must run after
     * inflation.
     */
    private View view;

    /**
     * Placeholder holding the spinner and the note text; it stays visible until hideNote swaps it
     * for the message list.
     */
    private LinearLayout viewNote;

    private ProgressBar loading;

    private TextView note;

    /**
     * Inflated by showNotExistsMoreConversations and added to the list at most once.
     */
    private View header;

    /**
     * View Principal for sending messages
     */
    private FrameLayout containerButtons;

    /**
     * Only one of send and record is visible at a time; MessageWatcher switches them by whether
     * the input is empty.
     */
    private ImageButton send;
    private EditText writeMessage;
    private ImageButton record;

    /**
     * Object for mapping and control received and sent messages
     */
    private ListView chatContainer;
    private IrcAdapter adapter;

    private Runnable recordRunnable;
    /**
     * Created with the field, so it posts to the looper of the thread that constructs the
     * fragment.
     */
    private Handler recordHandler = new Handler();

    /**
     * Bare file name set only when recording really starts; stopRecording and messageRecording
     * join it to AUDIO_DESTINATION_DIRECTORY each time.
     */
    private String outputFilename;

    /**
     * True while the record button is held, so a prompt that ends after the release records
     * nothing.
     */
    private boolean recordPressed;

    /**
     * Size of the last non-empty page; scrollAbove selects this position after a page is
     * prepended. For example, after 20 messages are put on top, selecting 20 keeps the former
     * first message in view.
     */
    private int lastPositionListView = 0;

    /**
     * Index of the next page to request; it rises only after a non-empty page. Zero means nothing
     * has loaded yet, which decides what an empty or failed result shows.
     */
    private int page;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        view = inflater.inflate(R.layout.fragment_chat, container, false);

        setHasOptionsMenu(true);
        setup();

        return view;
    }

    /**
     * Method for bind the view and fields
     */
    private void setup() {

        // Each view creation starts paging again from the first page, with a fresh empty adapter.
        this.page = 0;

        viewNote = (LinearLayout) view.findViewById(R.id.viewNote);

        loading = (ProgressBar)view.findViewById(R.id.loading);

        note = (TextView)view.findViewById(R.id.note);

        swipyRefreshLayout = (SwipyRefreshLayout)view.findViewById(R.id.swipyrefreshlayout);
        // Only a pull from the top triggers onRefresh, which loads the next page.
        swipyRefreshLayout.setDirection(SwipyRefreshLayoutDirection.TOP);
        swipyRefreshLayout.setColorSchemeResources(R.color.green_technorides);
        swipyRefreshLayout.setOnRefreshListener(this);

        chatContainer = (ListView) view.findViewById(R.id.chatContainer);
        // getListMessageIRC tells the first load apart by this adapter still being empty.
        adapter = new IrcAdapter(getActivity(), new ArrayList<IrcMessage>(), dS);
        chatContainer.setAdapter(adapter);

        writeMessage = (EditText)view.findViewById(R.id.writeMessage);
        writeMessage.addTextChangedListener(MessageWatcher);

        containerButtons = (FrameLayout)view.findViewById(R.id.containerButtons);

        send = (ImageButton) view.findViewById(R.id.sendMessage);
        send.setOnClickListener(this);

        record = (ImageButton) view.findViewById(R.id.recordMessage);
        // A touch listener, not a click, because recording needs both the press and the release.
        record.setOnTouchListener(this);

        // Requests page 0 right away; the note stays visible until the result arrives.
        this.getListMessageIRC();
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == (send.getId())){

            // Only an exactly empty string is ignored; text made only of spaces is still sent.
            if (!writeMessage.getText().toString().equals("")){
                sendBroadcastMessage(writeMessage.getText().toString());
            }
        }
    }

    /**
     * Adds the message locally before broadcasting and waits for no reply, so the entry has no id.
     * The socket echo of it is dropped in onText.
     */
    public void sendBroadcastMessage(String message){

        IrcMessage ircMessage = new IrcMessage();

        ircMessage
                .setTypeMessage(Utils.TYPE_MESSAGE_TEXT)
                .setBytes(message)
                .setFileName("")
                .setCreatedAt(Utils.getCurrentTime(Utils.getCurrentDate()))
                .setSender(Utils.getUserSession());

        adapter.add(ircMessage);
        adapter.notifyDataSetChanged();

        DriverSocketMessageSender.getInstance(dS).broadcastText(ircMessage, dS.getCredentials().getRtaxiId());
        // Clearing fires afterTextChanged with length 0, which brings back the record button.
        writeMessage.getText().clear();
        scrollDown();
        // The first message of an empty conversation removes the placeholder note.
        hideNote();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Set before startRecording because the prompt's completion callback reads it.
                recordPressed = true;
                startAnimationRecord();
                startRecording();
                break;

            case MotionEvent.ACTION_UP:
                recordPressed = false;
                endAnimationRecord();
                // The stop runs RECORD_MISSING_ENDING_FIX_INTERVAL after release, so recording
                // goes on for that long past the release before it is stopped and sent.
                Handler recordMissingEndingHandler = new Handler();
                recordMissingEndingHandler.postDelayed(new Runnable() {
                    public void run() {
                        stopRecording();
                    }
                }, Utils.RECORD_MISSING_ENDING_FIX_INTERVAL);
                break;

            // A cancelled gesture ends the animation and drops any recording already started,
            // without sending it.
            case MotionEvent.ACTION_CANCEL:
                recordPressed = false;
                endAnimationRecord();
                if (Global.getAudio().isRecording()) {
                    // The timer is stopped and recording ends without messageRecording, so nothing
                    // is sent.
                    stopMaxLengthTimer();
                    Global.getAudio().stopAudioRecording();
                }
                break;
        }

        // The event is not consumed, so the button's own touch handling still runs. Being
        // clickable, the button claims the gesture, so later UP and CANCEL events still reach this
        // listener.
        return false;
    }

    private final TextWatcher MessageWatcher = new TextWatcher() {

        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        public void onTextChanged(CharSequence s, int start, int before, int count) { }

        public void afterTextChanged(Editable s) {

            // Any non-empty text shows send; empty text shows record.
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
    public void onStop() {
        super.onStop();

        /**
         * If at the time a UP is not performed when leaving this fragment
         * immediately stops playing
         */
        Global.getAudio().stopAudioPlaying();
    }


    /**
     * Method to move the scroll to the end
     */
    public void scrollDown(){
        // Jumps to the last row, which counts any header view too.
        chatContainer.setSelection(chatContainer.getCount()-1);
    }

    /**
     * Method to move the scroll to the top
     */
    public void scrollAbove(){
        // Turns off bottom stacking and transcript scrolling so the prepended page does not pull
        // the list to the end; lastPositionListView is then selected instead.
        chatContainer.setStackFromBottom(false);
        chatContainer.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        chatContainer.setSelection(lastPositionListView);
    }

    /**
     * Method to get the list of irc messages
     */
    public void getListMessageIRC(){

        // Every path in both callbacks clears the refresh spinner, so another pull can start.
        dS.getIrc(page, new Async.Observer<JSONObject>() {
            @Override
            public void onResult(JSONObject result) {

                try {

                    JSONArray messages = result.getJSONArray("data");
                    JSONObject message;

                    Log.d("JSON MESSAGE IRC ---->", result.toString());

                    if (messages.length() != 0) {

                        // Stored before the rows are built, for scrollAbove to use.
                        lastPositionListView = messages.length();

                        if (page == 0) {
                            hideNote();
                        }

                        if (adapter.getCount() == 0) {

                            // Walks the array from its end, so an array [a, b, c] is shown as c,
                            // b, a.
                            for (int i = messages.length() - 1 ; i >= 0 ; i--){
                                message = messages.getJSONObject(i);
                                // A message that can't be read is left out.
                                IrcMessage parsed = getParseIrcMessage(message);
                                // The adapter is notified after each item on this first load.
                                if (parsed != null) adapter.add(parsed);
                                adapter.notifyDataSetChanged();
                            }

                        } else {

                            // Keeps the rows already shown, rebuilds the list with the new page
                            // first, then adds the kept rows after it, so the older page sits
                            // above them.
                            List<IrcMessage> listMessages = adapter.getListChatMessage();

                            adapter.clear();

                            for (int i = messages.length() - 1 ; i >= 0 ; i--){
                                message = messages.getJSONObject(i);
                                IrcMessage parsed = getParseIrcMessage(message);
                                if (parsed != null) adapter.add(parsed);
                            }

                            for (IrcMessage ircMessage : listMessages) {
                                adapter.add(ircMessage);
                            }

                            scrollAbove();
                        }

                        // Only a non-empty page moves the counter, so an empty or failed request
                        // repeats the same page next time.
                        page++;
                    } else {
                        // An empty first page asks the user to start a conversation; an empty
                        // later page may add the no-more header.
                        if (page == 0) {
                            loading.setVisibility(View.GONE);
                            note.setText(getResources().getString(R.string.start_a_conversation));

                        } else {
                            showNotExistsMoreConversations();
                        }
                    }

                    swipyRefreshLayout.setRefreshing(false);

                } catch (Exception e) {

                    e.printStackTrace();

                    if (page == 0){
                        showNoFoundData();
                    }
                    swipyRefreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onError(Throwable error) {
                error.printStackTrace();
                Log.d("ERROR >>>>>>>>", error.toString());
                if (page == 0){
                    showNoFoundData();
                }
                swipyRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Leaves the placeholder visible and replaces the spinner with the text.
     */
    public void showNoFoundData(){
        loading.setVisibility(View.GONE);
        note.setText(getResources().getString(R.string.no_found_data));
    }

    public void hideNote(){
        viewNote.setVisibility(View.GONE);
        swipyRefreshLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Method to bind a received object "data" into an IrcMessage object
     */
    private IrcMessage getParseIrcMessage(JSONObject message){

        IrcMessage ircMessage = null;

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
            senderUser
                    .setPhone(senderPhone)
                    .setTypeUser(senderTypeUser)
                    .setId(senderId)
                    .setFirstName(senderFirstName)
                    .setLastName(senderLastName)
                    .setEmail(senderEmail);

            ircMessage = new IrcMessage();
            ircMessage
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

        return ircMessage;
    }

    /**
     * The array is sized to the JSON length up front. If one element can't be read as an int, the
     * loop stops and the later slots stay null: [3, "x", 5] gives [3, null, null].
     */
    public static Integer[] getRecipients(JSONArray jsonRecipients){

        Integer[] recipients = new Integer[jsonRecipients.length()];

        try {

            for (int i = 0 ; i < jsonRecipients.length() ; i++) {
                recipients[i] = jsonRecipients.getInt(i);

                Log.d("RECIPIENTS_ACK >>", String.valueOf(jsonRecipients.getInt(i)));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return recipients;
    }

    /**
     * Method to receive and identify the object that came from the socket
     */
    public void showMessage(JSONObject respObject){

        try {

            Log.d("FRAG IRC RECEIVE", respObject.toString());

            switch (respObject.getInt("type_message")){
                case Utils.TYPE_MESSAGE_AUDIO:
                    onAudio(respObject);
                    break;
                case Utils.TYPE_MESSAGE_TEXT:
                    onText(respObject);
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Method to receive a message of type text from the socket
     */
    public void onText(JSONObject json) {

        try {

            Log.d("RECEIVE IRC TEXT>> ", "IRC FRAGMENT-" + json.toString());

            int type = json.getInt("type");
            int senderId = json.getInt("sender_id");

            if (type == Utils.TYPE_BROADCAST && senderId != Utils.getUserSession().getId()) {

                String messageId = json.getString("message_id");
                String message = json.getString("bytes");
                String senderName = json.getString("sender_name");
                String createdAt = json.getString("created_at");

                ChatUser sender = new ChatUser();
                sender.setId(senderId).setFirstName(senderName);

                IrcMessage ircMessage = new IrcMessage();
                ircMessage
                        .setId(messageId)
                        .setBytes(message)
                        .setTypeMessage(Utils.TYPE_MESSAGE_TEXT)
                        .setSender(sender)
                        .setCreatedAt(Utils.getTimeCustom(createdAt));

                adapter.add(ircMessage);
                adapter.notifyDataSetChanged();

            }else {
                Log.d("RECEIVE IRC TEXT>> ", " DUPLICATE ");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Method to receive an audio message from the socket
     */
    public void onAudio(JSONObject json){

        try {

            Log.d("RECEIVE IRC AUDIO >> ", json.toString());

            int type = json.getInt("type");
            int senderId = json.getInt("sender_id");

            if(type == Utils.TYPE_BROADCAST && senderId != Utils.getUserSession().getId()){

                String messageId = json.getString("message_id");
                String bytes = json.getString("bytes");
                String filename = json.getString("filename");
                String senderName = json.getString("sender_name");
                String createdAt = json.getString("created_at");

                ChatUser sender = new ChatUser();
                sender.setId(senderId).setFirstName(senderName);

                IrcMessage ircMessage = new IrcMessage();
                ircMessage
                        .setId(messageId)
                        .setFileName(Global.AUDIO_DESTINATION_DIRECTORY + filename)
                        .setBytes(bytes)
                        .setTypeMessage(Utils.TYPE_MESSAGE_AUDIO)
                        .setSender(sender)
                        .setCreatedAt(Utils.getTimeCustom(createdAt));

                adapter.add(ircMessage);
                adapter.notifyDataSetChanged();

            }else {
                Log.d("RECEIVE IRC AUDIO>> ", " DUPLICATE ");
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    protected void startRecording(){

        Log.d("Recording >> ", "START");

        // Recording begins only when the prompt sound finishes, and outputFilename is set at that
        // point. If the button has already been released by then, nothing is recorded.
        Global.getAudio().startAudioPlaying(R.raw.prip, new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (!recordPressed) return;

                // A new name for each recording, so a later recording does not overwrite the file
                // of an earlier one still in the list.
                outputFilename = Audio.generateOutputFilename();
                Global.getAudio().startAudioRecording(Global.AUDIO_DESTINATION_DIRECTORY + outputFilename);
                // The length limit counts only from the moment recording really runs, not from the
                // press.
                startMaxLengthTimer();

            }
        });
    }

    /**
     * Cancels any pending timer first so at most one is queued; when it fires, stopRecording stops
     * and sends the clip.
     */
    protected void startMaxLengthTimer(){

        stopMaxLengthTimer();
        // The runnable is kept in recordRunnable so stopMaxLengthTimer can remove it.
        recordHandler.postDelayed(recordRunnable = new Runnable() {
            public void run() {

                stopRecording();

            }
        }, Utils.RECORD_MAX_LENGTH_INTERVAL);

    }

    protected void stopMaxLengthTimer(){

        recordHandler.removeCallbacks(recordRunnable);

    }

    /**
     * Does nothing unless recording is running. The max-length timer and the delayed release stop
     * can therefore both call it, and whichever comes second does nothing.
     */
    protected void stopRecording(){

        if(Global.getAudio().isRecording()){

            Log.d("Stop Recording >> ", "STOP");

            stopMaxLengthTimer();
            Global.getAudio().stopAudioRecording();

            // The clip is sent only when the socket is connected, getAudioLength reports more than
            // 500 and a file name exists; otherwise the file is kept but not sent.
            if(DriverSocketMessageSender.isConnected() && Global.getAudio().getAudioLength(Global.AUDIO_DESTINATION_DIRECTORY + outputFilename) > 500 && !outputFilename.equals("")){

                messageRecording();

            }
        }
    }

    /**
     * Shows the audio in the list and scrolls to it, then broadcasts the file by its full path.
     */
    protected void messageRecording(){

        Log.d("SEND AUDIO IRC >> ", "-----------");

        /* Loading view message for playing audio record */
        IrcMessage ircMessage = new IrcMessage();
        ircMessage
                .setTypeMessage(Utils.TYPE_MESSAGE_AUDIO)
                .setFileName(Global.AUDIO_DESTINATION_DIRECTORY + outputFilename)
                .setCreatedAt(Utils.getCurrentTime(Utils.getCurrentDate()))
                .setSender(Utils.getUserSession());

        adapter.add(ircMessage);
        adapter.notifyDataSetChanged();
        scrollDown();

        DriverSocketMessageSender.getInstance(dS).broadcastAudio(Global.AUDIO_DESTINATION_DIRECTORY + outputFilename, dS.getCredentials().getRtaxiId());
    }

    public void startAnimationRecord(){

        Animation animRecord = AnimationUtils.loadAnimation(getActivity(), R.anim.begin_record);
        // Keeps the animation's end state after it finishes; endAnimationRecord on release or
        // cancel reverses it.
        animRecord.setFillAfter(true);
        containerButtons.startAnimation(animRecord);
    }

    public void endAnimationRecord(){

        Animation animEnd = AnimationUtils.loadAnimation(getActivity(), R.anim.end_record);
        animEnd.setFillAfter(true);
        containerButtons.startAnimation(animEnd);
    }

    /**
     * The direction is not checked; only TOP was enabled in setup.
     */
    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {

        this.getListMessageIRC();
    }

    public void showNotExistsMoreConversations(){

        // Needs at least two loaded pages, since page counts non-empty pages. A header is inflated
        // on each call but added only while the list has none, so repeated pulls do not stack
        // headers.
        if (page > 1) {

            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            header = inflater.inflate(R.layout.header, null);

            if (chatContainer.getHeaderViewsCount() == 0){
                chatContainer.addHeaderView(header);
            }
        }
    }
}

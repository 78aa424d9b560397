/*
 * Exercises ChatActivity and its fragments with two drivers: carlos logged into the app with
 * PushLocationService's socket connected, and laura as a PeerDriver on her own socket. Most tests
 * have laura send messages, wait until the server has stored them, then open the chat and check
 * the rows it builds; messages going the other way are read from laura's socket. Other tests cover
 * paging of conversation and contact lists across a stop and restart or a failed request, audio
 * download, playback and hold-to-record through Global's Audio, contact filter and search, the
 * group chat, and opening a conversation from a push intent. A failed request is made by swapping
 * the session token for "expired". shown idles the main looper before each lookup, so pending
 * fragment transactions are committed first.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.SearchView;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.zenvobex.android.taxista.genericdriver.DriverApplication;
import com.zenvobex.android.taxista.genericdriver.DriverTestCase;
import com.zenvobex.android.taxista.genericdriver.PeerDriver;
import com.zenvobex.android.taxista.genericdriver.PushLocationService;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.activity.adapter.ChatAdapter;
import com.zenvobex.android.taxista.genericdriver.activity.fragment.ChatFragment;
import com.zenvobex.android.taxista.genericdriver.activity.fragment.IrcFragment;
import com.zenvobex.android.taxista.genericdriver.activity.fragment.ListChatFragment;
import com.zenvobex.android.taxista.genericdriver.activity.fragment.ListContactFragment;
import com.zenvobex.android.taxista.genericdriver.global.Global;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;
import com.zenvobex.android.taxista.genericdriver.model.Audio;
import com.zenvobex.android.taxista.genericdriver.model.ChatMessage;
import com.zenvobex.android.taxista.genericdriver.model.ChatUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

public class ChatTest extends DriverTestCase {

    private PeerDriver laura;

    @Before
    public void connectBothDrivers() throws Exception {
        laura = new PeerDriver("laura@radiotaxi.example", "laura123");
        logIn("carlos@radiotaxi.example", "carlos123");
        // The app's socket must be connected before any test step, so messages pushed by laura can
        // reach the open chat.
        Robolectric.buildService(PushLocationService.class).create().startCommand(0, 1);
        waitFor(() -> DriverMessageHandler.mConnection.isConnected());
    }

    @After
    public void closePeer() {
        laura.close();
    }

    private static Fragment shown(ChatActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.chatContainer);
    }

    private static ListView rows(Fragment fragment) {
        // Looks up chatContainer inside the fragment's own view, where that id is the message
        // list, not the activity's container.
        return (ListView) fragment.getView().findViewById(R.id.chatContainer);
    }

    private static void waitForRows(Fragment fragment, int count) throws Exception {
        waitFor(() -> rows(fragment).getCount() == count);
    }

    private static void type(Fragment fragment, String text) {
        ((EditText) fragment.getView().findViewById(R.id.writeMessage)).setText(text);
        fragment.getView().findViewById(R.id.sendMessage).performClick();
    }

    private ChatActivity openChat() {
        return Robolectric.buildActivity(ChatActivity.class).setup().get();
    }

    private static void registerDrivers(int count) throws Exception {
        for (int i = 1; i <= count; i++) {
            http("POST", "/driver/register?rtaxi=" + RTAXI + "&email=zeta" + i + "@radiotaxi.example&password=zeta12345"
                    + "&firstName=Zeta&lastName=Driver&phone=1155550" + i + "&plate=ZZ" + i + "&brandCompany=Fiat&model=Uno");
        }
    }

    /**
     * Scrolls to the last row, so the list asks for its next page, and waits until the list holds
     * this many rows and no loader.
     */
    private static void scrollAndWaitFor(ListView list, int count) throws Exception {
        // Selecting the last row is what makes the list request its next page.
        list.setSelection(list.getCount() - 1);
        // The footer loader must be gone and the count exact, so a page still loading or added
        // twice keeps the wait going.
        waitFor(() -> list.getFooterViewsCount() == 0 && list.getCount() == count);
    }

    /**
     * A row that has started loading a driver's photo is bound again to a user without one.
     */
    private static void assertPhotoRowReusedForNonDriver(ListView list, int driver, int other) {
        // Binds a new row to the driver's position, which starts its photo load, then rebinds the
        // same view to the other position.
        View row = list.getAdapter().getView(driver, null, list);
        list.getAdapter().getView(other, row, list);
        // After rebinding, the image is shown and the spinner hidden, so the earlier photo load no
        // longer controls the row.
        assertEquals(View.VISIBLE, row.findViewById(R.id.image).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.loading).getVisibility());
    }

    @Test
    public void conversationOpensFromTheListAndTextGoesBothWays() throws Exception {
        // Arguments: type 1 to one receiver, receiver 1 is carlos, typeMessage 1 is text.
        laura.send(1, 1, 1, "", "Hola Carlos");
        laura.waitStored("/chat/conversations?page=0", 1);
        ChatActivity activity = openChat();
        ListChatFragment list = (ListChatFragment) shown(activity);
        // The group row's text here is "1 -- Carlos Gomez".
        assertEquals("1 -- Carlos Gomez", list.messageGroup.getText().toString());
        waitFor(() -> list.chatDrivers.getAdapter().getCount() >= 1);
        // Opens the first conversation, which is laura's.
        list.chatDrivers.performItemClick(null, 0, 0);

        ChatFragment chat = (ChatFragment) shown(activity);
        // Row 0 is laura's stored message.
        waitForRows(chat, 1);
        type(chat, "Hola Laura");
        JSONObject received = laura.next();
        assertEquals("Hola Laura", received.getString("bytes"));
        // sender_id 1 identifies carlos as the sender.
        assertEquals(1, received.getInt("sender_id"));

        laura.send(1, 1, 1, "", "Voy para alla");
        // Rows are laura's first message, carlos's reply, then laura's pushed message at index 2.
        waitForRows(chat, 3);
        assertEquals("Voy para alla", ((TextView) rows(chat).getChildAt(2).findViewById(R.id.message)).getText().toString());
        // The pushed row names Laura as her stored rows do.
        assertEquals("Laura says:", ((TextView) rows(chat).getChildAt(2).findViewById(R.id.sender)).getText().toString());
        assertEquals("Laura says:", ((TextView) rows(chat).getChildAt(0).findViewById(R.id.sender)).getText().toString());
    }

    @Test
    public void conversationPagesContinueAfterAStop() throws Exception {
        // Drivers then run up to at least id 12, so each receiver below is a real account.
        registerDrivers(5);
        PeerDriver carlos = new PeerDriver("carlos@radiotaxi.example", "carlos123");
        // Carlos writes to 11 receivers, ids 2 to 12, so 11 conversations; page 1 is expected to
        // hold the single conversation after the first 10.
        for (int receiver = 2; receiver <= 12; receiver++) {
            carlos.send(1, receiver, 1, "", "Hola");
        }
        carlos.waitStored("/chat/conversations?page=1", 1);
        carlos.close();
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class).setup();
        ListChatFragment list = (ListChatFragment) shown(controller.get());
        // The first page shows 10 conversations.
        waitFor(() -> list.chatDrivers.getCount() == 10);
        // Newest first: row 0 is the last registered driver, row 8 the operator Ana.
        assertPhotoRowReusedForNonDriver(list.chatDrivers, 0, 8);

        // A full stop and restart cycle; scrolling afterwards must still load page 1 for 11 rows.
        controller.pause().stop().restart().start().resume();
        scrollAndWaitFor(list.chatDrivers, 11);
    }

    /**
     * Laura has sent an 800 byte clip; Carlos opens her chat and taps its row's download.
     */
    private ChatFragment chatWithAudioFromLaura(String filename) throws Exception {
        // typeMessage 0 is audio; the bytes are 800 zero bytes in Base64 without line breaks.
        laura.send(1, 1, 0, filename, Base64.encodeToString(new byte[800], Base64.NO_WRAP));
        // receiver_id=1 selects laura's conversation with carlos.
        laura.waitStored("/chat/messages?page=0&receiver_id=1", 1);
        ChatActivity activity = openChat();
        // Opens laura's conversation directly, without the conversation list.
        activity.chatContactClick(new ChatUser().setId(laura.id).setFirstName("Laura"));
        ChatFragment chat = (ChatFragment) shown(activity);
        waitForRows(chat, 1);
        rows(chat).getChildAt(0).findViewById(R.id.download).performClick();
        return chat;
    }

    @Test
    public void audioClipsAreDownloadedPlayedAndRecorded() throws Exception {
        ChatFragment chat = chatWithAudioFromLaura("clip.3gp");
        // One row shows an image, then the clip, whose download is tapped, then a text before the
        // clip arrives.
        ChatAdapter adapter = (ChatAdapter) rows(chat).getAdapter();
        // Added after the stored clip, so rows are 0 clip, 1 image (typeMessage 2) and 2 text.
        adapter.add(new ChatMessage().setTypeMessage(2).setSender(new ChatUser().setId(laura.id)).setCreatedAt(""));
        adapter.add(new ChatMessage().setTypeMessage(1).setBytes("Hola").setSender(new ChatUser().setId(laura.id)).setCreatedAt(""));
        // A view made for the image row is rebound to the clip row and its download tapped, then
        // rebound to the text row before the download finishes.
        View recycled = adapter.getView(1, null, rows(chat));
        adapter.getView(0, recycled, rows(chat)).findViewById(R.id.download).performClick();
        assertEquals(View.GONE, recycled.findViewById(R.id.imageMessage).getVisibility());
        adapter.getView(2, recycled, rows(chat));
        // The real row 0 shows play once the download is done.
        waitFor(() -> rows(chat).getChildAt(0).findViewById(R.id.play).getVisibility() == View.VISIBLE);
        // Gives the download's background work time to end, then runs posted callbacks, so a late
        // update to the recycled view would show before the check.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // The recycled view, now a text row, did not get play shown by the finished download.
        assertEquals(View.GONE, recycled.findViewById(R.id.play).getVisibility());
        // The 800 bytes land at AUDIO_DESTINATION_DIRECTORY plus the filename.
        assertEquals(800, new File(Global.AUDIO_DESTINATION_DIRECTORY + "clip.3gp").length());
        // DriverTestCase makes every clip 1000 ms long, shown as "0:01".
        assertEquals("0:01", ((TextView) rows(chat).getChildAt(0).findViewById(R.id.durationSound)).getText().toString());

        // Hold to record: the prompt plays for a second, then the microphone writes the clip.
        View record = chat.getView().findViewById(R.id.recordMessage);
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // The prompt clip lasts 1000 ms, so this much looper time lets recording start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Reads Audio's private mRecorder to get the output path the shadow MediaRecorder was
        // given.
        Field recorder = Audio.class.getDeclaredField("mRecorder");
        recorder.setAccessible(true);
        File recorded = new File(shadowOf((MediaRecorder) recorder.get(Global.getAudio())).getOutputPath());
        FileOutputStream out = new FileOutputStream(recorded);
        // The shadow recorder writes nothing, so the test puts 600 bytes in the file itself.
        out.write(new byte[600]);
        out.close();
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // Releasing stops the recording; 500 ms of looper time lets the clip be sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        JSONObject received = laura.next();
        assertEquals(0, received.getInt("type_message"));
        assertEquals(recorded.getName(), received.getString("filename"));
        // The clip arrives as Base64; decoding gives back the 600 bytes written above.
        assertEquals(600, Base64.decode(received.getString("bytes"), Base64.DEFAULT).length);
    }

    @Test
    public void audioNamedOutsideItsDirectoryIsNotWritten() throws Exception {
        // The filename's "../" would resolve outside the audio directory.
        View row = rows(chatWithAudioFromLaura("../outside.3gp")).getChildAt(0);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing exists at the resolved path and the download button stays visible.
        assertFalse(new File(Global.AUDIO_DESTINATION_DIRECTORY + "../outside.3gp").exists());
        assertEquals(View.VISIBLE, row.findViewById(R.id.download).getVisibility());
    }

    @Test
    public void pullLoadsOlderPagesUntilTheStartOfTheConversation() throws Exception {
        // Twelve texts; the first page holds 10, so page 1 is expected to hold 2.
        for (int i = 1; i <= 12; i++) {
            laura.send(1, 1, 1, "", "Mensaje " + i);
        }
        laura.waitStored("/chat/messages?page=1&receiver_id=1", 2);
        ChatActivity activity = openChat();
        activity.chatContactClick(new ChatUser().setId(laura.id).setFirstName("Laura"));
        ChatFragment chat = (ChatFragment) shown(activity);
        // The newest 10 messages are shown first.
        waitForRows(chat, 10);
        // A pull from the top loads the older page: 12 rows with "Mensaje 1" first.
        chat.onRefresh(SwipyRefreshLayoutDirection.TOP);
        waitForRows(chat, 12);
        assertEquals("Mensaje 1", ((ChatMessage) rows(chat).getAdapter().getItem(0)).getBytes());
        chat.onRefresh(SwipyRefreshLayoutDirection.TOP);
        // A further pull finds nothing older, and the list gains one header instead.
        waitFor(() -> rows(chat).getHeaderViewsCount() == 1);
    }

    @Test
    public void contactsFilteredToOperatorsAndSearchedOpenAChat() throws Exception {
        ChatActivity activity = openChat();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_new_chat));
        ListContactFragment contacts = (ListContactFragment) shown(activity);
        ListView list = (ListView) contacts.getView().findViewById(R.id.listContact);
        // With no extra drivers registered, the contact list holds 6 entries.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 6);

        // Row 0 is a driver with a photo, row 2 a user without one.
        assertPhotoRowReusedForNonDriver(list, 0, 2);

        contacts.onOptionsItemSelected(new RoboMenuItem(R.id.action_filter));
        // Choosing operator in the filter dialog narrows the list to 2 contacts.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.operator).performClick();
        waitFor(() -> list.getAdapter().getCount() == 2);

        // The menu is inflated here so the fragment can wire its SearchView into it; the query
        // "DIEGO" matches "diego@", so search ignores case.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.getMenuInflater().inflate(R.menu.main_action_bar, menu);
        contacts.onCreateOptionsMenu(menu, activity.getMenuInflater());
        ((SearchView) menu.findItem(R.id.action_search).getActionView()).setQuery("DIEGO", true);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.data)).getText().toString().startsWith("diego@"));

        // Tapping the one match opens ChatFragment with that ChatUser in its arguments.
        list.performItemClick(null, 0, 0);
        ChatFragment chat = (ChatFragment) shown(activity);
        assertEquals("Diego", ((ChatUser) chat.getArguments().getSerializable(ChatFragment.CHAT_USER_BUNDLE)).getFirstName());
    }

    @Test
    public void contactPagesContinueAfterAStopOrAFailureAndKeepTheSearch() throws Exception {
        // Eleven zeta drivers plus the 6 seeded contacts give 17 in all.
        registerDrivers(11);
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class).setup();
        controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_new_chat));
        ListContactFragment contacts = (ListContactFragment) shown(controller.get());
        ListView list = (ListView) contacts.getView().findViewById(R.id.listContact);
        // The first page holds 10 contacts.
        waitFor(() -> list.getCount() == 10);
        controller.pause().stop().restart().start().resume();
        // After the restart, scrolling loads the remaining 7, for 17.
        scrollAndWaitFor(list, 17);

        // A later page that fails takes its loader away.
        String token = DriverApplication.getInstance().getDS().session().token;
        // An expired token makes the next page request fail; the count stays 17 and the loader
        // must go.
        DriverApplication.getInstance().getDS().session().token = "expired";
        scrollAndWaitFor(list, 17);
        // The real token is put back so the search below succeeds.
        DriverApplication.getInstance().getDS().session().token = token;

        // Searching "zeta" matches 11 drivers: first a page of 10, then 11 after scrolling.
        contacts.searchData("zeta");
        waitFor(() -> list.getCount() >= 10);
        scrollAndWaitFor(list, 11);
    }

    @Test
    public void groupChatBroadcastsReachTheOtherDrivers() throws Exception {
        // Type 0 radio messages have no receiver: one clip, then one text.
        laura.send(0, null, 0, "radio.3gp", Base64.encodeToString(new byte[800], Base64.NO_WRAP));
        laura.send(0, null, 1, "", "Corte en Corrientes");
        laura.waitStored("/chat/irc?page=0", 2);
        ChatActivity activity = openChat();
        ListChatFragment list = (ListChatFragment) shown(activity);
        list.viewChatGroup.performClick();
        IrcFragment irc = (IrcFragment) shown(activity);
        waitForRows(irc, 2);
        // The download button stays until the clip is on disk.
        View clip = rows(irc).getChildAt(0);
        clip.findViewById(R.id.download).performClick();
        // Right after the tap the download button is still shown.
        assertEquals(View.VISIBLE, clip.findViewById(R.id.download).getVisibility());
        waitFor(() -> clip.findViewById(R.id.play).getVisibility() == View.VISIBLE);

        // A tap released before the prompt ends records nothing.
        View record = irc.getView().findViewById(R.id.recordMessage);
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // 200 ms is shorter than the 1000 ms prompt, so the release below comes before recording
        // would start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // Moves past the point where the prompt would have ended; recording must not have started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertFalse(Global.getAudio().isRecording());

        type(irc, "Gracias");
        JSONObject received = laura.next();
        // Skips any other frames queued for laura until the reply arrives.
        while (!"Gracias".equals(received.getString("bytes"))) {
            received = laura.next();
        }
        // type 0 marks it as a group message.
        assertEquals(0, received.getInt("type"));

        laura.send(0, null, 1, "", "De nada");
        // Four rows: the two stored messages, "Gracias", then "De nada".
        waitForRows(irc, 4);

        // A pull that fails stops the refresh indicator.
        SwipyRefreshLayout pull = (SwipyRefreshLayout) irc.getView().findViewById(R.id.swipyrefreshlayout);
        DriverApplication.getInstance().getDS().session().token = "expired";
        // Sets the indicator as a pull gesture would, then the refresh fails on the expired token
        // and must turn it off.
        pull.setRefreshing(true);
        irc.onRefresh(SwipyRefreshLayoutDirection.TOP);
        waitFor(() -> !pull.isRefreshing());
    }

    @Test
    public void pushIntentOpensTheSendersConversationOnce() {
        // SENDER_ID_PUSH is passed as the string "2", while the ChatUser read back has the number
        // 2.
        Intent push = new Intent().putExtra(ChatActivity.SENDER_ID_PUSH, "2").putExtra(ChatActivity.SENDER_NAME_PUSH, "Laura");
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class,
                push.setClass(RuntimeEnvironment.getApplication(), ChatActivity.class)).setup();
        ChatFragment chat = (ChatFragment) shown(controller.get());
        assertEquals(2, ((ChatUser) chat.getArguments().getSerializable(ChatFragment.CHAT_USER_BUNDLE)).getId());
        // Pausing and resuming must not open the conversation again, so the back stack count stays
        // at 2.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, controller.get().getSupportFragmentManager().getBackStackEntryCount());
    }
}

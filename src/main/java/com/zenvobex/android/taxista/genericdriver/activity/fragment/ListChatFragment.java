/*
 * Shows the driver's conversations one page at a time, below a fixed group-chat header row. setup
 * binds the views and calls loadData, which moves page from -1 to 0 and asks
 * dS.getConversationList for that page. The observer turns each entry of the reply's "data" array
 * into a ChatListItem, appends it with chatDrivers.addData, and then calls hideLoader. The adapter
 * draws each row from its item's receiver. Clicks go to the hosting activity through
 * ChatContactClickListener, which onAttach requires. onDestroyView sets page back to -1, so a
 * rebuilt view starts again at page 0.
 */
package com.zenvobex.android.taxista.genericdriver.activity.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvobex.android.taxista.genericdriver.DriverApplication;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.global.Utils;
import com.zenvobex.android.taxista.genericdriver.model.ChatListItem;
import com.zenvobex.android.taxista.genericdriver.model.ChatUser;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import me.android.tools.reflect.Async;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListChatFragment extends BaseFragment implements AdapterView.OnItemClickListener, EndlessListView.EndlessListener {
    public static final String FRAGMENT_TAG = "tagListChat";
    /**
     * Host activity, cast in onAttach; both the header click and onItemClick call into it, so they
     * rely on onAttach having run.
     */
    private ChatContactClickListener mCallBack;
    private AdapterChatDrivers adapter;
    /**
     * Index of the last page requested; -1 means none yet, so the first loadData asks for page 0.
     * The reply handlers compare it with 0 to choose between showing the list and showing the
     * no-data note.
     */
    private int page = -1;

    public View view;

    public LinearLayout viewChatGroup;
    public ImageView imageGroup;
    public TextView nameGroup;
    public TextView messageGroup;
    public TextView timeGroup;
    public TextView messagesAmountGroup;

    public LinearLayout viewNote;
    public EndlessListView chatDrivers;
    public TextView note;

    private ProgressBar loading;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.fragment_list_chat, container, false);
        setHasOptionsMenu(true);
        // setup finds every child through view, so view must be assigned before it runs; setup
        // also starts the first request.
        setup();

        return view;
    }

    public void setup() {
        viewChatGroup = (LinearLayout) view.findViewById(R.id.viewChatGroup);
        viewChatGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The header row sits outside the list, so it reports through IRCClick rather than
                // chatContactClick.
                mCallBack.IRCClick();
            }
        });
        imageGroup = (ImageView) view.findViewById(R.id.imageGroup);
        nameGroup = (TextView) view.findViewById(R.id.nameGroup);
        messageGroup = (TextView) view.findViewById(R.id.messageGroup);
        // The header subtitle is built from dS.getCredentials() as id, " -- ", first name, a space
        // and last name, e.g. "<id> -- <first> <last>".
        messageGroup
                .setText(new StringBuilder(dS.getCredentials().getId())
                        .append(" -- ")
                        .append(dS.getCredentials().getFirstName())
                        .append(" ")
                        .append(dS.getCredentials().getLastName()));
        timeGroup = (TextView) view.findViewById(R.id.timeGroup);
        messagesAmountGroup = (TextView) view.findViewById(R.id.messagesAmountGroup);

        viewNote = (LinearLayout) view.findViewById(R.id.viewNote);
        loading = (ProgressBar) view.findViewById(R.id.loading);
        note = (TextView) view.findViewById(R.id.note);

        chatDrivers = (EndlessListView) view.findViewById(R.id.chatDrivers);
        chatDrivers.setOnItemClickListener(this);

        // The adapter starts empty; rows arrive only through chatDrivers.addData in the reply
        // handler.
        adapter = new AdapterChatDrivers();
        // Registers this fragment as the list's EndlessListener and gives it the load_more layout;
        // every reply path below ends with hideLoader.
        chatDrivers.setListener(this);
        chatDrivers.setLoadingView(R.layout.load_more);
        chatDrivers.setAdapter(adapter);

        loadData();
    }

    @Override
    public void loadData() {
        try {
            // The increment comes before the request so the observer sees the page just asked for:
            // after setup page is 0, and the next call asks for 1.
            page++;
            getConversationList();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the "data" array. An empty array or a parse error on page 0 shows the no-data note,
     * while on later pages it just adds no rows. Items parsed before a failing entry have already
     * been added and stay in the list.
     */
    private void getConversationList() {
        dS.getConversationList(page, new Async.Observer<JSONObject>() {
            @Override
            public void onResult(JSONObject result) {
                try {
                    JSONArray conversations = result.getJSONArray("data");
                    if (conversations.length() > 0) {

                        // Only the first page swaps the note for the list; later pages append to a
                        // list that is already showing.
                        if (page == 0) {
                            hideLoading();
                        }

                        for (int i = 0; i < conversations.length(); i++) {
                            JSONObject conversation = conversations.getJSONObject(i);
                            String idConversation = conversation.getString("id");
                            Boolean inConversation = conversation.getBoolean("in_conversation");
                            String updatedAt = conversation.getString("updated_at");

                            // in_conversation decides which JSON side becomes the item's receiver.
                            // With true, sender and receiver are kept as they are; with false they
                            // swap, so the "sender" object is stored as the receiver. The receiver
                            // is what a row displays and what a click passes on.
                            String senderKey = inConversation ? "sender" : "receiver";
                            String receiverKey = inConversation ? "receiver" : "sender";
                            ChatUser senderUser = transformChatJson(conversation.getJSONObject(senderKey));
                            ChatUser receiverUser = transformChatJson(conversation.getJSONObject(receiverKey));

                            // updated_at goes through Utils.getTimeCustom, and that result is the
                            // time the row later shows.
                            chatDrivers.addData(new ChatListItem().setId(idConversation)
                                    .setUpdatedAt(Utils.getTimeCustom(updatedAt))
                                    .setInConversation(inConversation)
                                    .setSender(senderUser)
                                    .setReceiver(receiverUser)
                            );
                        }
                    } else {
                        if (page == 0) {
                            showNoFoundData();
                        }
                    }
                    // Runs after both the filled and the empty case; the catch and onError make
                    // the same call, so each reply ends with hideLoader.
                    chatDrivers.hideLoader();
                } catch (Exception e) {
                    e.printStackTrace();
                    if (page == 0) {
                        showNoFoundData();
                    }
                    chatDrivers.hideLoader();
                }
            }

            @Override
            public void onError(Throwable error) {
                error.printStackTrace();
                if (page == 0) {
                    showNoFoundData();
                }
                chatDrivers.hideLoader();
            }
        });
    }

    /**
     * Hides the spinner and replaces the note text; it leaves the visibility of viewNote and the
     * list unchanged.
     */
    public void showNoFoundData() {
        loading.setVisibility(View.GONE);
        note.setText(getResources().getString(R.string.no_found_data));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The host receives the clicked item's receiver, not its sender; a null item is ignored.
        ChatListItem chatItem = (ChatListItem) parent.getAdapter().getItem(position);
        if (chatItem != null) {
            mCallBack.chatContactClick(chatItem.getReceiver());
        }
    }

    /**
     * Row adapter over ChatListItem with its own internal list; getView uses the holder pattern so
     * recycled rows skip the findViewById calls.
     */
    public class AdapterChatDrivers extends ArrayAdapter<ChatListItem> {
        private ImageLoader imageLoader;

        public AdapterChatDrivers() {
            super(getActivity().getApplicationContext(), R.layout.chat_item);
        }

        @Override
        public ChatListItem getItem(int position) {
            return super.getItem(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                // Inflated with a null parent, so layout params on chat_item's root are not
                // applied.
                convertView = getActivity().getLayoutInflater().inflate(R.layout.chat_item, null);
                holder = new ViewHolder();

                holder.image = (ImageView) convertView.findViewById(R.id.image);
                holder.loading = (ProgressBar) convertView.findViewById(R.id.loading);
                holder.status = (ImageView) convertView.findViewById(R.id.inConversation);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.message = (TextView) convertView.findViewById(R.id.message);
                holder.time = (TextView) convertView.findViewById(R.id.timeGroup);
                holder.messagesAmount = (TextView) convertView.findViewById(R.id.messagesAmountGroup);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Everything the row shows comes from the receiver chosen in getConversationList, plus
            // the item's status flag and time.
            final ChatListItem chatItem = getItem(position);
            ChatUser receiver = chatItem.getReceiver();

            // Only receivers whose type equals Utils.TYPE_USER_DRIVER get a remote photo; all
            // other types get the fixed icon.
            if (receiver.getTypeUser().equals(Utils.TYPE_USER_DRIVER)) {
                imageLoader = ImageLoader.getInstance();
                // The listener captures the final holder: it shows the spinner while loading, then
                // the bitmap, or the ic_chat_individual icon on failure.
                imageLoader.displayImage(receiver.getImageURL(), holder.image,
                        DriverApplication.configureOptionDefaultImageLoader(),
                        new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                                super.onLoadingStarted(imageUri, view);
                                holder.loading.setVisibility(View.VISIBLE);
                                holder.image.setVisibility(View.GONE);
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                super.onLoadingComplete(imageUri, view, loadedImage);
                                holder.image.setImageBitmap(loadedImage);
                                holder.image.setVisibility(View.VISIBLE);
                                holder.loading.setVisibility(View.GONE);
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                super.onLoadingFailed(imageUri, view, failReason);
                                holder.image.setImageResource(R.drawable.ic_chat_individual);
                                holder.image.setVisibility(View.VISIBLE);
                                holder.loading.setVisibility(View.GONE);
                            }
                        }
                );
            } else {
                // A recycled row may still be loading an earlier photo, with its spinner showing
                // and the image hidden.
                ImageLoader.getInstance().cancelDisplayTask(holder.image);
                holder.image.setImageResource(R.drawable.ic_chat_individual);
                holder.image.setVisibility(View.VISIBLE);
                holder.loading.setVisibility(View.GONE);
            }

            // The status dot follows in_conversation: true shows online, false shows offline.
            if (chatItem.isInConversation()) {
                holder.status.setImageResource(R.drawable.status_online);
            } else {
                holder.status.setImageResource(R.drawable.status_offline);
            }
            holder.name.setText(receiver.getFirstName() + " " + receiver.getLastName());
            holder.message.setText(receiver.getEmail());
            holder.time.setText(chatItem.getUpdatedAt());

            return convertView;
        }

        public class ViewHolder {
            ImageView image;
            ProgressBar loading;
            TextView name;
            TextView message;
            TextView time;
            TextView messagesAmount;
            ImageView status;
        }
    }

    /**
     * Builds a ChatUser from one side of a conversation. All six keys are required; getInt or
     * getString throws on a missing one, and the exception reaches the caller's catch.
     */
    public static ChatUser transformChatJson(JSONObject object_json) throws Exception {
        ChatUser user = new ChatUser();
        Integer id = object_json.getInt("id");
        String receiverFirstName = object_json.getString("first_name");
        String receiverLastName = object_json.getString("last_name");
        String receiverPhone = object_json.getString("phone");
        String receiverEmail = object_json.getString("email");
        String receiverTypeUser = object_json.getString("type_user");

        user
                .setPhone(receiverPhone)
                .setTypeUser(receiverTypeUser)
                .setId(id)
                .setFirstName(receiverFirstName)
                .setLastName(receiverLastName)
                .setEmail(receiverEmail);
        return user;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception.
        try {
            mCallBack = (ChatContactClickListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " Implement ChatDriverClickListener");
        }
    }

    /**
     * Contract the host activity must implement: chatContactClick receives the clicked row's
     * receiver, and IRCClick fires from the header row.
     */
    public interface ChatContactClickListener {
        void chatContactClick(ChatUser user);

        void IRCClick();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // reset page List; the new view's adapter starts empty
        page = -1;
    }

    /**
     * Shows the note with the searching text and hides the list; hideLoading reverses both.
     */
    public void showLoading() {
        viewNote.setVisibility(View.VISIBLE);
        note.setText(getResources().getString(R.string.searching));
        chatDrivers.setVisibility(View.GONE);
    }

    public void hideLoading() {
        viewNote.setVisibility(View.GONE);
        chatDrivers.setVisibility(View.VISIBLE);
    }
}

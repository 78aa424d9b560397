/*
 * Lists contacts page by page, narrowed by a text query and a user-type filter. Both are kept in
 * fields, so each page loadData requests later uses the same pair. setup creates the adapter over
 * an empty ArrayList and calls loadData, which advances page and calls getContactList. Its
 * observer turns each entry of the reply's "rows" array into a Contact and appends it with
 * listContact.addData. A search through searchData or a choice in the filter dialog goes through
 * getContactsWithFilter, which stores the new pair, resets page to 0, clears the adapter and asks
 * again. Clicking a row hands its Contact to the host's ContactSelectedListener.
 */
package com.zenvobex.android.taxista.genericdriver.activity.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvobex.android.taxista.genericdriver.DriverApplication;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.global.Utils;
import com.zenvobex.android.taxista.genericdriver.model.ChatUser;
import com.zenvobex.android.taxista.genericdriver.model.Contact;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

import me.android.tools.reflect.Async;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListContactFragment extends BaseFragment implements AdapterView.OnItemClickListener, EndlessListView.EndlessListener {
    public static final String FRAGMENT_TAG = "tagListContacts";

    /**
     * Host activity, cast in onAttach; onItemClick depends on it.
     */
    private ContactSelectedListener mCallBack;
    private AdapterDriver adapter;
    private View view;
    private LinearLayout viewNote;
    private EndlessListView listContact;
    private TextView note;
    private ProgressBar loading;

    /**
     * Last page requested; -1 means none, so loadData's increment yields 0 first.
     * getContactsWithFilter sets it to 0 directly, because it requests without going through
     * loadData.
     */
    private int page = -1;
    /**
     * Current type filter. It starts as "", the same value as ALL, so the dialog first shows the
     * ALL check mark.
     */
    private String filterType = "";
    /**
     * The last searched text, kept so later pages are asked for with the same query.
     */
    private String query = "";

    /**
     * Filter values passed as the type argument; ALL is the empty string. showFilter switches on
     * these, so a new value needs its own case and its own dialog option there.
     */
    public static final String ALL = "";
    public static final String OPERATOR = "OPERADOR";
    public static final String DRIVER = "TAXISTA";
    public static final String CALL_TAKER = "TELEFONISTA";
    public static final String MONITOR = "MONITOR";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.fragment_list_contacts, container, false);
        setHasOptionsMenu(true);
        // setup looks up children through view, so view must be assigned first.
        setup();

        return view;
    }

    public void setup() {
        viewNote = (LinearLayout) view.findViewById(R.id.viewNote);
        loading = (ProgressBar) view.findViewById(R.id.loading);
        note = (TextView) view.findViewById(R.id.note);

        listContact = (EndlessListView) view.findViewById(R.id.listContact);
        listContact.setOnItemClickListener(this);
        adapter = new AdapterDriver(new ArrayList<Contact>());
        listContact.setListener(this);
        listContact.setLoadingView(R.layout.load_more);
        listContact.setAdapter(adapter);
        // The first page uses the initial empty query and the ALL filter.
        loadData();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Menu.findItem returns null for an id the menu lacks, so these lines need a menu that
        // already holds all three items.
        menu.findItem(R.id.action_new_chat).setVisible(false);
        menu.findItem(R.id.action_search).setVisible(true);
        menu.findItem(R.id.action_filter).setVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean estado=false;
        // Only the filter item is consumed here; every other item goes to the base class.
        if(item.getItemId() == R.id.action_filter){
            estado = true;
            showFilter();
        }else{
            estado = super.onOptionsItemSelected(item);
        }
        return estado;
    }

    @Override
    public void searchData(String query) {
        super.searchData(query);
        // The new text is paired with the current filterType, so a search stays within the
        // selected type and restarts from page 0.
        getContactsWithFilter(query, filterType);
        Toast.makeText(getActivity(), getResources().getString(R.string.searching)+" "+ query, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A Contact is passed where ContactSelected expects a ChatUser, so Contact must be
        // assignable to ChatUser.
        Contact contact = (Contact) parent.getAdapter().getItem(position);
        if (contact != null) {
            mCallBack.ContactSelected(contact);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // reset page List; the new view's adapter starts empty
        page = -1;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception.
        try {
            mCallBack = (ContactSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " Implement ContactSelectedListener");
        }
    }

    /**
     * Contract the host activity must implement; it receives the clicked row's Contact.
     */
    public interface ContactSelectedListener {
        void ContactSelected(ChatUser user);
    }

    @Override
    public void loadData() {
        try {
            // Advances before the request and sends the stored pair. For example, after choosing
            // DRIVER (page 0), the next call asks for page 1 with query "" and type "TAXISTA".
            page++;
            getContactList(query, filterType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The parameters shadow the query field and apply only to this request; later pages use
     * whatever the fields hold.
     */
    private void getContactList(String query, String type) {
        dS.getContactList(page, query, type, new Async.Observer<JSONObject>() {
            @Override
            public void onResult(JSONObject result) {
                try {
                    // Reads the "rows" array. An empty array or a parse error on page 0 shows the
                    // no-data note, while later pages just add nothing. Contacts parsed before a
                    // failing entry stay in the list.
                    JSONArray contacts = result.getJSONArray("rows");
                    int contacts_length = contacts.length();

                    if (contacts_length != 0) {

                        // Only page 0 swaps the searching note for the list; later pages append to
                        // a list that is already visible.
                        if (page == 0) {
                            hideLoading();
                        }

                        for (int i = 0; i < contacts_length; i++) {
                            JSONObject contact = contacts.getJSONObject(i);
                            // All six keys are required; getInt or getString throws on a missing
                            // one, which jumps to the catch below.
                            Integer id = contact.getInt("id");
                            String contactFirstName = contact.getString("first_name");
                            String contactLastName = contact.getString("last_name");
                            String contactTypeUser = contact.getString("type_user");
                            String contactPhone = contact.getString("phone");
                            String contactEmail = contact.getString("email");

                            Contact contactList = new Contact();
                            contactList
                                    .setTypeUser(contactTypeUser)
                                    .setPhone(contactPhone)
                                    .setId(id)
                                    .setFirstName(contactFirstName)
                                    .setLastName(contactLastName)
                                    .setEmail(contactEmail);

                            listContact.addData(contactList);
                        }
                    } else {
                        if (page == 0) {
                            showNoFoundData();
                        }
                    }
                    // The empty case, the catch and onError make this same call, so every reply
                    // ends with hideLoader.
                    listContact.hideLoader();
                } catch (Exception e) {
                    e.printStackTrace();
                    if (page == 0) {
                        showNoFoundData();
                    }
                    listContact.hideLoader();
                }
            }

            @Override
            public void onError(Throwable error) {
                error.printStackTrace();
                if (page == 0) {
                    showNoFoundData();
                }
                listContact.hideLoader();
            }
        });
    }

    /**
     * Hides the spinner and swaps the note text. After showLoading, viewNote is visible and the
     * list is hidden, so the message appears where the list would be.
     */
    public void showNoFoundData() {
        loading.setVisibility(View.GONE);
        note.setText(getResources().getString(R.string.no_found_data));
    }

    /**
     * Builds a dialog with one option per type and a check mark on the current filter. Picking an
     * option clears the query and reloads with that type; Cancel only closes the dialog.
     */
    public void showFilter() {
        AlertDialog.Builder dialogFilter = new AlertDialog.Builder(getActivity());

        View viewDialog = getActivity().getLayoutInflater().inflate(R.layout.dialog_filter_contacts, null);
        FrameLayout all = (FrameLayout) viewDialog.findViewById(R.id.all);
        ImageView checkAll = (ImageView) viewDialog.findViewById(R.id.checkAll);

        FrameLayout operator = (FrameLayout) viewDialog.findViewById(R.id.operator);
        ImageView checkOperator = (ImageView) viewDialog.findViewById(R.id.checkOperator);

        FrameLayout driver = (FrameLayout) viewDialog.findViewById(R.id.driver);
        ImageView checkDriver = (ImageView) viewDialog.findViewById(R.id.checkDriver);

        FrameLayout callTaker = (FrameLayout) viewDialog.findViewById(R.id.telefonista);
        ImageView checkCallTaker = (ImageView) viewDialog.findViewById(R.id.checkTelefonista);

        FrameLayout monitor = (FrameLayout) viewDialog.findViewById(R.id.monitor);
        ImageView checkMonitor = (ImageView) viewDialog.findViewById(R.id.checkMonitor);

        // A switch on a String compares with equals; a filterType outside the five constants
        // leaves every check mark hidden.
        switch (this.filterType) {
            case ALL:
                checkAll.setVisibility(View.VISIBLE);
                break;
            case OPERATOR:
                checkOperator.setVisibility(View.VISIBLE);
                break;
            case DRIVER:
                checkDriver.setVisibility(View.VISIBLE);
                break;
            case CALL_TAKER:
                checkCallTaker.setVisibility(View.VISIBLE);
                break;
            case MONITOR:
                checkMonitor.setVisibility(View.VISIBLE);
                break;
        }

        dialogFilter.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialogFilter.setView(viewDialog);

        // The dialog is created before the option listeners so that each listener can dismiss it
        // through the captured final reference.
        final AlertDialog dialog = dialogFilter.create();

        all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every option passes an empty query, so choosing a filter discards any earlier
                // search text.
                getContactsWithFilter("", ALL);
                dialog.dismiss();
            }
        });
        operator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getContactsWithFilter("", OPERATOR);
                dialog.dismiss();
            }
        });
        driver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getContactsWithFilter("", DRIVER);
                dialog.dismiss();
            }
        });
        callTaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getContactsWithFilter("", CALL_TAKER);
                dialog.dismiss();
            }
        });
        monitor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getContactsWithFilter("", MONITOR);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Starts a fresh listing. The pair is stored first so later loadData pages reuse it; page is
     * set to 0 without loadData's increment; the rows are cleared and the searching note is shown
     * before the request. For example, after pages 0 to 2, choosing MONITOR clears the rows and
     * asks for page 0 with "" and "MONITOR", and the next loadData asks for page 1.
     */
    public void getContactsWithFilter(String query, String filterType) {
        this.filterType = filterType;
        this.query = query;
        page = 0;
        // Empties the adapter's rows, so the new results do not mix with rows from the earlier
        // query or filter.
        adapter.clear();
        showLoading();
        getContactList(query, this.filterType);
    }

    public void showLoading() {
        viewNote.setVisibility(View.VISIBLE);
        note.setText(getResources().getString(R.string.searching));
        listContact.setVisibility(View.GONE);
    }

    public void hideLoading() {
        viewNote.setVisibility(View.GONE);
        listContact.setVisibility(View.VISIBLE);
    }

    /**
     * Row adapter backed by the list handed to its constructor; getView follows the holder pattern
     * so recycled rows reuse their lookups.
     */
    public class AdapterDriver extends ArrayAdapter<Contact> {
        private ImageLoader imageLoader;

        public AdapterDriver(List<Contact> list_contact) {
            super(getActivity().getApplicationContext(), R.layout.contact_item, list_contact);
        }

        @Override
        public Contact getItem(int position) {
            return super.getItem(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                // Inflated with a null parent, so layout params on contact_item's root are not
                // applied.
                convertView = getActivity().getLayoutInflater().inflate(R.layout.contact_item, null);
                holder = new ViewHolder();

                holder.image = (ImageView) convertView.findViewById(R.id.image);
                holder.loading = (ProgressBar) convertView.findViewById(R.id.loading);
                holder.contactFullName = (TextView) convertView.findViewById(R.id.contact);
                holder.data = (TextView) convertView.findViewById(R.id.data);
                holder.typeUser = (TextView) convertView.findViewById(R.id.typeUser);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Contact contact = getItem(position);

            // Photos are loaded only for contacts whose type equals DRIVER; every other type gets
            // the fixed icon.
            if (contact.getTypeUser().equals(DRIVER)) {
                imageLoader = ImageLoader.getInstance();
                // The listener captures the final holder: it shows the spinner while loading, then
                // the bitmap, or the ic_chat_individual icon on failure.
                imageLoader.displayImage(contact.getImageURL(), holder.image,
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
                // A recycled driver row may still be loading a photo, with its spinner showing.
                ImageLoader.getInstance().cancelDisplayTask(holder.image);
                holder.image.setImageResource(R.drawable.ic_chat_individual);
                holder.image.setVisibility(View.VISIBLE);
                holder.loading.setVisibility(View.GONE);
            }


            String fullName = contact.getFirstName()+" "+contact.getLastName();
            // The full name goes through Utils.cutString with 18 before it is shown; the email and
            // the raw type string are shown as they are.
            holder.contactFullName.setText(Utils.cutString(fullName,18));
            holder.data.setText(contact.getEmail());
            holder.typeUser.setText(contact.getTypeUser());

            return convertView;
        }

        public class ViewHolder {
            ImageView image;
            ProgressBar loading;
            TextView contactFullName;
            TextView data;
            TextView typeUser;
        }
    }
}

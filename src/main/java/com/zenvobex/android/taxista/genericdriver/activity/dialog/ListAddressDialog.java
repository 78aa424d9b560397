/*
 * Lets the user pick one of several geocoded Address candidates for CreateTripActivity.
 * onCreateDialog builds an AlertDialog that lists the candidates through AdapterListAddresses, or
 * shows a "no results" note when the list is null or empty. Tapping an item records it, passes it
 * to createTripActivity.setLocation and dismisses the dialog. Pressing cancel, or detaching
 * without a selection, resets the activity's search controls: it hides the progress bar, shows the
 * speak button, restores the prompt text and hides the description.
 */
package com.zenvobex.android.taxista.genericdriver.activity.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.location.Address;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.activity.CreateTripActivity;

import java.util.List;

/**
 * The activity and the result list come through the constructor rather than through fragment
 * arguments.
 */
@SuppressLint("ValidFragment")
public class ListAddressDialog extends DialogFragment implements AdapterView.OnItemClickListener{
    protected CreateTripActivity createTripActivity;
    protected TextView tvNote;
    protected ListView lvAddresses;
    protected List<Address> listResult;
    protected View v;
    /**
     * Stays null until an item is tapped. onDetach uses it to tell whether a choice was made.
     */
    private Address address;
    public ListAddressDialog(CreateTripActivity createTripActivity, List<Address> listResult){
        this.createTripActivity = createTripActivity;
        this.listResult = listResult;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.did_you_mean));
        // The view is inflated with the activity's inflater and placed into the builder below.
        v = createTripActivity.getLayoutInflater().inflate(R.layout.dialog_list_address, null);
        tvNote = (TextView) v.findViewById(R.id.tvNote);
        lvAddresses = (ListView) v.findViewById(R.id.lvAddresses);
        lvAddresses.setOnItemClickListener(this);

        // A null or empty list hides the ListView and shows the no_results text in tvNote instead.
        if(listResult != null && listResult.size()!=0) {
            AdapterListAddresses adapter = new AdapterListAddresses(getActivity(), listResult);
            lvAddresses.setAdapter(adapter);
        } else {
            // No se cargan addresses.
            lvAddresses.setVisibility(View.GONE);
            tvNote.setVisibility(View.VISIBLE);
            tvNote.setText(getResources().getString(R.string.no_results));
        }

        builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Puts the search controls back in their idle state. onDetach repeats the same
                // steps when no address was chosen.
                createTripActivity.pbSearching.setVisibility(View.GONE);
                createTripActivity.ibtnSpeak.setVisibility(View.VISIBLE);
                createTripActivity.tvAddress.setTextColor(getResources().getColor(R.color.orange_dark));
                createTripActivity.tvAddress.setText(getResources().getString(R.string.Press_to_search));
                createTripActivity.tvAddressDescription.setVisibility(View.GONE);
                dialog.dismiss();
            }
        });

        builder.setView(v);
        return builder.create();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Takes the tapped item from the adapter at that position, which is the Address passed in
        // listResult.
        address = (Address) parent.getAdapter().getItem(position);
        createTripActivity.setLocation(address);
        this.dismiss();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The reset runs only when nothing was picked, so it never overwrites a location that
        // setLocation has just applied.
        if(address==null) {
            createTripActivity.pbSearching.setVisibility(View.GONE);
            createTripActivity.ibtnSpeak.setVisibility(View.VISIBLE);
            createTripActivity.tvAddress.setTextColor(getResources().getColor(R.color.orange_dark));
            createTripActivity.tvAddress.setText(getResources().getString(R.string.Press_to_search));
            createTripActivity.tvAddressDescription.setVisibility(View.GONE);
        }
    }
}

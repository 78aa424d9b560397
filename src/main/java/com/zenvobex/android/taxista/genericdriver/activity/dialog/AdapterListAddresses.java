/*
 * Turns a list of geocoder Address objects into list rows, reusing recycled row views and filling
 * two text fields in each. The second line comes from localityAndCountry, which is public and
 * static, so it can be called without an adapter instance.
 */
package com.zenvobex.android.taxista.genericdriver.activity.dialog;

import android.content.Context;
import android.location.Address;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zenvobex.android.taxista.genericdriver.R;

import java.util.List;

/**
 * Rows of ListAddressDialog: the first address line, then locality (when known) and country.
 */
public class AdapterListAddresses extends ArrayAdapter<Address> {

    public AdapterListAddresses(Context context, List<Address> listAddresses) {
        super(context, R.layout.address_item, listAddresses);
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        // A recycled row is reused as it is. Only a null row inflates the layout, with
        // attachToRoot false because the list attaches the view itself.
        if (rowView == null) {
            rowView = LayoutInflater.from(getContext()).inflate(R.layout.address_item, parent, false);
        }

        Address address = getItem(position);
        TextView tvAddressLine = (TextView) rowView.findViewById(R.id.tvAddressLine);
        TextView tvLocality = (TextView) rowView.findViewById(R.id.tvLocality);
        tvAddressLine.setText(address.getAddressLine(0));
        tvLocality.setText(localityAndCountry(address));

        return rowView;
    }

    /**
     * "Locality, Country", or only the country when the geocoder gave no locality.
     */
    public static String localityAndCountry(Address address) {
        // Locality "Rosario" and country "Argentina" give "Rosario, Argentina"; with no locality
        // the result is just "Argentina".
        return address.getLocality() == null ? address.getCountryName()
                : address.getLocality() + ", " + address.getCountryName();
    }
}

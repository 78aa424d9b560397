/*
 * Holds one trip, built either from a server operation JSON object or from an Android Bundle, and
 * written back to a Bundle using the keys in BUNDLE. Both public constructors funnel into
 * initFromParams, the only place fields are assigned. A new field must therefore be added there,
 * in toBundle, in fromBundle and in the key list to survive a round trip. The raw operation object
 * is kept alongside the parsed fields, and getFullAddressFrom and getFullAddressTo read from it
 * again rather than from the fields.
 */
package com.zenvobex.android.model.driver;

import android.os.Bundle;

import com.splunk.mint.Mint;

import org.json.JSONException;
import org.json.JSONObject;

public class DriverTrip {

    /**
     * The operation JSON the trip was parsed from. toBundle serializes it and fromBundle parses it
     * back. It is null after a failed JSON parse, a null bundle or an unreadable bundle entry.
     */
    public JSONObject operation;

    public long id;
    public String client;
    public String addressFrom;
    public String addressFromApartment;
    public String addressFromFloor;
    public Float addressFromLat;
    public Float addressFromLng;
    public String addressTo;
    public String addressToApartment;
    public String addressToFloor;
    public Float addressToLat;
    public Float addressToLng;
    public String distance;
    public String status;
    public String notes;
    public String companyName;
    public String costCenter;
    public Boolean isQueued;
    public String phone;
    /**
     * Null when the JSON carries no readable amount. After a Bundle round trip, a missing amount
     * comes back as 0.0, since getDouble defaults to that.
     */
    public Double amount;

    /**
     * Leaves every field at its Java default, including a null operation, so toBundle throws
     * NullPointerException on such an object.
     */
    DriverTrip() {}

    /**
     * Passes every value straight to initFromParams. isQueued must not be null, because that
     * method takes a primitive boolean and unboxing null throws NullPointerException.
     */
    public DriverTrip(
            JSONObject op,
            long id,
            String client,
            String companyName,
            String costCenter,
            String addressFrom,
            String addressFromFloor,
            String addressFromApartment,
            String addressTo,
            String addressToFloor,
            String addressToApartment,
            String distance,
            String notes,
            String status,
            Float addressFromLat,
            Float addressFromLng,
            Float addressToLat,
            Float addressToLng,
            Boolean isQueued,
            String phone,
            Double amount
    ) {
        this.initFromParams(op, id, client, companyName, costCenter, addressFrom, addressFromFloor, addressFromApartment,
                addressTo, addressToFloor, addressToApartment, distance, notes, status, addressFromLat, addressFromLng,
                addressToLat, addressToLng, isQueued, phone, amount);
    }

    /**
     * The user's companyName and phone and the comments may be missing and read as "". Any other
     * missing required key is caught by the outer catch, which only logs. That covers user,
     * placeFrom, placeTo, id, status, the user names, and each place's street, streetNumber, floor
     * and "appartment". The object is then left with default fields, including a null operation.
     */
    public DriverTrip(JSONObject operation) {
        // A null operation throws NullPointerException here, which the JSONException catch does
        // not handle.
        try {
            JSONObject user = operation.getJSONObject("user");
            JSONObject placeFrom = operation.getJSONObject("placeFrom");
            JSONObject placeTo = operation.getJSONObject("placeTo");

            // Street and number are joined with one space, the same form getFullAddressFrom later
            // builds from the kept operation.
            String addressFrom = placeFrom.getString("street") + " " + placeFrom.getString("streetNumber");
            String addressFromFloor = placeFrom.getString("floor");
            String addressFromApartment = placeFrom.getString("appartment");
            String addressTo = placeTo.getString("street") + " " + placeTo.getString("streetNumber");
            String addressToFloor = placeTo.getString("floor");
            String addressToApartment = placeTo.getString("appartment");
            Double amount = null;
            // Coordinates default to 0, so a missing or unreadable value still leaves a usable
            // float.
            Float addressFromLat = 0.F;
            Float addressFromLng = 0.F;

            // The origin coordinates come from the operation's top-level lat and lng, not from
            // placeFrom. If lat fails, lng is not read and both stay 0; if only lng fails, the lat
            // already read is kept.
            try {
                addressFromLat = (float) operation.getDouble("lat");
                addressFromLng = (float) operation.getDouble("lng");
            } catch (NumberFormatException | JSONException e) {
                // Each failure is reported through Mint and parsing continues with the default.
                Mint.logException(e);
            }

            // A separate try, so a missing amount leaves it null without discarding the
            // coordinates read above.
            try {
                amount = operation.getDouble("amount");
            } catch (NumberFormatException | JSONException e) {
                Mint.logException(e);
            }

            Float addressToLat = 0.F;
            Float addressToLng = 0.F;

            // Destination coordinates are read from placeTo itself, with the same partial-failure
            // behavior as the origin.
            try {
                addressToLat = (float) placeTo.getDouble("lat");
                addressToLng = (float) placeTo.getDouble("lng");
            } catch (NumberFormatException | JSONException e) {
                Mint.logException(e);
            }

            // Fixed values fill the fields the JSON does not supply: an empty cost center, a
            // distance of "2km" and isQueued false. The id is read as an int and widened to long,
            // and optString turns a missing company name, comment or phone into "".
            this.initFromParams(
                    operation,
                    operation.getInt("id"),
                    user.getString("firstName") + " " + user.getString("lastName"),
                    user.optString("companyName"),
                    "",
                    addressFrom,
                    addressFromFloor,
                    addressFromApartment,
                    addressTo,
                    addressToFloor,
                    addressToApartment,
                    "2km",
                    operation.optString("comments"),
                    operation.getString("status"),
                    addressFromLat,
                    addressFromLng,
                    addressToLat,
                    addressToLng,
                    false,
                    user.optString("phone"),
                    amount
            );
        } catch (JSONException e) {
            Mint.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * A null bundle gives an empty trip with default fields. Otherwise absent entries take the
     * Bundle defaults, so destination coordinates that toBundle skipped come back as 0, and a
     * skipped amount comes back as 0.0, not null.
     */
    public static DriverTrip fromBundle(Bundle b) {
        if(b == null) {
            return new DriverTrip();
        } else {
            JSONObject operationAux = null;
            try {
                // Any failure, including an absent key, is swallowed and leaves operation null, so
                // the restored trip cannot be written back with toBundle.
                operationAux = new JSONObject(b.getString(BUNDLE.OPERATION));
            } catch (Exception ignored) {

            }

            return new DriverTrip(operationAux,
                b.getLong(BUNDLE.TRIP_ID),
                b.getString(BUNDLE.CLIENT),
                b.getString(BUNDLE.COMPANY_NAME),
                b.getString(BUNDLE.COST_CENTER),
                b.getString(BUNDLE.ADDRESS_FROM),
                b.getString(BUNDLE.ADDRESS_FROM_FLOOR),
                b.getString(BUNDLE.ADDRESS_FROM_APARTMENT),
                b.getString(BUNDLE.ADDRESS_TO),
                b.getString(BUNDLE.ADDRESS_TO_FLOOR),
                b.getString(BUNDLE.ADDRESS_TO_APARTMENT),
                b.getString(BUNDLE.DISTANCE),
                b.getString(BUNDLE.NOTES),
                b.getString(BUNDLE.STATUS),
                b.getFloat(BUNDLE.ADDRESS_FROM_LAT),
                b.getFloat(BUNDLE.ADDRESS_FROM_LNG),
                b.getFloat(BUNDLE.ADDRESS_TO_LAT),
                b.getFloat(BUNDLE.ADDRESS_TO_LNG),
                b.getBoolean(BUNDLE.IS_QUEUED),
                b.getString(BUNDLE.PHONE_USER),
                b.getDouble(BUNDLE.AMOUNT)
            );
        }
    }

    /**
     * The single assignment point for all fields; both the JSON and the positional constructor end
     * here.
     */
    private void initFromParams(
            JSONObject op,
            long id,
            String client,
            String companyName,
            String costCenter,
            String addressFrom,
            String addressFromFloor,
            String addressFromApartment,
            String addressTo,
            String addressToFloor,
            String addressToApartment,
            String distance,
            String notes,
            String status,
            Float addressFromLat,
            Float addressFromLng,
            Float addressToLat,
            Float addressToLng,
            boolean isQueued,
            String phone,
            Double amount
    ) {
        this.id = id;
        this.client = client;
        this.companyName = companyName;
        this.costCenter = costCenter;
        this.addressFrom = addressFrom;
        this.addressFromFloor = addressFromFloor;
        this.addressFromApartment = addressFromApartment;
        this.addressTo = addressTo;
        this.addressToFloor = addressToFloor;
        this.addressToApartment = addressToApartment;
        this.distance = distance;
        this.status = status;
        this.notes = notes;
        this.addressFromLat = addressFromLat;
        this.addressFromLng = addressFromLng;
        this.addressToLat = addressToLat;
        this.addressToLng = addressToLng;
        this.operation = op;
        this.isQueued = isQueued;
        this.phone = phone;
        this.amount = amount;
    }

    @Override
    public String toString() {
        // Shows only client, both addresses, distance and notes; other fields are left out.
        return String.format("[TaxiTrip %s from %s to %s (%s), %s]", this.client, this.addressFrom, this.addressTo, this.distance, this.notes);
    }

    /**
     * Dereferences operation and unboxes addressFromLat, addressFromLng and isQueued, so a null in
     * any of them throws NullPointerException. A trip from a failed JSON parse fails here.
     */
    public Bundle toBundle() {
        Bundle b = new Bundle();
        b.putString(BUNDLE.OPERATION, this.operation.toString());
        b.putLong(BUNDLE.TRIP_ID, this.id);
        b.putString(BUNDLE.CLIENT, this.client);
        b.putString(BUNDLE.ADDRESS_FROM, this.addressFrom);
        b.putString(BUNDLE.ADDRESS_TO, this.addressTo);
        b.putString(BUNDLE.DISTANCE, this.distance);
        b.putString(BUNDLE.STATUS, this.status);
        b.putFloat(BUNDLE.ADDRESS_FROM_LAT, this.addressFromLat);
        b.putFloat(BUNDLE.ADDRESS_FROM_LNG, this.addressFromLng);

        // Both destination coordinates are written together or not at all, and fromBundle then
        // reads absent ones as 0.
        if(addressToLat != null && addressToLng != null) {
            b.putFloat(BUNDLE.ADDRESS_TO_LAT, this.addressToLat);
            b.putFloat(BUNDLE.ADDRESS_TO_LNG, this.addressToLng);
        }

        b.putString(BUNDLE.NOTES, this.notes);
        b.putBoolean(BUNDLE.IS_QUEUED, this.isQueued);
        b.putString(BUNDLE.PHONE_USER, this.phone);
        // amount stays null when the operation carries none
        if (amount != null) {
            b.putDouble(BUNDLE.AMOUNT, this.amount);
        }
        b.putString(BUNDLE.COMPANY_NAME, this.companyName);
        b.putString(BUNDLE.COST_CENTER, this.costCenter);
        b.putString(BUNDLE.ADDRESS_FROM_FLOOR, this.addressFromFloor);
        b.putString(BUNDLE.ADDRESS_FROM_APARTMENT, this.addressFromApartment);
        b.putString(BUNDLE.ADDRESS_TO_FLOOR, this.addressToFloor);
        b.putString(BUNDLE.ADDRESS_TO_APARTMENT, this.addressToApartment);

        return b;
    }

    /**
     * Rebuilds the origin address from the stored operation and returns "" when there is none. A
     * missing placeFrom, street or streetNumber throws JSONException to the caller.
     */
    public String getFullAddressFrom() throws JSONException {
        String fullAddress = "";
        if (this.operation != null) {
            JSONObject placeFrom = this.operation.getJSONObject("placeFrom");
            if (placeFrom != null) {
                fullAddress += placeFrom.getString("street");
                fullAddress += " " + placeFrom.getString("streetNumber");
            }
        }

        return fullAddress;
    }

    /**
     * Same as getFullAddressFrom, but reads placeTo.
     */
    public String getFullAddressTo() throws JSONException {
        String fullAddress = "";
        if (this.operation != null) {
            JSONObject placeTo = this.operation.getJSONObject("placeTo");
            if (placeTo != null) {
                fullAddress += placeTo.getString("street");
                fullAddress += " " + placeTo.getString("streetNumber");
            }
        }

        return fullAddress;
    }

    /**
     * Keys shared by toBundle and fromBundle. Each value equals its constant name, and renaming
     * one breaks reading bundles written with the old key.
     */
    public interface BUNDLE {
        String OPERATION = "OPERATION";
        String TRIP_ID = "TRIP_ID";
        String CLIENT = "CLIENT";
        String COMPANY_NAME = "COMPANY_NAME";
        String COST_CENTER = "COST_CENTER";
        String ADDRESS_FROM = "ADDRESS_FROM";
        String ADDRESS_FROM_FLOOR = "ADDRESS_FROM_FLOOR";
        String ADDRESS_FROM_APARTMENT = "ADDRESS_FROM_APARTMENT";
        String ADDRESS_FROM_LAT = "ADDRESS_FROM_LAT";
        String ADDRESS_FROM_LNG = "ADDRESS_FROM_LNG";
        String ADDRESS_TO = "ADDRESS_TO";
        String ADDRESS_TO_FLOOR = "ADDRESS_TO_FLOOR";
        String ADDRESS_TO_APARTMENT = "ADDRESS_TO_APARTMENT";
        String ADDRESS_TO_LAT = "ADDRESS_TO_LAT";
        String ADDRESS_TO_LNG = "ADDRESS_TO_LNG";
        String DISTANCE = "DISTANCE";
        String STATUS = "STATUS";
        String NOTES = "NOTES";
        String IS_QUEUED = "IS_QUEUED";
        String PHONE_USER = "PHONE_USER";
        String AMOUNT = "AMOUNT";
    }
}

/*
 * Holds a driver's login and account settings on top of the inherited user data: the login values,
 * vehicle details, a photo, and many feature flags, fare settings and contact codes. One
 * constructor takes only the login values. The other fills every field at once and parses the
 * comma-separated additionals into an array. Most fields are public and read directly;
 * getPushLocationInterval is the one getter that applies a rule, a lower bound.
 */
package com.zenvobex.android.model.driver;

import android.graphics.Bitmap;

import com.technorides.common.users.UserInfo;

public class Credentials extends UserInfo {

    /**
     * Vehicle strings start as empty strings, so the short constructor leaves them non-null. The
     * full constructor can still replace them with null.
     */
    public String plate = "";
    public String brandCompany = "";
    public String model = "";
    /**
     * Set only through setPicture; both constructors leave it null.
     */
    public Bitmap picture;
    /**
     * Read through getPushLocationInterval, which applies a floor of 5000. Reading the field
     * directly skips that floor.
     */
    public Integer pushLocationInterval;
    public Integer poolingTripInTransaction;
    /**
     * These wrapper-typed fields stay null under the short constructor, so unboxing one of them
     * without a null check throws NullPointerException.
     */
    public Boolean hadPaymentRequired;
    public Boolean hadUserNumber;
    public Boolean digitalRadio;
    public String currency;
    public Boolean previewAddressFrom;
    public Boolean previewAddressTo;
    public Boolean previewCorporate;
    public Boolean previewUserName;
    public Boolean previewUserPhone;
    public Boolean previewComment;
    public Boolean previewShowOptions;
    public Boolean hasDriverDispatcherFunction;
    public Boolean isFareCalculatorActive;
    public Float fareInitialCost;
    public Float fareCostPerKm;
    public Integer fareConfigActivateTimePerDistance;
    public Integer fareConfigTimeInitialSecWait;
    public Integer fareConfigTimeSecWait;
    public Float fareCostTimeWaitPerXSeg;
    /**
     * Built from a single comma-separated string by the full constructor; see the parsing there
     * for the exact element layout.
     */
    public String[] additionals;
    public Boolean isProfileEditable;
    public String country;
    public String adminCode;
    public String countryCode;
    public Boolean useAdminCode;
    public Boolean isChatEnabled;
    public Long disputeTimeTrip;
    public Boolean driverShowScheduleTrips;
    public Boolean isPrePaidActive;
    public Boolean isCorporate;
    public Boolean isVip;
    public Boolean isRegular;

    /**
     * Sets only the login values, plus empty strings for rtaxiId and id. These are assigned here
     * but declared in the parent class, and every other field keeps its default.
     */
    public Credentials(
            String email,
            String password,
            String rtaxi
    ) {
        this.email = email;
        this.password = password;
        this.rtaxi = rtaxi;

        this.rtaxiId = "";
        this.id = "";
    }

    /**
     * Copies each argument into the field of the same name. The parameters digitalRadio and
     * hadUserNumber come in the reverse order of their field declarations, so callers passing
     * positional values must follow this parameter list, not the field list.
     */
    public Credentials(
            String email,
            String password,
            String rtaxi,
            String id,
            String rtaxiId,
            String firstName,
            String lastName,
            String plate,
            String brandCompany,
            String model,
            Integer pushLocationInterval,
            Integer poolingTripInTransaction,
            Boolean hadPaymentRequired,
            Boolean digitalRadio,
            Boolean hadUserNumber,
            String phone,
            String currency,
            Boolean previewAddressFrom,
            Boolean previewAddressTo,
            Boolean previewCorporate,
            Boolean previewUserName,
            Boolean previewUserPhone,
            Boolean previewComment,
            Boolean previewShowOptions,
            Boolean hasDriverDispatcherFunction,
            Boolean isFareCalculatorActive,
            Float fareInitialCost,
            Float fareCostPerKm,
            Integer fareConfigActivateTimePerDistance,
            Integer fareConfigTimeInitialSecWait,
            Integer fareConfigTimeSecWait,
            Float fareCostTimeWaitPerXSeg,
            String additionals,
            Boolean isProfileEditable,
            String country,
            String adminCode,
            String countryCode,
            Boolean useAdminCode,
            Boolean isChatEnabled,
            Long disputeTimeTrip,
            Boolean driverShowScheduleTrips,
            Boolean isPrePaidActive,
            Boolean isCorporate,
            Boolean isVip,
            Boolean isRegular
    ) {
        this.email = email;
        this.password = password;
        this.rtaxi = rtaxi;
        this.id = id;
        this.rtaxiId = rtaxiId;

        this.firstName = firstName;
        this.lastName = lastName;
        this.plate = plate;
        this.brandCompany = brandCompany;
        this.model = model;
        this.pushLocationInterval = pushLocationInterval;
        this.poolingTripInTransaction = poolingTripInTransaction;
        this.hadPaymentRequired = hadPaymentRequired;
        this.hadUserNumber = hadUserNumber;
        this.digitalRadio = digitalRadio;
        this.phone = phone;
        this.currency = currency;
        this.previewAddressFrom = previewAddressFrom;
        this.previewAddressTo = previewAddressTo;
        this.previewCorporate = previewCorporate;
        this.previewUserName = previewUserName;
        this.previewUserPhone = previewUserPhone;
        this.previewComment = previewComment;
        this.previewShowOptions = previewShowOptions;
        this.hasDriverDispatcherFunction = hasDriverDispatcherFunction;
        this.isFareCalculatorActive = isFareCalculatorActive;
        this.fareInitialCost = fareInitialCost;
        this.fareCostPerKm = fareCostPerKm;
        this.fareConfigActivateTimePerDistance = fareConfigActivateTimePerDistance;
        this.fareConfigTimeInitialSecWait = fareConfigTimeInitialSecWait;
        this.fareConfigTimeSecWait = fareConfigTimeSecWait;
        this.fareCostTimeWaitPerXSeg = fareCostTimeWaitPerXSeg;

        // additionals must not be null, since equals is called on it. A non-empty value gets a
        // leading separator and is split on ", ": "A, B" becomes ", A, B" and then {"", "A", "B"},
        // with an empty first element. Trailing empty parts are dropped by split, so "A, " gives
        // {"", "A"}.
        if(!additionals.equals("")) {
            if( ! additionals.startsWith(", ") ) {
                additionals = ", " + additionals;
            }
            this.additionals = additionals.split(", ");
        } else {
            // An empty input gives an empty array rather than null.
            this.additionals = new String[0];
        }

        this.isProfileEditable = isProfileEditable;
        this.country = country;
        this.adminCode = adminCode;
        this.countryCode = countryCode;
        this.useAdminCode = useAdminCode;
        this.isChatEnabled = isChatEnabled;
        this.disputeTimeTrip = disputeTimeTrip;
        this.driverShowScheduleTrips = driverShowScheduleTrips;
        this.isPrePaidActive = isPrePaidActive;
        this.isCorporate = isCorporate;
        this.isVip = isVip;
        this.isRegular = isRegular;
    }

    /**
     * Null or any value under 5000 yields 5000, so 3000 gives 5000 while 8000 is returned as is.
     */
    public Integer getPushLocationInterval() {
        return pushLocationInterval != null && pushLocationInterval >= 5000 ? pushLocationInterval : 5000;
    }

    /**
     * Overrides assign the inherited name and phone fields directly, with no checks or trimming.
     */
    @Override
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }
    @Override
    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public Bitmap getPicture() {
        return picture;
    }

    public void setPicture(Bitmap picture) {
        this.picture = picture;
    }

    /**
     * Plain setters, which accept null even though the initial values are empty strings.
     */
    public void setPlate(String plate) {
        this.plate = plate;
    }

    public void setBrandCompany(String brandCompany) {
        this.brandCompany = brandCompany;
    }

    public void setModel(String model) {
        this.model = model;
    }

    @Override
    public void setPhone(String phone) {
        this.phone = phone;
    }
}

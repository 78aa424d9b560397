package com.zenvobex.android.model.driver;

/**
 * The driver's state as the trip flow moves it: free, going to the passenger, travelling.
 */
public class FullDriverState {

    public enum DriverState {
        AVAILABLE,
        SEARCHINGPASSENGER,
        INTRAVEL
    }
}

package com.zenvobex.android.taxista.genericdriver;

import android.content.Context;

/**
 * Per-company settings of this build.
 */
public class Settings {

    public static class COMPANY {
        /**
         * The company account that drivers log in to.
         */
        public static String getRtaxi(Context context) {
            return context.getString(R.string.rtaxi);
        }
    }
}

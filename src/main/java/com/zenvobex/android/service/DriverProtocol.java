package com.zenvobex.android.service;

/**
 * What the dispatch server answers and the service keeps.
 */
public interface DriverProtocol {

    class SessionIDResponse {
        public String token;

        public SessionIDResponse(String token) {
            this.token = token;
        }
    }

    /**
     * The last location stored by the service, sent when the device has no fix.
     */
    class Position {
        private final double lat;
        private final double lng;

        public Position(double lat, double lng) {
            this.lat = lat;
            this.lng = lng;
        }

        public double getLat() {
            return lat;
        }

        public double getLng() {
            return lng;
        }
    }

    /**
     * A refusal of the server, with its reason as message, or a failure to reach it.
     */
    class ServerException extends RuntimeException {
        public ServerException(String message) {
            super(message);
        }
    }
}

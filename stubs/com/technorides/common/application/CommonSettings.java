/*
 * Stand-in for the maker's common library (not served by any registry): where the dispatch server
 * is. Both point at this machine, where stubs/dispatch/DispatchServer listens.
 */
package com.technorides.common.application;

public class CommonSettings {

    public interface API {
        String HOST = "http://127.0.0.1:18080";
        String HOST_SOCKET = "ws://127.0.0.1:18081";
    }
}

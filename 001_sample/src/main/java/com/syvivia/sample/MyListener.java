/*
 * Receives callbacks from ServerSocket (log events and announced client connections) and from
 * MTPPSCRAServer (status updates and closing).
 */
package com.syvivia.sample;

interface MyListener {
    void somethingHappened(String message, MyListenerEvents event);
    void onConnected(String dpg, String cn);

    void ServerUpdate(MTPPSCRAServer server, String message);
    void ServerClose(MTPPSCRAServer server, String message);
}

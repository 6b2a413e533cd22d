/*
 * Event kinds passed with socket notifications; ServerSocket itself only ever sends LOG.
 */
package com.syvivia.sample;

enum MyListenerEvents { CLIENT_CONNECTED, CLIENT_DISCONNECTED, LOG }

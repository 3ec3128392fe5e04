package com.calvelix.chess.service;

/**
 * Stand-in for the catalog server client's event listener (the download screens' server): told
 * when a connection to the catalog server is attached or detached.
 */
public interface Downloader {
    enum Event {
        SERVER_ATTACHED,
        SERVER_DETACHED
    }

    void onEvent(Object source, Event type, int code, Object data);
}

package com.brareno.ui;

/**
 * The game's listener: takes each SDK event's name and its JSON message.
 */
public interface PPDelegate {
    void sendMessage(String event, String message);
}

package com.sap.smp.client.usage.model;

import com.sap.smp.client.usage.Timer;

import java.util.Date;

/**
 * A user session: a timer that runs from the session's start.
 */
public class UserSession extends Timer {

    private final String userSessionId;

    public UserSession(String userSessionId, Date start) {
        // Every session has the key "session"; its id differs from the timer's random getId.
        super("session", start);
        this.userSessionId = userSessionId;
    }

    public String getUserSessionId() {
        return userSessionId;
    }
}

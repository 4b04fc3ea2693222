/*
 * Holds a local participant's id together with three permission flags (control, publish,
 * subscribe), each written and read through a plain setter and getter pair.
 */
package com.milatro.video;

import java.util.HashMap;

public class LocalParticipant {
    private HashMap<String, MilatroVideoTrack> localTracks = new HashMap<>();

    public String participantId;

    public boolean control;
    public boolean publish;

    public boolean canControl() {
        return control;
    }

    public boolean canPublish() {
        return publish;
    }

    public boolean canSubscribe() {
        return subscribe;
    }

    public boolean subscribe;

    /**
     * The given user id becomes the id that getId returns, and all three permission flags stay
     * false until their setters are called.
     */
    public LocalParticipant(String userId) {
        this.participantId = userId;
    }

    public void setControl(boolean control) {
        this.control = control;
    }

    public void setPublish(boolean publish) {
        this.publish = publish;
    }

    public void setSubscribe(boolean subscribe) {
        this.subscribe = subscribe;
    }

    public String getId() {
        return participantId;
    }
}

package com.milatro.messaging.listeners;

import com.milatro.messaging.MilatroChange;

/**
 * Receives each insert, update and delete of a chat object.
 */
public interface ChangeEventListenter {
    void onChangeEvent(MilatroChange change);
}

/*
 * Defines the kinds of object a MilatroChange can carry and maps an object to its kind by
 * instanceof tests.
 */
package com.milatro.messaging;

import app.chat.util.ChatUtils;

/**
 * Marker interface for chat objects that a MilatroChange can carry.
 */
public interface MilatroObject {
    enum Type {
        CONVERSATION(0),
        MESSAGE(1),
        USER(2),
        REQUEST(3);

        public final short value;

        Type(int value) {
            this.value = (short) value;
        }

        /**
         * Tests Conversation, Message, User and ChatRequest in that order and returns the first
         * match; anything else throws IllegalArgumentException naming its class, and null fails
         * every instanceof test and then throws NullPointerException at getClass.
         */
        public static Type fromObject(MilatroObject object) {
            if (object instanceof Conversation) {
                return CONVERSATION;
            } else if (object instanceof Message) {
                return MESSAGE;
            } else if (object instanceof User) {
                return USER;
            } else if (object instanceof ChatRequest) {
                return REQUEST;
            } else {
                throw new IllegalArgumentException(ChatUtils.newStringBuilder("Invalid object type: ").append(object.getClass()).toString());
            }
        }

        public short getValue() {
            return this.value;
        }
    }
}

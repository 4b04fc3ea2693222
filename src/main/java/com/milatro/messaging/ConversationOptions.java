/*
 * Three conversation settings with defaults of an empty name, non-group and non-distinct; a plain
 * mutable holder that checks nothing.
 */
package com.milatro.messaging;

public class ConversationOptions {
    /**
     * Starts empty rather than null, so getName returns "" unless explicitly set otherwise.
     */
    public String name = "";
    public boolean isGroup = false;
    public boolean isDistinct = false;

    public String getName() {
        return name;
    }

    public boolean isGroup() {
        return isGroup;
    }

    public boolean isDistinct() {
        return isDistinct;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setGroup(boolean group) {
        isGroup = group;
    }

    public void setDistinct(boolean distinct) {
        isDistinct = distinct;
    }
}

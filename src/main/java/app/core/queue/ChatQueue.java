package app.core.queue;

import java.io.Serializable;

/**
 * A live-chat queue of the project, as listed in the chat profile: its id and its name.
 */
public class ChatQueue implements Serializable {
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}

/*
 * Wraps one insert, update or delete of a chat object together with the object's kind, which the
 * constructor derives with MilatroObject.Type.fromObject. Construction therefore throws for a null
 * object or for one that is not a recognised kind.
 */
package com.milatro.messaging;

import java.io.Serializable;

public class MilatroChange implements Serializable {
    public MilatroObject.Type objectType;
    public MilatroChange.Type changeType;
    public MilatroObject object;

    public MilatroChange(MilatroChange.Type changeType, MilatroObject object) {
        this.changeType = changeType;
        this.object = object;
        this.objectType = MilatroObject.Type.fromObject(object);
    }

    public MilatroObject.Type getObjectType() {
        return this.objectType;
    }

    public MilatroChange.Type getChangeType() {
        return this.changeType;
    }

    public MilatroObject getObject() {
        return this.object;
    }

    /**
     * The setters change fields independently; setObject does not recompute objectType, so the two
     * can disagree after it.
     */
    public void setObjectType(MilatroObject.Type objectType) {
        this.objectType = objectType;
    }

    public void setChangeType(MilatroChange.Type changeType) {
        this.changeType = changeType;
    }

    public void setObject(MilatroObject object) {
        this.object = object;
    }

    /**
     * Change kinds with short codes 0 to 2.
     */
    public enum Type {
        INSERT(0),
        UPDATE(1),
        DELETE(2);

        public final short value;

        Type(int value) {
            this.value = (short) value;
        }

        public short getValue() {
            return this.value;
        }
    }
}

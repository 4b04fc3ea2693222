/*
 * Serializable class with only an empty public constructor and no state.
 */
package messaging.io;

import java.io.Serializable;

public class SerializableMarker implements Serializable {

    public SerializableMarker(){

    }
}

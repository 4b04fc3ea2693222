/*
 * Holds one framed message: a service code plus a payload that is either raw bytes or a JSON
 * object. Outgoing packets are built with put and encoded when sent; incoming ones carry data and
 * length, which parseData turns into json for the getters.
 */
package socket.packet;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public final class Packet {

    /**
     * Written at the start of every frame; send's 8-byte header counts it as 2 bytes.
     */
    public final static byte[] magic = "ST".getBytes();
    /**
     * Payload byte count; 0 tells send that json still needs encoding and tells parseData there is
     * nothing to parse.
     */
    public int length = 0;
    public short service = 0;
    public byte[] data = new byte[0];
    public JSONObject json = null;

    public Packet(ChatRequestType service) {
        this.service = service.code;
    }

    public Packet(short service) {
        this.service = service;
    }

    public Packet() {
    }

    /**
     * Parse the json object from the raw data
     */
    public void parseData() {
        // On a decoding or JSON error, json keeps its previous value, which is null for a fresh
        // packet.
        if (length > 0) {
            try {
                // Decode data as UTF-8
                json = new JSONObject(new String(data, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                try {
                    // Falls back to the platform's default charset.
                    json = new JSONObject(new String(data));
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Put data to json object
     *
     * @param key: Key data
     * @param value: Value data
     */
    public void put(String key, Object value) {
        // json is created on first put, so the constructors start without one.
        if (json == null) {
            json = new JSONObject();
        }
        try {
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Get data from json object
     *
     * @param key: Key data
     * @return Object
     */
    public Object get(String key) {
        Object value = null;
        try {
            // json must be non-null here; a missing key is logged and yields null.
            value = json.get(key);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return value;
    }

    /**
     * Get data from json object
     *
     * @param key: Key data
     * @return Integer
     * @throws org.json.JSONException
     */
    public Integer getInt(String key) throws JSONException {
        if (json != null) {
            return json.getInt(key);
        }
        return null;
    }

    public Integer getIntOrDefault(String key, Integer defaultValue) {
        if (json != null) {
            // The default covers a missing or non-numeric value, but with no json at all the
            // result is null, not the default.
            return json.optInt(key, defaultValue);
        }
        return null;
    }

    @Override
    public String toString() {
        String content = json != null ? json.toString() : new String(data);
        // Codes missing from byCode are printed as the raw number, marked as unknown.
        if (ChatRequestType.byCode.get((int) service) != null) {
            return "Service=" + ChatRequestType.byCode.get((int) service) + " | DATA=" + content;
        } else {
            return "Service=" + service + " (UNKNOW_PACKET) | DATA=" + content;
        }
    }
}

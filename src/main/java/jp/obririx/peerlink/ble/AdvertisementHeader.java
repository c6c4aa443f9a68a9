/*
 * Holds an advertisement header made of a UUID, a service ID, an ID and an optional string
 * attribute map, and converts it to and from a byte layout capped at 512 bytes. serialize checks
 * the fields with isValid, then writes the UUID, two length-prefixed strings and the attributes as
 * JSON. deserialize reads the same layout back and assigns fields only after the whole value
 * parses. The byte-array constructor relies on deserialize and throws when it fails. equals and
 * hashCode use all four fields, and a null field matches only a null field.
 */
package jp.obririx.peerlink.ble;

import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import jp.obririx.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class AdvertisementHeader {
    private static final String TAG = "AdvertisementHeader";

    /**
     * The output buffer is allocated at this size, so a header whose encoding does not fit makes
     * serialize return null.
     */
    private static final int MAX_CHARACTERISTIC_VALUE_LENGTH = 512;

    /**
     * Constructor
     * 
     * @param uuid UUID
     * @param serviceId ServiceID
     * @param id Identifier
     * @param attribute Attribute
     */
    public AdvertisementHeader(UUID uuid, String serviceId, String id, Map attribute) {
        mUuid = uuid;
        mServiceId = serviceId;
        mId = id;
        mAttribute = attribute;
    }

    /**
     * After a failed parse, clear() nulls the string and map fields before throwing; mUuid is left
     * unassigned because deserialize sets fields only on success.
     */
    public AdvertisementHeader(byte[] data) throws IllegalArgumentException {
        if (!deserialize(data)) {
            clear();
            throw new IllegalArgumentException("Invalid argument.");
        }
    }

    public void clear() {
        mServiceId = null;
        mId = null;
        mAttribute = null;
    }

    /**
     * @return The UUID.
     */
    public UUID getUuid() {
        return mUuid;
    }

    /**
     * @return The Service ID.
     */
    public String getServiceId() {
        return mServiceId;
    }

    /**
     * @return The Identifier ID.
     */
    public String getId() {
        return mId;
    }

    /**
     * @return The Attribute.
     */
    public Map<String, String> getAttribute() {
        return mAttribute;
    }

    /**
     * Returns null when isValid fails, when an encoded string exceeds 255 bytes, or when the
     * encoding overflows. For example, service ID "svc" and ID "ab" with no attributes give 16 + 1
     * + 3 + 1 + 2 = 23 bytes.
     */
    public byte[] serialize() {
        byte[] data = null;

        if (isValid()) {
            try {
                ByteBuffer buffer = ByteBuffer.allocate(MAX_CHARACTERISTIC_VALUE_LENGTH);
                buffer.putLong(mUuid.getMostSignificantBits());
                buffer.putLong(mUuid.getLeastSignificantBits());

                {
                    byte[] bytes = null;

                    // The length prefix is one unsigned byte, so the encoded byte count in the
                    // platform default charset must fit in 255. isValid bounds only the char
                    // count, so this separate check on bytes is needed.
                    int length = mServiceId.getBytes().length;
                    if (length > 255) {
                        Logger.e(TAG, "Unknown error.");
                        return data;
                    }
                    buffer.put((byte) length);
                    buffer.put(mServiceId.getBytes());

                    length = mId.getBytes().length;
                    if (length > 255) {
                        Logger.e(TAG, "Unknown error.");
                        return data;
                    }
                    buffer.put((byte) length);
                    buffer.put(mId.getBytes());

                    // The JSON has no length prefix and runs to the end of the data, which is how
                    // deserialize finds it.
                    if (mAttribute != null) {
                        JSONObject json = new JSONObject(mAttribute);
                        bytes = json.toString().getBytes();
                        buffer.put(bytes);
                    }
                }

                if (buffer.hasArray() == false) {
                    Logger.e(TAG, "Unknown error.");
                    return data;
                }
                if (buffer.position() > MAX_CHARACTERISTIC_VALUE_LENGTH) {
                    Logger.e(TAG, "Invalid advertise data.");
                    return data;
                }

                // Copies only the bytes written, not the whole 512-byte buffer.
                data = Arrays.copyOfRange(buffer.array(), 0, buffer.position());
            } catch (BufferOverflowException e) {
                // Encoded header does not fit into a characteristic value
                Logger.e(TAG, "Invalid advertise data.");
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    /**
     * Reads the layout that serialize writes. Every failure returns before any field is assigned,
     * so a false result leaves the object as it was.
     */
    public boolean deserialize(byte[] value) {
        if (value == null || value.length == 0) {
            return false;
        }

        boolean status = true;

        try {
            ByteBuffer buffer = ByteBuffer.wrap(value);
            long uuid1 = buffer.getLong();
            long uuid2 = buffer.getLong();

            byte[] serviceId = null;
            // The mask turns the signed byte into 0..255, so a prefix byte of 0xC8 reads as 200,
            // not -56. A zero length is rejected, which matches isValid's non-empty rule.
            int length = buffer.get() & 0xff;
            if (length == 0) {
                return false;
            }
            serviceId = new byte[length];
            // Throws BufferUnderflowException if fewer bytes remain than the prefix claims; the
            // exception is caught below as truncated data.
            buffer.get(serviceId);

            byte[] id = null;
            length = buffer.get() & 0xff;
            if (length == 0) {
                return false;
            }
            id = new byte[length];
            buffer.get(id);

            if (buffer.hasArray() == false) {
                return false;
            }

            Map<String, String> attribute = null;
            // Any bytes after the ID are parsed as attribute JSON; if none remain, the attribute
            // map stays null.
            if (buffer.hasRemaining()) {
                attribute = new HashMap<String, String>();
            }

            if (attribute != null) {
                // Decodes straight from the backing array at the current position. A wrapped
                // buffer starts at array offset zero, so the buffer position equals the array
                // index.
                JSONObject json = new JSONObject(new String(buffer.array(), buffer.position(),
                        buffer.limit() - buffer.position()));

                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    attribute.put(key, json.getString(key));
                }
            }

            mUuid = new UUID(uuid1, uuid2);
            mServiceId = new String(serviceId);
            mId = new String(id);
            mAttribute = attribute;
            status = true;
        } catch (BufferUnderflowException e) {
            // Truncated data
            status = false;
        } catch (JSONException e) {
            e.printStackTrace();
            status = false;
        }

        return status;
    }

    /**
     * Requires a UUID and a non-empty service ID and ID of at most 255 chars each; attributes are
     * optional.
     */
    private boolean isValid() {
        boolean status = true;

        status = (mUuid != null) ? true : false;
        if (status == false) {
            return status;
        }

        status = (mServiceId != null && mServiceId.length() > 0 && mServiceId.length() <= 255) ? true
                : false;
        if (status == false) {
            return status;
        }

        status = (mId != null && mId.length() > 0 && mId.length() <= 255) ? true : false;
        return status;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        // For any object that is not a header, this falls back to Object identity.
        if ((o instanceof AdvertisementHeader) == false) {
            return super.equals(o);
        }

        AdvertisementHeader tmp = (AdvertisementHeader) o;
        boolean status = (mUuid == null) ? (tmp.mUuid == null) : mUuid.equals(tmp.mUuid);
        if (status == false) {
            return status;
        }

        status = (mServiceId == null) ? (tmp.mServiceId == null) : mServiceId
                .equals(tmp.mServiceId);
        if (status == false) {
            return status;
        }

        status = (mId == null) ? (tmp.mId == null) : mId.equals(tmp.mId);
        if (status == false) {
            return status;
        }

        status = (mAttribute == null) ? (tmp.mAttribute == null) : mAttribute.equals(tmp.mAttribute);
        return status;
    }

    @Override
    public int hashCode() {
        // Sums the hashes of the same four fields that equals compares, so equal headers always
        // get equal hash codes.
        return (mUuid == null ? 0 : mUuid.hashCode())
                + (mServiceId == null ? 0 : mServiceId.hashCode())
                + (mId == null ? 0 : mId.hashCode())
                + (mAttribute == null ? 0 : mAttribute.hashCode());
    }

    private UUID mUuid;
    private String mServiceId;
    private String mId;
    /**
     * Raw Map taken from the constructor; getAttribute exposes it as Map<String, String>, and
     * serialize writes it through JSONObject.
     */
    private Map mAttribute;
}

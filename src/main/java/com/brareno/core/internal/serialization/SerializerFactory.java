/*
 * Picks and caches a byte serializer for each payment type: type 1 uses Java object streams, and
 * every other type uses Gson JSON encrypted through ByteCipher. Callers get a Serializer from
 * getSerializer and use the same type for serialize and deserialize, because the two formats
 * cannot read each other's bytes. Both implementations log failures and return null instead of
 * throwing.
 */
package com.brareno.core.internal.serialization;

import android.util.Log;

import com.brareno.core.internal.util.ByteCipher;
import com.brareno.core.internal.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.WeakHashMap;

final class SerializerFactory {

    /**
     * The keys are boxed Integers held weakly. Values from -128 to 127 come from the Integer cache
     * and stay reachable, while larger keys can be dropped, and then the next call builds a fresh
     * serializer.
     */
    static WeakHashMap<Integer, Serializer> serializers = new WeakHashMap<Integer, Serializer>(2);

    private SerializerFactory() {
    }

    /**
     * Looks up the cached instance first and otherwise builds one for the type and caches it. For
     * example, 1 gives an ObjectStreamSerializer, while 0 and 2 each get their own GsonSerializer,
     * stored under separate keys.
     */
    public static Serializer getSerializer(int paymentType) {
        Serializer serializer = null;
        if(serializers.containsKey(paymentType)) {
            serializer = serializers.get(paymentType);
        } else {
            // type 1 uses Java object streams, any other type encrypted JSON
            switch (paymentType) {
                case 1:
                    serializer = new ObjectStreamSerializer ();
                    break;
                default:
                    serializer = new GsonSerializer();
                    break;
            }
            serializers.put(paymentType, serializer);
        }
        return serializer;
    }

    /**
     * In the implementations below, both methods return null when they fail rather than throwing.
     */
    interface Serializer {
        byte[] serialize(Object object);

        <T> T deserialize(byte[] bytes, Class<T> clazz);
    }

    /**
     * Serializes in two steps, JSON through Util.getGson() and then ByteCipher.encrypt, and
     * deserialize undoes them in reverse: it decrypts first and then parses into clazz.
     */
    static final class GsonSerializer implements Serializer {
        /**
         * Both directions must use the same key: bytes written under one key fail to decrypt under
         * another, and deserialize then logs the failure and returns null.
         */
        final String key = "YOUR_SERIALIZATION_KEY";

        @Override
        public final byte[] serialize(Object object){
            byte[] rtn = null;
            // Throwable is caught, so even Errors from Gson or the cipher end with a logged
            // warning and a null result.
            try {
                rtn = ByteCipher.encrypt(key, (Util.getGson().toJson(object)));
            } catch (Throwable e) {
                Log.w("pplus", "object serialization failed", e);
            }

            return rtn;
        }

        @Override
        public final <T> T deserialize(byte[] bytes, Class<T> clazz){
            T deserializedObject = null;
            try {
                String decodedStr = ByteCipher.decrypt(key, bytes);
                deserializedObject = Util.getGson().fromJson(decodedStr, clazz);
            } catch (Throwable e) {
                Log.w("pplus", "object deserialization failed", e);
            }
            return deserializedObject;
        }
    }


    /**
     * Uses standard Java serialization, so the object graph must be Serializable. Otherwise
     * writeObject throws NotSerializableException, which is caught, logged and turned into null.
     */
    static final class ObjectStreamSerializer implements Serializer {
        @Override
        public final byte[] serialize(Object object){
            byte[] rtn = null;
            ByteArrayOutputStream bos = null;
            ObjectOutputStream oos = null;
            try {
                bos = new ByteArrayOutputStream();
                oos = new ObjectOutputStream(bos);
                oos.writeObject(object);

                // The flush pushes the stream's buffered block data into bos, and without it
                // toByteArray could return truncated bytes.
                oos.flush();
                rtn = bos.toByteArray();
            } catch (Exception e) {
                Log.w("pplus", "object serialization failed", e);
            } finally {
                // The object stream is closed before the byte stream it wraps, and this runs on
                // success and failure alike.
                Util.closeQuietly(oos);
                Util.closeQuietly(bos);
            }

            return rtn;
        }

        @Override
        public final <T> T deserialize(byte[] bytes, Class<T> clazz){
            Object object = null;
            ObjectInputStream ois = null;
            ByteArrayInputStream bais = null;
            try {
                // Null bytes make the ByteArrayInputStream constructor throw a
                // NullPointerException, which the catch turns into a null result.
                bais = new ByteArrayInputStream(bytes);
                ois = new ObjectInputStream(bais);
                object = ois.readObject();
            } catch (Exception e) {
                Log.w("pplus", "object deserialization failed", e);
            } finally {
                Util.closeQuietly(ois);
                Util.closeQuietly(bais);
            }
            // The cast is unchecked and clazz is never consulted, so an object of another type
            // passes through here and fails only when the caller assigns it.
            return (T)object;
        }
    }
}

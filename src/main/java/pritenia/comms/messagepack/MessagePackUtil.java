package pritenia.comms.messagepack;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.KeyDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.msgpack.jackson.dataformat.MessagePackFactory;
import org.msgpack.jackson.dataformat.MessagePackSerializerFactory;

import pritenia.core.L;

public class MessagePackUtil {
    private static final String TAG = MessagePackUtil.class.getSimpleName();
    private static final int M2M_KEY_BYTE_SIZE = 1;

    /**
     * Returns null when serialization fails, so callers must check before using the bytes. A new
     * msgpack mapper is built on every call.
     */
    public static byte[] encode(Map<Integer, Object> payload) {
        final ObjectMapper mapper = new ObjectMapper(new MessagePackFactory());
        mapper.setSerializerFactory(new MessagePackSerializerFactory());

        byte[] result = null;
        try {
            result = mapper.writeValueAsBytes(payload);
        } catch (JsonProcessingException e) {
            L.e(TAG, "Failed to encode message");
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns null when the bytes cannot be read as a map, so callers must check for null.
     */
    public static Map<Integer, Object> decode(byte[] bytes) {
        final ObjectMapper mapper = new ObjectMapper(new MessagePackFactory());
        mapper.setSerializerFactory(new MessagePackSerializerFactory());

        SimpleModule integerKeyModule = new SimpleModule();
        // Jackson passes map keys to a key deserializer as text, so each key is parsed back into
        // an Integer here.
        integerKeyModule.addKeyDeserializer(Integer.class, new KeyDeserializer() {
            @Override
            public Object deserializeKey(String key, DeserializationContext ctxt) {
                return Integer.valueOf(key);
            }
        });

        mapper.registerModule(integerKeyModule);

        Map<Integer, Object> result = null;
        try {
            result = mapper.readValue(bytes, new TypeReference<Map<Integer, Object>>() {});
        } catch (IOException e) {
            L.e(TAG, "Failed to decode message");
            e.printStackTrace();
        }

        return result;
    }

    /**
     * count number of bytes required to represent a
     * <code>String</code> in msgpack which specifies the encoding
     * used and its byte length. The string should be UTF 8.
     */
    public static int getByteLengthForString(final String value) {
        return getByteLengthForString(value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * count number of bytes required to represent a
     * <code>String</code> in msgpack which specifies the encoding
     * used and its byte length. The string should be UTF 8.
     */
    public static int getByteLengthForString(final byte[] value) {
        final int byteLength = value.length;
        // An empty string is a specific code in msg pack
        if (byteLength == 0) {
            return 1 + 1;
        }

        // Example: 3 bytes gives 3+1+1 = 5, 100 bytes gives 100+2+1 = 103, and 300 bytes gives
        // 300+3+1 = 304.
        return byteLength +
               ((byteLength < 32) ? 1 : (byteLength < 256) ? 2 : 3) // specify byte length of string representation
               + 1; // specify type of string (encoding)
    }

    /**
     * Returns the longest leading part of value whose UTF-8 form fits in maxBytes. An empty value,
     * or a maxBytes below 1, gives an empty string. Example: "héllo" with maxBytes 5 gives "héll"
     * (1+2+1+1 bytes).
     */
    public static String extractRemainingTextByBytes(final String value, int maxBytes) {
        final StringBuilder msgTextBuilder = new StringBuilder();

        final char[] msgArray = value.toCharArray();
        // Each candidate is re-encoded in full, so the cost grows with the square of the length.
        for (int i = 0; i < msgArray.length; i++) {
            final int cs = msgArray[i];
            if (cs >= 0xD800 && cs <= 0xDBFF) { // UTF-16 high surrogate
                // Now ensure the total byte size of the message would not exceed the
                // max allowed
                final String textWithSurrogatePair = msgTextBuilder
                        .toString() + (char) cs + msgArray[i + 1];
                // The pair is measured together because a lone surrogate does not encode to the
                // pair's 4 bytes. The high half is appended only when the low half will also fit,
                // so the result never ends mid-pair.
                if (textWithSurrogatePair.getBytes(StandardCharsets.UTF_8).length
                    > maxBytes) { // Stop if the message with the surrogate pair would exceed maxBytes
                    break;
                }
                msgTextBuilder.append((char) cs);
            } else {
                final String textWithChar = msgTextBuilder.toString() + (char) cs;
                if (textWithChar.getBytes(StandardCharsets.UTF_8).length > maxBytes) {
                    break;
                }
                msgTextBuilder.append((char) cs);
            }
        }

        return msgTextBuilder.toString();
    }


}

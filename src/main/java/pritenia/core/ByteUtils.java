package pritenia.core;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Contains methods for byte array and string conversion.
 */
public class ByteUtils
{
    /**
     * Indexed by a nibble value 0 to 15, giving its uppercase hex digit.
     */
    private final static char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Every int, short and long conversion here uses little-endian order, so 1 as an int is 01 00
     * 00 00.
     */
    private final static ByteOrder BYTE_ORDER = ByteOrder.LITTLE_ENDIAN;

    /**
     * Converts the received byte array into a formatted hex string.
     * @param bytes The bytes to format into a string.
     * @return The formatted hex byte string.
     */
    public static String bytesToHexString(byte[] bytes)
    {
        // Three chars per byte: two hex digits and a space, so the result keeps a trailing space;
        // {0x1A, 0xFF} gives "1A FF ".
        char[] hexChars = new char[bytes.length * 3];
        for ( int j = 0; j < bytes.length; j++ )
        {
            // Masking keeps v in 0 to 255; a sign-extended negative byte would shift to an index
            // outside the table.
            int v = bytes[j] & 0xFF;
            hexChars[j * 3] = hexArray[v >>> 4];
            hexChars[j * 3 + 1] = hexArray[v & 0x0F];
            hexChars[j * 3 + 2] = 0x20;
        }
        return new String( hexChars );
    }

    /**
     * Converts the received binary-coded decimal byte array into a phone number string.
     * @param bytes The bytes to decode.
     * @return The phone number with a leading plus sign and the padding removed, or null if no bytes were received.
     */
    public static String bcdToPhoneNumber(byte[] bytes)
    {
        if ( bytes != null)
        {
            // Each nibble is one decimal digit, two per byte, high nibble first.
            char[] hexChars = new char[bytes.length * 2];
            for (int j = 0; j < bytes.length; j++)
            {
                int v = bytes[j] & 0xFF;
                hexChars[j * 2] = hexArray[v >>> 4];
                hexChars[j * 2 + 1] = hexArray[v & 0x0F];
            }
            // Every F nibble is treated as padding and dropped, so {0x12, 0x3F} gives "+123".
            return "+" + new String(hexChars).replace("F", "");
        }

        return null;
    }

    /**
     * Converts the received string into a byte array with the plus sign removed.
     * @param phoneNumber The string to convert.
     * @return The converted byte array.
     */
    public static byte[] phoneNumberToBCD(String phoneNumber)
    {
        // Null or empty input gives an empty array, never null.
        if ( phoneNumber == null || phoneNumber.equals("") || phoneNumber.length() <= 0 )
        {
            return new byte[0];
        }
        else
        {
            // Only "+" is removed before packing; "+123" gives {0x12, 0x3F}, which
            // bcdToPhoneNumber turns back into "+123".
            return hexStringToByteArray(phoneNumber.replace("+", ""));
        }
    }

    /**
     * Converts the received hex string into a byte array.
     * @param hexString The string to convert.
     * @return The converted byte array.
     */
    public static byte[] hexStringToByteArray(String hexString)
    {
        // Convert binary value of each character into byte (two characters per one byte).
        int len = hexString.length();
        // Odd lengths round up, so 3 characters give 2 bytes.
        byte[] data = new byte[(int) Math.ceil(len/2.0)];
        for (int i=0; i < len; i+=2)
        {
            // A missing last digit is padded with F, so "ABC" gives {0xAB, 0xCF}.
            data[i/2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                    + (Character.digit(( i+1 >= len ? 'F' : hexString.charAt(i+1)), 16)));
        }

        return data;
    }

    /**
     * Concatenates the received byte arrays into one byte array.
     * @param arrays The arrays to combine.
     * @return The combined byte array.
     */
    public static byte[] concatByteArrays(byte[]... arrays)
    {
        // Determine the length of the result array.
        int totalLength = 0;
        for (int i = 0; i < arrays.length; i++)
        {
            // Null arrays are skipped and add no bytes; with no arguments the result is an empty
            // array.
            if ( arrays[i] == null )
                continue;
            totalLength += arrays[i].length;
        }

        // Create the result array and copy source arrays into it.
        byte[] result = new byte[totalLength];
        int currentIndex = 0;
        for (int i = 0; i < arrays.length; i++)
        {
            if ( arrays[i] == null )
                continue;
            System.arraycopy(arrays[i], 0, result, currentIndex, arrays[i].length);
            currentIndex += arrays[i].length;
        }

        return result;
    }

    /**
     * Extracts an integer number from the received byte array.
     * @param b The array to extract from starting from index 0.
     * @return The extracted integer.
     */
    public static int byteArrayToInt(byte[] b)
    {
        // Reads from index 0; b needs at least 4 bytes or getInt throws BufferUnderflowException.
        // {1, 0, 0, 0} gives 1.
        ByteBuffer byteBuffer = ByteBuffer.wrap(b);
        byteBuffer.order(BYTE_ORDER);
        return byteBuffer.getInt();
    }

    /**
     * Extracts an short number from the received byte array.
     * @param b The array to extract from starting from index 0.
     * @return The extracted short.
     */
    public static short byteArrayToShort(byte[] b)
    {
        // b needs at least 2 bytes; {1, 0} gives 1.
        ByteBuffer byteBuffer = ByteBuffer.wrap(b);
        byteBuffer.order(BYTE_ORDER);
        return byteBuffer.getShort();
    }

    /**
     * Converts the received integer into a byte array with the given size.
     * @param value The integer value to convert.
     * @param size The size of the array to create.
     * @return A byte array with the integer starting at index 0.
     */
    public static byte[] intToByteArray(int value, int size)
    {
        // size must be at least 4 or putInt throws BufferOverflowException; extra bytes stay zero,
        // so (1, 6) gives 01 00 00 00 00 00.
        ByteBuffer buffer = ByteBuffer.allocate(size);
        buffer.order(BYTE_ORDER);
        buffer.putInt(value);
        return buffer.array();
    }

    /**
     * Creates a zero padded byte array with the received size.
     * @param size The size that the array should have.
     * @return The byte array that was created.
     */
    public static byte[] zeroPadByteArray(int size)
    {
        // New Java arrays are already zero-filled, so no explicit fill is needed.
        return new byte[size];
    }

    /**
     * Converts the received long into a byte array with the given size.
     * @param value The long value to convert.
     * @param size The size of the array to create.
     * @return A byte array with the long starting at index 0.
     */
    public static byte[] longToByteArray(long value, int size)
    {
        // size must be at least 8 or putLong throws BufferOverflowException; extra bytes stay
        // zero.
        ByteBuffer buffer = ByteBuffer.allocate(size);
        buffer.order(BYTE_ORDER);
        buffer.putLong(value);
        return buffer.array();
    }

}

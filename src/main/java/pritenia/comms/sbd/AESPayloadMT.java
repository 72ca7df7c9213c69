/*
 * Holds an encrypted body, its initialization vector and a pass/fail code. The values are filled
 * from a decoded field map by fromMap, or set directly through the constructor and setters.
 */
package pritenia.comms.sbd;

import java.util.Map;

import pritenia.comms.messagepack.M2MField;

public class AESPayloadMT
{
    private static final String TAG = "AESPayloadMT";

    private byte[] encryptedPayload;
    private byte[] aesIV;
    private int passFailCode;

    public AESPayloadMT()
    {
    }

    public AESPayloadMT(byte[] encryptedPayload, byte[] aesIV, int passFailCode)
    {
        this.encryptedPayload = encryptedPayload;
        this.aesIV = aesIV;
        this.passFailCode = passFailCode;
    }

    public byte[] getEncryptedPayload()
    {
        return encryptedPayload;
    }

    public void setEncryptedPayload(byte[] encryptedPayload)
    {
        this.encryptedPayload = encryptedPayload;
    }

    public byte[] getAesIV()
    {
        return aesIV;
    }

    public void setAesIV(byte[] aesIV)
    {
        this.aesIV = aesIV;
    }

    public int getPassFailCode()
    {
        return passFailCode;
    }

    public void setPassFailCode(int passFailCode)
    {
        this.passFailCode = passFailCode;
    }

    /**
     * Copies three entries without checking the message type, so any map is accepted. A missing
     * body or vector leaves that field null, since casting null succeeds. The code entry must be a
     * present Integer, or the unboxing cast throws.
     */
    public void fromMap(Map<Integer, Object> map)
    {
        encryptedPayload = (byte[]) map.get(M2MField.AES128BODY);
        aesIV = (byte[]) map.get(M2MField.AES128INITIALVECTOR);
        passFailCode = (int) map.get(M2MField.SUCCESS_OR_FAIL);
    }
}

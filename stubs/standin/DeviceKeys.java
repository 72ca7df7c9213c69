// Stand-in: the key the satellite messenger devices share with their backend. The device and the
// backend stand-ins (standin.device, standin.backend) both use it to seal the link-authentication
// data that the app carries between them over REST.
package standin;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class DeviceKeys {
    private DeviceKeys() {}

    public static byte[] encrypt(byte[] iv, byte[] plain) {
        return run(Cipher.ENCRYPT_MODE, iv, plain);
    }

    public static byte[] decrypt(byte[] iv, byte[] cipherText) {
        return run(Cipher.DECRYPT_MODE, iv, cipherText);
    }

    private static byte[] run(int mode, byte[] iv, byte[] data) {
        try {
            byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256")
                    .digest("stand-in device fleet".getBytes(StandardCharsets.UTF_8)), 16);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }
}

// Stand-in for com.ruoyi.common.utils.sm.SM4Util, which no package registry serves: only the
// members the project calls, handing on to BouncyCastle's SM4 (CBC, PKCS7 padding). The 16-byte
// key and iv are the UTF-8 bytes of the given strings, cut to 16 or padded with zero bytes.
package com.ruoyi.common.utils.sm;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.util.encoders.Hex;

public class SM4Util {

    /**
     * @return 十六进制密文
     */
    public static String encrypt(String key, String iv, String text) {
        return Hex.toHexString(process(true, key, iv, text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * @param text 十六进制密文
     */
    public static String decrypt(String key, String iv, String text) {
        return new String(process(false, key, iv, Hex.decode(text)), StandardCharsets.UTF_8);
    }

    private static byte[] process(boolean encrypt, String key, String iv, byte[] in) {
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new SM4Engine()), new PKCS7Padding());
        cipher.init(encrypt, new ParametersWithIV(new KeyParameter(to16Bytes(key)), to16Bytes(iv)));
        byte[] out = new byte[cipher.getOutputSize(in.length)];
        int len = cipher.processBytes(in, 0, in.length, out, 0);
        try {
            len += cipher.doFinal(out, len);
        } catch (InvalidCipherTextException e) {
            throw new IllegalArgumentException(e);
        }
        return Arrays.copyOf(out, len);
    }

    private static byte[] to16Bytes(String s) {
        return Arrays.copyOf(s.getBytes(StandardCharsets.UTF_8), 16);
    }
}

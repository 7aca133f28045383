// Stand-in for com.ruoyi.common.utils.sm.SM2Util, which no package registry serves: only the
// members the project calls, handing on to BouncyCastle's SM2Engine (curve sm2p256v1, C1C3C2).
package com.ruoyi.common.utils.sm;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.util.encoders.Hex;

/**
 * Encrypts UTF-8 text to hex ciphertext under a hex-encoded public point, drawing fresh
 * SecureRandom randomness on each call, and decrypts hex ciphertext with a private key read as a
 * base-16 number; a failed cipher step surfaces as IllegalArgumentException.
 */
public class SM2Util {
    private static final X9ECParameters CURVE = GMNamedCurves.getByName("sm2p256v1");
    private static final ECDomainParameters DOMAIN = new ECDomainParameters(CURVE.getCurve(), CURVE.getG(), CURVE.getN(), CURVE.getH());

    /**
     * @param pubKey 十六进制公钥（04开头的未压缩点）
     * @return 十六进制密文
     */
    public static String encrypt(String pubKey, String text) {
        ECPublicKeyParameters key = new ECPublicKeyParameters(CURVE.getCurve().decodePoint(Hex.decode(pubKey)), DOMAIN);
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(true, new ParametersWithRandom(key, new SecureRandom()));
        byte[] in = text.getBytes(StandardCharsets.UTF_8);
        try {
            return Hex.toHexString(engine.processBlock(in, 0, in.length));
        } catch (InvalidCipherTextException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * @param priKey 十六进制私钥；不是十六进制时抛出NumberFormatException
     * @param text 十六进制密文
     */
    public static String decrypt(String priKey, String text) {
        ECPrivateKeyParameters key = new ECPrivateKeyParameters(new BigInteger(priKey, 16), DOMAIN);
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(false, key);
        byte[] in = Hex.decode(text);
        try {
            return new String(engine.processBlock(in, 0, in.length), StandardCharsets.UTF_8);
        } catch (InvalidCipherTextException e) {
            throw new IllegalArgumentException(e);
        }
    }
}

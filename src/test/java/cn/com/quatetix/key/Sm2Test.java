/*
 * JUnit tests of SM2 on the key, checked against BouncyCastle's SM2Signer. Before each test the
 * user logs in and a fresh pair is made outside the key. Keys travel as raw bytes: the public key
 * as 64-byte X||Y and the private key as 32-byte d. To sign, data is first hashed with
 * HashInit_ID, which folds the public key and ID into SM3, and the resulting digest e is what
 * EccSign, ExtEccSign and the verify calls take.
 */
package cn.com.quatetix.key;

import static org.junit.Assert.*;

import cn.com.quatetix.key.exception.SDKeyException;

import java.security.SecureRandom;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;
import org.junit.Before;
import org.junit.Test;

/** SM2 keys, signatures, encryption and DER forms, checked against BouncyCastle's own SM2. */
public class Sm2Test {

    /**
     * The sm2p256v1 curve parameters that BouncyCastle needs to make, decode and check points.
     */
    private static final ECDomainParameters SM2 = new ECDomainParameters(GMNamedCurves.getByName("sm2p256v1"));
    private static final int USE = SWJAPI.AT_SIGNATURE;
    private static final byte[] DATA = "message to sign".getBytes(), ID = "1234567812345678".getBytes();
    private SWJAPI key;
    // a key pair made outside the key: public key X||Y, private key d
    private AsymmetricCipherKeyPair outside;
    private byte[] pub, d;

    @Before
    public void setUp() throws Exception {
        key = SWJAPI.getInstance();
        key.login(SWJAPI.PIN_TYPE_USER, "12345678");
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(SM2, new SecureRandom()));
        outside = generator.generateKeyPair();
        // getEncoded(false) gives 04||X||Y, 65 bytes; taking bytes 1 to 64 drops the 04 tag.
        pub = Arrays.copyOfRange(((ECPublicKeyParameters) outside.getPublic()).getQ().getEncoded(false), 1, 65);
        // d is left-padded to exactly 32 bytes, since a small d would otherwise give fewer bytes.
        d = BigIntegers.asUnsignedByteArray(32, ((ECPrivateKeyParameters) outside.getPrivate()).getD());
    }

    /**
     * Builds SM2's e for a public key through a key hash context, started with the key and ID, fed
     * the data, then finished. HashFinal ends the context, so each call opens a new one.
     */
    private byte[] e(byte[] publicKey, byte[] data) throws SDKeyException {
        int ctx = key.HashInit_ID(SWJAPI.ALG_SM3, publicKey, ID);
        key.HashUpdate(ctx, data);
        return key.HashFinal(ctx);
    }

    /**
     * BouncyCastle's signer with plain r||s encoding and the same ID, already fed DATA; forSigning
     * chooses between signing and verifying.
     */
    private static SM2Signer standard(boolean forSigning, org.bouncycastle.crypto.CipherParameters k) {
        SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
        signer.init(forSigning, new ParametersWithID(k, ID));
        signer.update(DATA, 0, DATA.length);
        return signer;
    }

    @Test
    public void hashesForSm2() throws Exception {
        // BouncyCastle signs DATA from the private key, working out its own digest. ExtEccVerify
        // accepting that signature over e, returning 0 for success, shows that e matches
        // BouncyCastle's digest.
        assertEquals(0, key.ExtEccVerify(pub, e(pub, DATA), standard(true, outside.getPrivate()).generateSignature()));
        // e includes the key and ID, so it must differ from plain SM3 of the same data.
        assertFalse(java.util.Arrays.equals(key.Hash(SWJAPI.ALG_SM3, DATA), e(pub, DATA)));
        // HashInit_ID takes SM3 only; SHA-1 throws.
        assertThrows(SDKeyException.class, () -> key.HashInit_ID(SWJAPI.ALG_SHA1, pub, ID));
    }

    @Test
    public void makesAnSm2KeyPair() throws Exception {
        assertEquals(0, key.GenEccKeyPair("sm2", USE));
        byte[] xy = key.GetEccPublicKey("sm2", USE);
        assertEquals(64, xy.length);
        // Putting 04 in front makes the uncompressed point encoding; isValid checks that the point
        // lies on the curve.
        assertTrue(SM2.getCurve().decodePoint(Arrays.prepend(xy, (byte) 4)).isValid());
        assertTrue(key.getKeysList().contains("sm2,2"));
        key.logout();
        assertThrows(SDKeyException.class, () -> key.GenEccKeyPair("sm2", USE));
    }

    @Test
    public void signsAndVerifiesWithTheContainersKey() throws Exception {
        key.GenEccKeyPair("sign", USE);
        byte[] xy = key.GetEccPublicKey("sign", USE), e = e(xy, DATA), sign = key.EccSign("sign", USE, e);
        assertEquals(0, key.EccVerify("sign", USE, e, sign));
        // Any nonzero result means the signature does not fit the digest of the other data.
        assertNotEquals(0, key.EccVerify("sign", USE, e(xy, "other".getBytes()), sign));
        ECPublicKeyParameters k = new ECPublicKeyParameters(SM2.getCurve().decodePoint(Arrays.prepend(xy, (byte) 4)), SM2);
        // BouncyCastle verifying the key's signature over DATA shows the key signs in the same
        // plain r||s form and computes the same e.
        assertTrue(standard(false, k).verifySignature(sign));
    }

    @Test
    public void encryptsAndDecryptsWithTheContainersKey() throws Exception {
        key.GenEccKeyPair("enc", USE);
        byte[] cipher = key.EccEncrypt("enc", USE, DATA);
        assertArrayEquals(DATA, key.EccDecrypt("enc", USE, cipher));
        // Flipping one bit of the last byte must make decryption throw rather than return altered
        // text.
        cipher[cipher.length - 1] ^= 1;
        assertThrows(SDKeyException.class, () -> key.EccDecrypt("enc", USE, cipher));
        // The SM2 pair exists only under AT_SIGNATURE, so the AT_KEYEXCHANGE use throws.
        assertThrows(SDKeyException.class, () -> key.EccEncrypt("enc", SWJAPI.AT_KEYEXCHANGE, DATA));
    }

    @Test
    public void worksWithOutsideKeys() throws Exception {
        // The Ext calls take raw d and X||Y instead of a container.
        byte[] e = e(pub, DATA), sign = key.ExtEccSign(d, e);
        assertEquals(0, key.ExtEccVerify(pub, e, sign));
        // Flipping a bit in the first byte alters r, so the check must fail.
        sign[0] ^= 1;
        assertNotEquals(0, key.ExtEccVerify(pub, e, sign));
        assertArrayEquals(DATA, key.ExtEccDecrypt(d, key.ExtEccEncrypt(pub, DATA)));
    }

    @Test
    public void convertsDerForms() throws Exception {
        byte[] cipher = key.ExtEccEncrypt(pub, DATA), sign = key.ExtEccSign(d, e(pub, DATA));
        // The cipher's DER form must be a sequence of four items.
        byte[] der = SWJAPI.InternaltoDER(SWJAPI.DER_SM2_CRIPHER, cipher);
        assertEquals(4, ASN1Sequence.getInstance(der).size());
        assertArrayEquals(cipher, SWJAPI.DERtoInternal(SWJAPI.DER_SM2_CRIPHER, der));

        der = SWJAPI.InternaltoDER(SWJAPI.DER_SM2_SIGNATURE, sign);
        // The signature's DER form must be a sequence of r and s.
        assertEquals(2, ASN1Sequence.getInstance(der).size());
        assertArrayEquals(sign, SWJAPI.DERtoInternal(SWJAPI.DER_SM2_SIGNATURE, der));

        der = SWJAPI.InternaltoDER(SWJAPI.DER_SM2_PUBKEY_X962, pub);
        SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(der);
        // The public key's DER form must be a SubjectPublicKeyInfo naming id-ecPublicKey on
        // sm2p256v1 and holding 04||X||Y.
        assertEquals(new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, GMObjectIdentifiers.sm2p256v1), info.getAlgorithm());
        assertArrayEquals(Arrays.prepend(pub, (byte) 4), info.getPublicKeyData().getOctets());
        assertArrayEquals(pub, SWJAPI.DERtoInternal(SWJAPI.DER_SM2_PUBKEY_X962, der));

        // DATA is no DER signature, so the conversion throws.
        assertThrows(SDKeyException.class, () -> SWJAPI.DERtoInternal(SWJAPI.DER_SM2_SIGNATURE, DATA));
        // 4 is none of the structure types, so the conversion throws.
        assertThrows(SDKeyException.class, () -> SWJAPI.InternaltoDER(4, pub));
    }
}

/*
 * JUnit tests of the key's symmetric ciphers and hashes, comparing each result with the JDK or
 * with known digests. One-call DES, 3DES and AES run in ECB and CBC with PKCS#5 padding. The same
 * AES also runs through init, update and final contexts fed in odd-sized pieces, and MD2, MD5,
 * SHA-1 and SM3 run in one call and in parts. Arrays indexed by alg - 1 rely on the ALG_ constants
 * counting up from 1.
 */
package cn.com.quatetix.key;

import static org.junit.Assert.*;

import cn.com.quatetix.key.exception.SDKeyException;

import java.math.BigInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.Arrays;
import org.junit.Test;

/** Symmetric ciphers and hashes on the key. */
public class SymmetricAndHashTest {

    /**
     * 40 bytes is five DES blocks but two and a half AES blocks, so PKCS#5 adds a full 8-byte
     * block for DES and 8 bytes for AES, giving 48 either way.
     */
    private static final byte[] DATA = "forty bytes of plain text for the cipher".getBytes();
    /**
     * A 24-byte key and a 16-byte IV, each cut down below to what the algorithm takes.
     */
    private static final byte[] KEY = "0123456789abcdefghijklmn".getBytes(), IV = "iv-iv-iv-iv-iv-i".getBytes();
    private final SWJAPI key = SWJAPI.getInstance();

    @Test
    public void encryptsAndDecryptsInOneCall() throws Exception {
        String[] names = {"DES", "DESede", "AES"};
        // Key length and block size per algorithm: DES 8 and 8, 3DES 24 and 8, AES 16 and 16.
        int[] keyLengths = {8, 24, 16}, blocks = {8, 8, 16};
        for (int alg : new int[] {SWJAPI.ALG_DES, SWJAPI.ALG_3DES, SWJAPI.ALG_AES}) {
            byte[] k = Arrays.copyOf(KEY, keyLengths[alg - 1]), iv = Arrays.copyOf(IV, blocks[alg - 1]);
            for (int mode : new int[] {SWJAPI.ALG_MOD_ECB, SWJAPI.ALG_MOD_CBC}) {
                String name = names[alg - 1];
                Cipher jdk = Cipher.getInstance(name + (mode == SWJAPI.ALG_MOD_ECB ? "/ECB" : "/CBC") + "/PKCS5Padding");
                // An IV is passed only in CBC; ECB takes null.
                jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, name), mode == SWJAPI.ALG_MOD_CBC ? new IvParameterSpec(iv) : null);
                byte[] cipher = key.SymEncrypt(alg, mode, k, iv, DATA);
                // Matching the JDK byte for byte shows the key pads with PKCS#5.
                assertArrayEquals(jdk.doFinal(DATA), cipher);
                assertArrayEquals(DATA, key.SymDecrypt(alg, mode, k, iv, cipher));
            }
        }
        byte[] k16 = Arrays.copyOf(KEY, 16);
        // A 16-byte 3DES key is accepted too; only its round trip is checked, with null as the IV
        // in ECB.
        byte[] twoKey = key.SymEncrypt(SWJAPI.ALG_3DES, SWJAPI.ALG_MOD_ECB, k16, null, DATA);
        assertArrayEquals(DATA, key.SymDecrypt(SWJAPI.ALG_3DES, SWJAPI.ALG_MOD_ECB, k16, null, twoKey));
        for (int alg : new int[] {SWJAPI.ALG_SM1, SWJAPI.ALG_SSF33}) {
            // The test expects SM1 and SSF33 to throw here.
            assertThrows(SDKeyException.class, () -> key.SymEncrypt(alg, SWJAPI.ALG_MOD_ECB, k16, IV, DATA));
        }
        // 20 bytes is no AES key length, so this throws.
        assertThrows(SDKeyException.class, () -> key.SymEncrypt(SWJAPI.ALG_AES, SWJAPI.ALG_MOD_ECB, Arrays.copyOf(KEY, 20), IV, DATA));
        // 40 bytes is not a whole number of AES blocks, so decrypting it throws.
        assertThrows(SDKeyException.class, () -> key.SymDecrypt(SWJAPI.ALG_AES, SWJAPI.ALG_MOD_ECB, k16, IV, DATA));
    }

    // runs a context over pieces of 7 bytes, each handed on with 3 bytes more than its length
    private byte[] inParts(boolean encrypt, int padding, byte[] data) throws SDKeyException {
        byte[] k = Arrays.copyOf(KEY, 16);
        // The Init calls return long while the Update and Final calls take int, hence the cast.
        int ctx = (int) (encrypt ? key.SymEncryptInit(SWJAPI.ALG_AES, SWJAPI.ALG_MOD_CBC, padding, k, IV)
                : key.SymDecryptInit(SWJAPI.ALG_AES, SWJAPI.ALG_MOD_CBC, padding, k, IV));
        byte[] out = new byte[0];
        for (int at = 0; at < data.length; at += 7) {
            // Reading past the end pads piece with zeros to 10 bytes, and len limits the update to
            // the real bytes. For 40 bytes the starts are 0, 7, ..., 35 and the last len is 5.
            byte[] piece = Arrays.copyOfRange(data, at, at + 10);
            int len = Math.min(7, data.length - at);
            out = Arrays.concatenate(out, encrypt ? key.SymEncryptUpdate(ctx, piece, len) : key.SymDecryptUpdate(ctx, piece, len));
        }
        // Final gives the rest held back by the updates, including the padding block when
        // encrypting.
        return Arrays.concatenate(out, encrypt ? key.SymEncryptFinal(ctx) : key.SymDecryptFinal(ctx));
    }

    @Test
    public void encryptsAndDecryptsInParts() throws Exception {
        byte[] cipher = inParts(true, SWJAPI.PADDING_TYPE_PKCS5, DATA);
        // Feeding the data in pieces must give the same cipher as the one-call form.
        assertArrayEquals(key.SymEncrypt(SWJAPI.ALG_AES, SWJAPI.ALG_MOD_CBC, Arrays.copyOf(KEY, 16), IV, DATA), cipher);
        assertArrayEquals(DATA, inParts(false, SWJAPI.PADDING_TYPE_PKCS5, cipher));
        // copyOf cuts DATA to 32 bytes, exactly two AES blocks, so no padding is needed.
        byte[] blocks = Arrays.copyOf(DATA, 32);
        assertArrayEquals(blocks, inParts(false, SWJAPI.PADDING_TYPE_NONE, inParts(true, SWJAPI.PADDING_TYPE_NONE, blocks)));
        // Without padding, 40 bytes leaves a partial block, so the run throws.
        assertThrows(SDKeyException.class, () -> inParts(true, SWJAPI.PADDING_TYPE_NONE, DATA));
        // 999 names no open context, so both calls throw.
        assertThrows(SDKeyException.class, () -> key.SymEncryptUpdate(999, DATA, 16));
        assertThrows(SDKeyException.class, () -> key.SymDecryptFinal(999));
    }

    @Test
    public void hashesInOneCall() throws Exception {
        String[] abc = {"da853b0d3f88d99b30283a69e6ded6bb", "900150983cd24fb0d6963f7d28e17f72",
                "a9993e364706816aba3e25717850c26c9cd0d89d", "66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0"};
        // Loops from ALG_MD2 to ALG_SM3, so these must be the four consecutive values 1 to 4.
        for (int alg = SWJAPI.ALG_MD2; alg <= SWJAPI.ALG_SM3; alg++) {
            // The width is the expected string's length, which restores leading zeros that
            // BigInteger drops.
            assertEquals(abc[alg - 1], String.format("%0" + abc[alg - 1].length() + "x",
                    new BigInteger(1, key.Hash(alg, "abc".getBytes()))));
        }
        // 5 lies past SM3, so Hash throws.
        assertThrows(SDKeyException.class, () -> key.Hash(5, DATA));
    }

    @Test
    public void hashesInParts() throws Exception {
        int ctx = key.HashInit(SWJAPI.ALG_SHA1);
        // HashUpdate returns 0 on success.
        assertEquals(0, key.HashUpdate(ctx, Arrays.copyOf(DATA, 10)));
        key.HashUpdate(ctx, Arrays.copyOfRange(DATA, 10, DATA.length));
        assertArrayEquals(key.Hash(SWJAPI.ALG_SHA1, DATA), key.HashFinal(ctx));
        // HashFinal ends the context, so finishing it a second time throws.
        assertThrows(SDKeyException.class, () -> key.HashFinal(ctx));
    }
}

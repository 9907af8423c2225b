/*
 * Runs one session on the key and prints each result: set the package name, get the shared
 * instance, log in with the user PIN, and make an SM2 pair in container "example". It then hashes
 * the message with SM3 bound to that public key and an ID, signs and verifies that digest,
 * encrypts and decrypts the message, and finally logs out and closes the handle.
 */
import cn.com.quatetix.key.SWJAPI;

import java.math.BigInteger;

/**
 * Signs, verifies, encrypts and decrypts a message with an SM2 key pair made on the key.
 * On the stand-in: mvn -q test-compile exec:exec
 */
public class Example {

    public static void main(String[] args) throws Exception {
        SWJAPI.setPackageName("cn.com.quatetix.example");
        SWJAPI key = SWJAPI.getInstance();
        System.out.println("key open: " + key.checkValid());
        System.out.println("login: " + key.login(SWJAPI.PIN_TYPE_USER, "12345678"));

        System.out.println("SM2 key pair: " + key.GenEccKeyPair("example", SWJAPI.AT_SIGNATURE));
        byte[] publicKey = key.GetEccPublicKey("example", SWJAPI.AT_SIGNATURE);
        System.out.println("public key: " + hex(publicKey));

        byte[] message = "Hello, key".getBytes();
        int ctx = key.HashInit_ID(SWJAPI.ALG_SM3, publicKey, "1234567812345678".getBytes());
        key.HashUpdate(ctx, message);
        byte[] hash = key.HashFinal(ctx);
        System.out.println("SM3 with ID: " + hex(hash));

        byte[] signature = key.EccSign("example", SWJAPI.AT_SIGNATURE, hash);
        System.out.println("signature: " + hex(signature));
        System.out.println("verify: " + key.EccVerify("example", SWJAPI.AT_SIGNATURE, hash, signature));

        byte[] cipher = key.EccEncrypt("example", SWJAPI.AT_SIGNATURE, message);
        System.out.println("cipher: " + hex(cipher));
        System.out.println("plain: " + new String(key.EccDecrypt("example", SWJAPI.AT_SIGNATURE, cipher)));

        key.logout();
        System.out.println("closed: " + key.finalizeBjapi());
    }

    private static String hex(byte[] bytes) {
        // BigInteger drops leading zero bytes, so the width of two hex digits per byte puts them
        // back; for example {0x00, 0x0f} gives "%04x" and so "000f" rather than "f".
        return String.format("%0" + bytes.length * 2 + "x", new BigInteger(1, bytes));
    }
}

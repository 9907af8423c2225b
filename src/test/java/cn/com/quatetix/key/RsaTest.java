/*
 * JUnit tests of RSA on the key. Each test logs in with the user PIN, then works in its own
 * container under the signature use. The tests make key pairs, encrypt, sign with four digests,
 * delete keys and containers, and load a certificate or a PKCS#12 from the test.p12 resource.
 * Wherever the JDK can check a result it does: exported public keys are parsed as X.509
 * SubjectPublicKeyInfo, and signatures are verified with java.security.Signature.
 */
package cn.com.quatetix.key;

import static org.junit.Assert.*;

import cn.com.quatetix.key.exception.SDKeyException;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import org.junit.Before;
import org.junit.Test;

/** RSA keys, certificates and PKCS#12 in the key's containers. */
public class RsaTest {

    private static final int USE = SWJAPI.AT_SIGNATURE;
    private static final byte[] DATA = "data to keep".getBytes();
    private SWJAPI key;

    @Before
    public void logIn() throws Exception {
        key = SWJAPI.getInstance();
        // The return value is ignored; only a thrown SDKeyException stops the test here.
        key.login(SWJAPI.PIN_TYPE_USER, "12345678");
    }

    private KeyStore p12() throws Exception {
        // test.p12: keytool -genkeypair -storetype PKCS12 -keyalg RSA -keysize 2048 -storepass secret123 -alias test
        KeyStore store = KeyStore.getInstance("PKCS12");
        // getCertificate("test") in the tests depends on the alias and store password that the
        // resource was made with.
        store.load(getClass().getResourceAsStream("/test.p12"), "secret123".toCharArray());
        return store;
    }

    private PublicKey publicKey(String con) throws Exception {
        // exportPubRSA must return the DER SubjectPublicKeyInfo that X509EncodedKeySpec parses.
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key.exportPubRSA(con, USE)));
    }

    @Test
    public void makesAnRsaKeyPair() throws Exception {
        assertTrue(key.genRSAKey("rsa", USE, 1024));
        assertEquals(1024, ((RSAPublicKey) publicKey("rsa")).getModulus().bitLength());
        // Entries read "container,use", so "rsa,2" is this container under USE.
        assertTrue(key.getKeysList().contains("rsa,2"));
        // The pair exists only under AT_SIGNATURE, so asking for the AT_KEYEXCHANGE key throws.
        assertThrows(SDKeyException.class, () -> key.exportPubRSA("rsa", SWJAPI.AT_KEYEXCHANGE));
        key.logout();
        // Once logged out, making a key must throw.
        assertThrows(SDKeyException.class, () -> key.genRSAKey("rsa", USE, 1024));
    }

    @Test
    public void encryptsAndDecrypts() throws Exception {
        key.genRSAKey("enc", USE, 1024);
        assertArrayEquals(DATA, key.priKeyDec("enc", USE, key.pubKeyEnc("enc", USE, DATA)));
        // A 1024-bit key works on 128-byte blocks, and all zeros decrypt to no valid PKCS#1
        // padding, so this throws.
        assertThrows(SDKeyException.class, () -> key.priKeyDec("enc", USE, new byte[128]));
        key.logout();
        // After logout the same round trip that worked above must throw.
        assertThrows(SDKeyException.class, () -> key.priKeyDec("enc", USE, key.pubKeyEnc("enc", USE, DATA)));
    }

    @Test
    public void signsAndVerifies() throws Exception {
        key.genRSAKey("sign", USE, 1024);
        PublicKey pub = publicKey("sign");
        // Indexed by alg - 1, which relies on ALG_MD2, ALG_MD5 and ALG_SHA1 being 1, 2 and 3.
        String[] jdkNames = {"MD2withRSA", "MD5withRSA", "SHA1withRSA"};
        for (int alg : new int[] {SWJAPI.ALG_MD2, SWJAPI.ALG_MD5, SWJAPI.ALG_SHA1, SWJAPI.ALG_SM3}) {
            byte[] sign = key.SignedData_Sign("sign", USE, alg, DATA);
            assertTrue(key.signedData_Verify("sign", USE, alg, sign, DATA));
            assertFalse(key.signedData_Verify("sign", USE, alg, sign, "other data".getBytes()));
            // SM3 signatures are checked only by signedData_Verify.
            if (alg != SWJAPI.ALG_SM3) {
                Signature jdk = Signature.getInstance(jdkNames[alg - 1]);
                jdk.initVerify(pub);
                jdk.update(DATA);
                // The JDK accepting the signature shows it is plain PKCS#1 v1.5 with the matching
                // digest identifier.
                assertTrue(jdk.verify(sign));
            }
        }
        // 9 is no hash algorithm, so signing throws.
        assertThrows(SDKeyException.class, () -> key.SignedData_Sign("sign", USE, 9, DATA));
    }

    @Test
    public void deletesKeysAndContainers() throws Exception {
        key.genRSAKey("del", USE, 1024);
        // The certificate gives the container an entry beside the key, so deleting the key alone
        // does not empty it.
        key.importCertificate("del", USE, p12().getCertificate("test").getEncoded());
        // Deleting works once; the second call returns false and the key list no longer names the
        // container.
        assertTrue(key.delRSAKey("del", USE));
        assertFalse(key.delRSAKey("del", USE));
        assertFalse(key.getKeysList().contains("del,2"));
        // Deleting the container takes the certificate with it. A second delete then returns
        // false, and the status summary no longer names the container.
        assertTrue(key.delContainer("del"));
        assertFalse(key.getCertsList().contains("del,2"));
        assertFalse(key.delContainer("del"));
        assertFalse(key.getBJCAKeyParam(2).contains("del"));
    }

    @Test
    public void importsAndExportsCertificates() throws Exception {
        byte[] cert = p12().getCertificate("test").getEncoded();
        assertTrue(key.importCertificate("cert", USE, cert));
        // DATA is no DER certificate, so import returns false rather than throwing.
        assertFalse(key.importCertificate("cert", USE, DATA));
        assertArrayEquals(cert, key.exportCertificate("cert", USE));
        assertTrue(key.getCertsList().contains("cert,2"));
        assertThrows(SDKeyException.class, () -> key.exportCertificate("cert", SWJAPI.AT_KEYEXCHANGE));
    }

    @Test
    public void importsAPkcs12() throws Exception {
        byte[] p12 = Files.readAllBytes(Paths.get(getClass().getResource("/test.p12").toURI()));
        // A wrong password makes the import return false rather than throw.
        assertFalse(key.importP12("p12", USE, p12, "wrong".getBytes()));
        assertTrue(key.importP12("p12", USE, p12, "secret123".getBytes()));
        Certificate cert = p12().getCertificate("test");
        assertArrayEquals(cert.getEncoded(), key.exportCertificate("p12", USE));
        Signature jdk = Signature.getInstance("SHA1withRSA");
        jdk.initVerify(cert.getPublicKey());
        jdk.update(DATA);
        // The imported private key signs and the certificate's public key verifies, so both came
        // from the same entry of the PKCS#12.
        assertTrue(jdk.verify(key.SignedData_Sign("p12", USE, SWJAPI.ALG_SHA1, DATA)));
    }
}

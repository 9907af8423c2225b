/*
 * Stand-in for the security key, a device these machines lack: it plays the key in memory for the
 * life of the JVM. stubs/ce2and/ce2and.c (libce2and.so) hands each native of SWJAPI on to the method
 * of the same name here; BouncyCastle does all the cryptography. Every error is an SDKeyException.
 */

import cn.com.quatetix.key.exception.SDKeyException;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPrivateKey;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.MD2Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.RSADigestSigner;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.crypto.signers.StandardDSAEncoding;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;

public class Ce2and {

    private static final int USER = 0, ADMIN = 1, TRIES = 10;
    private static final SecureRandom random = new SecureRandom();
    private static final BouncyCastleProvider bc = new BouncyCastleProvider();
    private static final ECDomainParameters sm2 = new ECDomainParameters(GMNamedCurves.getByName("sm2p256v1"));

    private static long open, lastHandle;
    private static String packageName;
    private static final String[] INITIAL_PINS = {"12345678", "88888888"};
    private static final String[] pins = INITIAL_PINS.clone();
    private static final int[] tries = {TRIES, TRIES};
    private static final boolean[] loggedIn = new boolean[2];
    // "container,keyUse" -> what the key holds for that use
    private static final Map<String, Slot> slots = new TreeMap<>();
    private static final Map<Integer, Object> contexts = new HashMap<>();
    private static int lastContext;

    private static class Slot {
        KeyPair rsa;
        byte[] sm2Public, sm2Private, cert;
    }

    private interface Job<T> {
        T run() throws Exception;
    }

    // runs a job on the key, any failure an SDKeyException
    private static <T> T key(Job<T> job) throws SDKeyException {
        try {
            return job.run();
        } catch (SDKeyException e) {
            throw e;
        } catch (Exception e) {
            throw new SDKeyException(e.toString());
        }
    }

    private static boolean isOpen(long h) {
        return open != 0 && h == open;
    }

    private static void check(long h) throws SDKeyException {
        if (!isOpen(h)) {
            throw new SDKeyException("key handle " + h + " is not open");
        }
    }

    private static void gate(long h) throws SDKeyException {
        check(h);
        if (!loggedIn[USER]) {
            throw new SDKeyException("the user PIN is not logged in");
        }
    }

    private static String name(byte[] con, int use) {
        return new String(con) + "," + use;
    }

    private static Slot slot(byte[] con, int use, boolean create) throws SDKeyException {
        String name = name(con, use);
        if (create) {
            slots.putIfAbsent(name, new Slot());
        }
        return held(slots.get(name), "container " + name);
    }

    private static <T> T held(T what, String name) throws SDKeyException {
        if (what == null) {
            throw new SDKeyException("the key holds no " + name);
        }
        return what;
    }

    private static int pinType(int type) throws SDKeyException {
        if (type != USER && type != ADMIN) {
            throw new SDKeyException("unknown PIN type " + type);
        }
        return type;
    }

    // checks a PIN, costing a try when it is wrong or locked
    private static boolean right(int type, byte[] pin) {
        if (tries[type] > 0 && pins[type].equals(new String(pin))) {
            tries[type] = TRIES;
            return true;
        }
        tries[type] = Math.max(0, tries[type] - 1);
        return false;
    }

    private static boolean initial(int type) {
        return pins[type].equals(INITIAL_PINS[type]);
    }

    private static long setPin(int type, byte[] pin) {
        pins[type] = new String(pin);
        tries[type] = TRIES;
        return 0;
    }

    private static int newContext(Object context) {
        contexts.put(++lastContext, context);
        return lastContext;
    }

    // ---- handle, package name, PINs, key info, random

    public static long OpenCard() {
        loggedIn[USER] = loggedIn[ADMIN] = false;
        return open = ++lastHandle;
    }

    public static long SetPackageName(byte[] name) {
        if (name.length == 0) {
            return 1;
        }
        packageName = new String(name);
        return 0;
    }

    public static boolean closeCard(long h) {
        if (!isOpen(h)) {
            return false;
        }
        open = 0;
        return true;
    }

    public static int loginJNI(long h, int type, byte[] pin) throws SDKeyException {
        check(h);
        int t = pinType(type);
        if (tries[t] == 0) {
            throw new SDKeyException("the PIN is locked");
        }
        if (!right(t, pin)) {
            throw new SDKeyException("wrong PIN, " + tries[t] + " tries left");
        }
        loggedIn[t] = true;
        return initial(t) ? 1 : 0;
    }

    public static int logoutJNI(long h) throws SDKeyException {
        check(h);
        loggedIn[USER] = loggedIn[ADMIN] = false;
        return 0;
    }

    public static long changeUserPinJNI(long h, byte[] oldPin, byte[] newPin) throws SDKeyException {
        check(h);
        return right(USER, oldPin) ? setPin(USER, newPin) : 1;
    }

    public static long changeAdminPinJNI(long h, byte[] oldPin, byte[] newPin) throws SDKeyException {
        check(h);
        return right(ADMIN, oldPin) ? setPin(ADMIN, newPin) : 1;
    }

    public static long unLockUserPassJNI(long h, byte[] adminPin, byte[] userPin) throws SDKeyException {
        check(h);
        return right(ADMIN, adminPin) ? setPin(USER, userPin) : 1;
    }

    public static String getBJCAKeyParamJNI(long h, int type) throws SDKeyException {
        check(h);
        if (type == 2) {
            TreeSet<String> names = new TreeSet<>();
            for (String slot : slots.keySet()) {
                names.add(slot.substring(0, slot.lastIndexOf(',')));
            }
            return "package=" + packageName + ";containers=" + String.join(",", names)
                    + ";user=" + getBJCAKeyParamJNI(h, USER) + ";admin=" + getBJCAKeyParamJNI(h, ADMIN);
        }
        int t = pinType(type);
        return "tries=" + tries[t] + ";initial=" + initial(t);
    }

    public static byte[] getRandomJNI(long h, int len) throws SDKeyException {
        check(h);
        byte[] bytes = new byte[len];
        random.nextBytes(bytes);
        return bytes;
    }

    // ---- RSA keys, certificates, PKCS#12

    private static KeyPair rsa(byte[] con, int use) throws SDKeyException {
        return held(slot(con, use, false).rsa, "RSA key");
    }

    public static boolean genRSAKeyJNI(long h, byte[] con, int use, int bits) throws SDKeyException {
        gate(h);
        return key(() -> {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(bits, random);
            slot(con, use, true).rsa = generator.generateKeyPair();
            return true;
        });
    }

    public static byte[] exportPubRSAJNI(long h, byte[] con, int use) throws SDKeyException {
        check(h);
        return rsa(con, use).getPublic().getEncoded();
    }

    private static byte[] rsa(int mode, Key k, byte[] data) throws SDKeyException {
        return key(() -> {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(mode, k);
            return cipher.doFinal(data);
        });
    }

    public static byte[] pubKeyEncJNI(long h, byte[] con, int use, byte[] data) throws SDKeyException {
        check(h);
        return rsa(Cipher.ENCRYPT_MODE, rsa(con, use).getPublic(), data);
    }

    public static byte[] priKeyDecJNI(long h, byte[] con, int use, byte[] data) throws SDKeyException {
        gate(h);
        return rsa(Cipher.DECRYPT_MODE, rsa(con, use).getPrivate(), data);
    }

    private static RSADigestSigner signer(int alg, boolean forSigning, byte[] con, int use, byte[] data) throws SDKeyException {
        KeyPair pair = rsa(con, use);
        // SM3 has no entry among RSADigestSigner's own digest identifiers
        RSADigestSigner signer = alg == 4 ? new RSADigestSigner(digest(alg), GMObjectIdentifiers.sm3)
                : new RSADigestSigner(digest(alg));
        signer.init(forSigning, key(() -> forSigning ? PrivateKeyFactory.createKey(pair.getPrivate().getEncoded())
                : PublicKeyFactory.createKey(pair.getPublic().getEncoded())));
        signer.update(data, 0, data.length);
        return signer;
    }

    public static byte[] SignedData_SignJNI(long h, byte[] con, int use, int alg, byte[] data) throws SDKeyException {
        gate(h);
        return key(signer(alg, true, con, use, data)::generateSignature);
    }

    public static boolean signedData_VerifyJNI(long h, byte[] con, int use, int alg, byte[] sign, byte[] data) throws SDKeyException {
        check(h);
        return signer(alg, false, con, use, data).verifySignature(sign);
    }

    public static boolean delRSAKeyJNI(long h, byte[] con, int use) throws SDKeyException {
        gate(h);
        Slot slot = slots.get(name(con, use));
        if (slot == null || slot.rsa == null) {
            return false;
        }
        slot.rsa = null;
        return true;
    }

    public static boolean delContainerJNI(long h, byte[] con) throws SDKeyException {
        gate(h);
        String prefix = new String(con) + ",";
        return slots.keySet().removeIf(name -> name.startsWith(prefix));
    }

    public static boolean importCertificateJNI(long h, byte[] con, int use, byte[] cert) throws SDKeyException {
        gate(h);
        try {
            CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert));
        } catch (Exception e) {
            return false;
        }
        slot(con, use, true).cert = cert;
        return true;
    }

    public static byte[] exportCertificateJNI(long h, byte[] con, int use) throws SDKeyException {
        check(h);
        return held(slot(con, use, false).cert, "certificate");
    }

    public static boolean importP12JNI(long h, byte[] con, int use, byte[] p12, byte[] password) throws SDKeyException {
        gate(h);
        try {
            char[] secret = new String(password).toCharArray();
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(new ByteArrayInputStream(p12), secret);
            for (String alias : Collections.list(store.aliases())) {
                Key k = store.getKey(alias, secret);
                if (k instanceof RSAPrivateKey) {
                    Certificate cert = store.getCertificate(alias);
                    Slot slot = slot(con, use, true);
                    slot.rsa = new KeyPair(cert.getPublicKey(), (PrivateKey) k);
                    slot.cert = cert.getEncoded();
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    public static Vector getListJNI(long h, int type) throws SDKeyException {
        check(h);
        Vector<String> list = new Vector<>();
        slots.forEach((name, slot) -> {
            if (type == 0 ? slot.cert != null : slot.rsa != null || slot.sm2Private != null) {
                list.add(name);
            }
        });
        return list;
    }

    // ---- symmetric ciphers: contexts hold a javax.crypto.Cipher

    private static Cipher cipher(int op, int alg, int mode, int padding, byte[] k, byte[] iv) throws Exception {
        if (alg < 1 || alg > 3) {
            throw new SDKeyException("algorithm " + alg + " not supported");
        }
        String name = new String[] {"DES", "DESede", "AES"}[alg - 1];
        Cipher c = Cipher.getInstance(name + "/" + new String[] {"ECB", "CBC"}[mode - 1] + "/"
                + new String[] {"NoPadding", "PKCS5Padding"}[padding], bc);
        c.init(op, new SecretKeySpec(k, name), mode == 2 ? new IvParameterSpec(iv) : null);
        return c;
    }

    public static byte[] SymEncryptJNI(long h, int alg, int mode, byte[] k, byte[] iv, byte[] data) throws SDKeyException {
        check(h);
        return key(() -> cipher(Cipher.ENCRYPT_MODE, alg, mode, 1, k, iv).doFinal(data));
    }

    public static byte[] SymDecryptJNI(long h, int alg, int mode, byte[] k, byte[] iv, byte[] data) throws SDKeyException {
        check(h);
        return key(() -> cipher(Cipher.DECRYPT_MODE, alg, mode, 1, k, iv).doFinal(data));
    }

    public static long SymEncryptInitJNI(long h, int alg, int mode, int padding, byte[] k, byte[] iv) throws SDKeyException {
        check(h);
        return newContext(key(() -> cipher(Cipher.ENCRYPT_MODE, alg, mode, padding, k, iv)));
    }

    public static long SymDecryptInitJNI(long h, int alg, int mode, int padding, byte[] k, byte[] iv) throws SDKeyException {
        check(h);
        return newContext(key(() -> cipher(Cipher.DECRYPT_MODE, alg, mode, padding, k, iv)));
    }

    public static byte[] SymEncryptUpdateJNI(long h, int ctx, byte[] data, int len) throws SDKeyException {
        check(h);
        Cipher c = (Cipher) held(contexts.get(ctx), "context " + ctx);
        byte[] ready = key(() -> c.update(data, 0, len));
        return ready == null ? new byte[0] : ready;
    }

    public static byte[] SymDecryptUpdateJNI(long h, int ctx, byte[] data, int len) throws SDKeyException {
        return SymEncryptUpdateJNI(h, ctx, data, len);
    }

    public static byte[] SymEncryptFinalJNI(long h, int ctx) throws SDKeyException {
        check(h);
        return key(((Cipher) held(contexts.remove(ctx), "context " + ctx))::doFinal);
    }

    public static byte[] SymDecryptFinalJNI(long h, int ctx) throws SDKeyException {
        return SymEncryptFinalJNI(h, ctx);
    }

    // ---- hashes: contexts hold a BouncyCastle Digest

    private static Digest digest(int alg) throws SDKeyException {
        switch (alg) {
            case 1: return new MD2Digest();
            case 2: return new MD5Digest();
            case 3: return new SHA1Digest();
            case 4: return new SM3Digest();
            default: throw new SDKeyException("hash algorithm " + alg + " not supported");
        }
    }

    public static byte[] HashJNI(long h, int alg, byte[] data) throws SDKeyException {
        int ctx = HashInitJNI(h, alg);
        HashUpdateJNI(h, ctx, data);
        return HashFinalJNI(h, ctx);
    }

    public static int HashInitJNI(long h, int alg) throws SDKeyException {
        check(h);
        return newContext(digest(alg));
    }

    public static int HashInit_IDJNI(long h, int alg, byte[] pub, byte[] id) throws SDKeyException {
        check(h);
        if (alg != 4) {
            throw new SDKeyException("HashInit_ID takes SM3 alone");
        }
        byte[] z = key(() -> {
            Sm2 signer = new Sm2(null);
            signer.init(false, publicKey(pub));
            return signer.z(id);
        });
        Digest digest = new SM3Digest();
        digest.update(z, 0, z.length);
        return newContext(digest);
    }

    public static int HashUpdateJNI(long h, int ctx, byte[] data) throws SDKeyException {
        check(h);
        ((Digest) held(contexts.get(ctx), "context " + ctx)).update(data, 0, data.length);
        return 0;
    }

    public static byte[] HashFinalJNI(long h, int ctx) throws SDKeyException {
        check(h);
        Digest digest = (Digest) held(contexts.remove(ctx), "context " + ctx);
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return out;
    }

    // ---- SM2: public key X||Y, private key d, signature r||s, cipher C1C3C2

    /** BouncyCastle's SM2 signer, taking the given hash as SM2's e; it also hands out Z. */
    private static class Sm2 extends SM2Signer {
        private final byte[] e;

        Sm2(byte[] e) {
            super(PlainDSAEncoding.INSTANCE);
            this.e = e;
        }

        protected BigInteger calculateE(BigInteger n, byte[] message) {
            return new BigInteger(1, e);
        }

        byte[] z(byte[] id) {
            return getZ(id);
        }
    }

    private static ECPublicKeyParameters publicKey(byte[] pub) {
        return new ECPublicKeyParameters(sm2.getCurve().decodePoint(Arrays.prepend(pub, (byte) 4)), sm2);
    }

    private static byte[] unsigned(BigInteger value) {
        return BigIntegers.asUnsignedByteArray(32, value);
    }

    private static Slot sm2Slot(long h, byte[] con, int use) throws SDKeyException {
        check(h);
        Slot slot = slot(con, use, false);
        held(slot.sm2Private, "SM2 key");
        return slot;
    }

    public static int GenEccKeyPairJNI(long h, byte[] con, int use, int bits) throws SDKeyException {
        gate(h);
        if (bits != 256) {
            throw new SDKeyException("SM2 keys are 256 bits, not " + bits);
        }
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(sm2, random));
        AsymmetricCipherKeyPair pair = generator.generateKeyPair();
        Slot slot = slot(con, use, true);
        slot.sm2Public = Arrays.copyOfRange(((ECPublicKeyParameters) pair.getPublic()).getQ().getEncoded(false), 1, 65);
        slot.sm2Private = unsigned(((ECPrivateKeyParameters) pair.getPrivate()).getD());
        return 0;
    }

    public static byte[] GetEccPublicKeyJNI(long h, byte[] con, int use) throws SDKeyException {
        return sm2Slot(h, con, use).sm2Public;
    }

    public static byte[] EccSignJNI(long h, byte[] con, int use, byte[] hash) throws SDKeyException {
        gate(h);
        return ExtEccSignJNI(h, sm2Slot(h, con, use).sm2Private, hash);
    }

    public static int EccVerifyJNI(long h, byte[] con, int use, byte[] hash, byte[] sign) throws SDKeyException {
        return ExtEccVerifyJNI(h, sm2Slot(h, con, use).sm2Public, hash, sign);
    }

    public static byte[] EccEncryptJNI(long h, byte[] con, int use, byte[] plain) throws SDKeyException {
        return ExtEccEncryptJNI(h, sm2Slot(h, con, use).sm2Public, plain);
    }

    public static byte[] EccDecryptJNI(long h, byte[] con, int use, byte[] cipher) throws SDKeyException {
        gate(h);
        return ExtEccDecryptJNI(h, sm2Slot(h, con, use).sm2Private, cipher);
    }

    public static byte[] ExtEccSignJNI(long h, byte[] d, byte[] hash) throws SDKeyException {
        check(h);
        return key(() -> {
            Sm2 signer = new Sm2(hash);
            signer.init(true, new ParametersWithRandom(new ECPrivateKeyParameters(new BigInteger(1, d), sm2), random));
            return signer.generateSignature();
        });
    }

    public static int ExtEccVerifyJNI(long h, byte[] pub, byte[] hash, byte[] sign) throws SDKeyException {
        check(h);
        return key(() -> {
            Sm2 signer = new Sm2(hash);
            signer.init(false, publicKey(pub));
            return signer.verifySignature(sign) ? 0 : 1;
        });
    }

    private static byte[] sm2Cipher(boolean encrypt, Job<CipherParameters> k, byte[] data) throws SDKeyException {
        return key(() -> {
            SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
            engine.init(encrypt, k.run());
            return engine.processBlock(data, 0, data.length);
        });
    }

    public static byte[] ExtEccEncryptJNI(long h, byte[] pub, byte[] plain) throws SDKeyException {
        check(h);
        return sm2Cipher(true, () -> new ParametersWithRandom(publicKey(pub), random), plain);
    }

    public static byte[] ExtEccDecryptJNI(long h, byte[] d, byte[] cipher) throws SDKeyException {
        check(h);
        return sm2Cipher(false, () -> new ECPrivateKeyParameters(new BigInteger(1, d), sm2), cipher);
    }

    // ---- DER forms (1 cipher, 2 signature, 3 public key)

    public static byte[] DERtoInternalJNI(int type, byte[] der) throws SDKeyException {
        return key(() -> {
            switch (type) {
                case 1: {
                    ASN1Sequence seq = ASN1Sequence.getInstance(der);
                    return Arrays.prepend(Arrays.concatenate(
                            unsigned(ASN1Integer.getInstance(seq.getObjectAt(0)).getPositiveValue()),
                            unsigned(ASN1Integer.getInstance(seq.getObjectAt(1)).getPositiveValue()),
                            ASN1OctetString.getInstance(seq.getObjectAt(2)).getOctets(),
                            ASN1OctetString.getInstance(seq.getObjectAt(3)).getOctets()), (byte) 4);
                }
                case 2: {
                    BigInteger[] rs = StandardDSAEncoding.INSTANCE.decode(sm2.getN(), der);
                    return PlainDSAEncoding.INSTANCE.encode(sm2.getN(), rs[0], rs[1]);
                }
                case 3: {
                    byte[] q = SubjectPublicKeyInfo.getInstance(der).getPublicKeyData().getOctets();
                    return Arrays.copyOfRange(sm2.getCurve().decodePoint(q).getEncoded(false), 1, 65);
                }
                default:
                    throw new SDKeyException("unknown structure type " + type);
            }
        });
    }

    public static byte[] InternaltoDERJNI(int type, byte[] data) throws SDKeyException {
        return key(() -> {
            switch (type) {
                case 1:
                    return new DERSequence(new ASN1Encodable[] {
                            new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(data, 1, 33))),
                            new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(data, 33, 65))),
                            new DEROctetString(Arrays.copyOfRange(data, 65, 97)),
                            new DEROctetString(Arrays.copyOfRange(data, 97, data.length))}).getEncoded();
                case 2: {
                    BigInteger[] rs = PlainDSAEncoding.INSTANCE.decode(sm2.getN(), data);
                    return StandardDSAEncoding.INSTANCE.encode(sm2.getN(), rs[0], rs[1]);
                }
                case 3:
                    return new SubjectPublicKeyInfo(new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey,
                            GMObjectIdentifiers.sm2p256v1), publicKey(data).getQ().getEncoded(false)).getEncoded();
                default:
                    throw new SDKeyException("unknown structure type " + type);
            }
        });
    }
}

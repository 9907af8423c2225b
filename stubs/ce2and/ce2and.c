/*
 * Stand-in for the security key's native driver ce2and: a JNI bridge with no logic of its own.
 * Each native of cn.com.quatetix.key.SWJAPI is handed on, arguments unchanged, to the static
 * method of the same name in the Java class Ce2and (stubs/ce2and/Ce2and.java), which plays the key.
 * An exception thrown there reaches SWJAPI's caller as it is.
 */
#include <jni.h>

static jclass key;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
    jclass found = (*env)->FindClass(env, "Ce2and");
    if (found == NULL) return JNI_ERR;
    key = (*env)->NewGlobalRef(env, found);
    return JNI_VERSION_1_6;
}

#define ARGS(...) __VA_ARGS__
/* cname: the JNI symbol's tail ('_' written "_1"); jname: the method's name in Ce2and */
#define FORWARD(type, Kind, cname, jname, sig, params, ...) \
    JNIEXPORT type JNICALL Java_cn_com_quatetix_key_SWJAPI_##cname(JNIEnv *env, jobject self, params) { \
        return (*env)->CallStatic##Kind##Method(env, key, (*env)->GetStaticMethodID(env, key, jname, sig), __VA_ARGS__); \
    }
#define NATIVE(type, Kind, name, sig, params, ...) FORWARD(type, Kind, name, #name, sig, ARGS(params), __VA_ARGS__)

JNIEXPORT jlong JNICALL Java_cn_com_quatetix_key_SWJAPI_OpenCard(JNIEnv *env, jobject self) {
    return (*env)->CallStaticLongMethod(env, key, (*env)->GetStaticMethodID(env, key, "OpenCard", "()J"));
}

NATIVE(jlong, Long, SetPackageName, "([B)J", ARGS(jbyteArray name), name)
NATIVE(jboolean, Boolean, closeCard, "(J)Z", ARGS(jlong kid), kid)
NATIVE(jlong, Long, changeUserPinJNI, "(J[B[B)J", ARGS(jlong kid, jbyteArray old, jbyteArray pin), kid, old, pin)
NATIVE(jlong, Long, changeAdminPinJNI, "(J[B[B)J", ARGS(jlong kid, jbyteArray old, jbyteArray pin), kid, old, pin)
NATIVE(jint, Int, loginJNI, "(JI[B)I", ARGS(jlong kid, jint type, jbyteArray pin), kid, type, pin)
NATIVE(jint, Int, logoutJNI, "(J)I", ARGS(jlong kid), kid)
NATIVE(jlong, Long, unLockUserPassJNI, "(J[B[B)J", ARGS(jlong kid, jbyteArray pin, jbyteArray user), kid, pin, user)
NATIVE(jbyteArray, Object, getRandomJNI, "(JI)[B", ARGS(jlong kid, jint len), kid, len)
NATIVE(jstring, Object, getBJCAKeyParamJNI, "(JI)Ljava/lang/String;", ARGS(jlong kid, jint type), kid, type)

NATIVE(jbyteArray, Object, priKeyDecJNI, "(J[BI[B)[B", ARGS(jlong kid, jbyteArray con, jint use, jbyteArray in), kid, con, use, in)
NATIVE(jbyteArray, Object, pubKeyEncJNI, "(J[BI[B)[B", ARGS(jlong kid, jbyteArray con, jint use, jbyteArray in), kid, con, use, in)
FORWARD(jbyteArray, Object, SignedData_1SignJNI, "SignedData_SignJNI", "(J[BII[B)[B",
        ARGS(jlong kid, jbyteArray con, jint use, jint alg, jbyteArray in), kid, con, use, alg, in)
FORWARD(jboolean, Boolean, signedData_1VerifyJNI, "signedData_VerifyJNI", "(J[BII[B[B)Z",
        ARGS(jlong kid, jbyteArray con, jint use, jint alg, jbyteArray sign, jbyteArray in), kid, con, use, alg, sign, in)
NATIVE(jbyteArray, Object, exportCertificateJNI, "(J[BI)[B", ARGS(jlong kid, jbyteArray con, jint use), kid, con, use)
NATIVE(jbyteArray, Object, exportPubRSAJNI, "(J[BI)[B", ARGS(jlong kid, jbyteArray con, jint use), kid, con, use)
NATIVE(jobject, Object, getListJNI, "(JI)Ljava/util/Vector;", ARGS(jlong kid, jint type), kid, type)
NATIVE(jboolean, Boolean, genRSAKeyJNI, "(J[BII)Z", ARGS(jlong kid, jbyteArray con, jint use, jint bits), kid, con, use, bits)
NATIVE(jboolean, Boolean, delContainerJNI, "(J[B)Z", ARGS(jlong kid, jbyteArray con), kid, con)
NATIVE(jboolean, Boolean, delRSAKeyJNI, "(J[BI)Z", ARGS(jlong kid, jbyteArray con, jint use), kid, con, use)
NATIVE(jboolean, Boolean, importCertificateJNI, "(J[BI[B)Z", ARGS(jlong kid, jbyteArray con, jint use, jbyteArray cert), kid, con, use, cert)
NATIVE(jboolean, Boolean, importP12JNI, "(J[BI[B[B)Z",
       ARGS(jlong kid, jbyteArray con, jint use, jbyteArray p12, jbyteArray password), kid, con, use, p12, password)

NATIVE(jbyteArray, Object, SymEncryptJNI, "(JII[B[B[B)[B",
       ARGS(jlong kid, jint alg, jint mode, jbyteArray k, jbyteArray iv, jbyteArray in), kid, alg, mode, k, iv, in)
NATIVE(jbyteArray, Object, SymDecryptJNI, "(JII[B[B[B)[B",
       ARGS(jlong kid, jint alg, jint mode, jbyteArray k, jbyteArray iv, jbyteArray in), kid, alg, mode, k, iv, in)
NATIVE(jlong, Long, SymEncryptInitJNI, "(JIII[B[B)J",
       ARGS(jlong kid, jint alg, jint mode, jint pad, jbyteArray k, jbyteArray iv), kid, alg, mode, pad, k, iv)
NATIVE(jbyteArray, Object, SymEncryptUpdateJNI, "(JI[BI)[B", ARGS(jlong kid, jint ctx, jbyteArray in, jint len), kid, ctx, in, len)
NATIVE(jbyteArray, Object, SymEncryptFinalJNI, "(JI)[B", ARGS(jlong kid, jint ctx), kid, ctx)
NATIVE(jlong, Long, SymDecryptInitJNI, "(JIII[B[B)J",
       ARGS(jlong kid, jint alg, jint mode, jint pad, jbyteArray k, jbyteArray iv), kid, alg, mode, pad, k, iv)
NATIVE(jbyteArray, Object, SymDecryptUpdateJNI, "(JI[BI)[B", ARGS(jlong kid, jint ctx, jbyteArray in, jint len), kid, ctx, in, len)
NATIVE(jbyteArray, Object, SymDecryptFinalJNI, "(JI)[B", ARGS(jlong kid, jint ctx), kid, ctx)

NATIVE(jbyteArray, Object, HashJNI, "(JI[B)[B", ARGS(jlong kid, jint alg, jbyteArray in), kid, alg, in)
NATIVE(jint, Int, HashInitJNI, "(JI)I", ARGS(jlong kid, jint alg), kid, alg)
FORWARD(jint, Int, HashInit_1IDJNI, "HashInit_IDJNI", "(JI[B[B)I",
        ARGS(jlong kid, jint alg, jbyteArray pub, jbyteArray id), kid, alg, pub, id)
NATIVE(jint, Int, HashUpdateJNI, "(JI[B)I", ARGS(jlong kid, jint ctx, jbyteArray in), kid, ctx, in)
NATIVE(jbyteArray, Object, HashFinalJNI, "(JI)[B", ARGS(jlong kid, jint ctx), kid, ctx)

NATIVE(jint, Int, GenEccKeyPairJNI, "(J[BII)I", ARGS(jlong kid, jbyteArray con, jint use, jint bits), kid, con, use, bits)
NATIVE(jbyteArray, Object, GetEccPublicKeyJNI, "(J[BI)[B", ARGS(jlong kid, jbyteArray con, jint use), kid, con, use)
NATIVE(jbyteArray, Object, EccSignJNI, "(J[BI[B)[B", ARGS(jlong kid, jbyteArray con, jint use, jbyteArray hash), kid, con, use, hash)
NATIVE(jint, Int, EccVerifyJNI, "(J[BI[B[B)I",
       ARGS(jlong kid, jbyteArray con, jint use, jbyteArray hash, jbyteArray sign), kid, con, use, hash, sign)
NATIVE(jbyteArray, Object, EccEncryptJNI, "(J[BI[B)[B", ARGS(jlong kid, jbyteArray con, jint use, jbyteArray in), kid, con, use, in)
NATIVE(jbyteArray, Object, EccDecryptJNI, "(J[BI[B)[B", ARGS(jlong kid, jbyteArray con, jint use, jbyteArray in), kid, con, use, in)
NATIVE(jbyteArray, Object, ExtEccSignJNI, "(J[B[B)[B", ARGS(jlong kid, jbyteArray pri, jbyteArray hash), kid, pri, hash)
NATIVE(jint, Int, ExtEccVerifyJNI, "(J[B[B[B)I", ARGS(jlong kid, jbyteArray pub, jbyteArray hash, jbyteArray sign), kid, pub, hash, sign)
NATIVE(jbyteArray, Object, ExtEccEncryptJNI, "(J[B[B)[B", ARGS(jlong kid, jbyteArray pub, jbyteArray in), kid, pub, in)
NATIVE(jbyteArray, Object, ExtEccDecryptJNI, "(J[B[B)[B", ARGS(jlong kid, jbyteArray pri, jbyteArray in), kid, pri, in)
NATIVE(jbyteArray, Object, DERtoInternalJNI, "(I[B)[B", ARGS(jint type, jbyteArray in), type, in)
NATIVE(jbyteArray, Object, InternaltoDERJNI, "(I[B)[B", ARGS(jint type, jbyteArray in), type, in)

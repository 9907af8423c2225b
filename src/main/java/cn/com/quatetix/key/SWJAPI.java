package cn.com.quatetix.key;

import cn.com.quatetix.key.exception.SDKeyException;

import java.util.Vector;

/**
 * SWJAPI是调用SWJ适配层的api 类中只有一个私有构造函数，而且进一步限制了创建新实例的时机：同
 * 时只能有一个实例。该实例在第一次调用getInstance()时创建，并将该实例的句柄放入instance中。
 */
public class SWJAPI {

    // 第一次调用getInstance()时创建的唯一实例
    private static volatile SWJAPI instance = null;
    
    /**
     * Handle returned by OpenCard and passed to every native call. It is 0 before a successful
     * open, after finalizeBjapi succeeds, and while reconnectKey is reopening.
     */
    protected long hKey;
    /**
     * Holds only the administrator PIN, set by an admin login or a successful changeAdminPin.
     * unLockUserPass needs it and refuses to run while it is null.
     */
    protected String pin;
    protected long debugResult;
    protected String debugInfo;

    // RSA模度最大长度
    public static final int MAX_RSA_MODULUS_LEN = 1024;

    /**
     * True only after OpenCard has returned without throwing. finalizeBjapi and reconnectKey clear
     * it, and checkValid and reconnectKey test it.
     */
    private boolean openResult = false;

    // 对称密钥算法标识
    public static final int ALG_DES = 0x00000001;
    public static final int ALG_3DES = 0x00000002;
    public static final int ALG_AES = 0x00000003;
    public static final int ALG_SSF33 = 0x00000004;
    public static final int ALG_SM1 = 0x00000005;

    // 对称密钥算法模式
    public static final int ALG_MOD_ECB = 0x00000001;
    public static final int ALG_MOD_CBC = 0x00000002;

    // 对称密钥算法填充方式
    public static final int PADDING_TYPE_NONE = 0x00000000;
    public static final int PADDING_TYPE_PKCS5 = 0x00000001;

    // 杂凑算法标识
    public static final int ALG_MD2 = 0x00000001;
    public static final int ALG_MD5 = 0x00000002;
    public static final int ALG_SHA1 = 0x00000003;
    public static final int ALG_SM3 = 0x00000004;

    // 口令类型
    public static final int PIN_TYPE_USER = 0x00000000;
    public static final int PIN_TYPE_ADMIN = 0x00000001;

    // 非对称密钥类型
    public static final int AT_KEYEXCHANGE = 0x00000001;
    public static final int AT_SIGNATURE = 0x00000002;

    // SM2椭圆曲线密码算法的机密数据DER编码方式
    public static final int DER_SM2_CRIPHER = 1;
    public static final int DER_SM2_SIGNATURE = 2;
    public static final int DER_SM2_PUBKEY_X962 = 3;

    static {
        try {
            // A load failure is only printed, so the class still loads. The first native method
            // called afterwards throws UnsatisfiedLinkError instead.
            System.loadLibrary("ce2and");
        } catch (UnsatisfiedLinkError e) {
            System.out.println("-------------an error occured-------------");
            System.out.println(e.getMessage());
        }
    }

    /**
     * private SWJAPI()为私有构造函数，不允许其它类调用，因此SWJAPI类中的唯一实例，只能由本类创建。
     */
    private SWJAPI() {
        // Only Exception is caught here. If OpenCard fails this way, hKey stays 0 and openResult
        // stays false, and the instance is still created and returned. An Error such as
        // UnsatisfiedLinkError is not caught and propagates out of getInstance.
        try {
            hKey = OpenCard();
            openResult = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println("i am created..... and my keyid is " + hKey);
    }
    
    /**
     * Static, so it needs no card handle and no instance. packageName must not be null. Its bytes
     * use the platform default charset. A native result of 0 means success.
     */
    public static boolean setPackageName(String packageName) {
        long rv = SetPackageName(packageName.getBytes());
        if(rv==0){
            return true;
        }else{
            return false;
        }
    }
    private static native long SetPackageName(byte packageName[]);

    /**
     * 若以前未创建过SWJAPI实例，则为其建立该实例；若已存在SWJAPI实例，则直接返回该实例的句柄。当一个类只能由本类创建实例，
     * 并为外界提供一个全局访问点获得该唯一实例时，可将构造函数私有化，并提供这样一个function即可。
     * 
     * @return 该类的唯一实例
     */
    public static SWJAPI getInstance() {

        // Double-checked locking. It depends on instance being volatile, so that no thread sees a
        // partly built object. The lock is taken only while no instance exists.
        if (instance == null) {
            // 当多线程的时候，如果有出现谁null，的时候，进入同步块，获取SWJAPI类对象
            synchronized (SWJAPI.class) {

                // 再次检测是否已经创建实例，若未创建
                if (instance == null) {

                    // 就创建一个SWJAPI类唯一的一个实例
                    instance = new SWJAPI();
                }
            }
        } else {
            // Printed only when the instance already existed at the unlocked check. A thread that
            // finds it while inside the lock prints nothing.
            System.out
                    .println("the instance has been created,doesn't to be created once more.");
        }
        return instance;
    }

    /**
     * 打开并初始化安全控件
     * 
     * @return 安全控件句柄
     */
    private native long OpenCard();

    /**
     * 注销并关闭安全控件
     * 
     * @return 布尔型，true为SUCCESS，false为FAILURE
     * @throws SDKeyException
     */
    public boolean finalizeBjapi() throws SDKeyException {

        // On success the handle, the singleton and the open flag are all cleared, so the next
        // getInstance opens the card again. A reference kept to this object afterwards carries
        // hKey 0. On failure nothing is cleared, so the call can be retried.
        if (closeCard(this.hKey)) {
            this.hKey = 0L;

            instance = null;
            openResult = false;
            return true;
        } else {
            return false;
        }
    }

    private native boolean closeCard(long kid);

    /**
     * Probes the device with a real query, so a handle that has gone stale counts as invalid. Only
     * SDKeyException means invalid. Any other exception propagates to the caller.
     */
    public boolean checkValid() {
        if (!openResult) {
            return false;
        } else {
            try {
                // Type 2 asks for all driver parameters. Only success or failure is used here, and
                // the returned text is discarded.
                getBJCAKeyParam(2);//param_type=2	获取整个驱动所有参数信息
            } catch (SDKeyException e) {
                return false;
            }
            return true;
        }
    }

    /**
     * Reopens the card in place while keeping this singleton. The old handle is closed only if the
     * last open succeeded, and the result of closing is ignored.
     */
    public boolean reconnectKey() {

        if (openResult) {
            closeCard(this.hKey);
        }
        // State is reset before reopening. If OpenCard then throws, the object is left with hKey 0
        // and openResult false, and the method returns false.
        this.hKey = 0;
        openResult = false;

        System.out.println("close old handle.");

        try {
            this.hKey = OpenCard();
            openResult = true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        System.out.println("i am created..... and my keyid is " + hKey);

        return true;

    }

    /**
     * 用户修改口令
     * 
     * @param oldPin
     *            旧的用户PIN码
     * @param newPin
     *            新的用户PIN码
     */
    public boolean changeUserPin(String oldPin, String newPin)
            throws SDKeyException {

        // Both PINs must be non-null. They are converted with the platform default charset. Unlike
        // changeAdminPin, this method caches nothing.
        long result = changeUserPinJNI(this.hKey, oldPin.getBytes(),
                newPin.getBytes());

        if (result == 0) {
            return true;
        } else {
            return false;
        }
    }

    private native long changeUserPinJNI(long kid, byte[] oldPin, byte[] newPin);

    /**
     * 管理员修改口令
     * 
     * @param oldPin
     *            旧的管理员PIN码
     * @param newPin
     *            新的管理员PIN码
     * @throws SDKeyException
     */
    public boolean changeAdminPin(String oldPin, String newPin)
            throws SDKeyException {
        long result = changeAdminPinJNI(this.hKey, oldPin.getBytes(),
                newPin.getBytes());

        // The cached admin PIN is replaced only when the native call returns 0. unLockUserPass
        // then keeps working with the new PIN.
        if (0 == result) {
            this.pin = newPin;
            return true;
        } else {
            return false;
        }
    }

    private native long changeAdminPinJNI(long kid, byte oldPin[], byte newPin[]);

    /**
     * 用户登录
     * 
     * @param type
     *            口令类型，PIN_TYPE_USER或PIN_TYPE_ADMIN
     * @param pin
     *            PIN码
     * @return 老化标记，返回0表示用户口令正确并且正常使用；返回1表示使用初始口令登录，必须更改口令；返回2表示口令已老化，必须更改口令
     * @throws SDKeyException
     */
    public int login(int type, String pin) throws SDKeyException {

        // pin must be non-null. rv is the ageing flag described above and is returned unchanged.
        int rv = loginJNI(this.hKey, type, pin.getBytes());

        // The PIN is cached only for PIN_TYPE_ADMIN, and it is cached whatever rv is. A user login
        // leaves the cache untouched.
        if (type == PIN_TYPE_ADMIN) {
            this.pin = pin;
        }
        return rv;
    }

    private native int loginJNI(long hKey, int type, byte[] pin);

    /**
     * 用户注销
     */
    public int logout() {

        return logoutJNI(this.hKey);
    }

    private native int logoutJNI(long kid);

    /**
     * 解锁用户口令
     * 
     * @param userPin
     *            用户口令
     * @return 布尔型，true为SUCCESS，false为FAILURE
     * @throws SDKeyException
     */
    public boolean unLockUserPass(String userPin) throws SDKeyException {

        // Returns false without calling the device unless an admin PIN was cached earlier on this
        // instance, by login or by changeAdminPin.
        if (this.pin == null) {
            return false;
        }

        long result = unLockUserPassJNI(this.hKey, this.pin.getBytes(),
                userPin.getBytes());

        // Only a native result of 0 counts as success.
        return (0 == result);
    }

    private native long unLockUserPassJNI(long kid, byte[] pin, byte[] userPin);

    /**
     * 获得随机数
     * 
     * @param len
     *            所需随机数长度
     * @return 随机数
     */
    public byte[] getRandom(int len) {

        return getRandomJNI(this.hKey, len);
    }

    private native byte[] getRandomJNI(long hkey, int len);

    /**
     * 用指定ID的私钥解密
     * 
     * @param conName
     *            容器名称
     * @param keyuse
     *            密钥用途,分为加密密钥和签名密钥两种，即AT_KEYEXCHANGE和AT_SIGNATURE
     * @param dataToDec
     *            待解密数据
     * @return
     * @throws SDKeyException
     */
    public byte[] priKeyDec(String conName, int keyuse, byte[] dataToDec)
            throws SDKeyException {

        // conName is passed as bytes in the platform default charset. A null conName throws before
        // the native call. The same applies to every container-name method below.
        return priKeyDecJNI(this.hKey, conName.getBytes(), keyuse, dataToDec);
    }

    private native byte[] priKeyDecJNI(long kid, byte[] conName, int keyuse,
            byte[] dataToDec);

    /**
     * 用指定ID的公钥加密
     * 
     * @param conName
     *            容器名称
     * @param keyuse
     *            密钥用途,分为加密密钥和签名密钥两种，即AT_KEYEXCHANGE和AT_SIGNATURE
     * @param dataToEnc
     *            待加密数据
     * @return
     * @throws SDKeyException
     */
    public byte[] pubKeyEnc(String conName, int keyuse, byte[] dataToEnc)
            throws SDKeyException {

        return pubKeyEncJNI(this.hKey, conName.getBytes(), keyuse, dataToEnc);
    }

    private native byte[] pubKeyEncJNI(long kid, byte[] conName, int keyuse,
            byte[] dataToEnc);

    /**
     * 用指定ID的私钥进行数字签名
     * 
     * @param conName
     *            容器名称
     * @param keyuse
     *            密钥用途,分为加密密钥和签名密钥两种，即AT_KEYEXCHANGE和AT_SIGNATURE
     * @param hashtype
     *            算法标识,包括ALG_MD5，ALG_SHA1，ALG_MD2,ALG_SM3
     * @param dataToSign
     *            待签名数据
     * @return 签名值
     * @throws SDKeyException
     */
    public byte[] SignedData_Sign(String conName, int keyuse, int hashtype,
            byte[] dataToSign) throws SDKeyException {
        return SignedData_SignJNI(this.hKey, conName.getBytes(), keyuse,
                hashtype, dataToSign);
    }

    private native byte[] SignedData_SignJNI(long kid, byte[] conName,
            int keyuse, int hashtype, byte[] dataToSign);

    /**
     * 用指定ID的公钥验证数字签名
     * 
     * @param conName
     *            容器名称
     * @param keyuse
     *            密钥用途,分为加密密钥和签名密钥两种，即AT_KEYEXCHANGE和AT_SIGNATURE
     * @param hashtype
     *            算法标识,包括ALG_MD5，ALG_SHA1，ALG_MD2,ALG_SM3
     * @param signValue
     *            签名值
     * @param dataToVerify
     *            待验证数据
     * @return
     * @throws SDKeyException
     */
    public boolean signedData_Verify(String conName, int keyuse, int hashtype,
            byte[] signValue, byte[] dataToVerify) throws SDKeyException {
        return signedData_VerifyJNI(this.hKey, conName.getBytes(), keyuse,
                hashtype, signValue, dataToVerify);
    }

    private native boolean signedData_VerifyJNI(long kid, byte[] conName,
            int keyuse, int alg, byte[] signValue, byte[] dataToVerify);

    /**
     * 读取容器里指定ID的证书
     * 
     * @param conName
     *            容器名称
     * @param keyUse
     *            密钥用途,分为加密密钥和签名密钥两种，即AT_KEYEXCHANGE和AT_SIGNATURE
     * @return
     * @throws SDKeyException
     */
    public byte[] exportCertificate(String conName, int keyUse)
            throws SDKeyException {

        return exportCertificateJNI(this.hKey, conName.getBytes(), keyUse);
    }

    private native byte[] exportCertificateJNI(long kid, byte[] conName,
            int keyUse);

    /**
     * 读取容器里指定ID的RSA公钥
     * 
     * @param conName
     *            容器名称
     * @param keyUse
     *            密钥用途,分为加密密钥和签名密钥两种，即AT_KEYEXCHANGE和AT_SIGNATURE
     * @return
     * @throws SDKeyException
     */
    public byte[] exportPubRSA(String conName, int keyUse)
            throws SDKeyException {
        return exportPubRSAJNI(this.hKey, conName.getBytes(), keyUse);
    }

    private native byte[] exportPubRSAJNI(long kid, byte[] conName, int keyUse);

    /**
     * 获得用户证书列表或密钥列表
     * 
     * @param listType
     *            列表类型（1：密钥列表，0：证书列表）
     * @return Vector对象，其中包含密钥列表或证书列表中元素的容器名称、证书用途以及密钥用途
     */
    private native Vector getListJNI(long kid, int listType);

    /**
     * 获得用户密钥列表
     * 
     * @return Vector对象，其中包含密钥列表中元素的容器名称、证书用途以及密钥用途
     * @throws SDKeyException
     */
    public Vector getKeysList() throws SDKeyException {
        // listType 1 requests the key list. getCertsList passes 0 for the certificate list.
        return getListJNI(this.hKey, 1);
    }

    /**
     * 获得用户证书列表
     * 
     * @return Vector对象，其中包含证书列表中元素的容器名称、证书用途以及密钥用途
     * @throws SDKeyException
     */

    public Vector getCertsList() throws SDKeyException {
        return getListJNI(this.hKey, 0);
    }

    /**
     * 根据密钥长度，随机生成一对RSA公私钥匙，所生成的公私钥保存在安全控件中。
     * 
     * @param conName
     *            容器名称。
     * @param keyUse
     *            密钥用途,分为加密密钥和签名密钥两种，即AT_KEYEXCHANGE和AT_SIGNATURE
     * @param keySize
     *            密钥长度。
     * @return 布尔型，true为SUCCESS， false为FAILURE。
     * @throws SDKeyException
     */
    public boolean genRSAKey(String conName, int keyUse, int keySize)
            throws SDKeyException {

        return genRSAKeyJNI(this.hKey, conName.getBytes(), keyUse, keySize);
    }

    private native boolean genRSAKeyJNI(long kid, byte[] con_name, int key_use,
            int key_size);

    /**
     * 删除容器
     * 
     * @param conName
     *            容器名称
     * @return 布尔型，true为SUCCESS，false为FAILURE
     * @throws SDKeyException
     */
    public boolean delContainer(String conName) throws SDKeyException {

        return delContainerJNI(this.hKey, conName.getBytes());
    }

    private native boolean delContainerJNI(long kid, byte[] cn);

    /**
     * 在容器中删除RSA密钥对
     * 
     * @param conName
     *            容器名称
     * @param keyUse
     *            密钥用途,分为加密密钥和签名密钥两种，即AT_KEYEXCHANGE和AT_SIGNATURE
     * @return 布尔型，true为SUCCESS，false为FAILURE
     * @throws SDKeyException
     */
    public boolean delRSAKey(String conName, int keyUse) throws SDKeyException {
        return delRSAKeyJNI(this.hKey, conName.getBytes(), keyUse);
    }

    private native boolean delRSAKeyJNI(long kid, byte[] conName, int keyUse);

    /**
     * 导入证书
     * 
     * @param conName
     *            容器名称
     * @param keyUse
     *            密钥用途,分为加密密钥和签名密钥两种，即AT_KEYEXCHANGE和AT_SIGNATURE
     * @param cert
     *            证书数字内容
     * @return 布尔型，true为SUCCESS，false为FAILURE
     * @throws SDKeyException
     */
    public boolean importCertificate(String conName, int keyUse, byte[] cert)
            throws SDKeyException {
        return importCertificateJNI(this.hKey, conName.getBytes(), keyUse, cert);
    }

    private native boolean importCertificateJNI(long kid, byte[] conName,
            int keyUse, byte[] cert);

    /**
     * 获取安全控件信息
     * 
     * @param param_type
     *            获取信息类型：0表示得到用户口令信息；1表示得到管理员口令信息；2表示获取整个驱动所有参数信息
     * @return 信息
     */
    public String getBJCAKeyParam(int param_type) throws SDKeyException {

        return getBJCAKeyParamJNI(this.hKey, param_type);
    }

    private native String getBJCAKeyParamJNI(long keyid, int param_type);

    /**
     * 从P12证书导入密钥的接口
     * 
     * @param conName
     *            导入密钥的容器名称
     * @param keyUse
     *            密钥用途,分为加密密钥和签名密钥两种，即AT_KEYEXCHANGE和AT_SIGNATURE
     * @param p12
     *            证书内容
     * @param password
     *            此证书的口令
     * @return
     * @throws SDKeyException
     */
    public boolean importP12(String conName, int keyUse, byte[] p12,
            byte[] password) throws SDKeyException {
        return importP12JNI(this.hKey, conName.getBytes(), keyUse, p12,
                password);
    }

    private native boolean importP12JNI(long kid, byte[] conName, int keyUse,
            byte[] p12, byte[] password);

    /**
     * 实现对数据的对称加密运算
     * 
     * @param alg
     *            加密算法标识
     * @param mode
     *            算法模式
     * @param key
     *            密钥
     * @param iv
     *            初始向量
     * @param data
     *            待加密的明文
     * @return 得到的密文
     * @throws SDKeyException
     */
    public byte[] SymEncrypt(int alg, int mode, byte[] key, byte[] iv,
            byte[] data) throws SDKeyException {

        return SymEncryptJNI(this.hKey, alg, mode, key, iv, data);
    }

    private native byte[] SymEncryptJNI(long kid, int alg, int mode,
            byte[] key, byte[] iv, byte[] data);

    /**
     * 实现密文的对称解密运算，并将结果输出。其中参数可参考SymEncrypt
     * 
     * @param alg
     *            加密算法标识
     * @param mode
     *            算法模式
     * @param key
     *            密钥
     * @param iv
     *            初始向量
     * @param cipher
     *            待解密的密文
     * @return 得到的明文
     * @throws SDKeyException
     */
    public byte[] SymDecrypt(int alg, int mode, byte[] key, byte[] iv,
            byte[] cipher) throws SDKeyException {

        return SymDecryptJNI(this.hKey, alg, mode, key, iv, cipher);
    }

    private native byte[] SymDecryptJNI(long kid, int alg, int mode,
            byte[] key, byte[] iv, byte[] cipher);

    /**
     * 实现对数据对称加密的初始化
     * 
     * @param alg
     *            加密算法标识
     * @param mode
     *            算法模式
     * @param padding
     *            填充方式
     * @param key
     *            密钥
     * @param iv
     *            初始向量
     * @return 得到的句柄
     * @throws SDKeyException
     */
    public long SymEncryptInit(int alg, int mode, int padding, byte[] key,
            byte[] iv) throws SDKeyException {

        // The handle returned here is a long. SymEncryptUpdate and SymEncryptFinal take it as an
        // int, so the caller narrows it.
        return SymEncryptInitJNI(this.hKey, alg, mode, padding, key, iv);
    }

    private native long SymEncryptInitJNI(long kid, int alg, int mode,
            int padding, byte[] key, byte[] iv);

    /**
     * 实现对数据的对称加密的更新
     * 
     * @param ctx
     *            句柄标识
     * @param plain
     *            待加密的明文
     * @param plain_len
     *            明文长度
     * @return 得到的密文
     * @throws SDKeyException
     */
    public byte[] SymEncryptUpdate(int ctx, byte[] plain, int plain_len)
            throws SDKeyException {

        // ctx must come from SymEncryptInit on the current hKey. After reconnectKey or
        // finalizeBjapi, the handle it depends on has changed.
        return SymEncryptUpdateJNI(this.hKey, ctx, plain, plain_len);
    }

    private native byte[] SymEncryptUpdateJNI(long kid, int ctx, byte[] plain,
            int plain_len);

    /**
     * 实现数据对称加密的结束
     * 
     * @param ctx
     *            句柄
     * @return 最后的到的密文
     * @throws SDKeyException
     */
    public byte[] SymEncryptFinal(int ctx) throws SDKeyException {

        return SymEncryptFinalJNI(this.hKey, ctx);
    }

    private native byte[] SymEncryptFinalJNI(long kid, int ctx);

    /**
     * 实现数据的对称解密的初始化运算
     * 
     * @param alg
     *            加密算法标识
     * @param mode
     *            算法模式
     * @param padding
     *            填充方式
     * @param key
     *            密钥
     * @param iv
     *            初始向量
     * @return 得到的句柄
     * @throws SDKeyException
     */
    public long SymDecryptInit(int alg, int mode, int padding, byte[] key,
            byte[] iv) throws SDKeyException {

        // The handle returned here is a long. SymDecryptUpdate and SymDecryptFinal take it as an
        // int, so the caller narrows it.
        return SymDecryptInitJNI(this.hKey, alg, mode, padding, key, iv);
    }

    private native long SymDecryptInitJNI(long kid, int alg, int mode,
            int padding, byte[] key, byte[] iv);

    /**
     * 实现密文的对称解密运算的更新
     * 
     * @param ctx
     *            句柄标识
     * @param cipher
     *            待解密的密文
     * @param cipher_len
     *            密文长度
     * @return 得到的明文
     * @throws SDKeyException
     */
    public byte[] SymDecryptUpdate(int ctx, byte[] cipher, int cipher_len)
            throws SDKeyException {

        return SymDecryptUpdateJNI(this.hKey, ctx, cipher, cipher_len);
    }

    private native byte[] SymDecryptUpdateJNI(long kid, int ctx,
            byte[] cipher, int cipher_len);

    /**
     * 实现密文对称解密运算的结束
     * 
     * @param ctx
     *            句柄
     * @return 得到最后的明文
     * @throws SDKeyException
     */
    public byte[] SymDecryptFinal(int ctx) throws SDKeyException {

        return SymDecryptFinalJNI(this.hKey, ctx);
    }

    private native byte[] SymDecryptFinalJNI(long kid, int ctx);

    /**
     * 使用指定容器的ECC密钥对杂凑值进行签名
     * 
     * @param conName
     *            容器名称
     * @param keyuse
     *            密钥用途，有AT_KEYEXCHANGE和AT_SIGNATURE两种值
     * @param hash
     *            杂凑值
     * @return
     * @throws SDKeyException
     */
    public byte[] EccSign(String conName, int keyuse, byte[] hash)
            throws SDKeyException {

        return EccSignJNI(this.hKey, conName.getBytes(), keyuse, hash);
    }

    private native byte[] EccSignJNI(long kid, byte[] conName, int keyuse,
            byte[] hash);

    /**
     * 实现对ECC签名结果的验证
     * 
     * @param conName
     *            容器名称
     * @param keyuse
     *            密钥用途
     * @param hash
     *            杂凑值
     * @param sign
     *            签名结果
     * @return 验证结果
     * @throws SDKeyException
     */
    public int EccVerify(String conName, int keyuse, byte[] hash, byte[] sign)
            throws SDKeyException {

        return EccVerifyJNI(this.hKey, conName.getBytes(), keyuse, hash, sign);
    }

    private native int EccVerifyJNI(long kid, byte[] conName, int keyuse,
            byte[] hash, byte[] sign);

    /**
     * 实现对ECC数据的加密运算
     * 
     * @param conName
     *            容器名称
     * @param keyuse
     *            密钥用途
     * @param plain
     *            待加密的明文
     * @return 得到的密文
     * @throws SDKeyException
     */
    public byte[] EccEncrypt(String conName, int keyuse, byte[] plain)
            throws SDKeyException {
        return EccEncryptJNI(this.hKey, conName.getBytes(), keyuse, plain);
    }

    private native byte[] EccEncryptJNI(long kid, byte[] conName, int keyuse,
            byte[] plain);

    /**
     * 用ECC密钥对密文进行解密，并将结果输出
     * 
     * @param conName
     *            容器名称
     * @param keyuse
     *            密钥用途
     * @param cipher
     *            待解密的密文
     * @return 得到的明文
     * @throws SDKeyException
     */
    public byte[] EccDecrypt(String conName, int keyuse, byte[] cipher)
            throws SDKeyException {

        return EccDecryptJNI(this.hKey, conName.getBytes(), keyuse, cipher);
    }

    private native byte[] EccDecryptJNI(long kid, byte[] conName, int keyuse,
            byte[] cipher);

    /**
     * 使用外部提供的ECC私钥对杂凑值进行签名
     * 
     * @param prikey
     *            外部提供的私钥
     * @param hash
     *            杂凑值
     * @return 签名结果
     * @throws SDKeyException
     */
    public byte[] ExtEccSign(byte[] prikey, byte[] hash) throws SDKeyException {

        return ExtEccSignJNI(this.hKey, prikey, hash);
    }

    private native byte[] ExtEccSignJNI(long kid, byte[] prikey, byte[] hash);

    /**
     * 实现对ExtEccSign签名结果的验证
     * 
     * @param pubkey
     *            外部提供的公钥
     * @param hash
     *            杂凑值
     * @param sign
     *            签名值
     * @return 验证结果
     * @throws SDKeyException
     */
    public int ExtEccVerify(byte[] pubkey, byte[] hash, byte[] sign)
            throws SDKeyException {

        return ExtEccVerifyJNI(this.hKey, pubkey, hash, sign);
    }

    private native int ExtEccVerifyJNI(long kid, byte[] pubkey, byte[] hash,
            byte[] sign);

    /**
     * 使用外部提供的ECC公钥对数据进行加密运算
     * 
     * @param pubkey
     *            外部提供的公钥
     * @param plain
     *            待加密的明文
     * @return 得到的密文
     * @throws SDKeyException
     */
    public byte[] ExtEccEncrypt(byte[] pubkey, byte[] plain)
            throws SDKeyException {

        return ExtEccEncryptJNI(this.hKey, pubkey, plain);
    }

    private native byte[] ExtEccEncryptJNI(long kid, byte[] pubkey, byte[] plain);

    /**
     * 用外部提供的ECC私钥对密文进行解密，并将结果输出
     * 
     * @param prikey
     *            外部提供的私钥
     * @param cipher
     *            待解密的密文
     * @return 得到的明文
     * @throws SDKeyException
     */
    public byte[] ExtEccDecrypt(byte[] prikey, byte[] cipher)
            throws SDKeyException {

        return ExtEccDecryptJNI(this.hKey, prikey, cipher);
    }

    private native byte[] ExtEccDecryptJNI(long kid, byte[] prikey, byte[] cipher);

    /**
     * 生成256位ECC密钥对并保存在容器中
     * 
     * @param conName
     *            容器名称
     * @param keyuse
     *            密钥类型
     * @return 0表示生成密钥对成功
     * @throws SDKeyException
     */
    public int GenEccKeyPair(String conName, int keyuse) throws SDKeyException {

        // The key size is fixed at 256. No other size can be requested through this method.
        return GenEccKeyPairJNI(this.hKey, conName.getBytes(), keyuse, 256);
    }

    private native int GenEccKeyPairJNI(long kid, byte[] conName, int keyuse,
            int keysize);

    /**
     * 导出容器中的ECC公钥
     * 
     * @param conName
     *            容器名称
     * @param keyuse
     *            密钥类型
     * @return ECC公钥
     * @throws SDKeyException
     */
    public byte[] GetEccPublicKey(String conName, int keyuse)
            throws SDKeyException {

        return GetEccPublicKeyJNI(this.hKey, conName.getBytes(), keyuse);
    }

    private native byte[] GetEccPublicKeyJNI(long kid, byte[] conName,
            int keyuse);

    /**
     * 实现杂凑运算
     * 
     * @param algid
     *            算法标识
     * @param in_data
     *            待杂凑的数据
     * @return 杂凑结果
     * @throws SDKeyException
     */
    public byte[] Hash(int algid, byte[] in_data) throws SDKeyException {

        return HashJNI(this.hKey, algid, in_data);
    }

    private native byte[] HashJNI(long kid, int algid, byte[] in_data);

    /**
     * 实现对数据的杂凑运算的初始化
     * 
     * @param algid
     *            算法标识
     * @return 句柄
     * @throws SDKeyException
     */
    public int HashInit(int algid) throws SDKeyException {

        // The int returned is the context handle for HashUpdate and HashFinal.
        return HashInitJNI(this.hKey, algid);
    }

    private native int HashInitJNI(long kid, int algid);

    /**
     * 实现对数据的杂凑运算的初始化
     * 
     * @param algid
     *            算法标识
     * @param pubKey
     *            公钥
     * @param ID
     *            ID值
     * @return 句柄
     * @throws SDKeyException
     */
    public int HashInit_ID(int algid, byte[] pubKey, byte[] ID)
            throws SDKeyException {

        // The same as HashInit, but the context also takes pubKey and ID. The result goes to
        // HashUpdate and HashFinal in the same way.
        return HashInit_IDJNI(this.hKey, algid, pubKey, ID);
    }

    private native int HashInit_IDJNI(long kid, int algid, byte[] pubkey,
            byte[] ID);

    /**
     * 实现对数据的杂凑运算的更新
     * 
     * @param ctx
     *            句柄
     * @param in_data
     *            待杂凑的数据
     * @return 0表示操作成功
     * @throws SDKeyException
     */
    public int HashUpdate(int ctx, byte[] in_data) throws SDKeyException {

        // A result of 0 means success. Any other value is returned as-is and is not thrown.
        return HashUpdateJNI(this.hKey, ctx, in_data);
    }

    private native int HashUpdateJNI(long kid, int ctx, byte[] in_data);

    /**
     * 实现对数据的杂凑运算的结束
     * 
     * @param ctx
     *            句柄
     * @return 杂凑结果
     * @throws SDKeyException
     */
    public byte[] HashFinal(int ctx) throws SDKeyException {

        return HashFinalJNI(this.hKey, ctx);
    }

    private native byte[] HashFinalJNI(long kid, int ctx);

    /**
     * 将基于SM2算法的机密数据的DER编码(包括MessageEncryptedECC 、PemECCSignature)
     * 转化为椭圆曲线相关结构体
     * 
     * @param struct_type
     *            机密数据结构的类型
     * @param inData
     *            待转换的DER编码数据
     * @return 转换后的数据信息
     * @throws SDKeyException
     */
    public static byte[] DERtoInternal(int struct_type, byte[] inData)
            throws SDKeyException {

        // Static and independent of hKey. It needs only the loaded native library, not an opened
        // card. struct_type takes one of the DER_SM2_* constants.
        return DERtoInternalJNI(struct_type, inData);
    }

    private static native byte[] DERtoInternalJNI(int struct_type, byte[] inData);

    /**
     * 将椭圆曲线相关结构体转化为机密数据 (逆转化)
     * 
     * @param struct_type
     *            机密数据结构的类型
     * @param inData
     *            待转换的椭圆曲线相关结构体
     * @return DER编码的机密数据信息
     * @throws SDKeyException
     */
    public static byte[] InternaltoDER(int struct_type, byte[] inData)
            throws SDKeyException {

        // Static and independent of hKey. This is the reverse of DERtoInternal, with the same
        // DER_SM2_* structure types.
        return InternaltoDERJNI(struct_type, inData);
    }

    private static native byte[] InternaltoDERJNI(int struct_type, byte[] inData);

    /**
     * Reports whether the last OpenCard succeeded. It does not check that the device is still
     * reachable. Use checkValid for that.
     */
    public boolean getOpenResult() {
        return openResult;
    }

}

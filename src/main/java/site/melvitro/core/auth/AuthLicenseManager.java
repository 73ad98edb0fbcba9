/*
 * Turns an AuthLicense into JSON and encrypts it with an RSA private key into Base64 text, and
 * reverses that by decrypting with the matching public key and parsing the JSON back. Each call
 * builds a fresh Hutool RSA holding only the key it needs.
 */
package site.melvitro.core.auth;

import cn.hutool.crypto.asymmetric.KeyType;
import cn.hutool.crypto.asymmetric.RSA;
import cn.hutool.json.JSONUtil;

/**
 * 授权信息生成与解析
 */
public class AuthLicenseManager {
    /**
     * Rebuilds an RSA from the Base64 forms of a freshly generated pair.
     */
    public static RSA generateRsaKeyPair() {
        // 生成密钥对
        RSA rsa = new RSA();
        // 获取私钥
        String privateKey = rsa.getPrivateKeyBase64();
        // 获取公钥
        String publicKey = rsa.getPublicKeyBase64();
        return new RSA(privateKey, publicKey);
    }

    /**
     * 使用私钥加密
     */
    public static String generateLicense(AuthLicense authLicense, String privateKey) {
        String objString = JSONUtil.toJsonStr(authLicense);
        return encrypt(objString, privateKey);
    }

    /**
     * 使用公钥解密，解析为对象
     */
    public static AuthLicense parseLicense(String license, String publicKey) {
        // The public key must belong to the pair whose private key encrypted the license.
        String objString = decrypt(license, publicKey);
        return JSONUtil.toBean(objString, AuthLicense.class);
    }

    /**
     * 使用私钥加密
     */
    public static String encrypt(String objString, String privateKey) {
        RSA rsa = new RSA(privateKey, null);
        // 私钥加密
        return rsa.encryptBase64(objString, KeyType.PrivateKey);
    }

    /**
     * 使用公钥解密
     */
    public static String decrypt(String encrypted, String publicKey) {
        RSA rsa = new RSA(null, publicKey);
        // 公钥解密
        return rsa.decryptStr(encrypted, KeyType.PublicKey);
    }
}

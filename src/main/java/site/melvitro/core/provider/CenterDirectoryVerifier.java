/*
 * Checks a center directory against trusted Ed25519 root keys and returns it unchanged when it
 * passes; any failure is an IllegalArgumentException.
 *
 * Signed bytes (the canonical form): the UTF-8 bytes of the directory written as compact JSON
 * (no whitespace) with the keys of every object sorted, taking the record fields contractVersion,
 * revision, generatedAt, entries (each entry with all its fields, null values written as null,
 * status as its wire value, capabilities in their given order) and signature with only keyId and
 * algorithm, i.e. the directory without the signature value.
 * Keys and signature values are base64url without padding; a public key is the X.509
 * SubjectPublicKeyInfo encoding of an Ed25519 key.
 */
package site.melvitro.core.provider;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;

/**
 * 中心目录验签。
 */
public class CenterDirectoryVerifier {

    private static final JsonMapper CANONICAL_MAPPER = JsonMapper.builder()
            .enable(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS)
            .build();

    private final Map<String, PublicKey> trustedKeys;

    public CenterDirectoryVerifier(Map<String, PublicKey> trustedKeys) {
        this.trustedKeys = trustedKeys == null ? Map.of() : Map.copyOf(trustedKeys);
    }

    public static PublicKey decodePublicKey(String value) {
        try {
            byte[] encoded = Base64.getUrlDecoder().decode(value);
            return KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(encoded));
        } catch (RuntimeException | GeneralSecurityException error) {
            throw new IllegalArgumentException("目录根公钥不是合法的 Ed25519 公钥", error);
        }
    }

    public CenterDirectory verify(CenterDirectory directory) {
        if (directory == null) {
            throw new IllegalArgumentException("中心目录为空");
        }
        if (!"center-directory-v1".equals(directory.contractVersion())) {
            throw new IllegalArgumentException("中心目录契约版本不受支持");
        }
        CenterDirectorySignature signature = directory.signature();
        if (signature == null) {
            throw new IllegalArgumentException("中心目录缺少签名");
        }
        PublicKey key = signature.keyId() == null ? null : trustedKeys.get(signature.keyId());
        if (key == null) {
            throw new IllegalArgumentException("中心目录签名公钥不受信任");
        }
        if (!"Ed25519".equals(signature.algorithm())) {
            throw new IllegalArgumentException("中心目录签名算法不受支持");
        }
        byte[] value;
        try {
            value = Base64.getUrlDecoder().decode(signature.value() == null ? "" : signature.value());
        } catch (IllegalArgumentException error) {
            throw new IllegalArgumentException("中心目录签名值不是 base64url");
        }
        if (value.length != 64) {
            throw new IllegalArgumentException("中心目录签名值长度不正确");
        }
        if (directory.generatedAt() == null || directory.generatedAt().isBlank()) {
            throw new IllegalArgumentException("中心目录缺少生成时间");
        }
        try {
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(key);
            verifier.update(canonicalForm(directory));
            if (!verifier.verify(value)) {
                throw new IllegalArgumentException("中心目录签名校验失败");
            }
        } catch (GeneralSecurityException error) {
            throw new IllegalArgumentException("中心目录签名校验失败", error);
        }
        return directory;
    }

    @SuppressWarnings("unchecked")
    private static byte[] canonicalForm(CenterDirectory directory) {
        Map<String, Object> tree = CANONICAL_MAPPER.convertValue(directory, Map.class);
        ((Map<String, Object>) tree.get("signature")).remove("value");
        try {
            return CANONICAL_MAPPER.writeValueAsString(tree).getBytes(StandardCharsets.UTF_8);
        } catch (JsonProcessingException error) {
            throw new IllegalArgumentException("中心目录无法生成签名原文", error);
        }
    }
}

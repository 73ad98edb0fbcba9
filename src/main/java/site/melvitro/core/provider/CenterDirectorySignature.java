package site.melvitro.core.provider;

/**
 * 目录签名：签名公钥 keyId、算法与签名值。
 */
public record CenterDirectorySignature(String keyId, String algorithm, String value) {
}

/*
 * Maps directory status strings to enum constants for Jackson. wireValue is what gets written out,
 * and fromWireValue parses incoming values.
 */
package site.melvitro.core.provider;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * 目录条目准入状态，以小写线上值序列化；解析时忽略大小写与首尾空白。
 */
public enum CenterDirectoryStatus {

    APPROVED("approved"),
    PENDING("pending"),
    SUSPENDED("suspended");

    private final String wireValue;

    CenterDirectoryStatus(String wireValue) {
        this.wireValue = wireValue;
    }

    @JsonValue
    public String wireValue() {
        return wireValue;
    }

    @JsonCreator
    public static CenterDirectoryStatus fromWireValue(String value) {
        if (value != null) {
            for (CenterDirectoryStatus status : values()) {
                // Trims and ignores case, so " Approved " yields APPROVED.
                if (status.wireValue.equalsIgnoreCase(value.trim())) {
                    return status;
                }
            }
        }
        // Reached for null or any unmatched value such as "revoked", which makes deserialization
        // fail.
        throw new IllegalArgumentException("未知的目录条目状态: " + value);
    }
}

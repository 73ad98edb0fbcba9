/*
 * One directory listing of a provider candidate, with raw string URLs and a review status;
 * capabilities are copied or defaulted to empty.
 */
package site.melvitro.core.provider;

import java.util.List;

/**
 * 中心目录条目。
 */
public record CenterDirectoryEntry(
        String providerId,
        String issuer,
        String displayName,
        String apiBaseUrl,
        String webBaseUrl,
        List<String> capabilities,
        CenterDirectoryStatus status,
        String approvedAt) {

    public CenterDirectoryEntry {
        capabilities = capabilities == null ? List.of() : List.copyOf(capabilities);
    }
}

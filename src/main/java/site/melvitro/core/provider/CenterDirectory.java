/*
 * Directory payload carrying a contract version, revision, generation time, entries and signature.
 */
package site.melvitro.core.provider;

import java.util.List;

/**
 * 中心目录。
 */
public record CenterDirectory(
        String contractVersion,
        long revision,
        String generatedAt,
        List<CenterDirectoryEntry> entries,
        CenterDirectorySignature signature) {

    /**
     * Null entries become an empty list; otherwise an unmodifiable copy is kept.
     */
    public CenterDirectory {
        entries = entries == null ? List.of() : List.copyOf(entries);
    }
}

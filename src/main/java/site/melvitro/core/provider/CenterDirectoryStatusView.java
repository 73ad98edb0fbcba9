/*
 * Packages the status of the remote center directory for display. It combines whether the feature
 * is on, the last snapshot that passed signature checking, and the outcome of the latest sync in
 * this process. The factory of() merges a snapshot and a SyncResult, either of which may be null,
 * into one immutable record. The two shorter constructors set the missing count fields to null and
 * the rejected-entry list to empty.
 */
package site.melvitro.core.provider;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;
import java.util.List;

/**
 * The revision, source and syncedAt fields come from the stored snapshot, while the last* fields
 * come from in-process sync memory, so the two revisions can differ.
 */
public record CenterDirectoryStatusView(
        @Schema(description = "远程中心目录是否开启")
        boolean enabled,
        @Schema(description = "是否已存在验签成功的目录快照")
        boolean snapshotAvailable,
        @Schema(description = "最近一次验签成功快照的修订号", nullable = true)
        Long revision,
        @Schema(description = "最近一次验签成功快照的来源：directory；seed 仅用于读取历史兼容快照", nullable = true)
        String source,
        @Schema(description = "最近一次验签成功快照的同步时间", nullable = true)
        Instant syncedAt,
        @Schema(description = "进程内最近一次同步结果分类", nullable = true)
        CenterDirectorySyncService.SyncOutcome lastOutcome,
        @Schema(description = "进程内最近一次同步的修订号", nullable = true)
        Long lastRevision,
        @Schema(description = "进程内最近一次同步通过严格 Manifest 核对的目录条目数", nullable = true)
        Integer lastAccepted,
        @Schema(description = "进程内最近一次同步未通过严格 Manifest 核对的目录条目数", nullable = true)
        Integer lastRejected,
        @Schema(description = "进程内最近一次同步跳过的目录条目数", nullable = true)
        Integer lastSkipped,
        @Schema(description = "进程内最近一次同步的结构化消息", nullable = true)
        String lastMessage,
        @Schema(description = "进程内最近一次同步中被拒绝的目录条目摘要，不含凭证或远端响应体")
        List<CenterDirectorySyncService.RejectedEntry> lastRejectedEntries
) {
    /**
     * Every constructor path ends here, so lastRejectedEntries is never null. List.copyOf makes an
     * unmodifiable copy and throws NullPointerException if any element is null.
     */
    public CenterDirectoryStatusView {
        lastRejectedEntries = lastRejectedEntries == null ? List.of() : List.copyOf(lastRejectedEntries);
    }

    /**
     * Leaves accepted, rejected and skipped as null, meaning unknown rather than zero, and the
     * rejected-entry list empty.
     */
    public CenterDirectoryStatusView(
            boolean enabled,
            boolean snapshotAvailable,
            Long revision,
            String source,
            Instant syncedAt,
            CenterDirectorySyncService.SyncOutcome lastOutcome,
            Long lastRevision,
            String lastMessage
    ) {
        this(enabled, snapshotAvailable, revision, source, syncedAt, lastOutcome, lastRevision,
                null, null, null, lastMessage, List.of());
    }

    /**
     * Takes the counts but no rejected-entry details, which become an empty list.
     */
    public CenterDirectoryStatusView(
            boolean enabled,
            boolean snapshotAvailable,
            Long revision,
            String source,
            Instant syncedAt,
            CenterDirectorySyncService.SyncOutcome lastOutcome,
            Long lastRevision,
            Integer lastAccepted,
            Integer lastRejected,
            Integer lastSkipped,
            String lastMessage
    ) {
        this(enabled, snapshotAvailable, revision, source, syncedAt, lastOutcome, lastRevision,
                lastAccepted, lastRejected, lastSkipped, lastMessage, List.of());
    }

    /**
     * snapshotAvailable is derived only from snapshot being non-null. For example, enabled true
     * with a null snapshot and a null last gives (true, false, every nullable field null, empty
     * list).
     */
    static CenterDirectoryStatusView of(
            boolean enabled,
            CenterDirectorySnapshot snapshot,
            CenterDirectorySyncService.SyncResult last
    ) {
        if (snapshot == null) {
            return new CenterDirectoryStatusView(enabled, false, null, null, null,
                    last == null ? null : last.outcome(),
                    last == null ? null : last.revision(),
                    last == null ? null : last.accepted(),
                    last == null ? null : last.rejected(),
                    last == null ? null : last.skipped(),
                    last == null ? null : last.message(),
                    last == null ? List.of() : last.rejectedEntries());
        }
        return new CenterDirectoryStatusView(enabled, true,
                snapshot.getRevision(), snapshot.getSource(), snapshot.getSyncedAt(),
                last == null ? null : last.outcome(),
                last == null ? null : last.revision(),
                last == null ? null : last.accepted(),
                last == null ? null : last.rejected(),
                last == null ? null : last.skipped(),
                last == null ? null : last.message(),
                last == null ? List.of() : last.rejectedEntries());
    }
}

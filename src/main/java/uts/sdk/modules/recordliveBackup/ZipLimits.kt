/*
 * Limits for unpacking an archive: archive bytes, entry count, bytes per entry and extracted
 * bytes.
 */
package uts.sdk.modules.recordliveBackup

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class ZipLimits (
    @JsonNotNull var maxArchiveBytes: Number,
    @JsonNotNull var maxEntryCount: Number,
    @JsonNotNull var maxEntryBytes: Number,
    @JsonNotNull var maxExtractedBytes: Number
) : UTSObject()

/*
 * Describes one zip entry by path and compressed and uncompressed byte counts, with directory and
 * encrypted flags that both default to false.
 */
package uts.sdk.modules.recordliveBackup

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class ZipEntryInfo (
    @JsonNotNull var path: String,
    @JsonNotNull var compressedBytes: Number,
    @JsonNotNull var uncompressedBytes: Number,
    @JsonNotNull var directory: Boolean = false,
    @JsonNotNull var encrypted: Boolean = false
) : UTSObject()

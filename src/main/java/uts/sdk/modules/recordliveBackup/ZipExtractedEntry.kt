/*
 * Records one extracted entry by its path, byte size and SHA-256 text.
 */
package uts.sdk.modules.recordliveBackup

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class ZipExtractedEntry (
    @JsonNotNull var path: String,
    @JsonNotNull var byteSize: Number,
    @JsonNotNull var sha256: String
) : UTSObject()

/*
 * An entry a zip is expected to hold, given by path, byte size and SHA-256 text.
 */
package uts.sdk.modules.recordliveBackup

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class ZipExpectedEntry (
    @JsonNotNull var path: String,
    @JsonNotNull var byteSize: Number,
    @JsonNotNull var sha256: String
) : UTSObject()

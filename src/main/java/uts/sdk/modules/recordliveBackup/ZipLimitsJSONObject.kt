/*
 * UTSJSONObject form of the same four limits, declared lateinit, so each must be set before it is
 * read.
 */
package uts.sdk.modules.recordliveBackup

import io.dcloud.uts.UTSJSONObject

open class ZipLimitsJSONObject : UTSJSONObject() {
    lateinit var maxArchiveBytes: Number
    lateinit var maxEntryCount: Number
    lateinit var maxEntryBytes: Number
    lateinit var maxExtractedBytes: Number
}

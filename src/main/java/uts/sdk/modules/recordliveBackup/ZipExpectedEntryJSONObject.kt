/*
 * UTSJSONObject form of an expected entry; each lateinit field throws if it is read before being
 * set.
 */
package uts.sdk.modules.recordliveBackup

import io.dcloud.uts.UTSJSONObject

open class ZipExpectedEntryJSONObject : UTSJSONObject() {
    lateinit var path: String
    lateinit var byteSize: Number
    lateinit var sha256: String
}

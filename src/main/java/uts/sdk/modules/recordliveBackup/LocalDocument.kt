/*
 * Identifies a local document by URI and display name, with a byte size that may be null.
 */
package uts.sdk.modules.recordliveBackup

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class LocalDocument (
    @JsonNotNull var uri: String,
    @JsonNotNull var displayName: String,
    var byteSize: Number? = null
) : UTSObject()

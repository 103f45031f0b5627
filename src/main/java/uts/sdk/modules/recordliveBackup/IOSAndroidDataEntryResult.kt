/*
 * Holds a data entry's JSON text, its list of embedded media files and an embedded encoded byte
 * count.
 */
package uts.sdk.modules.recordliveBackup

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class IOSAndroidDataEntryResult (
    @JsonNotNull var dataJson: String,
    @JsonNotNull var embeddedMedia: UTSArray<IOSAndroidEmbeddedMediaFile>,
    @JsonNotNull var embeddedEncodedBytes: Number
) : UTSObject()

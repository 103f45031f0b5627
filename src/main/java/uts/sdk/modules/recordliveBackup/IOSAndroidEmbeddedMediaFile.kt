/*
 * Describes one embedded media file by performance index, kind, path and encoded byte count.
 */
package uts.sdk.modules.recordliveBackup

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class IOSAndroidEmbeddedMediaFile (
    @JsonNotNull var performanceIndex: Number,
    @JsonNotNull var kind: String,
    @JsonNotNull var path: String,
    @JsonNotNull var encodedBytes: Number
) : UTSObject()

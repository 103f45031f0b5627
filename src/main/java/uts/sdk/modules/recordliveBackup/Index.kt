/*
 * Bridges calls from the UTS side to Android document pickers and to the RecordLiveBackup and
 * LiveExportCrypto routines for files, ZIP archives, hashes and decryption. Each picker function
 * builds an ACTION_CREATE_DOCUMENT or ACTION_OPEN_DOCUMENT intent and registers one result
 * listener per request-code slot before launching. The result is a LocalDocument built from the
 * returned URI's display name and size. Each work function runs its blocking call on a new thread
 * and posts success or fail back to the main looper through dispatchToMain, parsing JSON results
 * into typed values where the signature asks for them. The ByJs functions turn UTSCallback objects
 * into plain Kotlin function values and forward to the matching function value.
 */
package uts.sdk.modules.recordliveBackup

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import java.io.File
import unnamed.LiveExportCrypto
import unnamed.RecordLiveBackup

/**
 * Request code for create-document picks; it owns the createActivityCallback slot. The slot
 * helpers treat any other code as the open slot.
 */
val CREATE_REQUEST_CODE: Int = 24631
/**
 * Request code shared by the backup, spreadsheet and order open pickers, so all three compete for
 * one listener slot.
 */
val OPEN_REQUEST_CODE: Int = 24632

/**
 * Listener registered for CREATE_REQUEST_CODE, kept so it can later be handed to
 * offAppActivityResult; null when no create request is pending.
 */
var createActivityCallback: ((Int, Int, Intent?) -> Unit)? = null
/**
 * Listener for the open slot; launching another open picker replaces it, so the next result with
 * the open code goes to the newest request's callbacks.
 */
var openActivityCallback: ((Int, Int, Intent?) -> Unit)? = null

/**
 * Handler bound to the main looper when the file is loaded; dispatchToMain posts through it so
 * success and fail callbacks from worker threads run on the main thread.
 */
val mainHandler = Handler(Looper.getMainLooper())

/**
 * Unregisters and forgets the listener held in the slot for this request code; with an empty slot
 * it only resets the field to null, so repeated calls change nothing further.
 */
fun clearActivityCallback(requestCode: Int) {
  // Every code other than CREATE_REQUEST_CODE selects the open slot, including codes that match
  // neither constant.
  val callback = if (requestCode == CREATE_REQUEST_CODE) {
    createActivityCallback
  } else {
    openActivityCallback
  }
  if (callback != null) {
    UTSAndroid.offAppActivityResult(callback)
  }
  if (requestCode == CREATE_REQUEST_CODE) {
    createActivityCallback = null
  } else {
    openActivityCallback = null
  }
}

/**
 * Keeps at most one listener per slot: the previous one is removed first, so after this call
 * exactly one listener for the slot is registered with UTSAndroid.
 */
fun assignActivityCallback(requestCode: Int, callback: (Int, Int, Intent?) -> Unit) {
  // Without this step a replaced listener would stay registered and would still receive activity
  // results.
  clearActivityCallback(requestCode)
  if (requestCode == CREATE_REQUEST_CODE) {
    createActivityCallback = callback
  } else {
    openActivityCallback = callback
  }
  // launchDocumentIntent calls this before starting the picker, so a result cannot arrive before a
  // listener exists.
  UTSAndroid.onAppActivityResult(callback)
}

/**
 * Builds a LocalDocument from a content URI by querying its OpenableColumns; only the first row of
 * the cursor is read.
 */
fun documentFrom(uri: Uri): LocalDocument {
  // The !! throws when no activity is current; when this runs inside the result listener, that
  // exception is caught there and reported through fail.
  val cursor = UTSAndroid.uniActivity!!.contentResolver.query(uri, null, null, null, null)
  // Fallback name used when the query returns no cursor, an empty cursor, or no DISPLAY_NAME
  // column.
  var name = "RecordLive.backup.zip"
  // Stays null when the provider reports no size; a reported SIZE of 2048 becomes 2048.0, because
  // the UTS side takes a Double.
  var size: Double? = null
  if (cursor != null) {
    try {
      if (cursor.moveToFirst()) {
        val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
        if (nameIndex >= 0) {
          name = cursor.getString(nameIndex)
        }
        // A negative index means the column is absent, and the isNull check covers providers that
        // leave the size empty.
        if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
          size = cursor.getLong(sizeIndex).toDouble()
        }
      }
    } finally {
      // Runs even when a column read throws, so the cursor is closed on every path that opened it.
      cursor.close()
    }
  }
  // The id is the URI's string form, which is the form copyUriToSandbox, copySandboxToUri and
  // readOrderDocument take as their uri argument.
  return LocalDocument(uri.toString(), name, size)
}

/**
 * Starts a picker and reports at most one of success, cancel or fail for it. None of them fires if
 * the slot's listener is replaced or cleared first.
 */
fun launchDocumentIntent(
  intent: Intent,
  requestCode: Int,
  success: (LocalDocument) -> Unit,
  cancel: () -> Unit,
  fail: (String) -> Unit
) {
  val activity = UTSAndroid.uniActivity
  // Checked before any listener is registered, so failing here leaves both slots untouched.
  if (activity == null) {
    fail("当前 Android 页面不可用")
    return
  }
  // The listener receives every activity result the app gets, hence the request-code filter below.
  val callback: (Int, Int, Intent?) -> Unit = onResult@{ resultRequestCode: Int, resultCode: Int, resultIntent: Intent? ->
    if (resultRequestCode != requestCode) {
      return@onResult
    }
    // Cleared before any callback runs, so the listener fires only once, and a callback that opens
    // a new picker registers into an empty slot.
    clearActivityCallback(requestCode)
    // Backing out of the picker gives a result other than RESULT_OK and ends in cancel rather than
    // fail; an OK result without a data URI is handled the same way.
    if (resultCode != Activity.RESULT_OK || resultIntent == null || resultIntent.data == null) {
      cancel()
      return@onResult
    }
    // An exception from documentFrom, or one thrown by success itself, is routed to fail, with a
    // fixed fallback text when the Throwable carries no message.
    try {
      success(documentFrom(resultIntent.data!!))
    } catch (error: Throwable) {
      fail(error.message ?: "无法读取所选文档")
    }
  }
  assignActivityCallback(requestCode, callback)
  // If the intent cannot be started, for example because no activity handles it, the listener
  // registered just before is removed so it does not linger.
  try {
    activity.startActivityForResult(intent, requestCode)
  } catch (error: Throwable) {
    clearActivityCallback(requestCode)
    fail(error.message ?: "无法打开 Android 文件选择器")
  }
}

/**
 * Always posts rather than running inline, so even a call made on the main thread runs the
 * callback on a later loop turn.
 */
fun dispatchToMain(callback: () -> Unit) {
  mainHandler.post { callback() }
}

/**
 * Runs work on a new thread for each call, with no pool, and then reports on the main thread; used
 * by the operations whose success carries no value.
 */
fun asyncUnit(work: () -> Unit, success: () -> Unit, fail: (String) -> Unit) {
  Thread {
    try {
      work()
      dispatchToMain { success() }
    } catch (error: Throwable) {
      // The message is read on the worker thread; a Throwable with a null message gets the fixed
      // fallback text.
      val message = error.message ?: "Android 本地备份操作失败"
      dispatchToMain { fail(message) }
    }
  }.start()
}

/**
 * Uses the CREATE slot, separate from the open slot, so one create request and one open request
 * can be pending together.
 */
val createLocalDocument: (String, (LocalDocument) -> Unit, () -> Unit, (String) -> Unit) -> Unit =
  { suggestedName, success, cancel, fail ->
    val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
      addCategory(Intent.CATEGORY_OPENABLE)
      // Fixed MIME type; suggestedName is passed only as the title hint through EXTRA_TITLE.
      type = "application/zip"
      putExtra(Intent.EXTRA_TITLE, suggestedName)
      // EXTRA_LOCAL_ONLY asks the picker to offer only data already present on the device.
      putExtra(Intent.EXTRA_LOCAL_ONLY, true)
    }
    launchDocumentIntent(intent, CREATE_REQUEST_CODE, success, cancel, fail)
  }

/**
 * The type filter comes from RecordLiveBackup.configureZipOpenIntent, applied to the intent before
 * launch.
 */
val openLocalBackupDocument: ((LocalDocument) -> Unit, () -> Unit, (String) -> Unit) -> Unit =
  { success, cancel, fail ->
    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
      addCategory(Intent.CATEGORY_OPENABLE)
      RecordLiveBackup.configureZipOpenIntent(this)
      putExtra(Intent.EXTRA_LOCAL_ONLY, true)
    }
    launchDocumentIntent(intent, OPEN_REQUEST_CODE, success, cancel, fail)
  }

/**
 * Same flow as openLocalBackupDocument, with the filter set by configureSpreadsheetOpenIntent and
 * the same open slot.
 */
val openLocalSpreadsheetDocument: ((LocalDocument) -> Unit, () -> Unit, (String) -> Unit) -> Unit =
  { success, cancel, fail ->
    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
      addCategory(Intent.CATEGORY_OPENABLE)
      RecordLiveBackup.configureSpreadsheetOpenIntent(this)
      putExtra(Intent.EXTRA_LOCAL_ONLY, true)
    }
    launchDocumentIntent(intent, OPEN_REQUEST_CODE, success, cancel, fail)
  }

/**
 * maxBytes goes through toLong, which truncates any fraction, so 1048576.7 becomes 1048576.
 */
val copyUriToSandbox: (String, String, Number, () -> Unit, (String) -> Unit) -> Unit =
  { uri, destinationPath, maxBytes, success, fail ->
    asyncUnit({
      // If getAppContext() returns null, the !! throws on the worker thread; asyncUnit catches
      // that and reports it through fail.
      RecordLiveBackup.copyUriToFile(UTSAndroid.getAppContext()!!, uri, destinationPath, maxBytes.toLong())
    }, success, fail)
  }

/**
 * Copies in the opposite direction to copyUriToSandbox, taking the destination as a URI string
 * such as a LocalDocument id.
 */
val copySandboxToUri: (String, String, () -> Unit, (String) -> Unit) -> Unit =
  { sourcePath, uri, success, fail ->
    asyncUnit({
      RecordLiveBackup.copyFileToUri(UTSAndroid.getAppContext()!!, sourcePath, uri)
    }, success, fail)
  }

val createZip: (String, String, () -> Unit, (String) -> Unit) -> Unit =
  { sourceDirectoryPath, destinationZipPath, success, fail ->
    asyncUnit({
      RecordLiveBackup.createZip(sourceDirectoryPath, destinationZipPath)
    }, success, fail)
  }

/**
 * limits is sent as JSON text, and the JSON text returned by inspectZip is parsed back into a
 * typed array on the worker thread.
 */
val inspectZip: (String, ZipLimits, (UTSArray<ZipEntryInfo>) -> Unit, (String) -> Unit) -> Unit =
  { zipPath, limits, success, fail ->
    Thread {
      try {
        val json = RecordLiveBackup.inspectZip(zipPath, JSON.stringify(limits))
        // If parsing yields null, the !! throws and the catch below reports fail.
        val entries = JSON.parse<UTSArray<ZipEntryInfo>>(json)!!
        dispatchToMain { success(entries) }
      } catch (error: Throwable) {
        val message = error.message ?: "ZIP 检查失败"
        dispatchToMain { fail(message) }
      }
    }.start()
  }

/**
 * The byte cap is truncated to Long before the call, and the text reaches success unchanged.
 */
val readUtf8ZipEntry: (String, String, Number, (String) -> Unit, (String) -> Unit) -> Unit =
  { zipPath, entryPath, maxBytes, success, fail ->
    Thread {
      try {
        val text = RecordLiveBackup.readUtf8ZipEntry(zipPath, entryPath, maxBytes.toLong())
        dispatchToMain { success(text) }
      } catch (error: Throwable) {
        val message = error.message ?: "ZIP 条目读取失败"
        dispatchToMain { fail(message) }
      }
    }.start()
  }

/**
 * Two caps go through toLong, one for the compressed bytes and one for the decompressed bytes.
 */
val readZlibUtf8ZipEntry: (String, String, Number, Number, (String) -> Unit, (String) -> Unit) -> Unit =
  { zipPath, entryPath, maxCompressedBytes, maxDecompressedBytes, success, fail ->
    Thread {
      try {
        val text = RecordLiveBackup.readZlibUtf8ZipEntry(zipPath, entryPath, maxCompressedBytes.toLong(), maxDecompressedBytes.toLong())
        dispatchToMain { success(text) }
      } catch (error: Throwable) {
        val message = error.message ?: "iOS 数据解压失败"
        dispatchToMain { fail(message) }
      }
    }.start()
  }

/**
 * Three caps go through toLong, and the returned JSON is parsed into IOSAndroidDataEntryResult
 * before posting.
 */
val readIOSAndroidDataEntry: (String, String, String, Number, Number, Number, (IOSAndroidDataEntryResult) -> Unit, (String) -> Unit) -> Unit =
  { zipPath, entryPath, destinationDirectoryPath, maxCompressedBytes, maxDecompressedBytes, maxMediaBytes, success, fail ->
    Thread {
      try {
        val json = RecordLiveBackup.readIOSAndroidDataEntry(
          zipPath,
          entryPath,
          destinationDirectoryPath,
          maxCompressedBytes.toLong(),
          maxDecompressedBytes.toLong(),
          maxMediaBytes.toLong()
        )
        // A null parse result throws here, which sends the flow to fail.
        val result = JSON.parse<IOSAndroidDataEntryResult>(json)!!
        dispatchToMain { success(result) }
      } catch (error: Throwable) {
        val message = error.message ?: "iOS 数据流式读取失败"
        dispatchToMain { fail(message) }
      }
    }.start()
  }

/**
 * The whole encoded string is held in memory and passed in one call; only the decoded size is
 * capped.
 */
val decodeBase64ToFile: (String, String, Number, () -> Unit, (String) -> Unit) -> Unit =
  { encoded, destinationPath, maxDecodedBytes, success, fail ->
    asyncUnit({
      RecordLiveBackup.decodeBase64ToFile(encoded, destinationPath, maxDecodedBytes.toLong())
    }, success, fail)
  }

/**
 * The expected entries and the limits are each serialized to JSON text for
 * RecordLiveBackup.extractZipEntries; success carries no value.
 */
val extractZipEntries: (String, String, UTSArray<ZipExpectedEntry>, ZipLimits, () -> Unit, (String) -> Unit) -> Unit =
  { zipPath, destinationDirectoryPath, expectedEntries, limits, success, fail ->
    asyncUnit({
      RecordLiveBackup.extractZipEntries(
        zipPath,
        destinationDirectoryPath,
        JSON.stringify(expectedEntries),
        JSON.stringify(limits)
      )
    }, success, fail)
  }

/**
 * Unlike extractZipEntries, this returns per-entry results, parsed from JSON into
 * ZipExtractedEntry values.
 */
val extractAndHashZipEntries: (String, String, UTSArray<String>, ZipLimits, (UTSArray<ZipExtractedEntry>) -> Unit, (String) -> Unit) -> Unit =
  { zipPath, destinationDirectoryPath, entryPaths, limits, success, fail ->
    Thread {
      try {
        val json = RecordLiveBackup.extractAndHashZipEntries(
          zipPath,
          destinationDirectoryPath,
          JSON.stringify(entryPaths),
          JSON.stringify(limits)
        )
        val entries = JSON.parse<UTSArray<ZipExtractedEntry>>(json)!!
        dispatchToMain { success(entries) }
      } catch (error: Throwable) {
        val message = error.message ?: "ZIP 条目解压失败"
        dispatchToMain { fail(message) }
      }
    }.start()
  }

/**
 * The digest string from RecordLiveBackup.sha256File is passed to success as returned.
 */
val sha256File: (String, (String) -> Unit, (String) -> Unit) -> Unit =
  { path, success, fail ->
    Thread {
      try {
        val digest = RecordLiveBackup.sha256File(path)
        dispatchToMain { success(digest) }
      } catch (error: Throwable) {
        val message = error.message ?: "文件哈希计算失败"
        dispatchToMain { fail(message) }
      }
    }.start()
  }

/**
 * maxBytes is truncated to Long before the call.
 */
val sha256ZipEntry: (String, String, Number, (String) -> Unit, (String) -> Unit) -> Unit =
  { zipPath, entryPath, maxBytes, success, fail ->
    Thread {
      try {
        val digest = RecordLiveBackup.sha256ZipEntry(zipPath, entryPath, maxBytes.toLong())
        dispatchToMain { success(digest) }
      } catch (error: Throwable) {
        val message = error.message ?: "ZIP 条目哈希计算失败"
        dispatchToMain { fail(message) }
      }
    }.start()
  }

/**
 * The JSON text from readLegacyBackupSqlite goes to success unparsed, unlike the inspectZip
 * result.
 */
val readLegacyBackupSqlite: (String, String, String, String, ZipLimits, (String) -> Unit, (String) -> Unit) -> Unit =
  { zipPath, dbEntryPath, destinationDbPath, coversDirectoryPath, limits, success, fail ->
    Thread {
      try {
        val json = RecordLiveBackup.readLegacyBackupSqlite(
          zipPath,
          dbEntryPath,
          destinationDbPath,
          coversDirectoryPath,
          JSON.stringify(limits)
        )
        dispatchToMain { success(json) }
      } catch (error: Throwable) {
        val message = error.message ?: "旧版 Android 备份数据库读取失败"
        dispatchToMain { fail(message) }
      }
    }.start()
  }

/**
 * The decrypted text goes to success as returned; a thrown error's message goes to fail.
 */
val decryptLegacyCryptoJsAes: (String, String, (String) -> Unit, (String) -> Unit) -> Unit =
  { encryptedBase64, password, success, fail ->
    Thread {
      try {
        val json = RecordLiveBackup.decryptLegacyCryptoJsAes(encryptedBase64, password)
        dispatchToMain { success(json) }
      } catch (error: Throwable) {
        val message = error.message ?: "旧版 Android 数据解密失败"
        dispatchToMain { fail(message) }
      }
    }.start()
  }

/**
 * java.io.File.usableSpace returns 0 when the path does not name a partition, so a wrong path
 * gives success(0.0) rather than fail.
 */
val availableBytes: (String, (Number) -> Unit, (String) -> Unit) -> Unit =
  { path, success, fail ->
    Thread {
      try {
        // Converted from Long to Double for the UTS number type; a value such as 5368709120 is
        // exact because it is below 2^53.
        val value = File(path).usableSpace.toDouble()
        dispatchToMain { success(value) }
      } catch (error: Throwable) {
        val message = error.message ?: "无法读取可用空间"
        dispatchToMain { fail(message) }
      }
    }.start()
  }

/**
 * referencedMediaPaths is serialized to JSON text and cutoffMs is truncated to Long before the
 * call.
 */
val cleanupStaleBackupArtifacts: (String, String, UTSArray<String>, Number, () -> Unit, (String) -> Unit) -> Unit =
  { mediaRootPath, workRootPath, referencedMediaPaths, cutoffMs, success, fail ->
    asyncUnit({
      RecordLiveBackup.cleanupStaleBackupArtifacts(
        mediaRootPath,
        workRootPath,
        JSON.stringify(referencedMediaPaths),
        cutoffMs.toLong()
      )
    }, success, fail)
  }

/**
 * Removes the listeners in both slots; a picker that is still open then finishes without calling
 * success, cancel or fail.
 */
val cancelPendingDocumentRequests: () -> Unit = {
  clearActivityCallback(CREATE_REQUEST_CODE)
  clearActivityCallback(OPEN_REQUEST_CODE)
}

val openLocalOrderDocument: ((LocalDocument) -> Unit, () -> Unit, (String) -> Unit) -> Unit =
  { success, cancel, fail ->
    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
      addCategory(Intent.CATEGORY_OPENABLE)
      type = "*/*"
      putExtra(Intent.EXTRA_LOCAL_ONLY, true)
    }
    launchDocumentIntent(intent, OPEN_REQUEST_CODE, success, cancel, fail)
  }

/**
 * The context is read on the calling thread before the worker starts, so a missing context throws
 * to the caller and not inside the worker.
 */
val readOrderDocument: (String, (String) -> Unit, (String) -> Unit) -> Unit =
  { uri, success, fail ->
    val context = UTSAndroid.getAppContext()!!
    Thread {
      try {
        val text = RecordLiveBackup.readOrderDocument(context, uri)
        dispatchToMain { success(text) }
      } catch (error: Throwable) {
        val message = error.message ?: "订单文件读取失败"
        dispatchToMain { fail(message) }
      }
    }.start()
  }

/**
 * version is converted with toInt, which truncates any fraction, so 2.0 becomes 2.
 */
val decryptOrderData: (Number, String, String, String, String, (String) -> Unit, (String) -> Unit) -> Unit =
  { version, salt, nonce, ciphertext, tag, success, fail ->
    Thread {
      try {
        val jsonData = LiveExportCrypto.decrypt(version.toInt(), salt, nonce, ciphertext, tag)
        dispatchToMain { success(jsonData) }
      } catch (error: Throwable) {
        // Every failure gets the same fixed message and the Throwable's own message is dropped, so
        // fail cannot tell which step went wrong.
        dispatchToMain {
          fail("文件解密或完整性校验失败，请重新使用插件导出")
        }
      }
    }.start()
  }

/**
 * Both JSON strings are passed along as text; nothing in this function parses them.
 */
val writeUniversalData: (String, String, String, () -> Unit, (String) -> Unit) -> Unit =
  { payloadJson, mediaJson, directoryPath, success, fail ->
    asyncUnit({
      RecordLiveBackup.writeUniversalData(payloadJson, mediaJson, directoryPath)
    }, success, fail)
  }

// Each UTS callback caches its Kotlin function in fnJS on first use.
fun createLocalDocumentByJs(suggestedName: String, success: UTSCallback, cancel: UTSCallback, fail: UTSCallback) {
  // A cached fnJS is reused on later calls, and the cast relies on it holding a function of the
  // shape this argument expects.
  createLocalDocument(
    suggestedName,
    (success.fnJS ?: run {
      success.fnJS = fun(document: LocalDocument) { success.invoke(document) }
      success.fnJS
    }) as (document: LocalDocument) -> Unit,
    (cancel.fnJS ?: run {
      cancel.fnJS = fun() { cancel.invoke() }
      cancel.fnJS
    }) as () -> Unit,
    (fail.fnJS ?: run {
      fail.fnJS = fun(message: String) { fail.invoke(message) }
      fail.fnJS
    }) as (message: String) -> Unit
  )
}

/**
 * Each callback is adapted the same way as in createLocalDocumentByJs.
 */
fun openLocalBackupDocumentByJs(success: UTSCallback, cancel: UTSCallback, fail: UTSCallback) {
  openLocalBackupDocument(
    (success.fnJS ?: run {
      success.fnJS = fun(document: LocalDocument) { success.invoke(document) }
      success.fnJS
    }) as (document: LocalDocument) -> Unit,
    (cancel.fnJS ?: run {
      cancel.fnJS = fun() { cancel.invoke() }
      cancel.fnJS
    }) as () -> Unit,
    (fail.fnJS ?: run {
      fail.fnJS = fun(message: String) { fail.invoke(message) }
      fail.fnJS
    }) as (message: String) -> Unit
  )
}

/**
 * Forwards to openLocalSpreadsheetDocument with the same callback adaptation as the other picker
 * wrappers.
 */
fun openLocalSpreadsheetDocumentByJs(success: UTSCallback, cancel: UTSCallback, fail: UTSCallback) {
  openLocalSpreadsheetDocument(
    (success.fnJS ?: run {
      success.fnJS = fun(document: LocalDocument) { success.invoke(document) }
      success.fnJS
    }) as (document: LocalDocument) -> Unit,
    (cancel.fnJS ?: run {
      cancel.fnJS = fun() { cancel.invoke() }
      cancel.fnJS
    }) as () -> Unit,
    (fail.fnJS ?: run {
      fail.fnJS = fun(message: String) { fail.invoke(message) }
      fail.fnJS
    }) as (message: String) -> Unit
  )
}

/**
 * maxBytes is passed on as a Number; the truncation to Long happens in copyUriToSandbox.
 */
fun copyUriToSandboxByJs(uri: String, destinationPath: String, maxBytes: Number, success: UTSCallback, fail: UTSCallback) {
  copyUriToSandbox(
    uri,
    destinationPath,
    maxBytes,
    (success.fnJS ?: run {
      success.fnJS = fun() { success.invoke() }
      success.fnJS
    }) as () -> Unit,
    (fail.fnJS ?: run {
      fail.fnJS = fun(message: String) { fail.invoke(message) }
      fail.fnJS
    }) as (message: String) -> Unit
  )
}

fun copySandboxToUriByJs(sourcePath: String, uri: String, success: UTSCallback, fail: UTSCallback) {
  copySandboxToUri(
    sourcePath,
    uri,
    (success.fnJS ?: run {
      success.fnJS = fun() { success.invoke() }
      success.fnJS
    }) as () -> Unit,
    (fail.fnJS ?: run {
      fail.fnJS = fun(message: String) { fail.invoke(message) }
      fail.fnJS
    }) as (message: String) -> Unit
  )
}

/**
 * Only success and fail are adapted, because createZip reports no cancel case.
 */
fun createZipByJs(sourceDirectoryPath: String, destinationZipPath: String, success: UTSCallback, fail: UTSCallback) {
  createZip(
    sourceDirectoryPath,
    destinationZipPath,
    (success.fnJS ?: run {
      success.fnJS = fun() { success.invoke() }
      success.fnJS
    }) as () -> Unit,
    (fail.fnJS ?: run {
      fail.fnJS = fun(message: String) { fail.invoke(message) }
      fail.fnJS
    }) as (message: String) -> Unit
  )
}

/**
 * ZipLimits is built positionally from the four fields of the JSON object, in the order
 * maxArchiveBytes, maxEntryCount, maxEntryBytes, maxExtractedBytes.
 */
fun inspectZipByJs(zipPath: String, limits: ZipLimitsJSONObject, success: UTSCallback, fail: UTSCallback) {
  inspectZip(
    zipPath,
    ZipLimits(limits.maxArchiveBytes, limits.maxEntryCount, limits.maxEntryBytes, limits.maxExtractedBytes),
    (success.fnJS ?: run {
      success.fnJS = fun(entries: UTSArray<ZipEntryInfo>) { success.invoke(entries) }
      success.fnJS
    }) as (entries: UTSArray<ZipEntryInfo>) -> Unit,
    (fail.fnJS ?: run {
      fail.fnJS = fun(message: String) { fail.invoke(message) }
      fail.fnJS
    }) as (message: String) -> Unit
  )
}

fun readUtf8ZipEntryByJs(zipPath: String, entryPath: String, maxBytes: Number, success: UTSCallback, fail: UTSCallback) {
  readUtf8ZipEntry(
    zipPath,
    entryPath,
    maxBytes,
    (success.fnJS ?: run {
      success.fnJS = fun(content: String) { success.invoke(content) }
      success.fnJS
    }) as (content: String) -> Unit,
    (fail.fnJS ?: run {
      fail.fnJS = fun(message: String) { fail.invoke(message) }
      fail.fnJS
    }) as (message: String) -> Unit
  )
}

/**
 * Both caps are passed on unchanged as Number and converted in readZlibUtf8ZipEntry.
 */
fun readZlibUtf8ZipEntryByJs(zipPath: String, entryPath: String, maxCompressedBytes: Number, maxDecompressedBytes: Number, success: UTSCallback, fail: UTSCallback) {
  readZlibUtf8ZipEntry(
    zipPath,
    entryPath,
    maxCompressedBytes,
    maxDecompressedBytes,
    (success.fnJS ?: run {
      success.fnJS = fun(content: String) { success.invoke(content) }
      success.fnJS
    }) as (content: String) -> Unit,
    (fail.fnJS ?: run {
      fail.fnJS = fun(message: String) { fail.invoke(message) }
      fail.fnJS
    }) as (message: String) -> Unit
  )
}

/**
 * The three caps stay as Number here and are converted with toLong inside readIOSAndroidDataEntry.
 */
fun readIOSAndroidDataEntryByJs(zipPath: String, entryPath: String, destinationDirectoryPath: String, maxCompressedBytes: Number, maxDecompressedBytes: Number, maxMediaBytes: Number, success: UTSCallback, fail: UTSCallback) {
  readIOSAndroidDataEntry(
    zipPath,
    entryPath,
    destinationDirectoryPath,
    maxCompressedBytes,
    maxDecompressedBytes,
    maxMediaBytes,
    (success.fnJS ?: run {
      success.fnJS = fun(result: IOSAndroidDataEntryResult) { success.invoke(result) }
      success.fnJS
    }) as (result: IOSAndroidDataEntryResult) -> Unit,
    (fail.fnJS ?: run {
      fail.fnJS = fun(message: String) { fail.invoke(message) }
      fail.fnJS
    }) as (message: String) -> Unit
  )
}

fun decodeBase64ToFileByJs(encoded: String, destinationPath: String, maxDecodedBytes: Number, success: UTSCallback, fail: UTSCallback) {
  decodeBase64ToFile(
    encoded,
    destinationPath,
    maxDecodedBytes,
    (success.fnJS ?: run {
      success.fnJS = fun() { success.invoke() }
      success.fnJS
    }) as () -> Unit,
    (fail.fnJS ?: run {
      fail.fnJS = fun(message: String) { fail.invoke(message) }
      fail.fnJS
    }) as (message: String) -> Unit
  )
}

/**
 * Each ZipExpectedEntryJSONObject becomes a ZipExpectedEntry of path, byteSize and sha256, in that
 * order; an empty input array yields an empty list for serialization.
 */
fun extractZipEntriesByJs(zipPath: String, destinationDirectoryPath: String, expectedEntries: UTSArray<ZipExpectedEntryJSONObject>, limits: ZipLimitsJSONObject, success: UTSCallback, fail: UTSCallback) {
  extractZipEntries(
    zipPath,
    destinationDirectoryPath,
    expectedEntries.map { entry -> ZipExpectedEntry(entry.path, entry.byteSize, entry.sha256) },
    ZipLimits(limits.maxArchiveBytes, limits.maxEntryCount, limits.maxEntryBytes, limits.maxExtractedBytes),
    (success.fnJS ?: run {
      success.fnJS = fun() { success.invoke() }
      success.fnJS
    }) as () -> Unit,
    (fail.fnJS ?: run {
      fail.fnJS = fun(message: String) { fail.invoke(message) }
      fail.fnJS
    }) as (message: String) -> Unit
  )
}

/**
 * entryPaths is forwarded as is and serialized to JSON text later, in extractAndHashZipEntries.
 */
fun extractAndHashZipEntriesByJs(zipPath: String, destinationDirectoryPath: String, entryPaths: UTSArray<String>, limits: ZipLimitsJSONObject, success: UTSCallback, fail: UTSCallback) {
  extractAndHashZipEntries(
    zipPath,
    destinationDirectoryPath,
    entryPaths,
    ZipLimits(limits.maxArchiveBytes, limits.maxEntryCount, limits.maxEntryBytes, limits.maxExtractedBytes),
    (success.fnJS ?: run {
      success.fnJS = fun(entries: UTSArray<ZipExtractedEntry>) { success.invoke(entries) }
      success.fnJS
    }) as (entries: UTSArray<ZipExtractedEntry>) -> Unit,
    (fail.fnJS ?: run {
      fail.fnJS = fun(message: String) { fail.invoke(message) }
      fail.fnJS
    }) as (message: String) -> Unit
  )
}

fun sha256FileByJs(path: String, success: UTSCallback, fail: UTSCallback) {
  sha256File(
    path,
    (success.fnJS ?: run {
      success.fnJS = fun(sha256: String) { success.invoke(sha256) }
      success.fnJS
    }) as (sha256: String) -> Unit,
    (fail.fnJS ?: run {
      fail.fnJS = fun(message: String) { fail.invoke(message) }
      fail.fnJS
    }) as (message: String) -> Unit
  )
}

fun sha256ZipEntryByJs(zipPath: String, entryPath: String, maxBytes: Number, success: UTSCallback, fail: UTSCallback) {
  sha256ZipEntry(
    zipPath,
    entryPath,
    maxBytes,
    (success.fnJS ?: run {
      success.fnJS = fun(sha256: String) { success.invoke(sha256) }
      success.fnJS
    }) as (sha256: String) -> Unit,
    (fail.fnJS ?: run {
      fail.fnJS = fun(message: String) { fail.invoke(message) }
      fail.fnJS
    }) as (message: String) -> Unit
  )
}

/**
 * The limits object is converted the same way as in inspectZipByJs before it is forwarded.
 */
fun readLegacyBackupSqliteByJs(zipPath: String, dbEntryPath: String, destinationDbPath: String, coversDirectoryPath: String, limits: ZipLimitsJSONObject, success: UTSCallback, fail: UTSCallback) {
  readLegacyBackupSqlite(
    zipPath,
    dbEntryPath,
    destinationDbPath,
    coversDirectoryPath,
    ZipLimits(limits.maxArchiveBytes, limits.maxEntryCount, limits.maxEntryBytes, limits.maxExtractedBytes),
    (success.fnJS ?: run {
      success.fnJS = fun(result: String) { success.invoke(result) }
      success.fnJS
    }) as (result: String) -> Unit,
    (fail.fnJS ?: run {
      fail.fnJS = fun(message: String) { fail.invoke(message) }
      fail.fnJS
    }) as (message: String) -> Unit
  )
}

fun decryptLegacyCryptoJsAesByJs(encryptedBase64: String, password: String, success: UTSCallback, fail: UTSCallback) {
  decryptLegacyCryptoJsAes(
    encryptedBase64,
    password,
    (success.fnJS ?: run {
      success.fnJS = fun(content: String) { success.invoke(content) }
      success.fnJS
    }) as (content: String) -> Unit,
    (fail.fnJS ?: run {
      fail.fnJS = fun(message: String) { fail.invoke(message) }
      fail.fnJS
    }) as (message: String) -> Unit
  )
}

/**
 * The Double from availableBytes reaches the UTS success callback as the bytes argument.
 */
fun availableBytesByJs(path: String, success: UTSCallback, fail: UTSCallback) {
  availableBytes(
    path,
    (success.fnJS ?: run {
      success.fnJS = fun(bytes: Number) { success.invoke(bytes) }
      success.fnJS
    }) as (bytes: Number) -> Unit,
    (fail.fnJS ?: run {
      fail.fnJS = fun(message: String) { fail.invoke(message) }
      fail.fnJS
    }) as (message: String) -> Unit
  )
}

fun cleanupStaleBackupArtifactsByJs(mediaRootPath: String, workRootPath: String, referencedMediaPaths: UTSArray<String>, cutoffMs: Number, success: UTSCallback, fail: UTSCallback) {
  cleanupStaleBackupArtifacts(
    mediaRootPath,
    workRootPath,
    referencedMediaPaths,
    cutoffMs,
    (success.fnJS ?: run {
      success.fnJS = fun() { success.invoke() }
      success.fnJS
    }) as () -> Unit,
    (fail.fnJS ?: run {
      fail.fnJS = fun(message: String) { fail.invoke(message) }
      fail.fnJS
    }) as (message: String) -> Unit
  )
}

/**
 * Runs synchronously and takes no callbacks, because cancelPendingDocumentRequests only
 * unregisters listeners.
 */
fun cancelPendingDocumentRequestsByJs() {
  cancelPendingDocumentRequests()
}

fun openLocalOrderDocumentByJs(success: UTSCallback, cancel: UTSCallback, fail: UTSCallback) {
  openLocalOrderDocument(
    (success.fnJS ?: run {
      success.fnJS = fun(document: LocalDocument) { success.invoke(document) }
      success.fnJS
    }) as (document: LocalDocument) -> Unit,
    (cancel.fnJS ?: run {
      cancel.fnJS = fun() { cancel.invoke() }
      cancel.fnJS
    }) as () -> Unit,
    (fail.fnJS ?: run {
      fail.fnJS = fun(message: String) { fail.invoke(message) }
      fail.fnJS
    }) as (message: String) -> Unit
  )
}

/**
 * The read happens in readOrderDocument on a worker thread; this wrapper only adapts the
 * callbacks.
 */
fun readOrderDocumentByJs(uri: String, success: UTSCallback, fail: UTSCallback) {
  readOrderDocument(
    uri,
    (success.fnJS ?: run {
      success.fnJS = fun(content: String) { success.invoke(content) }
      success.fnJS
    }) as (content: String) -> Unit,
    (fail.fnJS ?: run {
      fail.fnJS = fun(message: String) { fail.invoke(message) }
      fail.fnJS
    }) as (message: String) -> Unit
  )
}

/**
 * The five values are passed through unchanged; version is truncated to Int later, in
 * decryptOrderData.
 */
fun decryptOrderDataByJs(version: Number, salt: String, nonce: String, ciphertext: String, tag: String, success: UTSCallback, fail: UTSCallback) {
  decryptOrderData(
    version,
    salt,
    nonce,
    ciphertext,
    tag,
    (success.fnJS ?: run {
      success.fnJS = fun(content: String) { success.invoke(content) }
      success.fnJS
    }) as (content: String) -> Unit,
    (fail.fnJS ?: run {
      fail.fnJS = fun(message: String) { fail.invoke(message) }
      fail.fnJS
    }) as (message: String) -> Unit
  )
}

/**
 * Success carries no value, matching writeUniversalData's asyncUnit path.
 */
fun writeUniversalDataByJs(payloadJson: String, mediaJson: String, directoryPath: String, success: UTSCallback, fail: UTSCallback) {
  writeUniversalData(
    payloadJson,
    mediaJson,
    directoryPath,
    (success.fnJS ?: run {
      success.fnJS = fun() { success.invoke() }
      success.fnJS
    }) as () -> Unit,
    (fail.fnJS ?: run {
      fail.fnJS = fun(message: String) { fail.invoke(message) }
      fail.fnJS
    }) as (message: String) -> Unit
  )
}

/*
 * Exposes a React Native method that copies a local image or video file into the shared MediaStore
 * collection and settles a promise with the result. An empty path is rejected on the calling
 * thread. Otherwise the work is queued on one background thread. There, save resolves the path,
 * classifies the file by extension, checks permission, inserts a MediaStore row, streams the bytes
 * and clears the pending flag. Expected failures reject with a specific code, and thrown
 * exceptions are mapped to codes by the caller.
 */
package com.telririx.runwaymedialibrary

import android.Manifest
import android.content.ContentResolver
import android.content.ContentValues
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import androidx.core.content.ContextCompat
import com.facebook.fbreact.specs.NativeRunwayMediaLibrarySpec
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import java.io.File
import java.io.OutputStream
import java.util.concurrent.Executors

class RunwayMediaLibraryModule(reactContext: ReactApplicationContext) :
  NativeRunwayMediaLibrarySpec(reactContext) {
  companion object {
    const val NAME = "RunwayMediaLibrary"

    /**
     * Entries are lower-case and matched against the lowercased File.extension. A name without a
     * dot has an empty extension and matches neither set.
     */
    private val IMAGE_EXTENSIONS = setOf(
      "jpg", "jpeg", "png", "gif", "heic", "heif", "webp", "tiff", "tif", "bmp",
    )

    private val VIDEO_EXTENSIONS = setOf(
      "mov", "mp4", "m4v", "3gp", "avi", "mkv", "webm",
    )
  }

  private enum class MediaType {
    IMAGE,
    VIDEO,
    UNKNOWN,
  }

  /**
   * A single worker runs saves one at a time, in submission order.
   */
  private val executor = Executors.newSingleThreadExecutor()

  // Saves already queued still finish; the thread then ends with the module.
  override fun invalidate() {
    executor.shutdown()
  }

  override fun saveToMediaLibrary(url: String, promise: Promise) {
    if (url.isEmpty()) {
      promise.reject("E_INVALID_URL", "saveToMediaLibrary expects a local file path.")
      return
    }

    // SecurityException is caught before the general Exception so that permission failures get
    // their own code.
    executor.execute {
      try {
        save(url, promise)
      } catch (error: SecurityException) {
        promise.reject(
          "E_PERMISSION_DENIED",
          "Photo library access has not been granted.",
          error,
        )
      } catch (error: Exception) {
        promise.reject(
          "E_SAVE_FAILED",
          error.message ?: "Failed to save media.",
          error,
        )
      }
    }
  }

  /**
   * Runs on the executor thread. Each early return rejects the promise directly. Exceptions from
   * the insert onward propagate to the catch blocks in saveToMediaLibrary, which reject it.
   */
  private fun save(url: String, promise: Promise) {
    val file = fileForPath(url)
    if (file == null || !file.exists()) {
      promise.reject("E_FILE_NOT_FOUND", "No file exists at $url.")
      return
    }

    val mediaType = mediaTypeForFile(file)
    if (mediaType == MediaType.UNKNOWN) {
      promise.reject(
        "E_UNSUPPORTED_TYPE",
        "Unsupported media type for extension '${file.extension}'.",
      )
      return
    }

    // hasWritePermission returns true on Q and later, so this check can only fail on older
    // releases.
    if (!hasWritePermission()) {
      promise.reject("E_PERMISSION_DENIED", "Photo library access has not been granted.")
      return
    }

    val resolver = reactApplicationContext.contentResolver
    val collection = collectionUriFor(mediaType)
    val values = contentValuesFor(file, mediaType)
    val itemUri = resolver.insert(collection, values)

    if (itemUri == null) {
      promise.reject("E_SAVE_FAILED", "Could not create a MediaStore entry.")
      return
    }

    try {
      // If openOutputStream returns null, the elvis throws, so the catch below still deletes the
      // inserted row.
      resolver.openOutputStream(itemUri)?.use { output: OutputStream ->
        file.inputStream().use { input -> input.copyTo(output) }
      } ?: throw IllegalStateException("Could not open output stream for $itemUri.")

      // The pending flag is cleared only after every byte is copied, so other apps do not see a
      // partial item.
      finalizePending(resolver, itemUri, values)
      promise.resolve(null)
    } catch (error: Exception) {
      // Remove the half-written MediaStore entry before propagating the failure.
      runCatching { resolver.delete(itemUri, null, null) }
      throw error
    }
  }

  /**
   * Builds the row for insert. On Q and later it also places the file under Movies or Pictures and
   * marks it pending. finalizePending later clears and reuses this same object.
   */
  private fun contentValuesFor(file: File, mediaType: MediaType): ContentValues {
    val mimeType = mimeTypeForFile(file, mediaType)
    val directory = if (mediaType == MediaType.VIDEO) {
      Environment.DIRECTORY_MOVIES
    } else {
      Environment.DIRECTORY_PICTURES
    }

    return ContentValues().apply {
      put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
      put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        put(MediaStore.MediaColumns.RELATIVE_PATH, directory)
        put(MediaStore.MediaColumns.IS_PENDING, 1)
      }
    }
  }

  private fun finalizePending(
    resolver: ContentResolver,
    itemUri: Uri,
    values: ContentValues,
  ) {
    // Before Q no IS_PENDING value was written, so there is nothing to clear.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return

    values.clear()
    values.put(MediaStore.MediaColumns.IS_PENDING, 0)
    resolver.update(itemUri, values, null, null)
  }

  private fun collectionUriFor(mediaType: MediaType): Uri {
    // Below Q there is no volume name, so the fixed external content URIs are used instead.
    val volumeName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      MediaStore.VOLUME_EXTERNAL_PRIMARY
    } else {
      null
    }

    // The else branch only ever receives IMAGE, because save rejects UNKNOWN before calling this.
    return when (mediaType) {
      MediaType.VIDEO -> {
        if (volumeName != null) {
          MediaStore.Video.Media.getContentUri(volumeName)
        } else {
          @Suppress("DEPRECATION")
          MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        }
      }
      else -> {
        if (volumeName != null) {
          MediaStore.Images.Media.getContentUri(volumeName)
        } else {
          @Suppress("DEPRECATION")
          MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        }
      }
    }
  }

  private fun hasWritePermission(): Boolean {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return true

    return ContextCompat.checkSelfPermission(
      reactApplicationContext,
      Manifest.permission.WRITE_EXTERNAL_STORAGE,
    ) == PackageManager.PERMISSION_GRANTED
  }

  private fun fileForPath(url: String): File? {
    val path = if (url.startsWith("file://")) {
      Uri.parse(url).path
    } else {
      url
    }
    return path?.let { File(it) }
  }

  private fun mediaTypeForFile(file: File): MediaType {
    val extension = file.extension.lowercase()
    return when {
      extension in IMAGE_EXTENSIONS -> MediaType.IMAGE
      extension in VIDEO_EXTENSIONS -> MediaType.VIDEO
      else -> MediaType.UNKNOWN
    }
  }

  private fun mimeTypeForFile(file: File, mediaType: MediaType): String {
    val extension = file.extension.lowercase()
    return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
      ?: if (mediaType == MediaType.VIDEO) "video/*" else "image/*"
  }
}

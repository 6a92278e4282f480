/*
 * Robolectric tests for the media library module, reached through the started app's React context
 * by its registered name. Each save makes a fresh bridge Promise, calls saveToMediaLibrary and
 * waits until it settles; a null code counts as success. One test reads back the inserts and
 * updates that Robolectric's content resolver records. The other drives each rejection code,
 * including two failures from a media store provider that refuses work.
 */
package com.telririx.runwaymedialibrary

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import com.facebook.react.bridge.Promise
import com.telririx.prod.await
import com.telririx.prod.reactContext
import com.telririx.prod.startApp
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class RunwayMediaLibraryModuleTest {
  @get:Rule val folder = TemporaryFolder()

  /**
   * JUnit creates a new instance for each test, so each test starts its own app.
   */
  private val activity = startApp()
  private val library = activity.reactContext.getNativeModule("RunwayMediaLibrary") as RunwayMediaLibraryModule

  private fun save(url: String) = Promise().also { library.saveToMediaLibrary(url, it) }.await()

  @Test
  fun savesAnImageToPicturesAndAVideoToMovies() {
    val image = folder.newFile("IMG.JPG").apply { writeBytes(byteArrayOf(1, 2, 3)) }
    val video = folder.newFile("clip.mp4").apply { writeBytes(byteArrayOf(4, 5)) }

    assertNull(save(image.path).code)
    assertNull(save("file://${video.path}").code)

    val resolver = activity.contentResolver
    val inserts = shadowOf(resolver).insertStatements
    val updates = shadowOf(resolver).updateStatements
    val expected = listOf(
      Triple(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), "image/jpeg", "Pictures"),
      Triple(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), "video/mp4", "Movies"),
    )
    // Insert i and update i belong to file i, so the order of the two saves above fixes the
    // expected order: image first, then video.
    listOf(image, video).forEachIndexed { i, file ->
      val values = inserts[i].contentValues
      assertEquals(expected[i].first, inserts[i].uri)
      assertEquals(file.name, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
      // IMG.JPG is expected as image/jpeg even with its upper-case extension.
      assertEquals(expected[i].second, values.getAsString(MediaStore.MediaColumns.MIME_TYPE))
      assertEquals(expected[i].third, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
      // Each entry is inserted with IS_PENDING set to 1 and a later update sets it to 0, so other
      // apps do not see a half-written file.
      assertEquals(1, values.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
      assertEquals(0, updates[i].contentValues.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
      // Reading the updated entry back through the resolver must give the file's exact bytes.
      assertArrayEquals(file.readBytes(), resolver.openInputStream(updates[i].uri)!!.use { it.readBytes() })
    }
  }

  @Test
  fun rejectsWhatItCannotSave() {
    val image = folder.newFile("photo.png")
    // An empty URL, a path to no file and a text file each get their own code.
    assertEquals("E_INVALID_URL", save("").code)
    assertEquals("E_FILE_NOT_FOUND", save("${folder.root}/missing.png").code)
    assertEquals("E_UNSUPPORTED_TYPE", save(folder.newFile("notes.txt").path).code)

    val sdk = Build.VERSION.SDK_INT
    // At API 28 (P) the same image is expected to be refused with E_PERMISSION_DENIED; the static
    // SDK_INT is restored in finally.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
    try {
      assertEquals("E_PERMISSION_DENIED", save(image.path).code)
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }

    // A media store that creates no entry, then one whose entry cannot be written.
    val store = RefusingMediaStore()
    // From here on the resolver sends this test's MediaStore calls to RefusingMediaStore.
    ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, store)
    // entry is still null, so insert returns no URI and the save fails.
    assertEquals("E_SAVE_FAILED", save(image.path).code)
    store.entry = Uri.parse("content://media/external_primary/images/media/7")
    // Insert now returns a URI, but this provider has no file to open and updates no rows.
    assertEquals("E_SAVE_FAILED", save(image.path).code)
    // The half-made entry must be deleted exactly once, by its inserted URI.
    assertEquals(listOf(store.entry), store.deleted)
  }

  /**
   * query and getType answer null, insert answers whatever entry holds, update changes no rows,
   * and delete records its URI and reports 0 rows.
   */
  private class RefusingMediaStore : ContentProvider() {
    var entry: Uri? = null
    val deleted = mutableListOf<Uri>()

    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: ContentValues?) = entry
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0.also { deleted += uri }
  }
}

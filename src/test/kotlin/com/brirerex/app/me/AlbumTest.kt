/*
 * Opens the user's album from the Me tab before each test, then adds and removes photos through
 * the app. Each step is checked both on screen (the count in the title) and in the server's photo
 * records for this user. The first test refuses the photos permission, so the system picker is
 * answered instead. The second grants it and registers FakeMedia as the device's MediaStore, so
 * the app's own picker lists its two rows and opens one PNG for either of them.
 */
package com.brirerex.app.me

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.ExperimentalTestApi
import com.brirerex.app.MainActivity
import kotlinx.coroutines.Dispatchers
import com.brirerex.app.StandIn
import java.io.File
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** My album (showAlbum): pick, compress, upload, add, remove; the app's picker and the system one. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AlbumTest {
    @get:Rule(order = 0) val stand = StandIn()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>(Dispatchers.Main)
    /**
     * Only this user's photos, read under the store's lock because uploads reach the server from
     * other threads.
     */
    private fun photos() = synchronized(stand.server.store) { stand.server.store.photos.filter { it.userId == stand.user.id } }

    @Before
    fun open() {
        rule.openMe(stand)
        rule.onNodeWithText("我的相册").performClick()
        // Each test starts from an empty album.
        rule.seeText("我的相册 (0)")
    }

    @Test
    fun permissionRefusedUsesSystemPickerTooLargeRefusedThenUploadAndRemove() {
        rule.onNodeWithText("添加").performClick()
        rule.answerPermission(PHOTOS, false)
        rule.awaitToast("没有照片权限")
        rule.answerPicker(rule.hugeUri())
        // "第 1 张" numbers the rejected picture by its position in the picked list.
        rule.awaitToast("第 1 张超过 800KB 或无法读取，请换一张")

        rule.onNodeWithText("添加").performClick()
        rule.answerPermission(PHOTOS, false)
        rule.answerPicker(rule.pngUri())
        rule.seeText("我的相册 (1)")
        // A stored URL under "/uploads/" shows the picture went through the upload, not just into
        // the list.
        check(photos().single().url.contains("/uploads/"))

        rule.onNodeWithText("×").performClick()
        rule.seeText("我的相册 (0)")
        rule.see { photos().isEmpty() }
    }

    @Test
    fun ownPickerListsDevicePhotosAndUploadsTheChosenOne() {
        // The file is set before the provider is registered, since every openFile call reads it.
        FakeMedia.file = File(Uri.parse(rule.pngUri().toString()).path!!)
        // Registered under MediaStore.AUTHORITY, so the app's MediaStore queries are answered by
        // FakeMedia.
        Robolectric.setupContentProvider(FakeMedia::class.java, MediaStore.AUTHORITY)
        // With the permission granted, the app's own picker opens instead of the system one.
        rule.grant(PHOTOS)
        rule.onNodeWithText("添加").performClick()
        rule.seeText("本机照片 (2)")
        // Choosing the "相机" album narrows the grid to that album's photo.
        rule.onNodeWithText("相机", substring = true).performClick()
        // Thumbnails are clickable nodes with empty text. The first one is picked.
        rule.onAllNodes(hasClickAction() and hasText(""))[0].performClick()
        rule.seeText("已选 1/9")
        rule.onNodeWithContentDescription("完成").performClick()
        rule.seeText("我的相册 (1)")
        rule.see { photos().size == 1 }
    }

    /** MediaStore on the device: two photos in two albums, both served from one PNG. */
    class FakeMedia : ContentProvider() {
        /**
         * lateinit: it must be assigned before any file is opened.
         */
        companion object { lateinit var file: File }
        override fun onCreate() = true
        /**
         * Projection, selection, arguments and sort order are ignored. Every query returns the
         * same two rows, ids 1 and 2, in albums "相机" and "截图" with DATE_ADDED 200 and 100.
         */
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor =
            MatrixCursor(arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_ADDED)).apply {
                addRow(arrayOf<Any>(1L, "相机", 200L)); addRow(arrayOf<Any>(2L, "截图", 100L))
            }
        override fun getType(uri: Uri) = "image/png"
        /**
         * Every URI opens the same file read-only.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        /**
         * Writes are not supported: insert returns null, and delete and update report 0 rows.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }
}

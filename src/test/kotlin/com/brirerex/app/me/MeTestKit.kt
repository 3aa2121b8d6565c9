package com.brirerex.app.me

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.brirerex.app.MainActivity
import com.brirerex.app.StandIn
import com.brirerex.app.await
import com.brirerex.app.awaitText
import java.io.File
import kotlin.random.Random
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

typealias MainRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** From the first tab to the Me tab, waiting for the user's own nickname. */
fun MainRule.openMe(stand: StandIn) {
    awaitText("社区")
    onNodeWithText("我的").performClick()
    awaitText(stand.user.nickname)
}

/** Scrolls the screen's scrollable list or column to the text, then clicks it. */
fun MainRule.scrollClick(text: String) {
    onNode(hasScrollAction()).performScrollToNode(hasText(text))
    onNodeWithText(text).performClick()
}

fun MainRule.back() = activity.onBackPressedDispatcher.onBackPressed()

fun MainRule.awaitToast(text: String) = await { ShadowToast.getTextOfLatestToast()?.contains(text) == true }

fun MainRule.gone(text: String) = await { onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

/** Answers the activity the app started for a result (a picker) with this uri, or cancels it with null. */
fun MainRule.answerPicker(uri: Uri?) {
    val sa = shadowOf(activity as Activity)
    await { sa.peekNextStartedActivityForResult() != null }
    val started = sa.nextStartedActivityForResult
    sa.receiveResult(started.intent, if (uri == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, uri?.let { Intent().setData(it) })
}

private var answered: Any? = null

/** Answers the app's pending runtime-permission request. */
fun MainRule.answerPermission(granted: Boolean) {
    val sa = shadowOf(activity as Activity)
    await { sa.lastRequestedPermission.let { it != null && it !== answered } }
    val req = sa.lastRequestedPermission
    answered = req
    val result = IntArray(req.requestedPermissions.size) { if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
    if (granted) shadowOf(activity.application).grantPermissions(*req.requestedPermissions)
    (activity as ComponentActivity).onRequestPermissionsResult(req.requestCode, req.requestedPermissions, result)
}

fun MainRule.grant(vararg perms: String) = shadowOf(activity.application).grantPermissions(*perms)

/** A small real PNG in the cache (needs native graphics). */
fun MainRule.pngUri(): Uri {
    val f = File(activity.cacheDir, "pick_${System.nanoTime()}.png")
    val b = Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
    f.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return Uri.fromFile(f)
}

/** 900 KB that no decoder reads: over the 800 KB limit and impossible to shrink. */
fun MainRule.hugeUri(): Uri {
    val f = File(activity.cacheDir, "huge_${System.nanoTime()}.jpg")
    f.writeBytes(Random(1).nextBytes(900 * 1024))
    return Uri.fromFile(f)
}

val MIC = Manifest.permission.RECORD_AUDIO

package com.brirerex.app.me

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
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
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowToast

typealias MainRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** From the first tab to the Me tab, waiting for the user's own nickname. */
fun MainRule.openMe(stand: StandIn) {
    awaitText("社区")
    answerPermission(Manifest.permission.POST_NOTIFICATIONS, false)
    onNodeWithText("我的").performClick()
    awaitText(stand.user.nickname)
}

/** Scrolls the screen's scrollable list or column to the text, then clicks it. */
fun MainRule.scrollClick(text: String) {
    onNode(hasScrollAction()).performScrollToNode(hasText(text))
    onNodeWithText(text).performClick()
}

fun MainRule.back() = activity.onBackPressedDispatcher.onBackPressed()

fun MainRule.awaitToast(text: String) = see { ShadowToast.getTextOfLatestToast()?.contains(text) == true }

/** await, with the latest toast in the failure message. */
fun MainRule.see(cond: () -> Boolean) = try { await(cond = cond) } catch (e: IllegalStateException) {
    throw IllegalStateException("${e.message} | last toast: ${ShadowToast.getTextOfLatestToast()}")
}

fun MainRule.seeText(text: String) = see { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

fun MainRule.gone(text: String) = await { onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

/** Answers the activity the app started for a result (a picker) with this uri; permission requests are passed over. */
fun MainRule.answerPicker(uri: Uri?) {
    val sa = shadowOf(activity as Activity)
    var started: ShadowActivity.IntentForResult? = null
    await {
        while (started == null) {
            val next = sa.nextStartedActivityForResult ?: break
            if (next.intent.action != PackageManager.ACTION_REQUEST_PERMISSIONS) started = next
        }
        started != null
    }
    sa.receiveResult(started!!.intent, if (uri == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, uri?.let { Intent().setData(it) })
}

private const val NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
private const val RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"

/** Answers the app's request for this runtime permission, as the system dialog would. */
fun MainRule.answerPermission(perm: String, granted: Boolean) {
    val sa = shadowOf(activity as Activity)
    var req: ShadowActivity.IntentForResult? = null
    await {
        while (req == null) {
            val next = sa.nextStartedActivityForResult ?: break
            if (next.intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS && perm in next.intent.getStringArrayExtra(NAMES).orEmpty()) req = next
        }
        req != null
    }
    val names = req!!.intent.getStringArrayExtra(NAMES)!!
    if (granted) grant(*names)
    val results = IntArray(names.size) { if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
    sa.receiveResult(req!!.intent, Activity.RESULT_OK, Intent().putExtra(NAMES, names).putExtra(RESULTS, results))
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
val PHOTOS = Manifest.permission.READ_MEDIA_IMAGES

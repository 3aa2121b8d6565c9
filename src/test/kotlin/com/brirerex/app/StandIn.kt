package com.brirerex.app

import android.content.Context
import android.graphics.Bitmap
import android.os.Looper
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ApplicationProvider
import androidx.test.core.view.captureToBitmapAsync
import com.brirerex.app.data.auth.TokenStore
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import stubs.StubServer
import stubs.User

/**
 * Test rule, ordered before the activity rule: the stand-in server (stubs/) for the app to talk to, and
 * the token saved as a returning user would have it (or none).
 */
class StandIn(private val loggedIn: Boolean = true) : ExternalResource() {
    val server: StubServer = StubServer.shared()
    lateinit var user: User

    override fun before() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        server.hold = {}
        runBlocking {
            if (loggedIn) {
                user = newUser()
                TokenStore.saveToken(ctx, server.tokenFor(user.id))
            } else TokenStore.clear(ctx)
        }
    }

    // A state write posted on the main looper as the test ended is lost at Robolectric's reset, hanging the next test's compose rule.
    override fun after() = shadowOf(Looper.getMainLooper()).idle()

    fun newUser(nickname: String = "u${seq + 1}"): User = server.addUser("139${10_000_000 + ++seq}", nickname, "pw123456")

    /** Makes a user a paid member, as only a test may: the stand-in's billing never takes money. */
    fun setMember(userId: Int) = server.store.let { s ->
        synchronized(s) {
            s.need(userId).member = true
            s.orders.lastOrNull { it.userId == userId && it.status != "paid" }?.let { it.status = "paid"; it.paidAt = System.currentTimeMillis() }
        }
    }

    companion object { private var seq = 0 }
}

/** Waits, running the main looper, until cond holds (network answers arrive from other threads). */
fun ComposeTestRule.await(timeoutMs: Long = 20_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out; the screen shows: " + screenTexts().joinToString(" | ") }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

fun ComposeTestRule.awaitText(text: String, substring: Boolean = false) =
    await { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.screenTexts(): List<String> {
    fun texts(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap { texts(it) }
    return texts(onRoot(useUnmergedTree = true).fetchSemanticsNode())
}

/** Saves a PNG of the compose root (BUILD.md pitfall 8: captureToImage hangs under Robolectric). */
fun ComposeTestRule.screenshot(path: String) {
    val view = (onRoot().fetchSemanticsNode().root as ViewRootForTest).view
    val future = view.captureToBitmapAsync()
    repeat(100) { if (!future.isDone) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }
    File(path).outputStream().use { future.get().compress(Bitmap.CompressFormat.PNG, 100, it) }
}

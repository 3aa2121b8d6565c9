/*
 * Exercises the Discover tab under Robolectric, using shadows for permissions and the location
 * service. It covers the newcomer filter, the 'not interested' menu and opening a profile, then
 * the same-city list with a granted last-known GPS fix, without the permission, and with location
 * switched off. Every test enters through openDiscover. An ExternalResource grants notification
 * permission before the activity starts, so any permission the screen asks for here is a location
 * one.
 */
package com.brirerex.app.ui.screen

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.brirerex.app.StandIn
import com.brirerex.app.screenTexts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Discover tab: list, filters, not interested, open a user; same city with and without location. */
@RunWith(RobolectricTestRunner::class)
class DiscoverTest {
    @get:Rule(order = 0) val stand = StandIn()
    // Notifications allowed earlier, so the only permission asked here is the location one.
    @get:Rule(order = 0) val notifications = object : ExternalResource() {
        override fun before() = shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }
    @get:Rule(order = 1) val rule = mainThreadRule()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val store get() = stand.server.store

    /**
     * Waits for the community tab, switches to 发现 and waits for the '同城' filter, which shows the
     * Discover screen has drawn.
     */
    private fun openDiscover() {
        rule.stepText("社区")
        rule.onNodeWithText("发现").performClick()
        rule.stepText("同城")
    }

    @Test
    fun newcomersListNotInterestedAndOpenUser() {
        val other = stand.newUser()
        // The pause gives gone a strictly later creation time than other, so a newest-first list
        // puts gone above other.
        Thread.sleep(5)
        val gone = stand.newUser()
        openDiscover()
        // a filter tapped while the first page loads is ignored, so wait for it
        rule.step { rule.onAllNodesWithText("⋯").fetchSemanticsNodes().isNotEmpty() }
        // Index 1 takes the second node labelled '新人', not the first.
        rule.onAllNodesWithText("新人")[1].performClick()
        // newest first: the newcomer list has replaced the recommended one
        rule.step { rule.screenTexts().let { it.indexOf(gone.nickname) in 0 until it.indexOf(other.nickname) } }
        rule.onAllNodesWithText("⋯")[0].performClick()
        rule.onNodeWithText("不感兴趣").performClick()
        // The pair is (viewer, hidden user) and is read under the store's lock.
        rule.step { synchronized(store) { (stand.user.id to gone.id) in store.notRecommended } }
        rule.step { rule.onAllNodesWithText(gone.nickname).fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText(other.nickname).performClick()
        rule.stepText("私信")
    }

    @Test
    fun sameCityReportsLastLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 31.23; longitude = 121.47; time = System.currentTimeMillis()
        })
        val near = stand.newUser()
        // near is placed about 0.01 degrees from the device fix in both directions, so it lies
        // beside the reported position.
        synchronized(store) { near.attrs = near.attrs.copy(latitude = 31.24, longitude = 121.48) }
        openDiscover()
        rule.onNodeWithText("同城").performClick()
        // Tapping 同城 must send the device fix to the server; the test waits until the stored
        // latitude equals 31.23, then reads the longitude without waiting.
        rule.step { synchronized(store) { stand.user.attrs.latitude } == 31.23 }
        assertEquals(121.47, stand.user.attrs.longitude)
        rule.stepText(near.nickname)
    }

    @Test
    fun sameCityWithoutPermissionAsksAndShowsServerHint() {
        openDiscover()
        // location on and no permission: the screen asks once on opening
        rule.activityRule.scenario.onActivity { assertEquals(true, shadowOf(it).lastRequestedPermission != null) }
        rule.onNodeWithText("同城").performClick()
        rule.stepText("同城需要你的位置或所在城市")
        rule.stepText("开启定位后可查看附近的人")
        // No position reached the server, so the user's latitude stays null.
        assertNull(stand.user.attrs.latitude)
    }

    @Test
    fun locationOffAsksNothing() {
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        openDiscover()
        rule.stepText("推荐")
        // Passes when nothing was requested or no requested name contains 'LOCATION', which covers
        // fine and coarse location alike.
        rule.activityRule.scenario.onActivity { assertTrue(shadowOf(it).lastRequestedPermission?.requestedPermissions.orEmpty().none { p -> "LOCATION" in p }) }
    }
}

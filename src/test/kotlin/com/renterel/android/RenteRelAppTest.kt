/*
 * Robolectric and Compose UI tests launch MainActivity against a local PortalStubServer and check
 * the portal WebView, the Feed login and listings, the chef dial intent and the Retrofit API. The
 * companion object starts the server and sets the two URL system properties when the class is
 * initialised, which is before the rule launches the activity. The Feed tests log in through
 * openFeedAndLogIn and then poll the Compose tree with waitUntil, because results arrive
 * asynchronously. The WebView and intent checks read Robolectric shadows instead of real rendering
 * or app launches.
 */
package com.renterel.android

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.core.view.children
import com.renterel.stubs.PortalStubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/**
 * The h1600dp qualifier gives every test a screen 1600dp tall.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class RenteRelAppTest {
    companion object {
        /**
         * A single server is shared by all tests in the class, and the tests never stop it. The
         * properties use its real loopback port, so the test sends "api/v1/" calls and portal
         * loads to this server.
         */
        private val server = PortalStubServer().also {
            System.setProperty("renterel.apiBaseUrl", it.url + "api/v1/")
            System.setProperty("renterel.portalUrl", it.url)
        }
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Depth-first, pre-order search of the view tree. It returns the first WebView found, or null
     * when the tree has none.
     */
    private fun findWebView(view: View): WebView? =
        view as? WebView ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull(::findWebView)

    /**
     * Polls for up to 5000 ms until at least one node shows the text. If the text never appears,
     * waitUntil throws and the test fails.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(5000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Only the password field is filled in; the mobile number stays at whatever value the form
     * starts with.
     */
    private fun openFeedAndLogIn(password: String) {
        rule.onNodeWithText("Feed").performClick()
        rule.onNodeWithText("Password").performTextReplacement(password)
        rule.onNodeWithText("Log in").performClick()
    }

    @Test
    fun startShowsTopBarAndPortalWhoseActionsActOnTheWebView() {
        rule.onNodeWithText("RenteRel").assertExists()
        // The !! fails the test at once if the decor view contains no WebView.
        val webView = findWebView(rule.activity.window.decorView)!!
        assertEquals(server.url, shadowOf(webView).lastLoadedUrl)
        rule.onNodeWithText("Reload").performClick()
        // Exactly one reload must be recorded, so the Reload action may not reload twice.
        assertEquals(1, shadowOf(webView).reloadInvocations)
    }

    @Test
    fun portalClientKeepsPortalPagesAndHandsOtherLinksToTheSystem() {
        val client = PortalClient(rule.activity)
        // Builds a minimal main-frame GET request from a gesture. A true result means the client
        // handled the URL and the WebView must not load it.
        fun open(url: String) = client.shouldOverrideUrlLoading(WebView(rule.activity), object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        // A page under the portal's own base URL stays in the WebView.
        assertFalse(open(server.url + "orders"))
        assertTrue(open("https://maps.example/society"))
        // A link outside the portal starts an activity whose data is the same URL.
        assertEquals("https://maps.example/society", shadowOf(rule.activity).nextStartedActivity.dataString)
    }

    @Test
    fun feedShowsCmsHeader() {
        rule.onNodeWithText("Feed").performClick()
        waitForText("Food from your neighbours")
        rule.onNodeWithText("Diwali sweets this week").assertExists()
    }

    @Test
    fun loginLoadsAllListings() {
        openFeedAndLogIn("masala-42")
        waitForText("Samosa")
        rule.onNodeWithText("Rajma Chawal").assertExists()
        rule.onNodeWithText("Asha Rao, B-204, Green Meadows (RESIDENT)").assertExists()
    }

    @Test
    fun refreshLoadsTheSelectedCategory() {
        openFeedAndLogIn("masala-42")
        waitForText("Samosa")
        rule.onNodeWithText("Lunch").performClick()
        rule.onNodeWithText("Refresh").performClick()
        // Waiting until "Samosa" is gone shows that the list was reloaded for Lunch rather than
        // only refiltered on screen.
        rule.waitUntil(5000) { rule.onAllNodesWithText("Samosa").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("Chicken Biryani").assertExists()
    }

    @Test
    fun wrongPasswordKeepsTheLoginForm() {
        openFeedAndLogIn("wrong")
        // A log entry under the RenteRel tag signals that the failed login has been handled. Only
        // after that is the form checked.
        rule.waitUntil(5000) { ShadowLog.getLogsForTag("RenteRel").isNotEmpty() }
        rule.onNodeWithText("Log in").assertExists()
    }

    @Test
    fun listingRowDialsTheChef() {
        openFeedAndLogIn("masala-42")
        waitForText("Rajma Chawal")
        rule.onAllNodesWithText("Call chef")[0].performClick()
        val intent = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, intent.action)
        // The dialler intent carries the number of the first listing's chef as a tel: URI.
        assertEquals("tel:9000000002", intent.dataString)
    }

    @Test
    fun publicCallsReachTheServerThroughRetrofit() = runBlocking {
        val api = renteRelApi()
        assertEquals("Nila Menon", api.getFounder().founderName)
        assertEquals(listOf("UPI", "CASH"), api.getEnabledPaymentMethods().map { it.methodCode })
    }
}

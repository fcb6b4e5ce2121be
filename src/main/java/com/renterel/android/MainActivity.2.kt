/*
 * Builds a Compose app shell with a top bar, a bottom navigation bar and a body that switches
 * between an embedded web portal and a native feed. The shell keeps the selected tab index and the
 * most recent WebView, which it hands to the top-bar actions. The native feed fetches CMS config
 * and categories once, shows a login form until a token is set, then shows a category header with
 * refresh. Listings loaded by either login or refresh fill the list below.
 */
package com.renterel.android

import android.content.Context
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.renterel.android.data.CategoryDto
import com.renterel.android.data.CmsConfigDto
import com.renterel.android.data.ListingDto
import com.renterel.android.data.RenteRelApi
import kotlinx.coroutines.launch
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Composable
fun RenteRelAppShell() {
    // Tab 0 shows the web portal and any other index shows the native feed.
    var activeTab by remember { mutableStateOf(0) }
    // Set by PortalWebView's callback and never cleared here, so it can still hold a WebView after
    // the feed tab is chosen.
    var webViewRef by remember { mutableStateOf<WebView?>(null) }

    // remember keeps one Retrofit service across recompositions, so the builder runs only on the
    // first composition of the shell.
    val api = remember {
        Retrofit.Builder()
            .baseUrl("https://app-portal.example/api/v1/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(RenteRelApi::class.java)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { appBarTitle() },
                actions = { appBarActions(activeTab, webViewRef) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFFFFF7ED),
                    titleContentColor = Color(0xFFC2410C),
                ),
            )
        },
        bottomBar = {
            NavigationBar(containerColor = Color.White) {
                bottomNavItems(activeTab) { activeTab = it }
            }
        },
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize(), contentAlignment = Alignment.TopStart) {
            when (activeTab) {
                // Leaving tab 0 drops this composable, so returning runs the factory again and
                // reloads the portal from its start URL.
                0 -> PortalWebView(onWebViewReady = { webViewRef = it })
                else -> NativeFeedScreen(api)
            }
        }
    }
}

@Composable
fun PortalWebView(onWebViewReady: (WebView) -> Unit) {
    val context = LocalContext.current
    var webView by remember { mutableStateOf<WebView?>(null) }
    // Computed during composition; page navigation alone does not recompose, so this value
    // refreshes only when something else triggers recomposition.
    val canGoBack = webView?.canGoBack() == true
    // When enabled, system back steps through web history; when disabled, back falls through to
    // the next handler.
    BackHandler(enabled = canGoBack) { webView?.goBack() }
    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { ctx ->
            WebView(ctx).apply {
                CookieManager.getInstance().setAcceptCookie(true)
                // Third-party cookie acceptance is set per WebView, so it needs this instance.
                CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.loadWithOverviewMode = true
                settings.useWideViewPort = true
                webViewClient = PortalClient(context)
                loadUrl("https://app-portal.example/")
                // Writing the state recomposes this function so BackHandler can see the WebView.
                webView = this
                onWebViewReady(this)
            }
        },
    )
}

@Composable
fun NativeFeedScreen(api: RenteRelApi) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    var cms by remember { mutableStateOf<CmsConfigDto?>(null) }
    var categories by remember { mutableStateOf<List<CategoryDto>>(emptyList()) }
    var selectedCatId by remember { mutableStateOf<Int?>(null) }
    var mobile by remember { mutableStateOf("9000000001") }
    var password by remember { mutableStateOf("PASSWORD_PLACEHOLDER") }
    var jwtToken by remember { mutableStateOf<String?>(null) }
    var userBanner by remember { mutableStateOf<String?>(null) }
    var listings by remember { mutableStateOf<List<ListingDto>>(emptyList()) }
    var statusMsg by remember { mutableStateOf<String?>(null) }

    // The Unit key runs this once per entry into composition, so switching tabs and back fetches
    // again.
    LaunchedEffect(Unit) {
        // The calls run in order; if the CMS call throws, categories are never requested and stay
        // empty while the error text appears in the status row.
        try {
            cms = api.getCmsConfig()
            categories = api.getCategories()
        } catch (e: Exception) {
            statusMsg = "Could not load portal config: ${e.message}"
        }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { cmsHeader(cms) }
        if (jwtToken == null) {
            item {
                loginForm(
                    mobile = mobile,
                    onMobileChange = { mobile = it },
                    password = password,
                    onPasswordChange = { password = it },
                    onLogin = {
                        scope.launch {
                            // The callback assigns token, banner and listings together; statusMsg
                            // is left unchanged.
                            loginAndLoad(api, mobile, password) { token, banner, loadedListings ->
                                jwtToken = token
                                userBanner = banner
                                listings = loadedListings
                            }
                        }
                    },
                )
            }
        } else {
            item {
                loggedInHeader(
                    userBanner = userBanner,
                    selectedCatId = selectedCatId,
                    categories = categories,
                    onCategorySelected = { selectedCatId = it },
                    onRefresh = {
                        scope.launch {
                            // Sends the current token and selected category; before any selection
                            // selectedCatId is still null.
                            loadListings(api, jwtToken, selectedCatId) { listings = it }
                        }
                    },
                )
            }
        }
        // The status row appears only while statusMsg is non-null, between the header and the
        // listings.
        statusMsg?.let { item { StatusText(it) } }
        items(listings) { listing ->
            listingRow(listing, context)
        }
    }
}

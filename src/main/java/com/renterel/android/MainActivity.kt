/*
 * Entry activity whose whole window is a Compose UI, rendered from RenteRelAppShell when the
 * activity is created.
 */
package com.renterel.android

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.renterel.android.data.CategoryDto
import com.renterel.android.data.CmsConfigDto
import com.renterel.android.data.ListingDto
import com.renterel.android.data.LoginReqDto
import com.renterel.android.data.RenteRelApi
import kotlinx.coroutines.launch
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            RenteRelAppShell()
        }
    }
}

/*
 * Builds a Compose app shell with a top bar, a bottom navigation bar and a body that switches
 * between an embedded web portal and a native feed. The shell keeps the selected tab index and the
 * most recent WebView, which it hands to the top-bar actions. The native feed fetches CMS config
 * and categories once, shows a login form until a token is set, then shows a category header with
 * refresh. Listings loaded by either login or refresh fill the list below.
 */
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
        renteRelApi()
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
                loadUrl(portalUrl())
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

// BuildConfig holds the server addresses; a system property, such as one that names the stand-in
// in stubs/, points a run or a test elsewhere.
fun portalUrl(): String = System.getProperty("renterel.portalUrl", BuildConfig.PORTAL_URL)

fun renteRelApi(): RenteRelApi = Retrofit.Builder()
    .baseUrl(System.getProperty("renterel.apiBaseUrl", BuildConfig.API_BASE_URL))
    .addConverterFactory(GsonConverterFactory.create())
    .build()
    .create(RenteRelApi::class.java)

@Composable
fun appBarTitle() {
    Text("RenteRel")
}

// The actions step back in and reload the portal WebView, so they show only on tab 0.
@Composable
fun appBarActions(activeTab: Int, webViewRef: WebView?) {
    if (activeTab != 0 || webViewRef == null) return
    TextButton(onClick = { webViewRef.goBack() }) { Text("Back") }
    TextButton(onClick = { webViewRef.reload() }) { Text("Reload") }
}

@Composable
fun RowScope.bottomNavItems(activeTab: Int, onSelect: (Int) -> Unit) {
    listOf("Portal" to Icons.Filled.Home, "Feed" to Icons.Filled.ShoppingCart).forEachIndexed { index, (label, icon) ->
        NavigationBarItem(
            selected = activeTab == index,
            onClick = { onSelect(index) },
            icon = { Icon(icon, contentDescription = null) },
            label = { Text(label) },
        )
    }
}

// Keeps the portal's own pages inside the WebView and hands links to any other host to the system.
class PortalClient(private val context: Context) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        if (request.url.host == Uri.parse(portalUrl()).host) return false
        context.startActivity(Intent(Intent.ACTION_VIEW, request.url))
        return true
    }
}

@Composable
fun cmsHeader(cms: CmsConfigDto?) {
    Column {
        Text(cms?.brandName ?: "RenteRel", style = MaterialTheme.typography.headlineSmall, color = Color(0xFFC2410C))
        cms?.heroBadge?.let { Text(it, style = MaterialTheme.typography.labelMedium) }
        cms?.heroTitle?.let { Text(it, style = MaterialTheme.typography.titleLarge) }
        cms?.heroSubtitle?.let { Text(it) }
        if (cms?.announcementEnabled == true) cms.announcementText?.let { Text(it, color = Color(0xFF1D4ED8)) }
    }
}

@Composable
fun StatusText(text: String) {
    Text(text, color = Color(0xFFB91C1C))
}

@Composable
fun loginForm(mobile: String, onMobileChange: (String) -> Unit, password: String, onPasswordChange: (String) -> Unit, onLogin: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(mobile, onMobileChange, label = { Text("Mobile number") })
        OutlinedTextField(password, onPasswordChange, label = { Text("Password") }, visualTransformation = PasswordVisualTransformation())
        Button(onClick = onLogin) { Text("Log in") }
    }
}

// A null category id stands for all categories.
@Composable
fun loggedInHeader(userBanner: String?, selectedCatId: Int?, categories: List<CategoryDto>, onCategorySelected: (Int?) -> Unit, onRefresh: () -> Unit) {
    Column {
        userBanner?.let { Text(it, style = MaterialTheme.typography.titleMedium) }
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            (listOf<CategoryDto?>(null) + categories).forEach { cat ->
                FilterChip(
                    selected = selectedCatId == cat?.id,
                    onClick = { onCategorySelected(cat?.id) },
                    label = { Text(cat?.categoryName ?: "All") },
                )
            }
        }
        Button(onClick = onRefresh) { Text("Refresh") }
    }
}

// The row's action dials the chef's mobile number.
@Composable
fun listingRow(listing: ListingDto, context: Context) {
    val chef = listing.chef
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text(listing.dishName, style = MaterialTheme.typography.titleMedium)
            Text("${listing.dietType} · ₹${listing.pricePerPortion} a portion · ${listing.availablePortions} left")
            Text("${listing.fulfillmentOption} · delivery ₹${listing.deliveryCharge}")
            Text("Chef ${chef.fullName}" + listOfNotNull(chef.wingTower, chef.flatNumber).joinToString("-", ", "))
            TextButton(onClick = { context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${chef.mobileNumber}"))) }) {
                Text("Call chef")
            }
        }
    }
}

// Logs in, then loads all listings with the issued token. A failure (wrong password, server down)
// is logged and skips onResult, so the login form stays.
suspend fun loginAndLoad(api: RenteRelApi, mobile: String, password: String, onResult: (String, String, List<ListingDto>) -> Unit) {
    try {
        val resp = api.login(LoginReqDto(mobile, password))
        val listings = api.getSocietyListings("Bearer ${resp.token}")
        onResult(resp.token, "${resp.fullName}, ${resp.flat}, ${resp.societyName} (${resp.role})", listings)
    } catch (e: Exception) {
        Log.w("RenteRel", "Login failed", e)
    }
}

suspend fun loadListings(api: RenteRelApi, jwtToken: String?, selectedCatId: Int?, onResult: (List<ListingDto>) -> Unit) {
    try {
        onResult(api.getSocietyListings("Bearer $jwtToken", selectedCatId))
    } catch (e: Exception) {
        Log.w("RenteRel", "Loading listings failed", e)
    }
}

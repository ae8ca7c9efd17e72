/*
 * Hosts the app's single Compose screen tree and tracks whether the device is online. MainActivity
 * registers a default-network callback that updates a StateFlow, which composables read through
 * LocalOnline. The same callback starts a sync when a network appears and a user is signed in. The
 * activity provides the app, language and online flow as composition locals, then AppNav builds
 * the navigation graph. AppNav picks the start route from the session user and re-reads it on each
 * change, and it hands a navigate callback back to the activity so tests can drive routes.
 */
package com.jalroro.doa.geoglyphs.field

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.jalroro.doa.geoglyphs.field.data.SyncEngine
import com.jalroro.doa.geoglyphs.field.ui.FieldTheme
import com.jalroro.doa.geoglyphs.field.ui.LocalLang
import com.jalroro.doa.geoglyphs.field.ui.UpdatePrompt
import com.jalroro.doa.geoglyphs.field.ui.screens.AdminLoginScreen
import com.jalroro.doa.geoglyphs.field.ui.screens.AdminScreen
import com.jalroro.doa.geoglyphs.field.ui.screens.CaptureScreen
import com.jalroro.doa.geoglyphs.field.ui.screens.ChangePasswordScreen
import com.jalroro.doa.geoglyphs.field.ui.screens.FormScreen
import com.jalroro.doa.geoglyphs.field.ui.screens.HomeScreen
import com.jalroro.doa.geoglyphs.field.ui.screens.LoginScreen
import com.jalroro.doa.geoglyphs.field.ui.screens.ModelsScreen
import com.jalroro.doa.geoglyphs.field.ui.screens.RegisterScreen
import com.jalroro.doa.geoglyphs.field.ui.screens.ResetPinScreen
import com.jalroro.doa.geoglyphs.field.ui.screens.SiteTreeScreen
import com.jalroro.doa.geoglyphs.field.ui.screens.SyncScreen
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The application instance, available app-wide; must be provided before use. */
val LocalApp = staticCompositionLocalOf<FieldApp> { error("no app") }
/**
 * The default is a flow fixed at false, so a composable outside the provider reads "offline"
 * instead of failing the way LocalApp does.
 */
val LocalOnline = staticCompositionLocalOf<StateFlow<Boolean>> { MutableStateFlow(false) }

class MainActivity : AppCompatActivity() {
    // Navigation callback handed over by AppNav; tests drive it through navigateForTest.
    internal var navigator: ((String) -> Unit)? = null
    /**
     * Does nothing until AppNav has composed at least once and set navigator.
     */
    internal fun navigateForTest(route: String) {
        navigator?.invoke(route)
    }

    /**
     * Written from onCreate and from the network callback; composables observe it through
     * LocalOnline.
     */
    private val online = MutableStateFlow(false)
    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            online.value = true
            val app = application as FieldApp
            // Sync is only kicked for a signed-in user, matching the schedule check in
            // FieldApp.onCreate.
            if (app.session.user.value != null) SyncEngine.kick(app)
        }
        // Losing one network need not mean offline, since another network may now be the active
        // one, so the state is recomputed instead of set to false.
        override fun onLost(network: Network) { online.value = currentlyOnline() }
    }

    /**
     * True only when there is an active network and the system has marked it validated; no active
     * network gives null capabilities and so false.
     */
    private fun currentlyOnline(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = cm.getNetworkCapabilities(cm.activeNetwork)
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Seeded before the callback is registered so the flow is correct from the first frame.
        online.value = currentlyOnline()
        (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
            .registerDefaultNetworkCallback(callback)
        val app = application as FieldApp
        setContent {
            val lang by app.session.lang.collectAsState()
            CompositionLocalProvider(LocalApp provides app, LocalLang provides lang, LocalOnline provides online) {
                // AppNav calls the lambda on every composition, so navigator always holds the
                // current controller's navigate.
                FieldTheme { AppNav(app) { navigator = it }; UpdatePrompt() }
            }
        }
    }

    override fun onDestroy() {
        // Any failure while unregistering is ignored so that super.onDestroy still runs.
        try { (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(callback) }
        catch (_: Throwable) {}
        super.onDestroy()
    }
}

@Composable
private fun AppNav(app: FieldApp, expose: ((String) -> Unit) -> Unit) {
    // Collected as state so that sign-in, sign-out and password flags recompose the graph.
    val user by app.session.user.collectAsState()
    val nav = rememberNavController()
    // hands a navigate callback to the caller
    expose { route -> nav.navigate(route) }

    // Example: a signed-in user with mustChangePassword set starts at "password" and never sees
    // "home" first.
    val start = when {
        user == null -> "login"
        user!!.mustChangePassword -> "password"
        else -> "home"
    }
    // popUpTo(0) clears the whole back stack, so Back cannot return to the screens that came
    // before.
    val goHome = { nav.navigate("home") { popUpTo(0) } }
    val goLogin = { nav.navigate("login") { popUpTo(0) } }

    NavHost(navController = nav, startDestination = start) {
        composable("login") {
            LoginScreen(
                onSuccess = goHome,
                onRegister = { nav.navigate("register") },
                onForgot = { nav.navigate("reset") },
                onAdmin = { nav.navigate("admin-login") },
            )
        }
        composable("register") {
            // popUpTo("login") is not inclusive, so "register" is removed and "login" stays under
            // "reset"; the reset screen's popBackStack("login", false) then lands on login.
            RegisterScreen(onSuccess = goHome, onBack = { nav.popBackStack() },
                onForgot = { nav.navigate("reset") { popUpTo("login") } })
        }
        composable("reset") {
            ResetPinScreen(onDone = { nav.popBackStack("login", false) }, onBack = { nav.popBackStack() })
        }
        composable("admin-login") {
            // true sends the user to change the password with the stack cleared; false goes home.
            AdminLoginScreen(onSuccess = { ok ->
                if (ok) nav.navigate("password") { popUpTo(0) } else goHome()
            }, onBack = { nav.popBackStack() })
        }
        composable("password") {
            // Signing out first means the session user is null by the time login shows.
            ChangePasswordScreen(onDone = goHome, onLogout = { app.session.signOut(); goLogin() })
        }
        composable("admin") {
            AdminScreen(onBack = { nav.popBackStack() })
        }

        composable("home") {
            val u = user
            // Home can still be reached with no user or with a pending password change.
            // LaunchedEffect redirects once after composition instead of navigating during
            // composition.
            if (u == null) {
                LaunchedEffect(Unit) { goLogin() }
            } else if (u.mustChangePassword) {
                LaunchedEffect(Unit) { nav.navigate("password") { popUpTo(0) } }
            } else {
                // onResume appends "?start=" only when sid is non-null; for example, id "a1" with
                // sid "img7" gives "capture/a1?start=img7".
                HomeScreen(
                    onNewSite = { tpl -> nav.navigate("form/$tpl") },
                    onResume = { id, sid -> nav.navigate("capture/$id" + (sid?.let { "?start=$it" } ?: "")) },
                    onManage = { id -> nav.navigate("tree/$id") },
                    onSync = { nav.navigate("sync") },
                    onModels = { nav.navigate("models") },
                    onAdmin = { nav.navigate("admin") },
                    onLogout = goLogin,
                )
            }
        }
        composable("form/{id}", arguments = listOf(navArgument("id") { type = NavType.StringType })) {
            val id = it.arguments!!.getString("id")!!
            FormScreen(formId = id, onBack = { nav.popBackStack() },
                onCapture = { site -> nav.navigate("capture/$site") }, onToSync = { nav.navigate("sync") })
        }
        // start is an optional nullable query argument, so a plain "capture/a1" also matches this
        // route with start null.
        composable("capture/{id}?start={start}",
            arguments = listOf(
                navArgument("id") { type = NavType.StringType },
                navArgument("start") { type = NavType.StringType; nullable = true; defaultValue = null },
            )) {
            val id = it.arguments!!.getString("id")!!
            CaptureScreen(formId = id, onBack = { nav.popBackStack() },
                onEditForm = { nav.navigate("form/$id") { popUpTo("capture/{id}?start={start}") { inclusive = true } } },
                startImageId = it.arguments?.getString("start"))
        }
        composable("tree/{id}", arguments = listOf(navArgument("id") { type = NavType.StringType })) {
            val id = it.arguments!!.getString("id")!!
            // Each record opened from the tree gets its own form entry on top of the tree, so Back
            // returns to the tree.
            SiteTreeScreen(rootId = id, onBack = { nav.popBackStack() }, open = { rec -> nav.navigate("form/$rec") })
        }
        composable("sync") {
            SyncScreen(onBack = { nav.popBackStack() }, onOpenSite = { rec -> nav.navigate("form/$rec") })
        }
        composable("models") { ModelsScreen(onBack = { nav.popBackStack() }) }
    }
}

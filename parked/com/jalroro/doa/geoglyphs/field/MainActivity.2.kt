package com.jalroro.doa.geoglyphs.field

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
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

@Composable
private fun AppNav(app: FieldApp, expose: ((String) -> Unit) -> Unit) {
    val user by app.session.user.collectAsState()
    val nav = rememberNavController()
    // hands a navigate callback to the caller
    expose { route -> nav.navigate(route) }

    // A signed-in user who must change the password starts on that screen instead of home.
    val start = when {
        user == null -> "login"
        user!!.mustChangePassword -> "password"
        else -> "home"
    }
    // popUpTo(0) clears the whole back stack, so back cannot return to the screens left behind.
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
            RegisterScreen(onSuccess = goHome, onBack = { nav.popBackStack() },
                onForgot = { nav.navigate("reset") { popUpTo("login") } })
        }
        composable("reset") {
            // Returns to the existing login entry and keeps it.
            ResetPinScreen(onDone = { nav.popBackStack("login", false) }, onBack = { nav.popBackStack() })
        }
        composable("admin-login") {
            // True forces a password change with an empty back stack; false goes home.
            AdminLoginScreen(onSuccess = { ok ->
                if (ok) nav.navigate("password") { popUpTo(0) } else goHome()
            }, onBack = { nav.popBackStack() })
        }
        composable("password") {
            // Sign out before navigating so login starts with no user.
            ChangePasswordScreen(onDone = goHome, onLogout = { app.session.signOut(); goLogin() })
        }
        composable("admin") {
            AdminScreen(onBack = { nav.popBackStack() })
        }

        // Home re-checks the session so that a sign-out or a forced password change while on this
        // screen leaves it; the redirects run in LaunchedEffect so navigation happens after
        // composition rather than during it.
        composable("home") {
            val u = user
            if (u == null) {
                LaunchedEffect(Unit) { goLogin() }
            } else if (u.mustChangePassword) {
                LaunchedEffect(Unit) { nav.navigate("password") { popUpTo(0) } }
            } else {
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
            FormScreen(siteId = id, onBack = { nav.popBackStack() },
                onSaved = { site -> nav.navigate("capture/$site") }, onToSync = { nav.navigate("sync") })
        }
        // "start" is optional and defaults to null, so "capture/<id>" without the query still
        // matches.
        composable("capture/{id}?start={start}",
            arguments = listOf(
                navArgument("id") { type = NavType.StringType },
                navArgument("start") { type = NavType.StringType; nullable = true; defaultValue = null },
            )) {
            val id = it.arguments!!.getString("id")!!
            CaptureScreen(siteId = id, onBack = { nav.popBackStack() },
                onEditForm = { nav.navigate("form/$id") { popUpTo("capture/{id}?start={start}") { inclusive = true } } },
                startImageId = it.arguments?.getString("start"))
        }
        composable("tree/{id}", arguments = listOf(navArgument("id") { type = NavType.StringType })) {
            val id = it.arguments!!.getString("id")!!
            SiteTreeScreen(siteId = id, onBack = { nav.popBackStack() }, onOpenImage = { rec -> nav.navigate("form/$rec") })
        }
        composable("sync") {
            SyncScreen(onBack = { nav.popBackStack() }, onOpenSite = { rec -> nav.navigate("form/$rec") })
        }
        composable("models") { ModelsScreen(onBack = { nav.popBackStack() }) }
    }
}

package com.jalroro.doa.geoglyphs.field

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.jalroro.doa.geoglyphs.field.data.SyncEngine
import com.jalroro.doa.geoglyphs.field.ui.FieldTheme
import com.jalroro.doa.geoglyphs.field.ui.LocalLang
import com.jalroro.doa.geoglyphs.field.ui.UpdatePrompt
import kotlinx.coroutines.flow.MutableStateFlow

class MainActivity : AppCompatActivity() {
    // Navigation callback handed over by AppNav; tests drive it through navigateForTest.
    internal var navigator: ((String) -> Unit)? = null
    internal fun navigateForTest(route: String) {
        navigator?.invoke(route)
    }

    private val online = MutableStateFlow(false)
    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            online.value = true
            val app = application as FieldApp
            // A reconnect starts an immediate sync, but only when a user is signed in.
            if (app.session.user.value != null) SyncEngine.kick(app)
        }
        // Another network may still be up when one is lost, so the state is re-read rather than
        // set to false.
        override fun onLost(network: Network) { online.value = currentlyOnline() }
    }

    private fun currentlyOnline(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = cm.getNetworkCapabilities(cm.activeNetwork)
        // VALIDATED means the system has confirmed internet access, so a connected network with no
        // internet still counts as offline.
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Seeds the flow before the first callback arrives; with no default network this is false.
        online.value = currentlyOnline()
        (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
            .registerDefaultNetworkCallback(callback)
        val app = application as FieldApp
        setContent {
            val lang by app.session.lang.collectAsState()
            CompositionLocalProvider(LocalApp provides app, LocalLang provides lang, LocalOnline provides online) {
                // AppNav hands back its navigation function, which is kept for navigateForTest.
                FieldTheme { AppNav(app) { navigator = it }; UpdatePrompt() }
            }
        }
    }

    override fun onDestroy() {
        // Unregistering a callback that was never registered throws, so any failure here is
        // ignored to let onDestroy finish.
        try { (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(callback) }
        catch (_: Throwable) {}
        super.onDestroy()
    }
}

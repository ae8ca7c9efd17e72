package com.jalroro.doa.geoglyphs.field

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import com.jalroro.doa.geoglyphs.field.data.FormRecord
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import stubs.FieldServer

/**
 * The backend replacement for tests: one server per test JVM, the app pointed at it through
 * field.api.url. Touch [server] in a @BeforeClass so the property is set before the app starts.
 */
object Backend {
    val server: FieldServer by lazy {
        // Robolectric drops the main thread's queued work between tests, Compose's pending "state
        // changed" notice with it, after which Compose sends none: re-send it on every write.
        Snapshot.registerGlobalWriteObserver { Handler(Looper.getMainLooper()).post { Snapshot.sendApplyNotifications() } }
        FieldServer.start().also { System.setProperty("field.api.url", it.url) }
    }
    private val next = AtomicInteger()

    /** A new account on the server with PIN 1234; returns its phone number. */
    fun user(role: String = "CONTRIBUTOR", name: String = "Field $role", admin: Boolean = false): String {
        val phone = "9%09d".format(next.incrementAndGet())
        server.addUser(phone, "1234", name, role, admin = admin)
        return phone
    }

    /** Signs the app in as [phone] through the app's own API. */
    fun signIn(app: FieldApp, phone: String) = runBlocking {
        val (token, user) = app.api.login(phone, "1234")
        app.session.signIn(user, token)
    }

    /**
     * The rule the UI tests start from: MainActivity, its effects resuming on the main thread as on a
     * phone (with the default unconfined dispatcher, a screen navigating after a server or database
     * call would navigate from the IO thread).
     */
    @OptIn(ExperimentalTestApi::class)
    fun mainActivityRule() = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    /** Once the sign-in has taken AppNav home, opens [route] over it as home's buttons do. */
    fun openFromHome(rule: AndroidComposeTestRule<*, MainActivity>, route: String) {
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Settings").fetchSemanticsNodes().isNotEmpty() }
        rule.activity.navigateForTest(route)
    }

    /** The line under an open form's title: "<form title> · <code>". */
    fun formHeader(app: FieldApp, f: FormRecord) = "${app.repo.forms.form(f.type).title} · ${f.code}"
}

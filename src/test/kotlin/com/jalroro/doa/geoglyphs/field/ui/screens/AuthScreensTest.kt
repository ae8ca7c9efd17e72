package com.jalroro.doa.geoglyphs.field.ui.screens

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.jalroro.doa.geoglyphs.field.Backend
import com.jalroro.doa.geoglyphs.field.FieldApp
import com.jalroro.doa.geoglyphs.field.LocalApp
import com.jalroro.doa.geoglyphs.field.ui.FieldTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// A tall screen, so every button of a form is on screen for the clicks.
@Config(qualifiers = "w360dp-h1400dp")
@RunWith(RobolectricTestRunner::class)
class AuthScreensTest {
    companion object {
        @BeforeClass @JvmStatic fun server() { Backend.server }
    }

    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<FieldApp>()
    private lateinit var activity: ComponentActivity
    private val done = mutableListOf<String>()

    // Until MainActivity joins, the screens are shown in a plain activity with the app provided.
    private fun show(content: @Composable () -> Unit) {
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { CompositionLocalProvider(LocalApp provides app) { FieldTheme { content() } } }
    }

    // A screen left with a pending frame (a click's ripple) would keep the next test's screens busy.
    @After fun settle() = rule.waitForIdle()

    private fun type(label: String, text: String) = rule.onNodeWithText(label).run { performTextClearance(); performTextInput(text) }
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun waitUntil(done: () -> Boolean) = rule.waitUntil(10_000, done)
    private fun waitFor(text: String) = waitUntil { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Plays the person solving the captcha: the page's script would call done on the bridge the WebView was given. */
    private fun solveCaptcha() {
        waitUntil { webView(activity.window.decorView) != null }
        val web = webView(activity.window.decorView)!!
        assertEquals(Backend.server.url + "/captcha", shadowOf(web).lastLoadedUrl)
        (shadowOf(web).getJavascriptInterface("Captcha") as CaptchaJsBridge).done("solved-token")
        rule.waitForIdle()
    }

    private fun webView(v: View): WebView? = v as? WebView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webView(g.getChildAt(it)) } }

    @Test
    fun signInWithPhoneAndPinAfterAWrongPin() {
        val phone = Backend.user(name = "Asha")
        show { LoginScreen(onSuccess = { done += "home" }, onRegister = {}, onForgot = {}, onAdmin = {}) }
        type("Mobile number", phone)
        type("4-digit PIN", "9999")
        click("Sign in")
        waitFor("Wrong phone number or PIN")
        assertEquals(null, app.session.user.value)
        type("4-digit PIN", "1234")
        click("Sign in")
        waitUntil { done == listOf("home") }
        assertEquals("Asha", app.session.user.value!!.name)
    }

    @Test
    fun registerThroughCaptchaAndSmsCodeWithPinsThatMustMatch() {
        val phone = "8%09d".format(System.nanoTime() % 1_000_000_000)
        show { RegisterScreen(onSuccess = { done += "home" }, onBack = {}, onForgot = {}) }
        type("Mobile number", phone)
        click("Send code")
        solveCaptcha()
        waitFor("6-digit code from the SMS") // pre-filled from the server's testOtp
        type("Your name", "Ravi Patil")
        type("4-digit PIN", "2468")
        type("PIN again", "2486")
        rule.onNodeWithText("The two PINs are not the same").assertExists()
        rule.onNodeWithText("Create account").assertIsNotEnabled()
        type("PIN again", "2468")
        click("Create account")
        waitUntil { done == listOf("home") }
        assertEquals("Ravi Patil", app.session.user.value!!.name)
        assertEquals(phone, runBlocking { app.api.login(phone, "2468") }.second.phone)
    }

    @Test
    fun registeringAnExistingNumberOffersSignInOrForgotPin() {
        val phone = Backend.user()
        show { RegisterScreen(onSuccess = {}, onBack = { done += "login" }, onForgot = { done += "reset" }) }
        type("Mobile number", phone)
        click("Send code")
        waitFor("Forgot PIN?")
        assertTrue(webView(activity.window.decorView) == null)
        click("Forgot PIN?")
        click("Sign in")
        assertEquals(listOf("reset", "login"), done)
    }

    @Test
    fun resetPinWithTheSmsCodeAfterAWrongCode() {
        val phone = Backend.user()
        show { ResetPinScreen(onDone = { done += "login" }, onBack = {}) }
        type("Mobile number", phone)
        click("Send code")
        solveCaptcha()
        waitFor("6-digit code from the SMS")
        val code = rule.onNodeWithText("6-digit code from the SMS").fetchSemanticsNode().config[SemanticsProperties.EditableText].text
        assertEquals(6, code.length) // pre-filled from the server's testOtp
        type("6-digit code from the SMS", "000000")
        type("New 4-digit PIN", "4321")
        type("PIN again", "4321")
        click("Save")
        waitFor("Wrong code")
        type("6-digit code from the SMS", code)
        click("Save")
        waitFor("PIN changed. Sign in with the new PIN.")
        click("Sign in")
        assertEquals(listOf("login"), done)
        assertEquals(phone, runBlocking { app.api.login(phone, "4321") }.second.phone)
    }

    @Test
    fun adminSignsInAndMustChangeTheDefaultPasswordByTheStatedRule() {
        val forced = mutableStateOf<Boolean?>(null)
        show {
            if (forced.value == true) ChangePasswordScreen(onDone = { done += "home" }, onLogout = { done += "login" })
            else AdminLoginScreen(onSuccess = { forced.value = it }, onBack = {})
        }
        type("User name", "admin")
        type("Password", "wrong")
        click("Sign in")
        waitFor("Wrong username or password")
        type("Password", "admin1234")
        click("Sign in")
        waitFor("Current password")
        rule.onNodeWithText("Skip").assertDoesNotExist()
        type("Current password", "admin1234")
        type("New password", "short1")
        type("New password \u2713", "short1")
        rule.onNodeWithText("Save").assertIsNotEnabled()
        type("New password", "fieldwork9")
        type("New password \u2713", "fieldwork9")
        click("Save")
        waitUntil { done == listOf("home") }
        assertFalse(app.session.user.value!!.mustChangePassword)
        click("Sign out")
        assertEquals(listOf("home", "login"), done)
        // The server is shared by every test: the default password comes back (no longer forced).
        runBlocking { app.api.changePassword("fieldwork9", "admin1234") }
    }
}

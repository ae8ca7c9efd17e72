/*
 * Robolectric tests that drive the sign-in, registration, PIN-reset and admin password screens
 * through Compose semantics against the shared test server from Backend. Each test types into
 * fields found by their label text, clicks buttons found by their text, then waits up to ten
 * seconds for a result text to appear or disappear. Outcomes are checked both on screen and in
 * app.session, and for new or changed PINs also by logging in through app.api. The captcha step is
 * passed by finding the WebView and calling its registered bridge directly. The server is shared
 * by every test, so tests register fresh numbers and put back any state they change.
 */
package com.jalroro.doa.geoglyphs.field.ui.screens

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.jalroro.doa.geoglyphs.field.Backend
import com.jalroro.doa.geoglyphs.field.FieldApp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// A tall screen, so every button of a form is on screen for the clicks.
@Config(qualifiers = "w360dp-h1400dp")
@RunWith(RobolectricTestRunner::class)
class AuthScreensTest {
    /**
     * Reading Backend.server here makes its first access happen once, before any test or activity
     * of the class starts.
     */
    companion object {
        @BeforeClass @JvmStatic fun server() { Backend.server }
    }

    /**
     * The Compose rule whose activity every test drives; all node lookups below go through it.
     */
    @get:Rule val rule = Backend.mainActivityRule()
    private val app = ApplicationProvider.getApplicationContext<FieldApp>()

    /**
     * Lets pending composition and coroutines settle before the next test's activity starts.
     */
    @After fun idle() = rule.waitForIdle()

    /**
     * The field is cleared first, so typing into it again replaces the text rather than appending:
     * the PIN retyped after "9999" becomes "1234", not "99991234".
     */
    private fun type(label: String, text: String) = rule.onNodeWithText(label).run { performTextClearance(); performTextInput(text) }
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    /**
     * Polls the condition for up to 10 000 ms and fails the test if it never holds.
     */
    private fun waitUntil(done: () -> Boolean) = rule.waitUntil(10_000, done)
    /**
     * Matching is on whole text, so "Create an account" does not match the longer "New here?
     * Create an account" link.
     */
    private fun waitFor(text: String) = waitUntil { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Waits until no node with exactly this text remains in the tree.
     */
    private fun gone(text: String) = waitUntil { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    /** The sign-in screen AppNav starts on when nobody is signed in. */
    private fun onLogin() = waitFor("New here? Create an account").also { gone("Create an account"); gone("Reset your PIN") }
    /** Home, with the signed-in user's name under the title. */
    private fun onHome(name: String) = waitFor(name).also { waitFor("Settings") }

    /** Plays the person solving the captcha: the page's script would call done on the bridge the WebView was given. */
    private fun solveCaptcha() {
        // The WebView is added asynchronously after "Send code", so the search is repeated until
        // one shows up in the activity's view tree.
        waitUntil { webView(rule.activity.window.decorView) != null }
        val web = webView(rule.activity.window.decorView)!!
        // Robolectric's shadow records the last URL given to loadUrl, which must be the server's
        // captcha page.
        assertEquals(Backend.server.url + "/captcha", shadowOf(web).lastLoadedUrl)
        (shadowOf(web).getJavascriptInterface("Captcha") as CaptchaJsBridge).done("solved-token")
        // The bridge's callback moves the screen on; idling lets that recomposition finish before
        // the caller waits for the next field.
        rule.waitForIdle()
    }

    /**
     * Depth-first search of the view tree that returns the first WebView found, or null when there
     * is none.
     */
    private fun webView(v: View): WebView? = v as? WebView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webView(g.getChildAt(it)) } }

    @Test
    fun signInWithPhoneAndPinAfterAWrongPin() {
        val phone = Backend.user(name = "Asha")
        type("Mobile number", phone)
        type("4-digit PIN", "9999")
        click("Sign in")
        waitFor("Wrong phone number or PIN")
        // The failed attempt must leave nobody signed in.
        assertEquals(null, app.session.user.value)
        type("4-digit PIN", "1234")
        click("Sign in")
        onHome("Asha")
        assertEquals("Asha", app.session.user.value!!.name)
    }

    @Test
    fun registerThroughCaptchaAndSmsCodeWithPinsThatMustMatch() {
        // Builds a ten-digit number starting with 8 from the last nine digits of nanoTime,
        // zero-padded: a remainder of 123456 gives "8000123456", so repeated runs on the shared
        // server rarely reuse a number.
        val phone = "8%09d".format(System.nanoTime() % 1_000_000_000)
        click("New here? Create an account")
        type("Mobile number", phone)
        click("Send code")
        solveCaptcha()
        waitFor("6-digit code from the SMS") // pre-filled from the server's testOtp
        type("Your name", "Ravi Patil")
        type("4-digit PIN", "2468")
        type("PIN again", "2486")
        // The mismatch message appears while typing, before any click.
        rule.onNodeWithText("The two PINs are not the same").assertExists()
        rule.onNodeWithText("Create account").assertIsNotEnabled()
        type("PIN again", "2468")
        click("Create account")
        onHome("Ravi Patil")
        assertEquals("Ravi Patil", app.session.user.value!!.name)
        // Logging in through the API with the chosen PIN shows the server stored the account under
        // this number.
        assertEquals(phone, runBlocking { app.api.login(phone, "2468") }.second.phone)
    }

    @Test
    fun registeringAnExistingNumberOffersSignInOrForgotPin() {
        val phone = Backend.user()
        fun registerIt() {
            click("New here? Create an account")
            type("Mobile number", phone)
            click("Send code")
            waitFor("Forgot PIN?")
            // For a number already registered the screen offers sign-in or reset right away, and
            // no captcha WebView is opened.
            assertTrue(webView(rule.activity.window.decorView) == null)
        }
        registerIt()
        // The same offer is checked twice, once leading to the sign-in screen and once, after
        // registering again, to the reset screen.
        click("Sign in")
        onLogin()
        registerIt()
        click("Forgot PIN?")
        waitFor("Reset your PIN")
    }

    @Test
    fun resetPinWithTheSmsCodeAfterAWrongCode() {
        val phone = Backend.user()
        click("Forgot PIN?")
        type("Mobile number", phone)
        click("Send code")
        solveCaptcha()
        waitFor("6-digit code from the SMS")
        // Reads the code field's current text through its EditableText semantics, so the right
        // code can be retyped after the wrong one.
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
        onLogin()
        assertEquals(phone, runBlocking { app.api.login(phone, "4321") }.second.phone)
    }

    @Test
    fun adminSignsInAndMustChangeTheDefaultPasswordByTheStatedRule() {
        click("Admin sign-in")
        type("User name", "admin")
        type("Password", "wrong")
        click("Sign in")
        waitFor("Wrong username or password")
        type("Password", "admin1234")
        click("Sign in")
        waitFor("Current password")
        // No skip button means the password change is forced after signing in with the default
        // password.
        rule.onNodeWithText("Skip").assertDoesNotExist()
        type("Current password", "admin1234")
        // A new password that fails the screen's rule keeps Save disabled.
        type("New password", "short1")
        type("New password \u2713", "short1")
        rule.onNodeWithText("Save").assertIsNotEnabled()
        type("New password", "fieldwork9")
        type("New password \u2713", "fieldwork9")
        click("Save")
        onHome("Administrator")
        // Saving the accepted password clears the forced-change flag on the signed-in user.
        assertFalse(app.session.user.value!!.mustChangePassword)
        // The server is shared by every test: the default password comes back (no longer forced).
        runBlocking { app.api.changePassword("fieldwork9", "admin1234") }
        // The password screen's Sign out leaves for the sign-in screen.
        rule.activity.navigateForTest("password")
        // Waits for the password screen's title before using its Sign out button.
        waitFor("New Admin password")
        click("Sign out")
        onLogin()
        assertNull(app.session.user.value)
    }
}

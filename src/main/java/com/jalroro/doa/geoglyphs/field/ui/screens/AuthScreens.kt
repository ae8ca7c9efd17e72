package com.jalroro.doa.geoglyphs.field.ui.screens

import android.webkit.WebView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.jalroro.doa.geoglyphs.field.LocalApp
import com.jalroro.doa.geoglyphs.field.ui.InfoBox
import com.jalroro.doa.geoglyphs.field.ui.Palette
import com.jalroro.doa.geoglyphs.field.ui.Screen
import com.jalroro.doa.geoglyphs.field.ui.glass
import com.jalroro.doa.geoglyphs.field.ui.screens.ComposableSingletonsAuthScreens as Labels
import com.jalroro.doa.geoglyphs.field.ui.t
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ───────── Shared pieces ─────────

/** The card every sign-in screen lays its fields in. */
@Composable
private fun AuthForm(mod: Modifier, content: @Composable ColumnScope.() -> Unit) = Column(
    mod.verticalScroll(rememberScrollState()).padding(14.dp).glass().padding(16.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp), content = content,
)

/** Mobile number after a fixed +91; digits only. */
@Composable
private fun PhoneField(phone: MutableState<String>, enabled: Boolean) = OutlinedTextField(
    phone.value, { phone.value = it.filter(Char::isDigit).take(10) },
    label = Labels.mobileLabel, prefix = Labels.phonePrefix, enabled = enabled,
    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone), singleLine = true,
    modifier = Modifier.fillMaxWidth(),
)

/** The 6-digit code from the SMS. */
@Composable
private fun OtpField(otp: MutableState<String>) = OutlinedTextField(
    otp.value, { otp.value = it.filter(Char::isDigit).take(6) }, label = Labels.smsCodeLabel,
    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true,
    modifier = Modifier.fillMaxWidth(),
)

/** A 4-digit PIN, hidden as it is typed. */
@Composable
private fun PinField(pin: MutableState<String>, label: String) = OutlinedTextField(
    pin.value, { pin.value = it.filter(Char::isDigit).take(4) }, label = { Text(label) },
    visualTransformation = PasswordVisualTransformation(),
    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword), singleLine = true,
    modifier = Modifier.fillMaxWidth(),
)

@Composable
private fun PasswordField(value: MutableState<String>, label: @Composable () -> Unit) = OutlinedTextField(
    value.value, { value.value = it }, label = label, visualTransformation = PasswordVisualTransformation(),
    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), singleLine = true,
    modifier = Modifier.fillMaxWidth(),
)

/** The main button of a form; it shows a spinner and stays disabled while the form is busy. */
@Composable
private fun BusyButton(text: String, busy: Boolean, enabled: Boolean, onClick: () -> Unit) = Button(
    onClick = onClick, enabled = enabled && !busy, modifier = Modifier.fillMaxWidth().height(52.dp),
) {
    if (busy) CircularProgressIndicator(Modifier.size(20.dp), color = Palette.onAccent, strokeWidth = 2.dp)
    else Text(text)
}

@Composable
private fun ErrorText(error: MutableState<String?>) {
    error.value?.let { Text(it, color = Palette.danger) }
}

/** Shown under the second PIN once it is complete and differs from the first. */
@Composable
private fun PinMismatch(pin: MutableState<String>, pin2: MutableState<String>) {
    if (pin2.value.length == 4 && pin.value != pin2.value) Text(t("pinMismatch"), color = Palette.danger)
}

/**
 * Marks the form busy and clears the old error before the submit helper runs. busy is set before
 * launching so the button disables at once; each helper clears it when it ends.
 */
private fun CoroutineScope.submit(busy: MutableState<Boolean>, error: MutableState<String?>, block: suspend () -> Unit) {
    busy.value = true
    error.value = null
    launch { block() }
}

/** Ends the captcha once: whichever comes first of the page's token and a failed load wins. */
internal fun finishCaptcha(onResult: (String?) -> Unit, finished: MutableState<Boolean>, token: String?) {
    if (finished.value) return
    finished.value = true
    onResult(token)
}

/**
 * The captcha page of the server in a WebView, while a send-code helper waits on the deferred it
 * published. The page's script hands its token to window.Captcha.done; the result completes the
 * deferred and closes the view.
 */
@Composable
private fun CaptchaView(captcha: MutableState<CompletableDeferred<String?>?>) {
    val app = LocalApp.current
    val pending = captcha.value ?: return
    val finished = remember(pending) { mutableStateOf(false) }
    val onResult: (String?) -> Unit = { pending.complete(it); captcha.value = null }
    AndroidView(
        factory = { ctx ->
            WebView(ctx).apply {
                settings.javaScriptEnabled = true
                webViewClient = CaptchaErrorClient(this, onResult, finished)
                addJavascriptInterface(CaptchaJsBridge(this, onResult, finished), "Captcha")
                loadUrl(app.api.base + "/captcha")
            }
        },
        modifier = Modifier.fillMaxWidth().height(420.dp),
    )
}

// ───────── Screens ─────────

@Composable
fun LoginScreen(onSuccess: () -> Unit, onRegister: () -> Unit, onForgot: () -> Unit, onAdmin: () -> Unit) {
    val app = LocalApp.current
    val scope = rememberCoroutineScope()
    val phone = remember { mutableStateOf("") }
    val pin = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    Screen(t("appName"), subtitle = t("appSub"), showLang = true) { mod ->
        AuthForm(mod) {
            InfoBox(t("loginHelp"))
            PhoneField(phone, !busy.value)
            PinField(pin, t("pin"))
            ErrorText(error)
            BusyButton(t("signIn"), busy.value, phone.value.isNotEmpty() && pin.value.length == 4) {
                scope.submit(busy, error) { loginSubmit(app, phone, pin, onSuccess, error, busy) }
            }
            TextButton(onForgot, content = Labels.forgotPinLabel)
            TextButton(onRegister, Modifier.fillMaxWidth(), content = Labels.registerLabel)
            TextButton(onAdmin, content = Labels.adminSignInLabel)
        }
    }
}

@Composable
fun RegisterScreen(onSuccess: () -> Unit, onBack: () -> Unit, onForgot: () -> Unit) {
    val app = LocalApp.current
    val scope = rememberCoroutineScope()
    // "phone": number check and captcha; "exists": the number already has an account; "code": the
    // SMS code, name and PIN.
    val step = remember { mutableStateOf("phone") }
    val captcha = remember { mutableStateOf<CompletableDeferred<String?>?>(null) }
    val phone = remember { mutableStateOf("") }
    val otp = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    val pin = remember { mutableStateOf("") }
    val pin2 = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    Screen(t("registerTitle"), onBack = onBack, showLang = true) { mod ->
        AuthForm(mod) {
            when (step.value) {
                "phone" -> {
                    InfoBox(t("registerHelp"))
                    PhoneField(phone, !busy.value)
                    // The captcha shows once the number check has passed, while the helper waits
                    // on it; the helper clears busy when it ends, timed out or not.
                    if (busy.value && captcha.value != null) CaptchaView(captcha)
                    else if (busy.value) Text(t("checkingPhone"), color = Palette.muted)
                    ErrorText(error)
                    BusyButton(t("sendCode"), busy.value, phone.value.isNotEmpty()) {
                        scope.submit(busy, error) { RegisterSendOtpAction(app, phone, captcha, otp, step, error, busy).run() }
                    }
                }
                "exists" -> {
                    InfoBox(t("alreadyAccount"))
                    Button(onBack, Modifier.fillMaxWidth(), content = Labels.existsSignInLabel)
                    OutlinedButton(onForgot, Modifier.fillMaxWidth(), content = Labels.existsForgotPinLabel)
                }
                else -> {
                    Text("${t("codeSent")} +91 ${phone.value}", color = Palette.muted)
                    OtpField(otp)
                    OutlinedTextField(name.value, { name.value = it }, label = Labels.fullNameLabel,
                        singleLine = true, modifier = Modifier.fillMaxWidth())
                    PinField(pin, t("pin"))
                    PinField(pin2, t("pinAgain"))
                    PinMismatch(pin, pin2)
                    ErrorText(error)
                    val ready = otp.value.length == 6 && name.value.isNotBlank() && pin.value.length == 4 && pin.value == pin2.value
                    BusyButton(t("createAccount"), busy.value, ready) {
                        scope.submit(busy, error) { RegisterCompleteAction(app, phone, otp, pin, name, onSuccess, error, busy).run() }
                    }
                }
            }
            if (step.value != "exists") TextButton(onBack, content = Labels.haveAccountLabel)
        }
    }
}

@Composable
fun ResetPinScreen(onDone: () -> Unit, onBack: () -> Unit) {
    val app = LocalApp.current
    val scope = rememberCoroutineScope()
    val captcha = remember { mutableStateOf<CompletableDeferred<String?>?>(null) }
    val phone = remember { mutableStateOf("") }
    val otp = remember { mutableStateOf("") }
    val pin = remember { mutableStateOf("") }
    val pin2 = remember { mutableStateOf("") }
    val sent = remember { mutableStateOf(false) }
    val done = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    Screen(t("resetPinTitle"), onBack = onBack, showLang = true) { mod ->
        AuthForm(mod) {
            InfoBox(t("resetPinHelp"))
            PhoneField(phone, !busy.value && !sent.value)
            if (!sent.value) {
                if (busy.value) CaptchaView(captcha)
                ErrorText(error)
                BusyButton(t("sendCode"), busy.value, phone.value.isNotEmpty()) {
                    scope.submit(busy, error) { resetPinSendOtp(app, captcha, phone, otp, sent, error, busy) }
                }
            } else {
                Text("${t("codeSent")} +91 ${phone.value}", color = Palette.muted)
                OtpField(otp)
                PinField(pin, t("newPin"))
                PinField(pin2, t("pinAgain"))
                PinMismatch(pin, pin2)
                ErrorText(error)
                BusyButton(t("save"), busy.value, otp.value.length == 6 && pin.value.length == 4 && pin.value == pin2.value) {
                    scope.submit(busy, error) { resetPinSubmit(app, phone, otp, pin, done, error, busy) }
                }
            }
        }
    }
    if (done.value) AlertDialog(
        onDismissRequest = onDone,
        confirmButton = { TextButton(onDone, content = Labels.pinChangedSignInLabel) },
        text = Labels.pinChangedText,
    )
}

@Composable
fun AdminLoginScreen(onSuccess: (Boolean) -> Unit, onBack: () -> Unit) {
    val app = LocalApp.current
    val scope = rememberCoroutineScope()
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    Screen(t("adminSignIn"), onBack = onBack) { mod ->
        AuthForm(mod) {
            OutlinedTextField(username.value, { username.value = it }, label = Labels.usernameLabel,
                singleLine = true, modifier = Modifier.fillMaxWidth())
            PasswordField(password, Labels.passwordLabel)
            ErrorText(error)
            BusyButton(t("signIn"), busy.value, username.value.isNotBlank() && password.value.isNotEmpty()) {
                scope.submit(busy, error) { adminLoginSubmit(app, username, password, onSuccess, error, busy) }
            }
        }
    }
}

@Composable
fun ChangePasswordScreen(onDone: () -> Unit, onLogout: () -> Unit) {
    val app = LocalApp.current
    val scope = rememberCoroutineScope()
    val user by app.session.user.collectAsState()
    val current = remember { mutableStateOf("") }
    val next = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    Screen(t("changePassword")) { mod ->
        AuthForm(mod) {
            InfoBox(t("changePasswordHelp"))
            PasswordField(current, Labels.currentPasswordLabel)
            PasswordField(next, Labels.newPasswordLabel)
            PasswordField(confirm, Labels.confirmPasswordLabel)
            // The rule the help text states: at least 8 characters, with a letter and a number.
            val p = next.value
            val valid = p.length >= 8 && p.any(Char::isLetter) && p.any(Char::isDigit) && p == confirm.value
            ErrorText(error)
            BusyButton(t("save"), busy.value, current.value.isNotEmpty() && valid) {
                scope.submit(busy, error) { changePasswordSubmit(app, current, next, onDone, error, busy) }
            }
            Row {
                TextButton(onLogout, content = Labels.signOutLabel)
                // Skip only where the change is not forced.
                if (user?.mustChangePassword != true) TextButton(onDone, content = Labels.skipLabel)
            }
        }
    }
}

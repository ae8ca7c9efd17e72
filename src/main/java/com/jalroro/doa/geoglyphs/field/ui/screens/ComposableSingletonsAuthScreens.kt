/*
 * Holds fixed composable lambdas that render short text labels. Each one is created once with the
 * object and reused by callers, not rebuilt at each call site. Most pass a key to t() for their
 * text, while the phone prefix and the skip label hard-code theirs. Lambdas typed RowScope.() fit
 * slots whose content runs inside a row, such as button content, and the plain ones fit label,
 * prefix or text slots.
 */
package com.jalroro.doa.geoglyphs.field.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextAlign
import com.jalroro.doa.geoglyphs.field.ui.Palette
import com.jalroro.doa.geoglyphs.field.ui.t

// Shared label and button-content lambdas used by the screens in AuthScreens.kt.
internal object ComposableSingletonsAuthScreens {

    internal val mobileLabel: @Composable () -> Unit = {
        Text(t("mobile"))
    }

    /**
     * The prefix is a literal and not looked up through t(). Its trailing space keeps it apart
     * from the typed digits.
     */
    internal val phonePrefix: @Composable () -> Unit = {
        Text("+91 ")
    }

    internal val smsCodeLabel: @Composable () -> Unit = {
        Text(t("smsCode"))
    }

    internal val forgotPinLabel: @Composable RowScope.() -> Unit = {
        Text(t("forgotPin"))
    }

    /**
     * Center alignment only shows when the label wraps onto more than one line.
     */
    internal val registerLabel: @Composable RowScope.() -> Unit = {
        Text(t("register"), textAlign = TextAlign.Center)
    }

    /**
     * The muted palette color sets this label apart from the other sign-in actions.
     */
    internal val adminSignInLabel: @Composable RowScope.() -> Unit = {
        Text(t("adminSignIn"), color = Palette.muted)
    }

    internal val existsSignInLabel: @Composable RowScope.() -> Unit = {
        Text(t("signIn"))
    }

    /**
     * Same key and output as forgotPinLabel, kept as a separate val.
     */
    internal val existsForgotPinLabel: @Composable RowScope.() -> Unit = {
        Text(t("forgotPin"))
    }

    internal val fullNameLabel: @Composable () -> Unit = {
        Text(t("fullName"))
    }

    internal val haveAccountLabel: @Composable RowScope.() -> Unit = {
        Text(t("haveAccount"))
    }

    internal val pinChangedSignInLabel: @Composable RowScope.() -> Unit = {
        Text(t("signIn"))
    }

    internal val pinChangedText: @Composable () -> Unit = {
        Text(t("pinChanged"))
    }

    internal val usernameLabel: @Composable () -> Unit = {
        Text(t("username"))
    }

    internal val passwordLabel: @Composable () -> Unit = {
        Text(t("password"))
    }

    internal val currentPasswordLabel: @Composable () -> Unit = {
        Text(t("currentPassword"))
    }

    internal val newPasswordLabel: @Composable () -> Unit = {
        Text(t("newPassword"))
    }

    // Confirmation field label: the new-password label followed by a check mark.
    internal val confirmPasswordLabel: @Composable () -> Unit = {
        Text(t("newPassword") + " \u2713")
    }

    internal val signOutLabel: @Composable RowScope.() -> Unit = {
        Text(t("signOut"))
    }

    /**
     * A literal, so unlike its neighbours this text does not change with whatever t() returns.
     */
    internal val skipLabel: @Composable RowScope.() -> Unit = {
        Text("Skip")
    }
}

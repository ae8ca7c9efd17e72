package com.jalroro.doa.geoglyphs.field.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextAlign
import com.jalroro.doa.geoglyphs.field.ui.Palette
import com.jalroro.doa.geoglyphs.field.ui.t

// Shared label and button-content lambdas used by the screens in AuthScreens.kt.
internal object `ComposableSingletons$AuthScreensKt` {

    internal val `lambda$-373827431`: @Composable () -> Unit = {
        Text(t("mobile"))
    }

    /**
     * The trailing space keeps this prefix apart from the text that follows it. It is a literal
     * and does not go through t, so it reads the same in every language.
     */
    internal val `lambda$1124198378`: @Composable () -> Unit = {
        Text("+91 ")
    }

    internal val `lambda$885822958`: @Composable () -> Unit = {
        Text(t("smsCode"))
    }

    /**
     * RowScope lambdas match slots that lay content out in a row, such as Material3 Button
     * content.
     */
    internal val `lambda$82361693`: @Composable RowScope.() -> Unit = {
        Text(t("forgotPin"))
    }

    internal val `lambda$-1944394808`: @Composable RowScope.() -> Unit = {
        Text(t("register"), textAlign = TextAlign.Center)
    }

    internal val `lambda$-1707980190`: @Composable RowScope.() -> Unit = {
        Text(t("adminSignIn"), color = Palette.muted)
    }

    internal val `lambda$-1114781327`: @Composable RowScope.() -> Unit = {
        Text(t("signIn"))
    }

    /**
     * Same text as the forgotPin lambda above, but a separate instance, so editing one leaves the
     * other unchanged.
     */
    internal val `lambda$-1943722381`: @Composable RowScope.() -> Unit = {
        Text(t("forgotPin"))
    }

    internal val `lambda$-1702436265`: @Composable () -> Unit = {
        Text(t("fullName"))
    }

    internal val `lambda$1736874745`: @Composable RowScope.() -> Unit = {
        Text(t("haveAccount"))
    }

    internal val `lambda$1638947701`: @Composable RowScope.() -> Unit = {
        Text(t("signIn"))
    }

    internal val `lambda$1421724141`: @Composable () -> Unit = {
        Text(t("pinChanged"))
    }

    internal val `lambda$67646250`: @Composable () -> Unit = {
        Text(t("username"))
    }

    internal val `lambda$-1896885215`: @Composable () -> Unit = {
        Text(t("password"))
    }

    internal val `lambda$-160529126`: @Composable () -> Unit = {
        Text(t("currentPassword"))
    }

    internal val `lambda$-1843473775`: @Composable () -> Unit = {
        Text(t("newPassword"))
    }

    // Confirmation field label: the new-password label followed by a check mark.
    internal val `lambda$1220200978`: @Composable () -> Unit = {
        Text(t("newPassword") + " \u2713")
    }

    internal val `lambda$-1779399171`: @Composable RowScope.() -> Unit = {
        Text(t("signOut"))
    }

    /**
     * "Skip" is a literal, not a t key, so it stays in English whatever language t picks.
     */
    internal val `lambda$214610011`: @Composable RowScope.() -> Unit = {
        Text("Skip")
    }
}

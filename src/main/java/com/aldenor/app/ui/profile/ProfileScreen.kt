/*
 * Renders the profile tab. It keeps the signed-in user fresh by asking the AuthViewModel to
 * recheck auth each time the screen resumes, and it reads the user and profile-save message flows
 * as Compose state. When a user is present, it shows the avatar, names, a coin balance card and
 * navigation cards, each wired to one of the caller's callbacks; tapping the avatar opens an image
 * picker whose result goes to uploadAvatar. With no user, it shows login and register buttons plus
 * the cards that need no account. Save messages and errors appear as toasts, all rows share
 * ProfileFeatureCardRowContent, and userAvatarUrl turns avatar paths into full URLs.
 */
package com.aldenor.app.ui.profile

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import coil.compose.AsyncImage
import com.aldenor.app.models.MeUser
import com.aldenor.app.models.Theme
import com.aldenor.app.ui.AuthViewModel
import com.aldenor.app.ui.theme.LocalAppLayoutMetrics
import com.aldenor.app.ui.theme.themedGlassOutlineColor
import com.aldenor.app.ui.theme.themedGlassSurfaceColor

/**
 * Builds the avatar image URL, or returns null when the user or avatar field is missing, or when
 * the trimmed value is empty or the literal default.png, which counts as no custom avatar. A value
 * already starting with http is used as is. A value starting with a slash is appended straight to
 * baseUrl, and any other value is taken as relative to /site/. For example, avatar "me.png" gives
 * baseUrl + "/site/me.png", while "/up/me.png" gives baseUrl + "/up/me.png".
 */
private fun userAvatarUrl(user: MeUser?, baseUrl: String): String? {
    val raw = user?.avatar?.trim()?.takeIf { it.isNotEmpty() && it != "default.png" } ?: return null
    if (raw.startsWith("http")) return raw
    val path = if (raw.startsWith("/")) raw else "/site/$raw"
    return baseUrl + path
}

/** 优先昵称，其次用户名。 */
private fun profileDisplayName(user: MeUser): String =
    user.nickname?.trim()?.takeIf { it.isNotEmpty() } ?: user.username ?: ""

/**
 * Shared layout of every feature card: a one-line title and a subtitle of up to two lines on the
 * left, and a forward arrow on the right. The caller's modifier is applied before fillMaxWidth and
 * the padding. The enclosing card owns the click, so the row itself handles none.
 */
@Composable
private fun ProfileFeatureCardRowContent(
    title: String,
    subtitle: String,
    titleColor: Color,
    modifier: Modifier = Modifier,
) {
    val m = LocalAppLayoutMetrics.current
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = m.songRowInnerPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 lets the text column take all the width left after the fixed 20 dp icon, so
        // long titles ellipsize instead of pushing the arrow off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                title,
                color = titleColor,
                fontSize = 14.sp,
                lineHeight = 18.sp,
                style = MaterialTheme.typography.titleSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                subtitle,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                style = MaterialTheme.typography.labelMedium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The arrow is decorative only, hence the null content description; taps are handled by
        // the enclosing card.
        Icon(
            Icons.AutoMirrored.Filled.ArrowForward,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** 通知公告入口卡，未读时显示角标。 */
@Composable
private fun ProfileAnnouncementEntryCard(
    announcementUnread: Boolean,
    onNavigateAnnouncements: () -> Unit,
) {
    // The badge slot is composed only while announcementUnread is true, so in the read state the
    // card has no dot.
    BadgedBox(
        modifier = Modifier.fillMaxWidth(),
        badge = {
            if (announcementUnread) {
                Badge(containerColor = MaterialTheme.colorScheme.error)
            }
        },
    ) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onNavigateAnnouncements),
            colors = CardDefaults.cardColors(containerColor = themedGlassSurfaceColor(alpha = 0.20f)),
            border = BorderStroke(1.dp, themedGlassOutlineColor(alpha = 0.14f)),
        ) {
            ProfileFeatureCardRowContent(
                title = "",
                subtitle = "",
                titleColor = MaterialTheme.colorScheme.primary,
            )
        }
    }
}

/**
 * Every card or button here just calls the matching callback. The screen itself talks to
 * authViewModel only to refresh auth, upload the avatar and clear save messages. remoteTheme is
 * consulted only as a fallback for the coin name.
 */
@Composable
fun ProfileScreen(
    authViewModel: AuthViewModel,
    remoteTheme: Theme?,
    announcementUnread: Boolean = false,
    onLogout: () -> Unit,
    onNavigateAccountSettings: () -> Unit,
    onNavigateCoinWallet: () -> Unit,
    onNavigateAnnouncements: () -> Unit,
    onNavigateRobotMessageManage: () -> Unit,
    onNavigateMusicianCert: () -> Unit,
    onNavigateMusicianSongs: () -> Unit,
    onOpenLogin: () -> Unit,
    onOpenRegister: () -> Unit,
) {
    val owner = LocalLifecycleOwner.current
    // repeatOnLifecycle runs checkAuth each time the lifecycle reaches RESUMED and cancels the
    // block when it drops below, so coming back to this screen refreshes the user. Keying the
    // effect on owner restarts the loop if the lifecycle owner changes.
    LaunchedEffect(owner) {
        owner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            authViewModel.checkAuth()
        }
    }
    val ctx = LocalContext.current
    val m = LocalAppLayoutMetrics.current
    // Prefix that userAvatarUrl joins with relative avatar paths.
    val baseUrl = "https://www.app-host.example"
    // collectAsState turns each flow into state, so a new user or message recomposes the screen.
    val user by authViewModel.user.collectAsState()
    val saveMsg by authViewModel.profileSaveMessage.collectAsState()
    val saveErr by authViewModel.profileSaveError.collectAsState()

    // The effect restarts whenever saveMsg changes. Resetting it to null after the toast makes a
    // later message with the same text a new change, so that message shows again.
    LaunchedEffect(saveMsg) {
        saveMsg?.let {
            Toast.makeText(ctx, it, Toast.LENGTH_SHORT).show()
            authViewModel.clearProfileSaveMessage()
        }
    }
    // A non-null error shows as a long toast each time the value changes.
    LaunchedEffect(saveErr) {
        saveErr?.let { Toast.makeText(ctx, it, Toast.LENGTH_LONG).show() }
    }

    // GetContent yields null when the user backs out of the picker, and that case does nothing.
    // Otherwise the chosen content Uri and the context go to uploadAvatar.
    val pickAvatar = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) authViewModel.uploadAvatar(ctx, uri)
    }

    // When the layout metrics set formMaxWidth, the column is capped at that width. Placed before
    // fillMaxSize, the cap limits how far the fill can grow. Without a value, the modifier adds
    // nothing.
    val formMod = m.formMaxWidth?.let { Modifier.widthIn(max = it) } ?: Modifier
    Column(
        modifier = Modifier
            .then(formMod)
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = m.horizontalPadding, vertical = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The let block ends in Unit, which is non-null, so the elvis run branch is taken only
        // when user is null. Exactly one of the signed-in and guest layouts is shown.
        user?.let { u ->
            val coinName = u.coinName?.takeIf { it.isNotBlank() } ?: remoteTheme?.coinName?.takeIf { it.isNotBlank() } ?: ""
            // The coin name above falls back from the user's own non-blank value to the remote
            // theme's, and then to empty text. A missing balance counts as 0.0, and toInt drops
            // the fraction toward zero, so 12.9 shows as 12 and -1.5 as -1.
            val balance = u.coinBalance ?: 0.0
            val balanceInt = balance.toInt()
            val avatarUrl = userAvatarUrl(u, baseUrl)
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Both the avatar itself and the text button below open the same picker, filtered
                // to image MIME types. Crop, together with the circular clip, fills the 88 dp
                // circle whatever the image's aspect ratio.
                AsyncImage(
                    model = avatarUrl,
                    contentDescription = "",
                    modifier = Modifier
                        .size(88.dp)
                        .clip(CircleShape)
                        .clickable { pickAvatar.launch("image/*") },
                    contentScale = ContentScale.Crop,
                )
                Spacer(Modifier.height(12.dp))
                // Shows the name chosen by profileDisplayName, wrapping to at most two lines.
                Text(
                    profileDisplayName(u),
                    style = MaterialTheme.typography.headlineSmall,
                    color = MaterialTheme.colorScheme.onBackground,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // The username line appears only when the username is non-blank, so users without
                // one get no empty row.
                u.username?.takeIf { it.isNotBlank() }?.let { un ->
                    Text(
                        "" + un,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }
                TextButton(onClick = { pickAvatar.launch("image/*") }) {
                    Text("")
                }
                Text(
                    "",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.85f),
                    modifier = Modifier.padding(horizontal = 8.dp),
                )
            }
            Spacer(Modifier.height(20.dp))
            // Unlike the glass-tinted cards below, the wallet card uses primary-color tints. Its
            // subtitle carries the truncated balance and the coin name, for example 12 followed by
            // the name.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onNavigateCoinWallet),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.08f),
                ),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.22f)),
            ) {
                ProfileFeatureCardRowContent(
                    title = "",
                    subtitle = "$balanceInt $coinName",
                    titleColor = MaterialTheme.colorScheme.primary,
                )
            }
            Spacer(Modifier.height(m.listSectionSpacing))
            // Signed-in users get the same announcement entry as guests, with the unread dot
            // driven by the caller's flag.
            ProfileAnnouncementEntryCard(
                announcementUnread = announcementUnread,
                onNavigateAnnouncements = onNavigateAnnouncements,
            )
            Spacer(Modifier.height(m.listSectionSpacing))
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onNavigateRobotMessageManage),
                colors = CardDefaults.cardColors(containerColor = themedGlassSurfaceColor(alpha = 0.22f)),
                border = BorderStroke(1.dp, themedGlassOutlineColor(alpha = 0.14f)),
            ) {
                ProfileFeatureCardRowContent(
                    title = "",
                    subtitle = "",
                    titleColor = MaterialTheme.colorScheme.primary,
                )
            }
            Spacer(Modifier.height(m.listSectionSpacing))
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onNavigateAccountSettings),
                colors = CardDefaults.cardColors(containerColor = themedGlassSurfaceColor(alpha = 0.22f)),
                border = BorderStroke(1.dp, themedGlassOutlineColor(alpha = 0.14f)),
            ) {
                ProfileFeatureCardRowContent(
                    title = "",
                    subtitle = "",
                    titleColor = MaterialTheme.colorScheme.primary,
                )
            }
            Spacer(Modifier.height(m.listSectionSpacing))
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onNavigateMusicianCert),
                colors = CardDefaults.cardColors(containerColor = themedGlassSurfaceColor(alpha = 0.20f)),
                border = BorderStroke(1.dp, themedGlassOutlineColor(alpha = 0.14f)),
            ) {
                // The subtitle is chosen by isMusician, and a null value counts as not a musician.
                ProfileFeatureCardRowContent(
                    title = "",
                    subtitle = if (u.isMusician == true) {
                        ""
                    } else {
                        ""
                    },
                    titleColor = MaterialTheme.colorScheme.primary,
                )
            }
            // The songs card exists only when isMusician is true. Its spacer sits inside the
            // condition, so other users get no trailing gap.
            if (u.isMusician == true) {
                Spacer(Modifier.height(m.listSectionSpacing))
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = onNavigateMusicianSongs),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.secondary.copy(alpha = 0.10f),
                    ),
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.secondary.copy(alpha = 0.25f)),
                ) {
                    ProfileFeatureCardRowContent(
                        title = "",
                        subtitle = "",
                        titleColor = MaterialTheme.colorScheme.secondary,
                    )
                }
            }
        } ?: run {
            // Guest layout: a headline, explanatory text, then login and register buttons,
            // followed by the entries that need no account.
            Text(
                "",
                style = MaterialTheme.typography.headlineSmall,
                color = MaterialTheme.colorScheme.onBackground,
                modifier = Modifier.padding(bottom = 8.dp),
            )
            Text(
                "未登录可试听在线歌曲约 35 秒；登录后可同步收藏、历史与个人设置。",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(horizontal = 4.dp),
            )
            Spacer(Modifier.height(20.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Equal weights split the row evenly between the filled login button and the
                // outlined register button, with 12 dp between them.
                Button(
                    onClick = onOpenLogin,
                    modifier = Modifier.weight(1f),
                ) {
                    Text("")
                }
                OutlinedButton(
                    onClick = onOpenRegister,
                    modifier = Modifier.weight(1f),
                ) {
                    Text("")
                }
            }
            Spacer(Modifier.height(24.dp))
            // Announcements and the robot message entry stay reachable without signing in.
            ProfileAnnouncementEntryCard(
                announcementUnread = announcementUnread,
                onNavigateAnnouncements = onNavigateAnnouncements,
            )
            Spacer(Modifier.height(m.listSectionSpacing))
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onNavigateRobotMessageManage),
                colors = CardDefaults.cardColors(containerColor = themedGlassSurfaceColor(alpha = 0.22f)),
                border = BorderStroke(1.dp, themedGlassOutlineColor(alpha = 0.14f)),
            ) {
                ProfileFeatureCardRowContent(
                    title = "",
                    subtitle = "",
                    titleColor = MaterialTheme.colorScheme.primary,
                )
            }
        }
        // The bottom gap is added in both layouts. The logout button below it appears only while a
        // user is loaded and just hands off to onLogout.
        Spacer(Modifier.height(32.dp))
        if (user != null) {
            TextButton(onClick = onLogout, modifier = Modifier.fillMaxWidth()) {
                Text("")
            }
        }
    }
}

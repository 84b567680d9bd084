package com.aldenor.app

import android.media.AudioTimestamp
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.isRoot
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.aldenor.app.ui.AppViewModel
import com.aldenor.app.api.AuthTokenStore
import com.aldenor.app.prefs.AnnouncementPrefs
import com.aldenor.stub.StandInBackend
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Runnable
import kotlinx.coroutines.test.TestDispatcher
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

/**
 * Starts the stand-in backend before the activity rule (order 0), puts its data back, and signs
 * in as [signedInAs] (or leaves the app signed out).
 */
class StandInRule(private val signedInAs: String? = null) : TestRule {
    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() {
            StandInBackend.start()
            StandInBackend.reset()
            AuthTokenStore.init(ApplicationProvider.getApplicationContext())
            AuthTokenStore.setToken(signedInAs?.let { StandInBackend.tokenFor(it) })
            base.evaluate()
        }
    }
}

typealias AppRule = AndroidComposeTestRule<*, *>

/**
 * The effect dispatcher of [mainActivityRule]. Compose's test rule runs effects unconfined, so an
 * effect that awaited Dispatchers.IO or Retrofit would go on off the main thread, which never
 * happens on a device. This keeps that dispatcher's clock but hands such a resumption back to the
 * main looper. (TestDispatcher's constructor is internal to kotlinx-coroutines-test, hence the
 * suppression; the rule takes only a TestDispatcher as its effect dispatcher.)
 */
@Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")
class MainThreadEffects : TestDispatcher() {
    private val clock = UnconfinedTestDispatcher()
    private val main = Handler(Looper.getMainLooper())
    override val scheduler get() = clock.scheduler
    override fun isDispatchNeeded(context: CoroutineContext) = Looper.myLooper() != Looper.getMainLooper()
    override fun dispatch(context: CoroutineContext, block: Runnable) {
        // On the main thread only yield() dispatches, and the unconfined clock answers it.
        if (isDispatchNeeded(context)) main.post(block) else clock.dispatch(context, block)
    }
}

/** The Compose rule that starts MainActivity, its effects on the main thread as on a device. */
@OptIn(ExperimentalTestApi::class)
fun mainActivityRule() = createAndroidComposeRule(MainActivity::class.java, MainThreadEffects())

/** Lets the main looper and Compose settle, then waits (real time) until [check] holds. */
fun AppRule.settleUntil(timeoutMs: Long = 15_000, check: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        waitForIdle()
        if (check()) return
        if (System.currentTimeMillis() > end) throw AssertionError("timed out; screen shows: ${screenTexts()}")
        Thread.sleep(40)
    }
}

fun AppRule.hasText(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring = substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

/**
 * The app's AppViewModel. Its Application may be an earlier test's (Robolectric starts one per
 * test, AndroidViewModelFactory keeps the first in a static), so the preferences it writes and the
 * services it starts are read through it.
 */
val AppRule.appViewModel get() = ViewModelProvider(activity)[AppViewModel::class.java]

/** Whether a dialog (or a sheet) is open. */
fun AppRule.dialogShown() = onAllNodes(isDialog()).fetchSemanticsNodes().isNotEmpty()

/** The buttons of the open dialog, in their order on screen. */
fun AppRule.dialogButtons() = onAllNodes(hasClickAction() and hasAnyAncestor(isDialog()))

/** Whether a node with this content description is on the screen. */
fun AppRule.described(desc: String) =
    onAllNodes(hasContentDescription(desc)).fetchSemanticsNodes().isNotEmpty()

fun AppRule.waitForText(text: String, substring: Boolean = false) = settleUntil { hasText(text, substring) }

/** Every text and content description on the screen, in every root (the window, dialogs, popups). */
fun AppRule.screenTexts(): List<String> {
    val out = mutableListOf<String>()
    fun walk(n: SemanticsNode) {
        n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        n.config.getOrNull(SemanticsProperties.EditableText)?.let { out += it.text }
        n.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += "[$it]" }
        n.children.forEach(::walk)
    }
    onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
    return out
}

/** The bottom bar's (or rail's) tab with this label. */
fun AppRule.tab(label: String) =
    onNode(isSelectable() and androidx.compose.ui.test.hasText(label))

/** The system back button. */
fun AppRule.pressBack() = runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }

/**
 * Marks the stand-in's announcements read for [usernames] (after StandInRule, before the activity
 * starts), so the unread-announcement popup stays away from jobs that are not about it.
 */
class AnnouncementsReadRule(private vararg val usernames: String) : TestRule {
    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() {
            val context = ApplicationProvider.getApplicationContext<android.content.Context>()
            val maxId = StandInBackend.announcements.maxOf { it.id }
            usernames.forEach { AnnouncementPrefs.setLastAckMaxId(context, StandInBackend.user(it).id, maxId) }
            base.evaluate()
        }
    }
}

/**
 * Robolectric gives every test a new Application, but AndroidViewModelFactory keeps the first
 * test's one in a static, so an AndroidViewModel's getApplication() (and the preferences it
 * writes) would be a previous test's. Put this rule before the activity rule to forget it.
 */
class FreshViewModelAppRule : TestRule {
    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() {
            androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
                .apply { isAccessible = true }.set(null, null)
            base.evaluate()
        }
    }
}

/**
 * The audio output of every test (robolectric.properties). Robolectric's AudioTrack counts every
 * frame written as played at once (there is no device clock behind it), so a song would end as
 * soon as it is written. Standing in for the device's audio
 * output, this shadow plays the written frames along the app's clock while the track plays
 * (never more than was written), so the buffer fills and drains as on a device; it gives no
 * timestamps, so ExoPlayer goes by the head position.
 */
@Implements(AudioTrack::class)
class PacedAudioTrack : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack
    private var played = 0.0
    private var lastMs = -1L

    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        val now = SystemClock.uptimeMillis()
        if (lastMs >= 0 && track.playState == AudioTrack.PLAYSTATE_PLAYING) {
            played += (now - lastMs) * track.sampleRate / 1000.0
        }
        lastMs = now
        played = played.coerceAtMost(super.getPlaybackHeadPosition().toDouble())
        return played.toInt()
    }

    @Implementation
    override fun flush() {
        super.flush()
        played = 0.0
    }

    @Implementation
    fun getTimestamp(timestamp: AudioTimestamp): Boolean = false
}

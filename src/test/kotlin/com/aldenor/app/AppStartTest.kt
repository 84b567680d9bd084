package com.aldenor.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start: MainActivity against the stand-in backend shows the home tab with the catalogue's
 * sections. Also README's start command: it prints the screen's texts and writes
 * target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @get:Rule(order = 0) val standIn = StandInRule()
    @get:Rule(order = 1) val rule = mainActivityRule()

    @Test
    fun startsOnHomeWithTheCatalogueSections() {
        rule.waitForText("晨光序曲")
        rule.waitForText("热门推荐")
        rule.waitForText("听见每一天")
        println("== screen texts ==\n" + rule.screenTexts().joinToString("\n"))
        shot()
        for (section in listOf("最新上架", "独家首发", "AI 音乐")) {
            // onNode requires exactly one scrollable container that can scroll to a node.
            // Scrolling is needed because a lazy list composes only the rows near the viewport.
            rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(section))
            rule.waitForText(section)
        }
    }

    private fun shot() {
        val v = rule.activity.window.decorView
        // The bitmap matches the decor view's laid-out size, so the activity must already be drawn
        // when this runs.
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        // The relative path resolves against the working directory, and the target directory must
        // already exist because outputStream does not create it. Quality 100 has no effect on PNG.
        File("target/start.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

package com.example.africancashless

import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onRoot
import java.io.File
import javax.imageio.ImageIO
import org.junit.Test
import org.robolectric.shadows.ShadowLog

/**
 * The start: runs MainActivity in its host, Robolectric, against the server stand-in with NFC on
 * (AppTest), prints the app's log and the texts on screen and writes a screenshot to
 * target/screenshots/start.png. Not part of the test suite; run it by name (see README).
 */
class RunApp : AppTest() {
    @Test
    fun start() {
        compose.waitUntil(15_000) { ShadowLog.getLogsForTag("AfricanCashless").isNotEmpty() }
        ShadowLog.getLogsForTag("AfricanCashless").forEach { println("LOG: ${it.msg}") }
        println("=== SCREEN ===")
        printTexts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        val file = File("target/screenshots/start.png").apply { parentFile.mkdirs() }
        ImageIO.write(compose.onRoot().captureToImage().toAwtImage(), "png", file)
        println("Screenshot: ${file.absolutePath}")
    }

    private fun printTexts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("[${it.text}]") }
        node.children.forEach { printTexts(it) }
    }
}

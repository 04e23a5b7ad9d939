/*
 * Prints every text on the start screen, parent before children in tree order. Running it gives a
 * readable snapshot of the UI without a device.
 */
package com.lorreria.pdf.qjgjx

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// The README's start command: Robolectric starts MainActivity and this prints the screen's texts in order.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ShowScreen {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The unmerged tree keeps each Text as its own node. The recursion lists a node's texts before
     * its children's, depth first. At 411dp the tools list is a single column.
     */
    @Test fun show() {
        fun texts(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
        texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach(::println)
    }
}

package es.norvoria.client

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsSelected
import org.junit.Assert.assertEquals
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun bottomBarShowsTheFiveDestinationsInOrderAndSwitchesScreens() {
        val entries = rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))
            .fetchSemanticsNodes().map { it.config.getOrNull(SemanticsProperties.Text)!!.joinToString() }
        assertEquals(listOf("Upload", "Gallery", "Lists", "Tools", "Settings"), entries)
        waitFor("Choose files")
        tab("Settings")
        waitFor("Instance URL")
        tab("Tools")
        waitFor("Shorten")
        tab("Lists")
        waitFor("One-time")
        tab("Gallery")
        waitFor("All files")
        tab("Upload")
        waitFor("Choose files")
    }
}

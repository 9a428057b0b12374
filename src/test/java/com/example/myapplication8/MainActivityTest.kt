/*
 * Drives MainActivity under Robolectric at a fixed phone size. Each test checks a button through
 * the Compose semantics tree, the latest toast and the files written under the app's external
 * Jazzway folder. Helpers read the single editable field's text and selection straight from its
 * semantics config, so assertions see the field's state rather than its pixels. Each test gets a
 * fresh activity, and the @Before step empties FileProvider's static root cache so content URIs
 * resolve against the current test's folders. Shares are verified by reading the granted content
 * URI back through the content resolver.
 */
package com.example.myapplication8

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.TextRange
import androidx.core.content.FileProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    // Each test has new app folders, but FileProvider keeps the roots it read first for the JVM.
    @Before
    fun forgetProviderRoots() = FileProvider::class.java.getDeclaredField("sCache").run {
        // sCache is a private static field, so it is made accessible, and get(null) reads it
        // without an instance.
        isAccessible = true
        (get(null) as MutableMap<*, *>).clear()
    }

    /**
     * Matches a stamp such as 240101-120000: six digits, a dash and six digits. It is used inside
     * larger patterns, where matches() anchors the whole string.
     */
    private val stamp = Regex("\\d{6}-\\d{6}")
    /**
     * This is a getter, so every use follows the current rule.activity, including after a
     * recreate.
     */
    private val jazzway get() = File(rule.activity.getExternalFilesDir(null), "Jazzway")
    private val alcuin get() = File(jazzway, "Alcuin notes.txt")
    /**
     * onNode fails unless exactly one node has a set-text action, so the screen must show one
     * editable field.
     */
    private val field get() = rule.onNode(hasSetTextAction()).fetchSemanticsNode().config
    private val text get() = field[SemanticsProperties.EditableText].text

    private fun click(label: String) = rule.onNodeWithText(label).performClick()
    private fun type(value: String) = rule.onNode(hasSetTextAction()).performTextInput(value)
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * listFiles is non-null only once the folder exists. The filter keeps names like
     * 240101-120000.txt and drops Alcuin notes.txt.
     */
    private fun datedFiles() = jazzway.listFiles()!!.filter { it.name.matches(Regex("$stamp\\.txt")) }

    /**
     * nextStartedActivity removes the intent from Robolectric's queue, so each call checks a new
     * start.
     */
    private fun assertChooserSends(file: File) {
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Отправить файл через", chooser.getStringExtra(Intent.EXTRA_TITLE))
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content", uri.scheme)
        assertEquals("com.example.myapplication8.provider", uri.authority)
        // Reading through the content resolver goes through FileProvider, which proves the URI
        // maps to this file's contents.
        assertEquals(file.readText(), rule.activity.contentResolver.openInputStream(uri)!!.reader().readText())
    }

    @Test
    fun startShowsFieldAndButtonsAsDoesThePreview() {
        val labels = listOf("Введите текст", "IN (Дата)", "Очистить", "IN", "ALC in", "ALC out", "OUT", "Список заданий")
        labels.forEach { rule.onNodeWithText(it).assertExists() }
        // Replaces the content with the preview composable and checks the same labels, so the
        // preview must mirror the real screen.
        rule.runOnUiThread { rule.activity.setContent { InputWithDateAndSendPreview() } }
        labels.forEach { rule.onNodeWithText(it).assertExists() }
    }

    @Test
    fun stampStartsTheFieldOrANewLineWithTheCursorAtTheEnd() {
        click("IN (Дата)")
        // On an empty field the stamp and a trailing space are the whole text. The message
        // argument shows the actual text on failure.
        assertTrue(text, text.matches(Regex("$stamp ")))
        assertEquals("Дата добавлена", toast())
        click("Очистить")
        type("note")
        click("IN (Дата)")
        // When text already exists, the stamp starts a new line. A collapsed selection at
        // text.length puts the cursor after the trailing space.
        assertTrue(text, text.matches(Regex("note\n$stamp ")))
        assertEquals(TextRange(text.length), field[SemanticsProperties.TextSelectionRange])
    }

    @Test
    fun typedTextOutlivesRecreationAndClearEmptiesIt() {
        type("note")
        // recreate rebuilds the activity, so the text passes only if the field state is saved
        // across recreation.
        rule.activityRule.scenario.recreate()
        assertEquals("note", text)
        click("Очистить")
        assertEquals("", text)
        assertEquals("Поле очищено", toast())
    }

    @Test
    fun inListsArchivesButTheNotesFileAndLoadsTheChosenOne() {
        click("IN")
        rule.onNodeWithText("Нет файлов в папке Jazzway").assertExists()
        click("Закрыть")
        rule.onNodeWithText("Архивные файлы").assertDoesNotExist()
        // An archive file and the notes file both exist, and the list must show only the archive.
        File(jazzway, "240101-120000.txt").writeText("archived")
        alcuin.writeText("tasks")
        click("IN")
        rule.onNodeWithText("Alcuin notes.txt").assertDoesNotExist()
        click("240101-120000.txt")
        assertEquals("archived", text)
        assertEquals("Загружен файл 240101-120000.txt", toast())
        rule.onNodeWithText("Архивные файлы").assertDoesNotExist()
    }

    @Test
    fun alcInLoadsTheNotesFileWithTheCursorAtTheStart() {
        click("ALC in")
        // With no notes file, only a toast appears.
        assertEquals("Файл Alcuin notes.txt не найден", toast())
        alcuin.writeText("one\ntwo")
        click("ALC in")
        assertEquals("one\ntwo", text)
        // TextRange.Zero is a collapsed cursor at offset 0.
        assertEquals(TextRange.Zero, field[SemanticsProperties.TextSelectionRange])
    }

    @Test
    fun alcOutWritesTheDatedArchiveAndTheNotesFile() {
        type("note")
        click("ALC out")
        // ALC out writes the text plus a newline to both files.
        assertEquals("note\n", alcuin.readText())
        assertEquals(listOf("note\n"), datedFiles().map { it.readText() })
        assertTrue(toast().startsWith("Сохранено в файлы"))
    }

    @Test
    fun outWritesTheDatedArchiveAndOpensTheChooser() {
        type("note")
        click("OUT")
        val file = datedFiles().single()
        // OUT stores the text without the trailing newline that ALC out adds.
        assertEquals("note", file.readText())
        assertChooserSends(file)
        assertEquals("Окно отправки открыто", toast())
    }

    @Test
    fun taskListShowsNotesLinesAndTickingOneRewritesTheFile() {
        click("Список заданий")
        rule.onNodeWithText("Нет заданий").assertExists()
        click("Назад")
        // Blank and whitespace-only lines are not tasks, so these five lines yield three toggles.
        alcuin.writeText("task one\n\n  \ntask two\ntask three\n")
        click("Список заданий")
        rule.onAllNodes(isToggleable()).assertCountEquals(3)
        rule.onAllNodes(isToggleable())[0].performClick()
        // Ticking rewrites the remaining tasks joined by newlines, dropping blank lines and the
        // trailing newline.
        assertEquals("task two\ntask three", alcuin.readText())
        assertEquals("Задание выполнено и удалено", toast())
        rule.onNodeWithText("task one").assertDoesNotExist()
        rule.onAllNodes(isToggleable()).assertCountEquals(2)
        // The tick does not carry over to the row that moves into the first position.
        rule.onAllNodes(isToggleable()).run { get(0).assertIsOff(); get(1).assertIsOff() }
        click("Назад")
        rule.onNodeWithText("Введите текст").assertExists()
    }

    @Test
    fun shareAndSaveWriteTheFirstWordFileInTheCache() {
        // The file name is the text up to the first whitespace, so "first word\nsecond" becomes
        // first.txt in cacheDir.
        val saved = saveTextToFile(rule.activity, "first word\nsecond")
        assertEquals(File(rule.activity.cacheDir, "first.txt"), saved)
        assertEquals("first word\nsecond", saved.readText())
        shareTextAsFile(rule.activity, "shared text")
        assertChooserSends(File(rule.activity.cacheDir, "shared.txt"))
    }

    @Test
    fun openFileForEditStartsOnlyWhenAnAppHandlesIt() {
        val file = saveTextToFile(rule.activity, "edit me")
        openFileForEdit(rule.activity, file)
        // No app handles ACTION_EDIT yet, so nothing is started.
        assertNull(shadowOf(rule.activity).nextStartedActivity)
        val editor = ComponentName("org.example.editor", "org.example.editor.Edit")
        shadowOf(rule.activity.packageManager).run {
            addActivityIfNotPresent(editor)
            // Implicit resolution needs the DEFAULT category, so the fake editor's filter includes
            // it with ACTION_EDIT and text/plain.
            addIntentFilterForActivity(editor, IntentFilter(Intent.ACTION_EDIT, "text/plain").apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
        openFileForEdit(rule.activity, file)
        val edit = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_EDIT, edit.action)
        assertEquals("text/plain", edit.type)
        assertEquals("com.example.myapplication8.provider", edit.data!!.authority)
        // Both read and write grants must be set, so the editor can save back through the URI.
        val grants = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        assertEquals(grants, edit.flags and grants)
    }
}

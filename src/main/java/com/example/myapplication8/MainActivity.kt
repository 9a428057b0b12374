/*
 * Runs a note editor that switches, through one remembered flag, to a task-list screen. The editor
 * keeps its text in a saveable TextFieldValue, stamps the current time into it, and writes it to
 * files in a Jazzway folder inside the app's external files directory. "ALC out" writes both a
 * timestamped file and the fixed "Alcuin notes.txt"; the task screen reads that fixed file, so the
 * two screens share state only through the file on disk. The task screen lists the file's
 * non-blank lines and rewrites the file whenever a line is checked off. Sharing and editing hand
 * files to other apps as FileProvider content URIs under the authority "<packageName>.provider".
 */
package com.example.myapplication8

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.example.myapplication8.ui.theme.MyApplication8Theme
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MyApplication8Theme {
                // Held with remember rather than rememberSaveable, so the flag is lost when the
                // activity is recreated and the editor is shown again.
                var showTasks by remember { mutableStateOf(false) }
                if (showTasks) {
                    TaskListScreen(onBack = { showTasks = false })
                } else {
                    InputWithDateAndSend(onShowTasks = { showTasks = true })
                }
            }
        }
    }
}

/**
 * Editor screen: every button reads or replaces textState, and file buttons resolve names against
 * jazzwayDir. onShowTasks defaults to a no-op so the preview can call it without arguments.
 */
@Composable
fun InputWithDateAndSend(onShowTasks: () -> Unit = {}) {
    val context = LocalContext.current
    // TextFieldValue.Saver keeps both the text and the cursor selection across activity
    // recreation, unlike the plain remember states below.
    var textState by rememberSaveable(stateSaver = TextFieldValue.Saver) { mutableStateOf(TextFieldValue("")) }
    // Последние 7 строк служат ключом для автопрокрутки, полный текст хранится в textState
    val lines = textState.text.lines()
    val visibleText = if (lines.size > 7) lines.takeLast(7).joinToString("\n") else textState.text
    val scrollState = rememberScrollState()
    var lastSavedFile by remember { mutableStateOf<File?>(null) }
    var isFileReadyToSend by remember { mutableStateOf(false) }
    var showFileDialog by remember { mutableStateOf(false) }
    // A snapshot taken when "IN" is pressed; the dialog does not see files created while it is
    // open.
    var filesInJazzway by remember { mutableStateOf(listOf<File>()) }
    var wasFileLoaded by remember { mutableStateOf(false) } // Флаг, был ли файл загружен через "ALC in"

    // Создаем папку /Jazzway в разрешенной директории, если её нет
    val jazzwayDir = File(context.getExternalFilesDir(null), "Jazzway")
    // Sits in the composable body, so the existence check runs on every recomposition, not just
    // once.
    if (!jazzwayDir.exists()) {
        jazzwayDir.mkdirs()
    }

    // Автоматическая прокрутка вниз при изменении текста
    LaunchedEffect(visibleText) {
        // Changing the key cancels the running effect and starts a new one, so only the scroll for
        // the latest text completes.
        scrollState.scrollTo(scrollState.maxValue)
    }

    // Используем Column с выравниванием по левому краю
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scrollState)
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // maxLines caps the field's height at 10 lines; longer text scrolls inside the field,
        // while the outer Column scrolls the whole screen.
        OutlinedTextField(
            value = textState,
            onValueChange = {
                textState = it
            },
            label = { Text("Введите текст") },
            singleLine = false,
            maxLines = 10,
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(12.dp))
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Appends a 13-character stamp (two-digit year, month, day, a hyphen, then hours,
            // minutes, seconds) plus a trailing space. A newline is added before it only when the
            // text is non-empty, and the cursor is moved to the end so typing continues after the
            // stamp.
            Button(
                onClick = {
                    val sdf = SimpleDateFormat("yyMMdd-HHmmss", Locale.getDefault())
                    val now = sdf.format(Date())
                    val dateWithSpace = "$now "
                    val newText = if (textState.text.isEmpty()) dateWithSpace else "${textState.text}\n$dateWithSpace"
                    textState = TextFieldValue(newText, selection = TextRange(newText.length))
                    Toast.makeText(context, "Дата добавлена", Toast.LENGTH_SHORT).show()
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text("IN (Дата)") }
            Spacer(Modifier.height(8.dp))
            Button(
                onClick = {
                    textState = TextFieldValue("")
                    Toast.makeText(context, "Поле очищено", Toast.LENGTH_SHORT).show()
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Очистить") }
            Spacer(Modifier.height(8.dp))
            // The fixed notes file is excluded because "ALC in" loads it. listFiles() returns null
            // when the folder cannot be listed, and that case becomes an empty list, which the
            // dialog shows as "no files".
            Button(
                onClick = {
                    filesInJazzway = jazzwayDir.listFiles()?.filter { it.isFile && it.name != "Alcuin notes.txt" } ?: emptyList()
                    showFileDialog = true
                    Toast.makeText(context, "Выберите архивный файл для загрузки", Toast.LENGTH_SHORT).show()
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text("IN") }
            Spacer(Modifier.height(8.dp))
            Button(
                onClick = {
                    // Фиксированное имя файла для быстрой загрузки
                    val alcuinFileName = "Alcuin notes.txt"
                    val alcuinFile = File(jazzwayDir, alcuinFileName)
                    if (alcuinFile.exists()) {
                        // TextRange.Zero puts the cursor at the start of the loaded text rather
                        // than the end.
                        textState = TextFieldValue(alcuinFile.readText(), selection = TextRange.Zero)
                        lastSavedFile = alcuinFile
                        isFileReadyToSend = true
                        wasFileLoaded = true // Устанавливаем флаг загрузки
                        Toast.makeText(context, "Загружен файл $alcuinFileName", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(context, "Файл $alcuinFileName не найден", Toast.LENGTH_SHORT).show()
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text("ALC in") }
            Spacer(Modifier.height(8.dp))
            // Writes the same text plus a trailing newline to both files, truncating each (append
            // = false). Two presses within the same second produce the same stamp and overwrite
            // the same dated file.
            Button(
                onClick = {
                    // Имя для файла с датой
                    val sdf = SimpleDateFormat("yyMMdd-HHmmss", Locale.getDefault())
                    val now = sdf.format(Date())
                    val datedFileName = "$now.txt"
                    val datedFile = File(jazzwayDir, datedFileName)

                    // Фиксированное имя для Alcuin notes
                    val alcuinFileName = "Alcuin notes.txt"
                    val alcuinFile = File(jazzwayDir, alcuinFileName)

                    // Сохраняем в датированный файл
                    FileOutputStream(datedFile, false).use { stream ->
                        stream.write((textState.text + "\n").toByteArray(Charsets.UTF_8))
                    }

                    // Сохраняем в фиксированный файл
                    FileOutputStream(alcuinFile, false).use { stream ->
                        stream.write((textState.text + "\n").toByteArray(Charsets.UTF_8))
                    }

                    lastSavedFile = datedFile
                    isFileReadyToSend = true
                    wasFileLoaded = false // Сбрасываем флаг при сохранении
                    Toast.makeText(context, "Сохранено в файлы $datedFileName и $alcuinFileName", Toast.LENGTH_SHORT).show()
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text("ALC out") }
            Spacer(Modifier.height(8.dp))
            // Unlike "ALC out", this writes the text without a trailing newline and does not touch
            // "Alcuin notes.txt". It uses the same second-resolution name, so it can overwrite a
            // dated file saved in the same second.
            Button(
                onClick = {
                    // Сохраняем текст перед отправкой
                    val sdf = SimpleDateFormat("yyMMdd-HHmmss", Locale.getDefault())
                    val now = sdf.format(Date())
                    val fileName = "$now.txt"
                    val file = File(jazzwayDir, fileName)
                    file.outputStream().use { stream ->
                        stream.write(textState.text.toByteArray(Charsets.UTF_8))
                    }
                    shareFile(context, file)
                    Toast.makeText(context, "Окно отправки открыто", Toast.LENGTH_SHORT).show()
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text("OUT") }
            Button(
                onClick = onShowTasks,
                modifier = Modifier.fillMaxWidth()
            ) { Text("Список заданий") }
        }
    }
    // Each file row replaces the editor text with the file's contents and closes the dialog.
    if (showFileDialog) {
        AlertDialog(
            onDismissRequest = { showFileDialog = false },
            confirmButton = {
                TextButton(onClick = { showFileDialog = false }) { Text("Закрыть") }
            },
            title = { Text("Архивные файлы") },
            text = {
                Column {
                    if (filesInJazzway.isEmpty()) {
                        Text("Нет файлов в папке Jazzway")
                    } else {
                        // TextFieldValue(text) leaves the cursor at position 0, the same as "ALC
                        // in".
                        filesInJazzway.forEach { file ->
                            TextButton(onClick = {
                                textState = TextFieldValue(file.readText())
                                lastSavedFile = file
                                isFileReadyToSend = true
                                showFileDialog = false
                                Toast.makeText(context, "Загружен файл ${file.name}", Toast.LENGTH_SHORT).show()
                            }) {
                                Text(file.name)
                            }
                        }
                    }
                }
            }
        )
    }
}

/**
 * Task screen backed by "Alcuin notes.txt": lines are loaded once into tasks, and each checked
 * line is removed from both the list and the file.
 */
@Composable
fun TaskListScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val jazzwayDir = File(context.getExternalFilesDir(null), "Jazzway")
    val alcuinFile = File(jazzwayDir, "Alcuin notes.txt")
    var tasks by remember { mutableStateOf(listOf<String>()) }
    var isLoading by remember { mutableStateOf(true) }
    // Загружаем задания при запуске
    LaunchedEffect(Unit) {
        if (alcuinFile.exists()) {
            // Blank lines are dropped here and never written back, so the first check-off also
            // removes them from the file.
            tasks = alcuinFile.readLines().filter { it.isNotBlank() }
        }
        isLoading = false
    }
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Button(onClick = onBack) { Text("Назад") }
            Spacer(Modifier.width(16.dp))
            Text("Список заданий", style = MaterialTheme.typography.titleLarge)
        }
        Spacer(Modifier.height(16.dp))
        if (isLoading) {
            CircularProgressIndicator()
        } else if (tasks.isEmpty()) {
            Text("Нет заданий")
        } else {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                tasks.forEach { task ->
                    var checked by remember(tasks) { mutableStateOf(false) }
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Checkbox(
                            checked = checked,
                            onCheckedChange = {
                                checked = it
                                if (it) {
                                    // Удаляем отмеченное задание из списка и обновляем файл; из
                                    // одинаковых строк удаляется только одна
                                    val newTasks = tasks - task
                                    tasks = newTasks
                                    // The file is rewritten from the new list, joined by "\n" with
                                    // no trailing newline. For example, ["a","b"] minus "a" writes
                                    // just "b".
                                    alcuinFile.writeText(newTasks.joinToString("\n"))
                                    Toast.makeText(context, "Задание выполнено и удалено", Toast.LENGTH_SHORT).show()
                                }
                            }
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(task)
                    }
                }
            }
        }
    }
}

/**
 * Derives the file name from the first space-separated word of the first line: "shop list\nmilk"
 * becomes "shop.txt". Empty text, or a first line starting with a space, gives an empty word and
 * falls back to "jazzway_note.txt". Files with the same first word overwrite each other in
 * cacheDir.
 */
@Throws(IOException::class)
fun shareTextAsFile(context: Context, text: String) {
    // Берём первое слово — до первого пробела
    val firstWord = text.lines().firstOrNull()?.split(" ")?.firstOrNull()?.takeIf { it.isNotEmpty() } ?: "jazzway_note"
    val fileName = "$firstWord.txt"
    val file = File(context.cacheDir, fileName)
    file.outputStream().use { stream ->
        stream.write(text.toByteArray(Charsets.UTF_8))
    }
    // The file must lie in a path the provider is configured to serve, otherwise getUriForFile
    // throws IllegalArgumentException.
    val uri = FileProvider.getUriForFile(
        context,
        "${context.packageName}.provider",
        file
    )
    val intent = Intent(Intent.ACTION_SEND)
    intent.type = "text/plain"
    intent.putExtra(Intent.EXTRA_STREAM, uri)
    // The read grant lets the receiving app open the content URI without access to this app's
    // storage.
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    context.startActivity(Intent.createChooser(intent, "Отправить файл через"))
}

/**
 * Uses the same naming as shareTextAsFile and writes the same content, but returns the file
 * instead of sharing it.
 */
@Throws(IOException::class)
fun saveTextToFile(context: Context, text: String): File {
    val firstWord = text.lines().firstOrNull()?.split(" ")?.firstOrNull()?.takeIf { it.isNotEmpty() } ?: "jazzway_note"
    val fileName = "$firstWord.txt"
    val file = File(context.cacheDir, fileName)
    file.outputStream().use { stream ->
        stream.write(text.toByteArray(Charsets.UTF_8))
    }
    return file
}

/**
 * Offers the file to an editor app with both read and write grants, so the editor can save changes
 * back through the URI.
 */
fun openFileForEdit(context: Context, file: File) {
    val uri = FileProvider.getUriForFile(
        context,
        "${context.packageName}.provider",
        file
    )
    val intent = Intent(Intent.ACTION_EDIT)
    intent.setDataAndType(uri, "text/plain")
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
    // If no app handles ACTION_EDIT for text/plain, nothing is started and no message is shown.
    if (intent.resolveActivity(context.packageManager) != null) {
        context.startActivity(intent)
    }
}

/**
 * Shares an existing file unchanged; the caller writes the file first, as "OUT" does.
 */
fun shareFile(context: Context, file: File) {
    val uri = FileProvider.getUriForFile(
        context,
        "${context.packageName}.provider",
        file
    )
    val intent = Intent(Intent.ACTION_SEND)
    intent.type = "text/plain"
    intent.putExtra(Intent.EXTRA_STREAM, uri)
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    context.startActivity(Intent.createChooser(intent, "Отправить файл через"))
}

/**
 * Renders the editor inside the app theme with the default no-op onShowTasks.
 */
@Preview(showBackground = true)
@Composable
fun InputWithDateAndSendPreview() {
    MyApplication8Theme {
        InputWithDateAndSend()
    }
}

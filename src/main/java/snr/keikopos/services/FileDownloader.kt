/*
 * Fetches report files over HTTP into the user's Downloads folder and opens them with the system's
 * program, and shows reports inside the app. downloadFile runs one coroutine on the IO dispatcher:
 * it cleans the file name, GETs the URL, copies the body to disk and hands the saved path to
 * openLocalFile. rememberFileDownloader ties a downloader to the composition's coroutine scope.
 * ReportViewer decides whether its text is a URL, a local file or raw HTML, renders it in a Swing
 * JEditorPane, and passes URLs and files to openOutside for the system browser.
 */
package snr.keikopos.services

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.SwingPanel
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.awt.Desktop
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import javax.swing.JEditorPane
import javax.swing.JScrollPane

/** Folder for downloaded reports: `~/Downloads` (made if missing). */
fun reportDownloadDir(): File =
    File(System.getProperty("user.home"), "Downloads").apply { mkdirs() }

/** Characters that some file systems reject in a file name. */
private val UNSAFE_NAME_CHARS = Regex("[\\\\/:*?\"<>|\\s]+")

/**
 * Downloads report files from the server and opens local files with the system's program.
 * Work runs on [scope] with the IO dispatcher; failures are logged, not thrown.
 */
class FileDownloader(private val scope: CoroutineScope) {

    /** GETs [url] with [headers] into the download folder as [fileName], then opens it. */
    fun downloadFile(url: String, fileName: String, headers: Map<String, String> = emptyMap()) {
        // Every step runs inside this coroutine, so the caller returns at once and learns of
        // failures only from the console log.
        scope.launch(Dispatchers.IO) {
            try {
                // Each run of unsafe characters becomes a single underscore, so "sales
                // report:a.pdf" is saved as "sales_report_a.pdf".
                val target = File(reportDownloadDir(), fileName.replace(UNSAFE_NAME_CHARS, "_"))
                val conn = URI(url).toURL().openConnection() as HttpURLConnection
                // Both timeouts are in milliseconds: 15 seconds to connect and 60 seconds for each
                // read of a large report.
                conn.connectTimeout = 15000
                conn.readTimeout = 60000
                headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
                try {
                    val code = conn.responseCode
                    // Only 200 counts as success, so a 204 or a redirect that is not followed
                    // leaves no file on disk.
                    if (code != 200) {
                        println("FileDownloader: $url gagal, HTTP $code")
                        // This leaves the coroutine early, but the finally block below still
                        // disconnects first.
                        return@launch
                    }
                    // The file's output stream truncates any earlier file with the same name, so a
                    // repeated download replaces the old copy.
                    conn.inputStream.use { input -> target.outputStream().use { input.copyTo(it) } }
                } finally {
                    conn.disconnect()
                }
                println("FileDownloader: tersimpan di ${target.path}")
                // The file is opened only after it has been fully written and the connection
                // closed.
                openLocalFile(target.path)
            } catch (e: Exception) {
                println("FileDownloader: $url gagal: ${e.message}")
            }
        }
    }

    /** Opens a local file with the program the system associates with it. */
    fun openLocalFile(path: String) {
        try {
            val file = File(path)
            // A missing file is only logged, so an empty or wrong path fails quietly.
            if (!file.exists()) {
                println("FileDownloader: file tidak ditemukan: $path")
                return
            }
            // Headless machines and platforms without an OPEN action get a log line instead of an
            // exception.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                Desktop.getDesktop().open(file)
            } else {
                println("FileDownloader: tidak ada program untuk membuka $path")
            }
        } catch (e: Exception) {
            println("FileDownloader: gagal membuka $path: ${e.message}")
        }
    }
}

@Composable
fun rememberFileDownloader(): FileDownloader {
    val scope = rememberCoroutineScope()
    // Keying on the scope keeps one downloader across recompositions, and its downloads are
    // cancelled with the scope when the composable leaves the composition.
    return remember(scope) { FileDownloader(scope) }
}

/**
 * Shows a report: [content] is an http(s) URL, a path of a local HTML file, or HTML text.
 * It is drawn by Swing's HTML viewer; the browser button opens URLs and files outside.
 */
@Composable
fun ReportViewer(content: String, onClose: () -> Unit) {
    val isUrl = content.startsWith("http://") || content.startsWith("https://")
    // Long text skips the file system check, and short HTML such as "<p>x</p>" is not an existing
    // file, so both fall through to being shown as raw HTML.
    val file = if (isUrl) null else File(content).takeIf { content.length < 4096 && it.isFile }
    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // The title is the file name if there is one, otherwise the URL, and otherwise the
            // word "Laporan" for inline HTML.
            Text(
                text = file?.name ?: if (isUrl) content else "Laporan",
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 1
            )
            // Inline HTML has nothing that could be passed to a browser, so the button appears
            // only for a URL or a file.
            if (isUrl || file != null) {
                IconButton(onClick = { openOutside(content, file) }) {
                    Icon(Icons.Default.OpenInBrowser, contentDescription = "Buka di browser")
                }
            }
            IconButton(onClick = onClose) {
                Icon(Icons.Default.Close, contentDescription = "Tutup")
            }
        }
        // Blank content never reaches the Swing panel; a short message is shown in its place.
        if (content.isBlank()) {
            Text("Laporan kosong", modifier = Modifier.padding(16.dp))
        } else {
            // factory builds the pane and its scroll wrapper once, and update loads the current
            // content into that same pane.
            SwingPanel(
                modifier = Modifier.fillMaxSize(),
                factory = {
                    val pane = JEditorPane().apply {
                        contentType = "text/html"
                        isEditable = false
                    }
                    JScrollPane(pane)
                },
                update = { scroll ->
                    val pane = scroll.viewport.view as JEditorPane
                    try {
                        // The order matters: a URL is tested before a file, and whatever matches
                        // neither is set as HTML text.
                        when {
                            isUrl -> pane.page = URI(content).toURL()
                            file != null -> pane.page = file.toURI().toURL()
                            else -> pane.text = content
                        }
                    } catch (e: Exception) {
                        // The error message is shown as plain text, so any markup inside it is not
                        // parsed as HTML.
                        pane.contentType = "text/plain"
                        pane.text = "Laporan tidak dapat dibuka: ${e.message}"
                    }
                }
            )
        }
    }
}

/**
 * A file is handed over as a file: URI; any other content must parse as a URI or the call fails
 * and is logged.
 */
private fun openOutside(content: String, file: File?) {
    try {
        if (!Desktop.isDesktopSupported()) return
        if (file != null) Desktop.getDesktop().browse(file.toURI())
        else Desktop.getDesktop().browse(URI(content))
    } catch (e: Exception) {
        println("ReportViewer: gagal membuka $content: ${e.message}")
    }
}

/*
 * Hosts the app's single screen: a Scaffold with a tools tab and a history tab, plus a text dialog
 * and a share-or-delete dialog. A tool card starts a chain of system pickers, or the text dialog,
 * and each chain ends in save(). save stores a PendingConversion and opens the create-document
 * dialog. Its result runs the matching PdfEngine call in a coroutine, adds a ConvertRecord to
 * HistoryStore and reloads history. Status flows through shared MutableState holders for file
 * name, size, progress, busy flag and error, which the header above the tabs shows.
 */
package com.lorreria.pdf.qjgjx

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Private at top level, so only this file can use it; signature may be null.
 */
private data class PendingConversion(
    val tool: ToolType,
    val sources: List<Uri>,
    val signature: Uri?,
    val text: String,
    val watermark: String,
    val outputName: String
)

/**
 * All state is held with remember rather than rememberSaveable, so a pending conversion, the
 * picked PDF and open dialogs are lost if the activity is recreated.
 */
@Composable
fun WpsToolApp() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    /**
     * Keeping one store per composition gives every action below the same instance.
     */
    val store = remember { HistoryStore(context) }
    val currentTab = remember { mutableIntStateOf(0) }
    /**
     * History is read once here. Every change below (add, remove, clear) is followed by a fresh
     * store.load(), so the screen shows exactly what was persisted.
     */
    val history = remember { mutableStateOf(store.load()) }
    /**
     * The status values are MutableState objects rather than delegated vars because
     * PdfPickedHandler must receive and write the holders themselves.
     */
    val fileName = remember { mutableStateOf("") }
    val fileSize = remember { mutableStateOf(0L) }
    val progress = remember { mutableStateOf(0f) }
    val isConverting = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    var selectedTool by remember { mutableStateOf<ToolType?>(null) }
    /**
     * Carries the job from save() to the save callback, since CreateDocument only returns the
     * chosen output uri.
     */
    var pending by remember { mutableStateOf<PendingConversion?>(null) }
    var sourcePdf by remember { mutableStateOf<Uri?>(null) }
    /**
     * null hides the text dialog; an empty string opens it with an empty field.
     */
    var textInput by remember { mutableStateOf<String?>(null) }
    var shareTarget by remember { mutableStateOf<ConvertRecord?>(null) }
    /**
     * Starts as Uri.EMPTY and is set to the cache-file uri just before the camera launches.
     */
    var photo by remember { mutableStateOf(Uri.EMPTY) }

    /**
     * output is null when the user cancels the create-document dialog.
     */
    val saveLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/pdf")) { output ->
        val job = pending
        // pending is cleared before the early return, so a cancelled save cannot leave a stale job
        // for the next result.
        pending = null
        if (job == null || output == null) return@rememberLauncherForActivityResult
        scope.launch {
            isConverting.value = true
            // Progress only ever shows 0.1 while working and 1 on success; the engine calls report
            // nothing in between.
            progress.value = 0.1f
            errorMessage.value = ""
            message = ""
            // Any throw from the engine, describe or the store lands in errorMessage and skips the
            // history update. The tests rely on this when empty text yields the engine's own
            // message and no record.
            runCatching {
                when (job.tool) {
                    // Scan reuses the image path; its source list holds just the camera photo.
                    ToolType.IMAGE_TO_PDF, ToolType.SCAN_TO_PDF -> PdfEngine.imagesToPdf(context, job.sources, output)
                    ToolType.TEXT_TO_PDF -> PdfEngine.textToPdf(context, job.text, output)
                    // first() throws NoSuchElementException when no PDF was picked, and
                    // runCatching turns that into the error text.
                    ToolType.WATERMARK_PDF -> PdfEngine.addWatermark(context, job.sources.first(), job.watermark, output)
                    // signature is non-null here, because the only call that passes SIGN_PDF comes
                    // from the signature picker after a null check.
                    ToolType.SIGN_PDF -> PdfEngine.signPdf(context, job.sources.first(), job.signature!!, output)
                }
                progress.value = 1f
                // The record takes the name and size of the document the user saved, not of the
                // source.
                val (name, size) = describe(context, output)
                store.add(ConvertRecord(UUID.randomUUID().toString(), name, job.tool, System.currentTimeMillis(), size, output.toString()))
                history.value = store.load()
                message = "已保存：$name"
            }.onFailure { errorMessage.value = it.message ?: it.toString() }
            // Runs after success and after failure alike, so the progress block always disappears.
            isConverting.value = false
        }
    }

    /**
     * The suggested name is the tool title plus an underscore, the date and time to the second,
     * and a literal .pdf. Locale.US keeps the digits ASCII.
     */
    fun save(tool: ToolType, sources: List<Uri>, signature: Uri? = null, text: String = "", watermark: String = "") {
        val outputName = titleFor(tool) + SimpleDateFormat("_yyyyMMdd_HHmmss'.pdf'", Locale.US).format(Date())
        // pending must be set before launch because the save callback reads it.
        pending = PendingConversion(tool, sources, signature, text, watermark, outputName)
        saveLauncher.launch(outputName)
    }

    /**
     * A cancelled pick gives an empty list, and nothing happens.
     */
    val imagesLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isNotEmpty()) save(ToolType.IMAGE_TO_PDF, uris)
    }
    /**
     * TakePicture only reports success; the image itself is written to the photo uri passed at
     * launch.
     */
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        if (taken) save(ToolType.SCAN_TO_PDF, listOf(photo))
    }
    /**
     * The second step of signing: it needs the PDF kept from the first step, and it stops if
     * either pick is missing.
     */
    val signatureLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { signature ->
        val pdf = sourcePdf
        if (signature != null && pdf != null) save(ToolType.SIGN_PDF, listOf(pdf), signature)
    }
    /**
     * Rebuilt on every recomposition. It only fills fileName and fileSize from the picked uri.
     */
    val pdfPicked = PdfPickedHandler(scope, fileName, fileSize, progress, context, store, isConverting, errorMessage)
    /**
     * Watermark and sign both pick their source PDF here.
     */
    val pdfLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        pdfPicked(uri)
        // A cancelled pick returns here, so sourcePdf keeps its old value and no next step opens.
        sourcePdf = uri ?: return@rememberLauncherForActivityResult
        // Any tool other than sign (in practice watermark) goes on to the text dialog, which reads
        // selectedTool to decide whether it asks for a watermark.
        if (selectedTool == ToolType.SIGN_PDF) signatureLauncher.launch("image/*") else textInput = ""
    }
    /**
     * Clearing fileName hides the previous tool's selected-file line before the new flow begins.
     */
    val onItemClick: (ToolItem) -> Unit = { item ->
        selectedTool = item.type
        fileName.value = ""
        when (item.type) {
            ToolType.IMAGE_TO_PDF -> imagesLauncher.launch("image/*")
            ToolType.SCAN_TO_PDF -> {
                // The same cache file is overwritten on each scan. The authority must match a
                // FileProvider declared under that name, or getUriForFile throws.
                photo = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", File(context.cacheDir, "scan.jpg"))
                cameraLauncher.launch(photo)
            }
            // Text needs no picker, so it goes straight to the dialog.
            ToolType.TEXT_TO_PDF -> textInput = ""
            ToolType.WATERMARK_PDF, ToolType.SIGN_PDF -> pdfLauncher.launch(arrayOf("application/pdf"))
        }
    }
    val onOpen: (ConvertRecord) -> Unit = { record ->
        val view = Intent(Intent.ACTION_VIEW)
            .setDataAndType(Uri.parse(record.resultUri), "application/pdf")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            /**
             * FLAG_GRANT_READ_URI_PERMISSION lets the viewer read a content uri that this app
             * holds.
             */
            context.startActivity(view)
        } catch (e: ActivityNotFoundException) {
            // Reached when no installed app handles ACTION_VIEW for application/pdf.
            message = "没有可以打开 PDF 的应用"
        }
    }

    /**
     * remember(store) builds the nav content once per store, then invokes it as a composable on
     * each recomposition.
     */
    Scaffold(
        containerColor = Color.Transparent,
        bottomBar = { remember(store) { PdfToolboxNavContent(store, currentTab, history) }() }
    ) { padding ->
        Column(Modifier.padding(padding)) {
            Column(Modifier.padding(horizontal = 16.dp)) {
                // The selected-file line shows only after a source PDF was picked, for example
                // "in.pdf · 1.2 KB".
                if (fileName.value.isNotEmpty()) {
                    Text("已选择：${fileName.value} · ${formatSize(fileSize.value)}", color = Ink, fontSize = 13.sp)
                }
                if (isConverting.value) {
                    Text("正在生成 PDF…", color = Muted, fontSize = 13.sp)
                    // Passing progress as a lambda means the bar reads it at draw time.
                    LinearProgressIndicator(progress = { progress.value }, modifier = Modifier.fillMaxWidth())
                }
                if (message.isNotEmpty()) Text(message, color = Blue, fontSize = 13.sp)
                if (errorMessage.value.isNotEmpty()) Text(errorMessage.value, color = Color(0xFFC62828), fontSize = 13.sp)
            }
            // Tab 0 is tools; any other value shows history.
            if (currentTab.intValue == 0) {
                LazyColumn(
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    content = ToolPageContent(
                        LocalConfiguration.current.screenWidthDp >= 600, Tools, "PDF 工具箱",
                        "图片、扫描、文字一键生成 PDF", "全部工具", onItemClick
                    )
                )
            } else {
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("转换记录", Modifier.weight(1f), color = Ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    // Clears the store, then reloads so the list and the empty-state text update.
                    TextButton(onClick = { store.clear(); history.value = store.load() }) { Text("清空记录") }
                }
                val records = history.value
                // The empty-state text sits above a LazyColumn that then has zero items.
                if (records.isEmpty()) Text("暂无转换记录", Modifier.padding(16.dp), color = Muted)
                // The lambda sets shareTarget, which opens the share-or-delete dialog for that
                // record.
                val row = HistoryItemContent(records, onOpen) { shareTarget = it }
                LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Rows are keyed by record id, so a deleted row's neighbours keep their
                    // identity. Every row has the same null content type.
                    items(
                        count = records.size,
                        key = HistoryPageKey(ConvertRecord::id, records),
                        contentType = HistoryPageContentType(HistoryPageDefaultContentType, records)
                    ) { i -> row(this, i) }
                }
            }
        }
    }

    /**
     * One dialog serves both text entry and watermark entry, chosen by selectedTool.
     */
    textInput?.let { text ->
        val watermark = selectedTool == ToolType.WATERMARK_PDF
        AlertDialog(
            onDismissRequest = { textInput = null },
            title = { Text(if (watermark) "输入水印文字" else "输入文字") },
            text = { OutlinedTextField(text, { textInput = it }, minLines = if (watermark) 1 else 5) },
            confirmButton = {
                TextButton(onClick = {
                    textInput = null
                    if (watermark) {
                        // If no PDF was picked, the source list is empty and the save job fails
                        // with an error, not a crash.
                        save(ToolType.WATERMARK_PDF, listOfNotNull(sourcePdf), watermark = text)
                    } else {
                        // Text conversion has no source files, only the typed text.
                        save(ToolType.TEXT_TO_PDF, emptyList(), text = text)
                    }
                }) { Text("保存为 PDF") }
            },
            dismissButton = { TextButton(onClick = { textInput = null }) { Text("取消") } }
        )
    }
    /**
     * The confirm button shares the record. The dismiss button deletes it, while tapping outside
     * only closes the dialog.
     */
    shareTarget?.let { record ->
        AlertDialog(
            onDismissRequest = { shareTarget = null },
            title = { Text(record.fileName) },
            confirmButton = {
                TextButton(onClick = {
                    shareTarget = null
                    val send = Intent(Intent.ACTION_SEND)
                        .setType("application/pdf")
                        .putExtra(Intent.EXTRA_STREAM, Uri.parse(record.resultUri))
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    context.startActivity(Intent.createChooser(send, "分享 PDF"))
                }) { Text("分享") }
            },
            dismissButton = {
                TextButton(onClick = {
                    shareTarget = null
                    store.remove(record)
                    history.value = store.load()
                }) { Text("删除") }
            }
        )
    }
}

/**
 * A null uri returns without touching any state. Otherwise the picked document's display name and
 * byte size go into fileName and fileSize for the selected-file line.
 */
internal fun onPdfPicked(
    scope: CoroutineScope,
    fileName: MutableState<String>,
    fileSize: MutableState<Long>,
    progress: MutableState<Float>,
    context: Context,
    store: HistoryStore,
    isConverting: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    uri: Uri?
) {
    if (uri == null) return
    val (name, size) = describe(context, uri)
    fileName.value = name
    fileSize.value = size
}

/**
 * Looks up the display name through the content resolver and the size through a read-only file
 * descriptor. With no matching row the name falls back to the uri's last path segment, for example
 * in.pdf for a uri ending in /in.pdf. With no descriptor the size is 0.
 */
private fun describe(context: Context, uri: Uri): Pair<String, Long> {
    val name = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { if (it.moveToFirst()) it.getString(0) else null }
    val size = context.contentResolver.openFileDescriptor(uri, "r")?.use { it.statSize } ?: 0L
    return (name ?: uri.lastPathSegment.orEmpty()) to size
}

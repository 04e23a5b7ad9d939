/*
 * Adapts the picker's result callback to onPdfPicked, handing it the captured scope, context,
 * store and state holders along with the uri.
 */
package com.lorreria.pdf.qjgjx

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Handles the picked document; the picker may deliver no uri.
internal class PdfPickedHandler(
    private val scope: CoroutineScope, private val fileName: MutableState<String>,
    private val fileSize: MutableState<Long>, private val progress: MutableState<Float>,
    private val context: Context, private val store: HistoryStore,
    private val isConverting: MutableState<Boolean>, private val errorMessage: MutableState<String>
) : Function1<Uri?, Unit> {
    /**
     * The uri is forwarded as is, null included, so onPdfPicked alone decides what an empty pick
     * does; the state holders are passed by reference, so any change it makes is seen by their
     * other holders.
     */
    override fun invoke(uri: Uri?) = onPdfPicked(
        scope = scope, fileName = fileName, fileSize = fileSize, progress = progress,
        context = context, store = store, isConverting = isConverting,
        errorMessage = errorMessage, uri = uri
    )
}

package com.lorreria.pdf.qjgjx

// Default per-item lambda for the history list; yields null for every element.
internal object HistoryPageDefaultContentType : Function1<Any?, Nothing?> {
    /**
     * Ignores its argument, so every element gets the same null.
     */
    override fun invoke(item: Any?): Nothing? = null
}

package com.lorreria.pdf.qjgjx

// Default per-item lambda for the history list; yields null for every element.
internal object HistoryPageDefaultKey : Function1<Any?, Nothing?> {
    /**
     * Ignores its argument, so every element gets the same null.
     */
    override fun invoke(p1: Any?): Nothing? = null
}

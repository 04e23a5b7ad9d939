package com.lorreria.pdf.qjgjx

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// 底部导航
internal class PdfToolboxNavContent(
    private val historyStore: HistoryStore,
    private val currentTabDelegate: MutableIntState,
    private val historyDelegate: MutableState<List<ConvertRecord>>
) {
    @Composable
    operator fun invoke() {
        // Reading intValue here recomposes this bar whenever the tab changes.
        val i = currentTabDelegate.intValue
        val onTab: (Int) -> Unit = remember(historyStore) {
            { i -> onTabSelected(historyStore, currentTabDelegate, historyDelegate, i) }
        }
        BottomNavigation(i, onTab)
    }
}

private fun onTabSelected(
    historyStore: HistoryStore,
    currentTabDelegate: MutableIntState,
    historyDelegate: MutableState<List<ConvertRecord>>,
    i: Int
) {
    currentTabDelegate.intValue = i
    // 切换到第 1 个标签时重新加载历史记录
    if (i == 1) {
        // Reloads on every selection of tab 1, even when it is already the current tab.
        historyDelegate.value = historyStore.load()
    }
}

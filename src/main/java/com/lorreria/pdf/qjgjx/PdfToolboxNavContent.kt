/*
 * Shows the bottom navigation bar for the current tab, and on a tab tap updates the shared tab
 * state and reloads history from the store.
 */
package com.lorreria.pdf.qjgjx

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// 底部导航
internal class PdfToolboxNavContent(
    private val historyStore: HistoryStore,
    private val currentTab: MutableIntState,
    private val history: MutableState<List<ConvertRecord>>
) {
    @Composable
    operator fun invoke() {
        val selected = currentTab.intValue
        // Keyed only on historyStore, so the lambda keeps the currentTab and history objects it
        // captured when it was first created.
        val onTab: (Int) -> Unit = remember(historyStore) {
            { tab -> onTabSelected(historyStore, currentTab, history, tab) }
        }
        BottomNavigation(selected, onTab)
    }
}

private fun onTabSelected(
    historyStore: HistoryStore,
    currentTab: MutableIntState,
    history: MutableState<List<ConvertRecord>>,
    tab: Int
) {
    currentTab.intValue = tab
    // 切换到第 1 个标签时重新加载历史记录
    if (tab == 1) {
        // The load runs directly inside the tap handler and replaces the whole list, and other
        // tabs leave history unchanged.
        history.value = historyStore.load()
    }
}

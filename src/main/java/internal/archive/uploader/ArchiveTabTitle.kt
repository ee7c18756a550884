/*
 * Shows the list heading as bold headline text, picked from the selected tab index.
 */
package internal.archive.uploader

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.text.font.FontWeight

@Composable
fun LazyItemScope.ArchiveTabTitle(tab: MutableIntState) {
    // Only index 1 gives the queue title; 0 or any other value shows the history title.
    val title = if (tab.intValue == 1) "Upload queue" else "Upload history"
    Text(title, style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Bold)
}

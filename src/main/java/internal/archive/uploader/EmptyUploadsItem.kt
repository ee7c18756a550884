/*
 * Shows a placeholder row in a lazy list when there are no uploads to show.
 */
package internal.archive.uploader

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.EmptyUploadsItem(history: Boolean) {
    // When history is true the message speaks of completed uploads; otherwise it speaks of the
    // queue.
    Text(
        if (history) "Completed uploads will appear here." else "Your upload queue is empty.",
        Modifier.padding(vertical = 18.dp)
    )
}

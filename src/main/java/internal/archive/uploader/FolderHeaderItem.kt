/*
 * Renders the header row of a folder listing with Compose, driven by a folder path and two
 * callbacks fixed at construction. The row shows an up button when the folder isn't the root, then
 * the breadcrumb and title text, then a refresh button. The up button hands the result of
 * parentFolder to the navigate callback, and refresh calls the refresh callback directly.
 */
package internal.archive.uploader

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Header of a folder listing: an up button (outside the root), the breadcrumb and
 * title of the current folder, and a refresh button.
 */
internal class FolderHeaderItem(
    private val folder: String,
    private val navigate: (String) -> Unit,
    private val refresh: () -> Unit
) {
    /**
     * Holds no Compose state and reads only constructor values, so showing another folder takes
     * another instance.
     */
    @Composable
    fun invoke(item: LazyItemScope) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The up button appears only when the folder is not the root.
            if (folder.isNotEmpty()) {
                IconButton(onClick = { navigateToParent(navigate, folder) }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Up")
                }
            }
            // Weight 1f gives the text column all remaining width, so long titles ellipsize
            // instead of pushing the two buttons off the row.
            Column(modifier = Modifier.weight(1f)) {
                if (folder.isNotEmpty()) {
                    // The breadcrumb is "Archive / " followed by the result of parentFolder,
                    // without its trailing slash.
                    Text(
                        text = "Archive / ${parentFolder(folder).removeSuffix("/")}",
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
                // The root folder is the empty string; other folders end with '/'.
                val title = if (folder.isEmpty()) "Your archive" else folder.dropLast(1).substringAfterLast('/')
                // For "docs/reports/", dropLast gives "docs/reports" and the title is "reports";
                // for "docs/", with no '/' left, substringAfterLast returns the whole "docs".
                Text(
                    text = title,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = MaterialTheme.typography.headlineLarge
                )
            }
            IconButton(onClick = refresh, modifier = Modifier.background(color = mist, shape = CircleShape)) {
                Icon(Icons.Filled.Refresh, contentDescription = "Refresh")
            }
        }
    }

    /**
     * Takes the callback as a parameter and passes it the result of parentFolder for the given
     * folder.
     */
    private fun navigateToParent(onNavigate: (String) -> Unit, folder: String) {
        onNavigate(parentFolder(folder))
    }
}

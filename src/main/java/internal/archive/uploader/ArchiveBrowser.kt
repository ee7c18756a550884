/*
 * Lists one archive folder at a time from a remote endpoint and shows it as a Compose list with
 * navigation, refresh, upload and a file details dialog. listFolder builds the request from the
 * deployment endpoint, authenticates as the signed-in user, who must match owner, and turns the
 * JSON reply into folder and file entries plus an optional next page token. FolderBrowser wraps
 * FolderContents in a key, so any change of owner, folder, reload count or refresh value throws
 * away every loaded row. FolderContents merges each fetched page into its list and picks a footer
 * state: loading, error with retry, load more, or empty.
 */
package internal.archive.uploader

import android.text.format.Formatter
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.json.JSONObject
import java.text.DateFormat
import java.time.Instant
import java.util.Date

/**
 * Runs on the IO dispatcher. Auth and HTTP failures are thrown as Rejected with a user-facing
 * message, and any other exception propagates to the caller.
 */
private suspend fun listFolder(
    app: ArchiveApp,
    owner: String,
    folder: String,
    page: String?,
): ArchivePage = withContext(Dispatchers.IO) {
    // A null deployment throws here, before any request is made. FolderContents shows that as the
    // generic connection message.
    val endpoint = requireNotNull(app.deployment).endpoint.toHttpUrl().newBuilder()
        .addQueryParameter("folder", folder)
        .apply { page?.let { addQueryParameter("pageToken", it) } }
        .build()
    // The request is rejected before it is sent if nobody is signed in or the signed-in uid
    // differs from owner.
    val user = app.auth.currentUser?.takeIf { it.uid == owner }
        ?: throw Rejected("Sign in to view the archive.")
    // On a 401 with the cached token, retry once with a refreshed one.
    for (forceToken in listOf(false, true)) {
        val token = user.getIdToken(forceToken).await().token
            ?: throw Rejected("Sign in again to view the archive.")
        val response = app.http.newCall(
            Request.Builder().url(endpoint).header("Authorization", "Bearer $token").build()
        ).response()
        // A 401 on the first pass closes the response to release its connection, then loops once
        // with a forced token refresh. A 401 on the second pass falls through to the block below
        // and throws.
        if (response.code == 401 && !forceToken) {
            response.close()
            continue
        }
        // use closes the response on every path out of the block, including the throws.
        response.use {
            when {
                it.code == 403 -> throw Rejected("This Google account does not have archive access.")
                it.code == 401 -> throw Rejected("Sign in again to view the archive.")
                !it.isSuccessful -> throw Rejected("Could not load this folder (HTTP ${it.code}).")
            }
            val body = JSONObject(requireNotNull(it.body).string())
            val folders = body.getJSONArray("folders")
            val files = body.getJSONArray("files")
            val rows = ArrayList<ArchiveEntry>(folders.length() + files.length())
            for (i in 0 until folders.length()) {
                val path = folders.getString(i)
                // The folder name is the path relative to the current folder, without its trailing
                // slash. For example, folder "a/" and path "a/b/" give the name "b".
                rows += ArchiveEntry(path, path.removePrefix(folder).removeSuffix("/"), true)
            }
            for (i in 0 until files.length()) {
                val file = files.getJSONObject(i)
                rows += ArchiveEntry(
                    path = file.getString("path"),
                    name = file.getString("name"),
                    isFolder = false,
                    size = file.getLong("size"),
                    type = file.optString("contentType"),
                    updated = file.optString("updated"),
                )
            }
            // isNull is true both for a missing key and for a JSON null, so either one marks the
            // last page.
            val next = if (body.isNull("nextPageToken")) null
                       else body.getString("nextPageToken")
            return@withContext ArchivePage(rows, next)
        }
    }
    // Only reached if the loop ends without returning or throwing.
    throw Rejected("Sign in again to view the archive.")
}

/**
 * Folders end with "/". For example, "a/b/" becomes "a/b", then "a", then "a/". The folder "a/"
 * leaves an empty parent, which gives the root "".
 */
fun parentFolder(folder: String): String {
    val parent = folder.dropLast(1).substringBeforeLast('/', "")
    return if (parent.isNotEmpty()) "$parent/" else ""
}

@Composable
fun FolderBrowser(
    app: ArchiveApp,
    owner: String,
    folder: String,
    refresh: Int,
    navigate: (String) -> Unit,
    upload: () -> Unit,
) {
    // Bumped by the Refresh button, which changes the key below.
    var reload by remember { mutableIntStateOf(0) }
    // A new key discards all loaded state and starts over from the first page.
    key(owner, folder, reload, refresh) {
        FolderContents(app, owner, folder, navigate, { reload += 1 }, upload)
    }
}

@Composable
private fun FolderContents(
    app: ArchiveApp,
    owner: String,
    folder: String,
    navigate: (String) -> Unit,
    reload: () -> Unit,
    upload: () -> Unit,
) {
    // All of this state lives inside the caller's key block, so it starts fresh whenever that key
    // changes.
    var entries by remember { mutableStateOf(emptyList<ArchiveEntry>()) }
    // page is the token being fetched, with null for the first page. next is the token the latest
    // response offered.
    var page by remember { mutableStateOf<String?>(null) }
    var next by remember { mutableStateOf<String?>(null) }
    var retry by remember { mutableIntStateOf(0) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var selected by remember { mutableStateOf<ArchiveEntry?>(null) }

    // Restarts when page changes (Load more) or retry changes (Retry re-fetches the same page). A
    // restart cancels the fetch still in flight.
    LaunchedEffect(page, retry) {
        loading = true
        error = null
        try {
            val result = listFolder(app, owner, folder, page)
            // distinctBy keeps the first entry for each path, so a row already loaded wins over a
            // duplicate. The whole list is re-sorted after each page: folders first, then by name
            // ignoring case.
            entries = (entries + result.entries)
                .distinctBy { it.path }
                .sortedWith(
                    compareByDescending<ArchiveEntry> { it.isFolder }
                        .thenBy(String.CASE_INSENSITIVE_ORDER) { it.name }
                )
            next = result.next
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Rejected messages are shown as they are, and anything else gets the generic text.
            // Rows already loaded stay visible.
            error = (e as? Rejected)?.message
                ?: "Could not reach the archive. Check your connection and retry."
        } finally {
            loading = false
        }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    folder.ifEmpty { "/" },
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                )
                if (folder.isNotEmpty()) {
                    TextButton(onClick = { navigate(parentFolder(folder)) }) { Text("Up") }
                }
                TextButton(onClick = reload) { Text("Refresh") }
            }
        }
        item {
            Button(onClick = upload) { Text("Upload here") }
        }
        item {
            HorizontalDivider()
        }
        // Paths are unique after distinctBy, so they are safe to use as stable item keys.
        items(entries, key = { it.path }) { entry ->
            ListItem(
                headlineContent = { Text(entry.name) },
                supportingContent = if (entry.isFolder) null else {
                    { Text(Formatter.formatShortFileSize(app, entry.size)) }
                },
                modifier = Modifier.clickable {
                    // Folders navigate away. Files open the details dialog below.
                    if (entry.isFolder) navigate(entry.path) else selected = entry
                },
            )
        }
        // The footer shows one state at a time, checked in this order: loading, error, more pages,
        // empty.
        item {
            val message = error
            val more = next
            when {
                loading -> Text("Loading\u2026")
                message != null -> Column {
                    Text(message)
                    TextButton(onClick = { retry += 1 }) { Text("Retry") }
                }
                // Setting page to the offered token restarts the fetch effect, which appends the
                // next page.
                more != null -> TextButton(onClick = { page = more }) { Text("Load more") }
                entries.isEmpty() -> Text("This folder is empty.")
            }
        }
    }

    // Only files can be selected, because clicking a folder navigates instead.
    selected?.let { entry ->
        val date = remember(entry.updated) {
            // If the updated value is missing or is not an ISO-8601 instant, the parse fails, date
            // becomes null and the Updated line is left out.
            runCatching {
                DateFormat.getDateTimeInstance().format(Date.from(Instant.parse(entry.updated)))
            }.getOrNull()
        }
        AlertDialog(
            onDismissRequest = { selected = null },
            confirmButton = {
                TextButton(onClick = { selected = null }) { Text("Close") }
            },
            title = { Text(entry.name) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // type comes from optString, so it may be blank when the server sent no
                    // contentType.
                    Text("${entry.type} \u00b7 ${Formatter.formatShortFileSize(app, entry.size)}")
                    if (date != null) {
                        Text("Updated $date")
                    }
                    Text("Object path", style = MaterialTheme.typography.labelMedium)
                    Text(entry.path)
                }
            },
        )
    }
}

/*
 * Builds the uploader's whole Compose UI in one activity. When signed out, it trades a Google ID
 * token for a Firebase user. When signed in, it shows either the endpoint setup form or the
 * archive browser, upload queue and history. Account follows FirebaseAuth through a listener and
 * keys all signed-in state on the user's uid. Archive turns one per-uid uploads flow and
 * Dispatch's active id into the queue/history split, the tab counts and the cards. Card actions
 * return through a stage-change handler, and a non-null cancel row opens a discard dialog that
 * calls cancelUpload.
 */
package internal.archive.uploader

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.format.Formatter
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import coil.compose.AsyncImage
import com.google.firebase.FirebaseException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Shared colours: ink is the text colour, tab-bar fill and selected-tab tint; lavender fills the
 * Form header; mist backs cards, the profile panel and the back button.
 */
val ink = Color(0xFF171719)
val lavender = Color(0xFFD8C3FF)
val mint = Color(0xFFE5F1E5)
val mist = Color(0xFFF5F6F4)

/**
 * Installed as the MaterialTheme colours but also read directly, as palette.error and
 * palette.secondary. No error colour is set here, so error comes from lightColorScheme's default.
 */
internal val palette = lightColorScheme(
    primary = Color(0xFF245DE2),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFDBE5FF),
    secondary = Color(0xFF55565F),
    background = Color.White,
    surface = Color.White,
    onSurface = ink,
    outlineVariant = Color(0xFFE0E1DE),
    surfaceContainer = mist,
)
/**
 * Hosts the UI in one white, full-size Column with 20dp side padding. Account gets the activity so
 * it can call signIn, start the settings intent and finish on sign-out.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws ClassCastException unless the application object is an ArchiveApp.
        val app = application as ArchiveApp
        setContent {
            MaterialTheme(colorScheme = palette) {
                Column(Modifier.fillMaxSize().background(Color.White).padding(horizontal = 20.dp)) {
                    Account(this@MainActivity, app)
                }
            }
        }
    }

    /**
     * Signs in to Firebase with a Google ID token from Credential Manager. [scopes] are extra OAuth
     * scopes; the archive needs only the ID token, so the sign-in form asks for none.
     */
    suspend fun signIn(@Suppress("UNUSED_PARAMETER") scopes: ArrayList<String>): GoogleSignInResult = try {
        // The Google ID token comes from Credential Manager using the app's web client id.
        val app = application as ArchiveApp
        val token = requestGoogleIdToken(this, app.googleWebClientId)
        // The ID token becomes a Firebase credential with a null access token, and await suspends
        // on the Task. The user!! throws a NullPointerException if the result has no user; none of
        // the clauses below catch it, so it reaches the caller.
        GoogleSignInResult.Success(app.auth.signInWithCredential(GoogleAuthProvider.getCredential(token, null)).await().user!!)
    } catch (_: GetCredentialCancellationException) {
        GoogleSignInResult.Canceled
    } catch (_: NoCredentialException) {
        GoogleSignInResult.PasswordAuthenticationRequired
    } catch (e: GetCredentialException) {
        // errorMessage may be null, so a fixed text is used instead; the exception's type string
        // becomes the error code.
        GoogleSignInResult.Failure(e.errorMessage?.toString() ?: "Google sign-in failed.", e.type)
    } catch (e: FirebaseException) {
        // Firebase errors carry no type string, so the exception's simple class name serves as the
        // code.
        GoogleSignInResult.Failure(e.message ?: "Google sign-in failed.", e.javaClass.simpleName)
    }
}

/**
 * A two-weight wordmark shown in the signed-out header and in the signed-in top row.
 */
@Composable private fun Brand() {
    val title = buildAnnotatedString {
        withStyle(SpanStyle(fontWeight = FontWeight.ExtraBold)) { append("LightFN") }
        withStyle(SpanStyle(fontWeight = FontWeight.Medium)) { append(" Cloud") }
    }
    Text(title, color = ink, letterSpacing = (-0.8).sp, style = MaterialTheme.typography.titleLarge) }

/**
 * A scrolling column with a rounded lavender header (title plus artwork) above the caller's
 * content, which is spaced 14dp apart.
 */
@Composable private fun Form(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .background(lavender, RoundedCornerShape(24.dp))
                .padding(20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets a long title wrap while the artwork keeps its fixed 108×88dp size.
            Text(title, Modifier.weight(1f), style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
            Image(
                painterResource(R.drawable.archive_art),
                null,
                Modifier.size(108.dp, 88.dp),
            )
        }
        content()
    }
}

/**
 * Collects the archive endpoint and hands it to app.connect. The typed value survives recreation,
 * but the error flag does not.
 */
@Composable private fun Setup(app: ArchiveApp, done: () -> Unit) {
    var value by rememberSaveable { mutableStateOf("") }
    var failed by remember { mutableStateOf(false) }
    Form("Connect to archive") {
        Text("Enter the HTTPS upload-session URL supplied by your archive administrator. This server will receive your Firebase sign-in token.")
        OutlinedTextField(
            value, { value = it
                failed = false },
            Modifier.fillMaxWidth(),
            label = { Text("Archive endpoint") },
            isError = failed,
            singleLine = true,
        )
        if (failed) Text("Enter the full HTTPS endpoint for your archive.", color = palette.error)
        Button(
            {
                runCatching { app.connect(value.trim()) }
                    .onSuccess { done() }
                    .onFailure { failed = true }
            },
            enabled = value.isNotBlank(),
        ) { Text("Connect") }
    }
}
/**
 * Chooses between the signed-out form and the signed-in workspace based on the Firebase user held
 * in state.
 */
@Composable private fun ColumnScope.Account(activity: MainActivity, app: ArchiveApp) {
    // Starts from the current user; the listener then replaces it on every auth change, including
    // the sign-in that signIn completes.
    var user by remember { mutableStateOf(app.auth.currentUser) }
    // Keyed on app, so the listener is registered once per app and removed when Account leaves
    // composition.
    DisposableEffect(app) {
        val listener = FirebaseAuth.AuthStateListener { user = it.currentUser }
        app.auth.addAuthStateListener(listener)
        onDispose { app.auth.removeAuthStateListener(listener) }
    }
    val scope = rememberCoroutineScope()
    // Copied to a local so the null check can smart-cast; the delegated property can't be.
    val current = user
    // Not saveable: after recreation it is recomputed from app.deployment, and connecting sets it
    // through Setup's done.
    var configured by remember { mutableStateOf(app.deployment != null) }
    if (current != null) {
        // Keying on uid discards showAccount, the state holder and the workspace state when a
        // different user signs in.
        key(current.uid) {
            val logout: () -> Unit = {
                scope.launch {
                    // Signs out and clears first, then finishes the activity; both run in order
                    // inside one coroutine.
                    signOutAndClear(app, current, activity)
                    activity.finish()
                }
            }
            var showAccount by rememberSaveable { mutableStateOf(false) }
            // Keeps the workspace's rememberSaveable state (tab, folders, error) while Profile
            // replaces it, so closing the profile restores the same tab and folder.
            val holder = rememberSaveableStateHolder()
            if (showAccount) {
                // Back closes the profile instead of leaving the activity.
                BackHandler { showAccount = false }
                Profile(current, { showAccount = false }, logout)
            } else {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 8.dp),
                    Arrangement.SpaceBetween,
                    Alignment.CenterVertically,
                ) {
                    Brand()
                    IconButton({ showAccount = true }) {
                        GoogleAvatar(current, contentDescription = "Open profile", Modifier.size(38.dp))
                    }
                }
                holder.SaveableStateProvider("workspace") {
                    if (configured) Archive(app, current.uid)
                    else Setup(app) { configured = true }
                }
            }
        }
    } else {
        // Disables the sign-in button while a request runs.
        var busy by remember { mutableStateOf(false) }
        // Only the needsAccount flag survives recreation. The in-progress flag and notice reset to
        // their defaults.
        var needsAccount by rememberSaveable { mutableStateOf(false) }
        var notice by remember { mutableStateOf("") }
        Box(Modifier.padding(top = 16.dp)) { Brand() }
        Form("Archive sign in") {
            OutlinedButton(
                {
                    // Clears the previous outcome before each attempt so old notices don't stay on
                    // screen.
                    busy = true
                    notice = ""
                    needsAccount = false
                    scope.launch {
                        try {
                            // No extra scopes are requested; only the ID token is used.
                            when (val result = activity.signIn(arrayListOf())) {
                                is GoogleSignInResult.Success -> { /* auth listener shows recovered account */ }
                                GoogleSignInResult.Canceled -> {}
                                GoogleSignInResult.PasswordAuthenticationRequired -> {
                                    needsAccount = true
                                    notice = "A Google account is already available. Unlock it, or add another account."
                                }
                                is GoogleSignInResult.Failure -> notice = result.message + " (code " + result.errorCode + ")"
                            }
                        } catch (_: Throwable) {
                            // Catches whatever signIn does not map to a result, such as the
                            // NullPointerException from a missing user.
                            notice = "Could not start Google sign-in on this phone."
                        } finally {
                            // Runs on every outcome, so the button is always re-enabled.
                            busy = false
                        }
                    }
                },
                Modifier.fillMaxWidth().heightIn(min = 50.dp),
                enabled = !busy,
                colors = ButtonDefaults.outlinedButtonColors(containerColor = Color.White, contentColor = Color(0xFF1F1F1F)),
            ) { Text("Sign in with Google") }
            // The add-account hint uses the secondary colour; every other notice uses the error
            // colour.
            if (notice.isNotBlank()) Text(notice, color = if (needsAccount) palette.secondary else palette.error)
            if (needsAccount) TextButton({
                try {
                    // Opens the system add-account screen limited to Google accounts. Devices
                    // without that screen fall through to the manual instructions.
                    activity.startActivity(
                        Intent(Settings.ACTION_ADD_ACCOUNT).putExtra(
                            Settings.EXTRA_ACCOUNT_TYPES, arrayOf("com.google")
                        )
                    )
                } catch (_: ActivityNotFoundException) {
                    notice = "Open Android Settings → Accounts to add your Google account."
                }
            }) { Text("Add account") }
        }
    }
}
/**
 * Prefers the photo from the google.com provider entry and falls back to the user's own photoUrl.
 * The same placeholder is passed for the loading, error and null-model states, so a missing photo
 * still draws the icon.
 */
@Composable private fun GoogleAvatar(user: FirebaseUser, contentDescription: String?, modifier: Modifier) {
    val google = user.providerData.firstOrNull { it.providerId == "google.com" }
    val photo = google?.photoUrl ?: user.photoUrl
    val placeholder = painterResource(R.drawable.ic_avatar)
    AsyncImage(photo, contentDescription, modifier.clip(CircleShape), placeholder, placeholder, placeholder, contentScale = ContentScale.Crop)
}

/**
 * A full-screen account view with a back button, avatar, name, email, sign-in method, account age
 * and a sign-out button.
 */
@Composable private fun Profile(user: FirebaseUser, back: () -> Unit, signOut: () -> Unit) {
    Box(Modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.TopStart) {
        IconButton(back, Modifier.background(mist, CircleShape)) {
            Icon(painterResource(R.drawable.ic_avatar), null)
        }
        Text("Profile", Modifier.align(Alignment.Center), style = MaterialTheme.typography.titleMedium)
    }
    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(vertical = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        GoogleAvatar(user, contentDescription = null, Modifier.size(88.dp))
        Spacer(Modifier.height(12.dp))
        // A null or blank display name falls back to a generic label.
        val display = user.displayName?.takeIf { it.isNotBlank() } ?: "Archive account"
        Text(display, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        // The email line is omitted when Firebase has none.
        user.email?.let { Text(it, color = palette.secondary, style = MaterialTheme.typography.bodyMedium) }
        Spacer(Modifier.height(28.dp))
        Column(
            Modifier
                .fillMaxWidth()
                .background(mist, RoundedCornerShape(20.dp))
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Account details", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Image(painterResource(com.google.android.gms.base.R.drawable.googleg_standard_color_18), null, Modifier.size(20.dp))
                Spacer(Modifier.width(12.dp)); Text("Signed in with Google")
            }
            // The "member since" row appears only when metadata exists and its creation timestamp
            // is positive; null or 0 hides it.
            user.metadata?.creationTimestamp?.takeIf { it > 0 }?.let {
                HorizontalDivider(color = palette.outlineVariant)
                Text("Member since " + DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(it)), style = MaterialTheme.typography.bodyMedium)
            }
        }
        Spacer(Modifier.height(16.dp))
        OutlinedButton(signOut, Modifier.fillMaxWidth()) { Text("Sign out") }
    }
}
/**
 * The signed-in workspace: a folder browser tab, a queue tab and a history tab over one uploads
 * list, with a bottom tab bar and a discard dialog.
 */
@Composable private fun ColumnScope.Archive(app: ArchiveApp, uid: String) {
    // remember(uid) builds the flow once per user instead of on every recomposition. Until the
    // first emission the list is empty, so the counts start at zero.
    val uploads by remember(uid) { app.queue.observe(uid) }.collectAsStateWithLifecycle(emptyList())
    val activeId by Dispatch.active.collectAsStateWithLifecycle()
    // The state object itself is kept, not just its value, so WifiToggleItem can receive it.
    val tab = rememberSaveable { mutableIntStateOf(0) }
    var section by tab
    var browseFolder by rememberSaveable { mutableStateOf("") }
    var pickerFolder by rememberSaveable { mutableStateOf("") }
    // Back is intercepted only off the Archive tab or inside a subfolder. From the Queue tab
    // inside a folder, the first back returns to tab 0 and later ones walk up through parentFolder
    // until the root, where the handler turns off.
    BackHandler(enabled = section != 0 || browseFolder.isNotEmpty()) {
        if (section != 0) section = 0
        else browseFolder = parentFolder(browseFolder)
    }
    // Seeded from app.wifiOnly and passed to WifiToggleItem, which can change it; cards read it
    // for their queued label.
    val wifi = remember { mutableStateOf(app.wifiOnly) }
    val wifiOnly by wifi
    var error by rememberSaveable { mutableStateOf("") }
    // A non-null value opens the discard dialog at the end of this function.
    val cancelRow = remember { mutableStateOf<Upload?>(null) }
    var confirmCancel by cancelRow
    val scope = rememberCoroutineScope()
    // pickerFolder is saved and set just before launch, so a result that arrives after the
    // activity is recreated still lands in the folder that was open.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        scope.launch {
            // The picker returns an empty list when the user backs out; nothing is added.
            if (uris.isEmpty()) return@launch
            try {
                // Each video is started as soon as it is queued, so a failure on a later one leaves
                // the earlier ones running; it keeps the current tab and only shows the error.
                uris.forEach { Dispatch.start(app, app.add(it, uid, pickerFolder)) }
                // Switches to Queue only after every selected file was queued and started.
                section = 1
            } catch (failure: Throwable) {
                error = failure.message ?: "Could not prepare selected files."
            }
        }
    }
    // The picker opens whether or not permission was granted; a denial only adds the notice.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) error = "Enable notifications in Android settings to see transfer progress outside the app."
        picker.launch(arrayOf("video/*"))
    }
    // Counted once and used by FolderBrowser, the tab counts and the queue count.
    val completedUploads = uploads.count { it.stage == Stage.COMPLETE }
    if (error.isNotBlank()) {
        Text(error, color = palette.error)
        TextButton({ error = "" }) { Text("Dismiss") }
    }
    // weight(1f) gives the tab content all the height above the tab bar, keeping the bar at the
    // bottom.
    Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        if (section == 0) {
            FolderBrowser(
                app,
                uid,
                browseFolder,
                completedUploads,
                { browseFolder = it },
                {
                    pickerFolder = browseFolder
                    // Notification permission is requested at runtime only on API 33 and above;
                    // older versions go straight to the picker.
                    if (Build.VERSION.SDK_INT < 33 ||
                        app.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                        PackageManager.PERMISSION_GRANTED) {
                        picker.launch(arrayOf("video/*"))
                    } else {
                        permission.launch(Manifest.permission.POST_NOTIFICATIONS)
                    }
                },
            )
        } else {
            LazyColumn(
                Modifier,
                contentPadding = PaddingValues(vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                item {
                    Text(if (section == 2) "History" else "Queue", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                }
                item {
                    // Persisted on the app and followed by a re-dispatch of the ready uploads, so
                    // turning the restriction off can start waiting uploads immediately.
                    if (section == 1) WifiToggleItem(tab, app, scope, uid, wifi)
                }
                // Each upload lands in exactly one list: COMPLETE ones in history, all other
                // stages (ready, paused, failed) in the queue.
                val history = section == 2
                // History shows finished uploads, newest first; the queue shows the rest, latest added first.
                val filtered = uploads.filter { (it.stage == Stage.COMPLETE) == history }
                // A null completedAt sorts after every timestamp in the descending history. The
                // queue reverses list order: [A, D] is shown as D then A.
                val shown = if (history) filtered.sortedByDescending { it.completedAt } else filtered.reversed()
                if (shown.isEmpty()) {
                    item {
                        Text(if (history) "No finished uploads yet." else "Nothing waiting to upload.", color = palette.secondary)
                    }
                }
                // Keyed by id so rows keep their identity when the list reorders. Only the card
                // whose id matches Dispatch's active id is told it is starting now.
                items(shown, key = { it.id }) { item ->
                    UploadCard(app, item, activeId == item.id, wifiOnly, stageChangeHandler(item, scope, cancelRow, app))
                }
            }

        }
    }
    // selectableGroup with Role.Tab on each item gives accessibility services a tab group.
    Row(
        Modifier
            .align(Alignment.CenterHorizontally)
            .padding(vertical = 8.dp)
            .widthIn(max = 400.dp)
            .fillMaxWidth()
            .background(ink, RoundedCornerShape(40.dp))
            .selectableGroup()
            .padding(6.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
            // The index doubles as the section number: 0 Archive, 1 Queue, 2 History.
            listOf("Archive", "Queue", "History").forEachIndexed { index, title ->
            val selected = section == index
            val tint = if (selected) ink else Color.White
            Column(
                Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(32.dp))
                    .background(if (selected) Color.White else ink)
                    .selectable(selected, onClick = { section = index }, role = Role.Tab)
                    .heightIn(min = 48.dp),
                Arrangement.Center,
                Alignment.CenterHorizontally,
            ) {
                // The icon list must stay in the same order as the titles.
                val icon = listOf(R.drawable.ic_folder, R.drawable.ic_transfer, R.drawable.ic_history)[index]
                Icon(painterResource(icon), null, Modifier.size(18.dp), tint)
                // Queue counts everything not complete. With 5 uploads, 2 of them complete, the
                // labels read "Archive", "Queue (3)" and "History (2)", because the Archive tab
                // never shows a count.
                val count = if (index == 1) uploads.size - completedUploads else completedUploads
                Text(if (index > 0 && count > 0) "$title ($count)" else title, color = tint, style = MaterialTheme.typography.labelSmall)
            }
        }
    }

    // Dismissing or choosing Keep only clears the target. Discard clears it first and then runs
    // cancelUpload in the workspace scope.
    confirmCancel?.let { target ->
        AlertDialog(
            { confirmCancel = null },
            confirmButton = { TextButton({ confirmCancel = null; scope.launch { cancelUpload(app, target) } }) { Text("Discard") } },
            dismissButton = { TextButton({ confirmCancel = null }) { Text("Keep") } },
            title = { Text("Discard upload?") },
            text = { Text("Discard the upload progress for “${target.name}”?") },
        )
    }
}

/**
 * Shows one upload: a finished line for completed uploads, otherwise status, progress and Pause,
 * Resume/Retry and Cancel actions routed through onStage.
 */
@Composable private fun UploadCard(app: ArchiveApp, upload: Upload, startingNow: Boolean, wifiOnly: Boolean, onStage: (Stage) -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(mist, RoundedCornerShape(18.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(upload.name, style = MaterialTheme.typography.titleMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
        // A null folder hides the line, an empty folder is the archive root, and "clips/raw/" is
        // shown as "Archive / clips/raw".
        upload.folder?.let { Text(if (it.isEmpty()) "Archive" else "Archive / " + it.removeSuffix("/"), style = MaterialTheme.typography.labelSmall) }
        // The committed/total ratio is clamped to 0..1. For example, 30 MB committed of 120 MB
        // gives 0.25 and "25%".
        val fraction = (upload.committed.toDouble() / upload.total).coerceIn(0.0, 1.0)
        val size = Formatter.formatShortFileSize(app, upload.total)
        if (upload.stage == Stage.COMPLETE) {
            Text(
                "$size · " + DateFormat.getDateTimeInstance().format(Date(upload.completedAt ?: 0L)),
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            // A READY upload that Dispatch is not running has its "Queued", "Uploading" or
            // "Session opened" detail replaced by a queued label. The label mentions Wi-Fi when
            // that restriction is on; other details show as they are.
            val label = if (upload.stage == Stage.READY && !startingNow && upload.detail in listOf("Queued", "Uploading", "Session opened")) {
                if (wifiOnly) "Queued · Wi-Fi only" else "Queued"
            } else {
                upload.detail
            }
            Text(label, color = if (upload.stage == Stage.FAILED) palette.error else palette.secondary, style = MaterialTheme.typography.bodyMedium)
            LinearProgressIndicator(progress = { fraction.toFloat() }, Modifier.fillMaxWidth())
            Text("${(fraction * 100).toInt()}% · ${Formatter.formatShortFileSize(app, upload.committed)} of $size", style = MaterialTheme.typography.bodySmall)
            Row(verticalAlignment = Alignment.Top) {
                // Pause is offered only for READY uploads.
                if (upload.stage == Stage.READY) {
                    TextButton({ onStage(Stage.PAUSED) }) {
                        Text("Pause")
                    }
                }
                // Resume/Retry is hidden only for the upload currently being started. Waiting
                // READY uploads still offer Resume, which requests READY again.
                if (upload.stage != Stage.READY || !startingNow) {
                    TextButton({ onStage(Stage.READY) }) {
                        Text(if (upload.stage == Stage.FAILED) "Retry" else "Resume")
                    }
                }
                // Cancel is shown for every unfinished stage. It goes through onStage like the
                // other actions.
                TextButton({ onStage(Stage.CANCELED) }) {
                    Text("Cancel")
                }
            }
        }
    }
}

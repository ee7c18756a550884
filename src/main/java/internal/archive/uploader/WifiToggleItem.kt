/*
 * Renders a list row with a switch that limits uploads to Wi-Fi. Flipping it updates both the
 * switch state and the app-wide setting. It then re-dispatches the owner's ready uploads in the
 * given coroutine scope, so each one is handled under the new setting. The row colour follows the
 * selected tab.
 */
package internal.archive.uploader

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun LazyItemScope.WifiToggleItem(
    tab: MutableIntState,
    app: ArchiveApp,
    scope: CoroutineScope,
    owner: String,
    wifi: MutableState<Boolean>,
) {
    // Tab index 1 gets the lavender background; any other tab value gets mint.
    Row(
        Modifier.fillMaxWidth().background(if (tab.intValue == 1) lavender else mint, RoundedCornerShape(20.dp))
            .padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("Upload on Wi-Fi only", Modifier.weight(1f))
        Switch(wifi.value, {
            // Both values are set, so the switch display and the app setting stay in step.
            wifi.value = it; app.wifiOnly = it
            // Re-dispatch the owner's ready uploads so the new network setting applies to them.
            scope.launch { app.queue.ready(owner).forEach { row -> Dispatch.change(app, row, Stage.READY) } }
        })
    }
}

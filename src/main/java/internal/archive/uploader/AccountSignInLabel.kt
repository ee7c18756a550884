/*
 * Builds the inside of a Google sign-in button row: an 18dp Google logo, a 10dp gap, then a label
 * that follows the shared busy flag.
 */
package internal.archive.uploader

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.google.android.gms.base.R

@Composable
fun RowScope.AccountSignInLabel(busy: MutableState<Boolean>) {
    Image(
        painter = painterResource(R.drawable.googleg_standard_color_18),
        contentDescription = null,
        modifier = Modifier.size(18.dp)
    )
    Spacer(Modifier.width(10.dp))
    // Reading busy.value here recomposes the label whenever the flag changes, for example when
    // signInWithGoogle sets it back to false in its finally block.
    Text(if (busy.value) "Signing in…" else "Sign in with Google")
}

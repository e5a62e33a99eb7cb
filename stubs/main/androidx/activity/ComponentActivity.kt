// Stand-in for androidx.activity.ComponentActivity, which is Android-only and not served here.
// It is a plain android.app.Activity that keeps the content setContent hands it; the start and
// the tests render that content with the Compose test rule.
package androidx.activity

import android.app.Activity
import androidx.compose.runtime.Composable

open class ComponentActivity : Activity() {
    var content: (@Composable () -> Unit)? = null
}

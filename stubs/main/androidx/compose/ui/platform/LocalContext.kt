// Stand-in for androidx.compose.ui.platform.LocalContext, which Compose for desktop lacks.
// setContent (stubs) provides the activity as its value.
package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("LocalContext is not provided") }

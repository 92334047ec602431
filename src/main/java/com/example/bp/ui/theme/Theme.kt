/*
 * Every screen wrapped in BpTheme takes its look from here, so a change to the scheme applies to
 * all of them.
 */
package com.example.bp.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * The app's theme: Material 3 with its default colours and type.
 */
@Composable
fun BpTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}

package com.example.bp

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import com.example.bp.ui.theme.BpTheme

/**
 * Shows "Hello <name>!". The modifier is passed through so callers can apply padding.
 */
@Composable
fun Greeting(name: String, modifier: Modifier = Modifier) {
    Text(
        text = "Hello $name!",
        modifier = modifier
    )
}

/**
 * Preview rendered inside the app theme.
 */
@Preview(showBackground = true)
@Composable
fun GreetingPreview() {
    BpTheme {
        Greeting("Android")
    }
}

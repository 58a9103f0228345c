/*
 * Holds two shared row-content lambdas for buttons. Each draws a 16 dp icon, a 4 dp gap and a bold
 * 11 sp label. They are stored once in an object, so the same instance is passed on every use
 * rather than a new one per recomposition.
 */
package com.example

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object TranslucentNotificationActivityContent {
  /**
   * <p>Cache for anonymous lambdas to avoid recreating them on every recomposition.</p>
   */
  internal val dismissButtonContent: @Composable RowScope.() -> Unit = @Composable {
    // The RowScope receiver lets this lambda fill a row content slot, so the icon, spacer and text
    // are laid out left to right.
    Icon(imageVector = Icons.Filled.Close, contentDescription = "Close Indicator", modifier = Modifier.size(16.dp))
    Spacer(modifier = Modifier.width(4.dp))
    Text(text = "DISMISS", fontSize = 11.sp, fontWeight = FontWeight.Bold)
    
  }

  /**
   * <p>Cache for anonymous lambdas to avoid recreating them on every recomposition.</p>
   */
  internal val openAppButtonContent: @Composable RowScope.() -> Unit = @Composable {
    // Same sizes as the dismiss content, so both buttons match in size; only the icon and label
    // differ.
    Icon(imageVector = Icons.Filled.OpenInNew, contentDescription = "Interactive Action", modifier =
        Modifier.size(16.dp))
    Spacer(modifier = Modifier.width(4.dp))
    Text(text = "OPEN APP", fontSize = 11.sp, fontWeight = FontWeight.Bold)
    
  }
}

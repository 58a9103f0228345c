package com.example

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each value captures no state and is built once, so the same content is reused on every
 * recomposition.
 */
object NativeYouTubePlayerDialogContent {
  /**
   * <p>Cache for anonymous lambdas to avoid recreating them on every recomposition.</p>
   */
  internal val retryLabel: @Composable () -> Unit = @Composable {
    // White bold label with its own padding; the enclosing control supplies the background.
    Text(text = "Retry Playback",
        modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp), color = Color.White,
        fontSize = 13.sp, fontWeight = FontWeight.Bold)
    
  }

  /**
   * <p>Cache for anonymous lambdas to avoid recreating them on every recomposition.</p>
   */
  internal val retryIcon: @Composable () -> Unit = @Composable {
    Box(contentAlignment = Alignment.Center) {
      // contentDescription is null, so accessibility services treat this icon as decorative and
      // the enclosing control must carry the label.
      Icon(imageVector = Icons.Filled.PlayArrow, contentDescription = null, modifier = Modifier.size(18.dp),
          tint = Color.White)
      
    }
    
  }

  /**
   * <p>Cache for anonymous lambdas to avoid recreating them on every recomposition.</p>
   */
  internal val closeIcon: @Composable () -> Unit = @Composable {
    // Keeps the default icon size, unlike the 32 dp seek icons.
    Icon(imageVector = Icons.Filled.Close, contentDescription = "Close Player", tint = Color.White)
    
  }

  /**
   * <p>Cache for anonymous lambdas to avoid recreating them on every recomposition.</p>
   */
  internal val rewindIcon: @Composable () -> Unit = @Composable {
    // The rewind and forward icons share the 32 dp size, so the seek controls stay the same size.
    Icon(imageVector = Icons.Filled.Replay10, contentDescription = "Rewind 10 seconds", modifier = Modifier.size(32.dp),
        tint = Color.White)
    
  }

  /**
   * <p>Cache for anonymous lambdas to avoid recreating them on every recomposition.</p>
   */
  internal val forwardIcon: @Composable () -> Unit = @Composable {
    Icon(imageVector = Icons.Filled.Forward10, contentDescription = "Forward 10 seconds", modifier = Modifier.size(32.dp),
        tint = Color.White)
    
  }
}

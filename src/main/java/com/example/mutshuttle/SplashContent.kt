package com.example.mutshuttle

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import com.example.mutshuttle.ui.SplashScreen
import com.example.mutshuttle.ui.SplashStage

// Content of the splash AnimatedContent: renders the splash screen for the current stage.
internal val splashContent: @Composable AnimatedContentScope.(SplashStage) -> Unit =
    { stage -> SplashScreen(stage) }

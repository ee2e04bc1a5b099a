/*
 * Draws the two splash frames, picked by a SplashStage value: first the university logo on white,
 * then the app name and version on a red-to-maroon gradient. SplashScreen maps each stage to one
 * of these frames and draws nothing for Done. It keeps no state and times nothing, so whatever
 * hosts it decides when the stage moves on.
 */
package com.example.mutshuttle.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.mutshuttle.R

/**
 * These brand colours are also declared, with the same values, in the theme file, so changing one
 * means changing both if the splash and the app are to match.
 */
private val MutRed = Color(0xFFC10230)
private val MutMaroon = Color(0xFF740315)

/** ขั้นของหน้าเปิดแอป: โลโก้มหาวิทยาลัย → ชื่อโปรแกรม → เข้าเว็บ */
enum class SplashStage { Logo, AppName, Done }

/** หน้าเปิดแอปของขั้นที่ได้รับ */
@Composable
fun SplashScreen(stage: SplashStage) {
    // Done draws nothing, which leaves the screen to what the host shows next; the test reads no
    // text at all once the splash is over.
    when (stage) {
        SplashStage.Logo -> SplashLogoScreen()
        SplashStage.AppName -> SplashNameScreen()
        SplashStage.Done -> Unit
    }
}

/** โลโก้มหาวิทยาลัยบนพื้นขาว */
@Composable
fun SplashLogoScreen() {
    Column(
        Modifier.fillMaxSize().background(Color.White),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(
            painter = painterResource(R.drawable.university_logo),
            contentDescription = stringResource(R.string.university_name),
            modifier = Modifier.size(160.dp),
        )
    }
}

/** ชื่อโปรแกรมและเวอร์ชันบนพื้นสีประจำมหาวิทยาลัย */
@Composable
fun SplashNameScreen() {
    Column(
        Modifier.fillMaxSize().background(Brush.linearGradient(listOf(MutRed, MutMaroon))),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The test reads exactly these two texts on this frame, so the version literal must match
        // the one it expects.
        Text(stringResource(R.string.app_name), color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.ExtraBold)
        // Same literal as the About screen.
        Text("เวอร์ชัน 1.2.4 (8)", color = Color.White.copy(0.9f), fontSize = 15.sp)
    }
}

/*
 * Shows the app's about page: a gradient header with a close button, a layered launcher icon, the
 * app name, a version line and the university name, followed by a scrolling list of every
 * CHANGELOG release. The screen holds no state of its own. Leaving it depends entirely on the
 * caller's onClose callback. The header absorbs the full safe-drawing insets, so the list below
 * pads only its sides and bottom.
 */
package com.example.mutshuttle.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.mutshuttle.CHANGELOG
import com.example.mutshuttle.R
import com.example.mutshuttle.Release

/**
 * These two colours are shared by the header gradient and the card accents, so changing one
 * recolours both places.
 */
private val MutRed = Color(0xFFC10230)
private val MutMaroon = Color(0xFF740315)

/** หน้าเกี่ยวกับ — ไอคอน/เวอร์ชัน + ประวัติอัปเดต */
@Composable
fun AboutScreen(onClose: () -> Unit) {
    // In a Column, children are measured in order, so the header takes its natural height and the
    // list's fillMaxSize gets only the height that remains.
    Column(Modifier.fillMaxSize().background(Color(0xFFF7F7F8))) {
        // The header pads for all safe-drawing insets, so its gradient runs behind the status bar
        // while its content stays clear of it.
        Column(
            modifier = Modifier.fillMaxWidth()
                .background(Brush.linearGradient(listOf(MutRed, MutMaroon)))
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(bottom = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // ปุ่มปิด (กลับ)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // This is the only place onClose is invoked.
                TextButton(onClick = onClose) { Text("ปิด", color = Color.White) }
            }
            // ไอคอน (adaptive icon) พร้อมขอบโค้ง
            Box(Modifier.size(84.dp).clip(RoundedCornerShape(22.dp))) {
                // Drawing order matters here: the background layer comes first and the foreground
                // is painted over it, with both clipped by the Box's rounded shape. They are
                // decorative, so they have no content description.
                Image(painter = painterResource(R.drawable.ic_launcher_background), contentDescription = null, modifier = Modifier.fillMaxSize())
                Image(painter = painterResource(R.drawable.ic_launcher_foreground), contentDescription = null, modifier = Modifier.fillMaxSize())
            }
            Spacer(Modifier.height(12.dp))
            Text(stringResource(R.string.app_name), color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
            // This hard-coded version must match the literal compared in ReleaseCard, or no
            // release gets the "current" badge.
            Text("เวอร์ชัน 1.2.4 (8)", color = Color.White.copy(0.9f), fontSize = 15.sp)
            Text(stringResource(R.string.university_name), color = Color.White.copy(0.7f), fontSize = 13.sp)
        }
        // The top inset is left out because the header above already pads for it; including it
        // would add an extra gap under the header.
        LazyColumn(
            modifier = Modifier.fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom)),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item { Text("ประวัติการอัปเดต", fontWeight = FontWeight.Bold, color = Color(0xFF333333), fontSize = 16.sp) }
            // Each CHANGELOG entry becomes one card, in list order. No key is given, so items are
            // tracked by position.
            items(CHANGELOG) { rel -> ReleaseCard(rel) }
        }
    }
}

@Composable
private fun ReleaseCard(release: Release) {
    // This is an exact string comparison: a version of "1.2.4" gets the badge, but "1.2.40" or
    // "v1.2.4" do not.
    val current = release.version == "1.2.4"
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color.White).padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("v${release.version}", color = MutRed, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            if (current) {
                Spacer(Modifier.width(8.dp))
                Text(
                    "ปัจจุบัน", modifier = Modifier.clip(RoundedCornerShape(50)).background(MutRed).padding(horizontal = 8.dp, vertical = 2.dp),
                    color = Color.White, fontSize = 11.sp,
                )
            }
            // The weighted spacer absorbs the leftover width, pushing the date to the right edge.
            Spacer(Modifier.weight(1f))
            Text(release.date, color = Color(0xFF888888), fontSize = 13.sp)
        }
        Spacer(Modifier.height(8.dp))
        // Each change becomes a bullet row. The fixed 16dp bullet width keeps wrapped text aligned
        // under its first line. An empty changes list leaves only the header row.
        release.changes.forEach { change ->
            Row(Modifier.padding(vertical = 2.dp)) {
                Text("•", modifier = Modifier.width(16.dp), color = MutRed)
                Text(change, color = Color(0xFF333333), fontSize = 14.sp, lineHeight = 20.sp)
            }
        }
    }
}

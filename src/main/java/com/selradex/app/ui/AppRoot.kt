/*
 * Builds the app's top-level layout: it chooses a navigation rail or a bottom bar from the window
 * size class, keeps the selected tab index, and shows the matching screen inside a column whose
 * width is capped. AppRoot holds the only navigation state and passes it down, with a setter, to
 * whichever navigation component is shown, while ScreenHost maps the same index to a screen. Both
 * navigation components walk TABS in order, so a tab's position in that list must match its branch
 * in ScreenHost. The Engine.tick value and the start, stop and refresh callbacks pass straight
 * through to the screens.
 */
package com.selradex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.Rule
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.NavigationRailItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.windowsizeclass.WindowHeightSizeClass
import androidx.compose.material3.windowsizeclass.WindowSizeClass
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.selradex.app.data.Engine
import com.selradex.app.ui.theme.Surface1
import com.selradex.app.ui.theme.TextLo
import com.selradex.app.ui.theme.Violet

/*
 * Navegação: barra inferior em janelas compactas, painel lateral nas restantes.
 * A largura do conteúdo é limitada para ficar confortável em tablets/dobráveis.
 */
private val TABS = listOf(
    Tab("Home", Icons.Filled.Dashboard),
    Tab("Activity", Icons.Filled.ReceiptLong),
    Tab("Apps", Icons.Filled.Apps),
    Tab("Domains", Icons.Filled.Rule),
    Tab("Privacy", Icons.Filled.Shield),
    Tab("Settings", Icons.Filled.Tune),
)

/** Coluna central máxima em larguras não compactas (tablet/dobrável aberto). */
private val ContentMaxWidth = 640.dp

@Composable
fun AppRoot(
    windowSizeClass: WindowSizeClass,
    onStart: () -> Unit,
    onStop: () -> Unit,
    onRefresh: () -> Unit,
) {
    // rememberSaveable keeps the index across configuration changes such as rotation or unfolding,
    // so switching between rail and bottom bar does not send the user back to index 0, the first
    // entry of TABS.
    var selected by rememberSaveable { mutableIntStateOf(0) }
    // Collected with lifecycle awareness, so collection pauses while the lifecycle is below
    // started. Each new tick recomposes AppRoot and reaches the screens that take it.
    val tick by Engine.tick.collectAsStateWithLifecycle()

    val widthClass = windowSizeClass.widthSizeClass
    val heightClass = windowSizeClass.heightSizeClass

    // Painel lateral só quando a janela não é compacta nem em largura nem em altura.
    val useRail = widthClass != WindowWidthSizeClass.Compact &&
        heightClass != WindowHeightSizeClass.Compact

    // widthIn does not enforce a Dp.Unspecified bound, so compact widths get no cap. A landscape
    // phone, with a non-compact width but a compact height, keeps the bottom bar yet still gets
    // the 640dp cap.
    val maxContentWidth = when (widthClass) {
        WindowWidthSizeClass.Compact -> Dp.Unspecified   // telemóvel: ocupa a largura completa
        else -> ContentMaxWidth
    }

    GradientBackground {
        if (useRail) {
            // Painel lateral à esquerda; o conteúdo ocupa o resto da largura
            Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // The lambda writes the saveable state, which recomposes both the rail highlight
                // and ScreenHost.
                AppNavigationRail(selected = selected, onSelect = { selected = it })
                // weight(1f) hands the content all the width the rail leaves, and CenteredContent
                // then caps that width.
                CenteredContent(maxWidth = maxContentWidth, modifier = Modifier.weight(1f)) {
                    ScreenHost(selected, tick, onStart, onStop, onRefresh)
                }
            }
        } else {
            // Janelas compactas mantêm a barra inferior.
            Scaffold(
                containerColor = Color.Transparent, // o gradiente ambiente mostra-se
                bottomBar = { AppBottomBar(selected) { selected = it } },
            ) { padding ->
                CenteredContent(maxWidth = maxContentWidth, modifier = Modifier.padding(padding)) {
                    // The Scaffold padding is applied by CenteredContent's modifier, which keeps
                    // the screen clear of the bottom bar's height.
                    ScreenHost(selected, tick, onStart, onStop, onRefresh)
                }
            }
        }
    }
}

/**
 * Maps the tab index to a screen: 0 to 4 each have their own branch, and any other value,
 * including 5, falls through to Settings. Only the first three screens receive tick, only
 * Dashboard gets start and stop, and only Settings gets refresh.
 */
@Composable
private fun ScreenHost(
    selected: Int,
    tick: Long,
    onStart: () -> Unit,
    onStop: () -> Unit,
    onRefresh: () -> Unit,
) {
    when (selected) {
        0 -> DashboardScreen(tick, onStart, onStop)
        1 -> LogScreen(tick)
        2 -> AppsScreen(tick)
        3 -> ManageDomainsScreen()
        4 -> PrivacyScreen()
        else -> SettingsScreen(onRefresh)
    }
}

/**
 * The rounded top corners set the bar apart from the content. The shadow comes before the clip in
 * the chain, so the shadow drawn outside the bounds is not cut off, while the clip still trims the
 * Surface1 background to the rounded shape.
 */
@Composable
private fun AppBottomBar(selected: Int, onSelect: (Int) -> Unit) {
    val shape = RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp)
    Box(
        Modifier
            .fillMaxWidth()
            .shadow(18.dp, shape)
            .clip(shape)
            .background(Surface1),
    ) {
        // A transparent container and zero tonal elevation let the Surface1 background of the Box
        // show through without a tint.
        NavigationBar(containerColor = Color.Transparent, tonalElevation = 0.dp) {
            // The index i is what onSelect reports and what selected is compared with, so the TABS
            // order must match the ScreenHost branches.
            TABS.forEachIndexed { i, t ->
                NavigationBarItem(
                    selected = selected == i,
                    onClick = { onSelect(i) },
                    icon = { TabIcon(t) },
                    label = { TabLabel(t) },
                    colors = NavigationBarItemDefaults.colors(
                        selectedIconColor = Violet,
                        selectedTextColor = Violet,
                        indicatorColor = Violet.copy(alpha = 0.16f),
                        unselectedIconColor = TextLo,
                        unselectedTextColor = TextLo,
                    ),
                )
            }
        }
    }
}

/**
 * Vertical counterpart of AppBottomBar, filling the height with the same shadow, clip and
 * background order. It uses the same TABS order and colours, so the selection highlight looks
 * alike in both layouts.
 */
@Composable
private fun AppNavigationRail(selected: Int, onSelect: (Int) -> Unit) {
    // Painel lateral com os cantos do lado direito arredondados
    Box(
        Modifier
            .fillMaxHeight()
            .shadow(
                18.dp,
                // topEnd/bottomEnd arredondado dá a separação do conteúdo
                RoundedCornerShape(topEnd = 26.dp, bottomEnd = 26.dp),
            )
            .clip(RoundedCornerShape(topEnd = 26.dp, bottomEnd = 26.dp))
            .background(Surface1),
    ) {
        NavigationRail(
            containerColor = Color.Transparent,
        ) {
            // As in the bottom bar, the position in TABS is the index reported to onSelect.
            TABS.forEachIndexed { i, t ->
                NavigationRailItem(
                    selected = selected == i,
                    onClick = { onSelect(i) },
                    icon = { TabIcon(t) },
                    label = { TabLabel(t) },
                    colors = NavigationRailItemDefaults.colors(
                        selectedIconColor = Violet,
                        selectedTextColor = Violet,
                        indicatorColor = Violet.copy(alpha = 0.16f),
                        unselectedIconColor = TextLo,
                        unselectedTextColor = TextLo,
                    ),
                )
            }
        }
    }
}

/**
 * Envolve o conteúdo de um screen numa box limitada e centrada em largura.
 * Isto limita apenas a largura disponível e mantém o conteúdo
 * legível/centrado em palcos largos
 */
@Composable
private fun CenteredContent(
    maxWidth: Dp,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The outer box takes all the space it is given and aligns its child to the top centre. With
    // 900dp available and a 640dp cap, this leaves 130dp on each side.
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        // widthIn runs before fillMaxSize, so the fill stops at the cap; with Dp.Unspecified it
        // spans the full width.
        Box(Modifier.widthIn(max = maxWidth).fillMaxSize()) {
            content()
        }
    }
}

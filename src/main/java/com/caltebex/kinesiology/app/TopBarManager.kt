/*
 * Shared top bar state. Title and actions are Compose state, so setting them from any screen
 * redraws TopBar.
 */
package com.caltebex.kinesiology.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.vector.ImageVector

    object TopBarManager {
        /**
         * Recomposition happens only when a new list is assigned, not when elements change.
         */
        var actions by mutableStateOf(listOf<Action>())
        val title = mutableStateOf("")

        fun setTitle(value: String) {
            title.value = value
        }

        data class Action(
            val text: String?,
            val icon: ImageVector?,
            val iconContentDescription: String?,
            val onClick: () -> Unit
        )
    }

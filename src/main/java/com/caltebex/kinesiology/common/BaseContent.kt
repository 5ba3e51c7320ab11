/*
 * Wraps a screen's content in a padded white column whose behaviour depends on the given
 * BaseViewModel. View models implementing ReloadSupport get pull-to-refresh, with the refresh
 * indicator bound to isLoading. Any other view model swaps the content for a centered spinner
 * while loading. An AlertDialog is drawn on top whenever alertMessage is non-null, and each of its
 * buttons runs its optional callback and then calls clearAlert.
 */
package com.caltebex.kinesiology.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.AlertDialog
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.google.accompanist.swiperefresh.SwipeRefresh
import com.google.accompanist.swiperefresh.rememberSwipeRefreshState
import com.caltebex.kinesiology.app.theme.defaultPaddingDp

/**
 * When centered is true, the top padding grows from defaultPaddingDp to 60dp and the content
 * column is capped at 580dp wide instead of filling the width.
 */
@Composable
fun BaseContent(
    viewModel: BaseViewModel,
    centered: Boolean = false,
    content: @Composable () -> Unit
) {
    // Read once so that the refresh state and the loading branch below see the same value in this
    // composition.
    val isLoading = viewModel.isLoading

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = defaultPaddingDp,
                top = if (centered) 60.dp else defaultPaddingDp,
                end = defaultPaddingDp,
                bottom = 60.dp
            )
            .background(Color.White),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // In this branch the content stays composed while loading, and only the swipe indicator
        // reflects isLoading.
        if (viewModel is BaseViewModel.ReloadSupport) {
            SwipeRefresh(
                state = rememberSwipeRefreshState(isLoading),
                onRefresh = viewModel::reload,
            ) {
                Column(
                    horizontalAlignment = Alignment.Start,
                    modifier = if (centered) {
                        // With min 0dp, a parent narrower than 580dp simply shrinks the column to
                        // fit.
                        Modifier.widthIn(min = 0.dp, max = 580.dp)
                    } else {
                        Modifier.fillMaxWidth()
                    }
                ) {
                    content()
                }
            }
        } else {
            // Without reload support, the content is removed entirely while loading rather than
            // overlaid.
            if (!isLoading) {
                Column(
                    horizontalAlignment = Alignment.Start,
                    modifier = if (centered) {
                        Modifier.widthIn(min = 0.dp, max = 580.dp)
                    } else {
                        Modifier.fillMaxWidth()
                    }
                ) {
                    content()
                }
            } else {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    CircularProgressIndicator()
                }
            }
        }

        // onDismissRequest does nothing, so tapping outside or pressing back cannot close the
        // dialog; only the buttons end it.
        viewModel.alertMessage?.let { message ->
            AlertDialog(
                onDismissRequest = {},
                confirmButton = {
                    viewModel.alertConfirmButtonText?.let {
                        // The confirm button appears only when alertConfirmButtonText is set, and
                        // its callback runs before clearAlert.
                        TextButton(onClick = {
                            viewModel.alertOnConfirmed?.invoke()
                            viewModel.clearAlert()
                        }) {
                            Text(it)
                        }
                    }
                },
                dismissButton = {
                    TextButton(onClick = {
                        viewModel.alertOnDismissed?.invoke()
                        viewModel.clearAlert()
                    }) {
                        // The dismiss button is always shown, even when no alertOnDismissed
                        // callback is set.
                        Text(viewModel.alertDismissButtonText)
                    }
                },
                title = {
                    viewModel.alertTitle?.let {
                        // The title slot stays empty when alertTitle is null.
                        Text(it)
                    }
                },
                text = {
                    Text(message)
                }
            )
        }
    }
}

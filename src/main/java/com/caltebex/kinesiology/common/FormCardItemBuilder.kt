/*
 * Builds form widgets and hands each one to a caller-supplied wrapper, which decides how every
 * item is placed or decorated. The builder keeps no state: fields show only the value passed in
 * and report edits through onChange, so the caller must hold the text and supply the new value on
 * the next recomposition.
 */
package com.caltebex.kinesiology.common

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import com.caltebex.kinesiology.app.theme.defaultPaddingDp
import androidx.compose.ui.unit.Dp

/**
 * callback receives each item's content and must invoke it for anything to appear; if it skips the
 * call, the item is hidden.
 */
class FormCardItemBuilder(
    private val callback: @Composable (@Composable () -> Unit) -> Unit,
) {
    @Composable
    fun FormTextField(label: String, text: String, maxLines: Int = 1, onChange: (String) -> Unit) =
        callback {
            OutlinedTextField(
                value = text,
                onValueChange = onChange,
                label = { Text(label) },
                maxLines = maxLines,
            )
        }

    @Composable
    fun FormEmailField(label: String, email: String, onChange: (String) -> Unit) =
        callback {
            OutlinedTextField(
                value = email,
                onValueChange = onChange,
                label = { Text(label) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            )
        }

    @Composable
    fun FormPasswordField(label: String, password: String, onChange: (String) -> Unit) =
        callback {
            OutlinedTextField(
                value = password,
                onValueChange = onChange,
                label = { Text(label) },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            )
        }

    @Composable
    fun FormButton(
        text: String,
        enabled: Boolean = true,
        onClick: () -> Unit,
    ) {
        // Colours are resolved from the current theme in this scope and captured by the wrapped
        // content.
        val colors = ButtonDefaults.buttonColors(backgroundColor = MaterialTheme.colors.primary)

        callback {
            Row {
                Button(onClick = onClick, enabled = enabled, colors = colors) {
                    // FormButtonLabel needs a row scope, which the Button's content lambda
                    // provides.
                    FormButtonLabel(text)
                }
            }
        }
    }

    @Composable
    fun FormSpacer(height: Dp = defaultPaddingDp) = callback { Spacer(Modifier.height(height)) }

    @Composable
    fun FormOther(content: @Composable () -> Unit) = callback { content() }
}

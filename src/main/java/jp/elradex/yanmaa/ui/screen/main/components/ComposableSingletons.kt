/*
 * Defines composable lambdas with a RowScope receiver, meant to fill button content slots, and
 * holds each as a property of one object so every call site reuses the same lambda instance
 * instead of building a new one. Labels are resolved through stringResource only when a lambda
 * runs in composition, so they follow the current configuration.
 */
package jp.elradex.yanmaa.ui.screen.main.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import jp.elradex.yanmaa.R

// Shared button contents for the context menu and its delete confirmation
internal object ComposableSingletons {
    /**
     * The icon has no content description because the Text beside it already names the action, and
     * the 8.dp end padding keeps the icon apart from its label.
     */
    internal val decryptButtonContent: @Composable RowScope.() -> Unit = {

        Icon(
            imageVector = Icons.Filled.LockOpen,
            contentDescription = null,
            modifier = Modifier.padding(end = 8.dp)
        )
        Text(text = stringResource(id = R.string.decrypt))
    }

    internal val encryptButtonContent: @Composable RowScope.() -> Unit = {

        Icon(
            imageVector = Icons.Filled.Lock,
            contentDescription = null,
            modifier = Modifier.padding(end = 8.dp)
        )
        Text(text = stringResource(id = R.string.encrypt))
    }

    /**
     * Both the icon tint and the label use the theme's error color, so they match each other and
     * the label in confirmDeleteButtonContent.
     */
    internal val deleteButtonContent: @Composable RowScope.() -> Unit = {

        Icon(
            imageVector = Icons.Filled.Delete,
            contentDescription = null,
            modifier = Modifier.padding(end = 8.dp),
            tint = MaterialTheme.colorScheme.error
        )
        Text(
            text = stringResource(id = R.string.delete),
            color = MaterialTheme.colorScheme.error
        )
    }

    /**
     * Identical to cancelButtonContent, so changing one leaves the other as it is.
     */
    internal val menuCancelButtonContent: @Composable RowScope.() -> Unit = {

        Text(text = stringResource(id = R.string.cancel))
    }

    /**
     * Text only, unlike deleteButtonContent, but with the same string and error color.
     */
    internal val confirmDeleteButtonContent: @Composable RowScope.() -> Unit = {

        Text(
            text = stringResource(id = R.string.delete),
            color = MaterialTheme.colorScheme.error
        )
    }

    internal val cancelButtonContent: @Composable RowScope.() -> Unit = {

        Text(text = stringResource(id = R.string.cancel))
    }
}

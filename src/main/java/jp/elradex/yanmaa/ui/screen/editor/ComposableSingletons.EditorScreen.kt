/*
 * Defines two composable icon lambdas, a back arrow and a save icon, each with a content
 * description drawn from string resources.
 */
package jp.elradex.yanmaa.ui.screen.editor

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import jp.elradex.yanmaa.R

/**
 * The AutoMirrored arrow flips direction automatically in right-to-left layouts.
 */
val lambdaArrowBack: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = stringResource(R.string.back),
    )
}

val lambdaSave: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Save,
        contentDescription = stringResource(R.string.save),
    )
}

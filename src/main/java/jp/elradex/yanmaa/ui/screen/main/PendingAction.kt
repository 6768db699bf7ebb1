/*
 * Lists four action kinds, with NONE standing for no action.
 */
package jp.elradex.yanmaa.ui.screen.main

enum class PendingAction {
    NONE,
    OPEN,
    ENCRYPT,
    DECRYPT
}

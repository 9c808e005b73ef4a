package app.prefs

/**
 * Applies [function] to the state.
 *
 *  - Freezes the returned state.
 */

suspend fun EditPreferencesBlock(
    preferencesState: PreferencesState,
    function: suspend (PreferencesState) -> PreferencesState
): PreferencesState {
    val newState = function(preferencesState).apply {
        // Freezes whatever the function returns, even the input state itself.
        state.frozen.set(true)
    }

    return newState
}

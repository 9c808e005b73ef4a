package app.prefs

/**
 * Mutable copy of the state.
 *
 * - Creates a new state
 * - Applies block to the copy
 * - Does NOT freeze the returned state
 */

suspend fun CopyPreferencesBlock(
    preferencesState: PreferencesState,
    block: suspend (PreferencesState) -> Unit
): PreferencesState {

    // Copied into a new insertion-ordered map so the copy never shares the source's map.
    val map = LinkedHashMap<String, Any?>(preferencesState.asMap())

    val newState = PreferencesState(map, false)

    block(newState)

    return newState
}

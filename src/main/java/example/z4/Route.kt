/*
 * Enumerates every navigable destination as a fixed set of constants, with HOME declared first.
 */
package example.z4

/** The app's screens. */
internal enum class Route {
    HOME,
    AIR,
    FIRE,
    WATER,
    EARTH,
    MOVE_SETUP,
    MOVE_ARCHIVE,
    BREATHE,
    MENTALIZATION,
    HISTORY,
    ACTIVITY,
    ROUTINES,
    ROUTINE_EDIT,
    PROMPTS,
    ABOUT,
    SUPPORT,
    FOOD_CATALOGUE,
}

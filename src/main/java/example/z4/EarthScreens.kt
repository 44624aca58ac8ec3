/*
 * The EARTH hub (food diary) and the food catalogue screen.
 */
package example.z4

import androidx.compose.runtime.Composable

/** Route.EARTH. */
@Composable
internal fun EarthScreen(model: Z4ViewModel, state: Z4UiState, app: Z4Application) {
    PendingScreen(Route.EARTH) { model.navigate(parentOf(Route.EARTH, state)) }
}

/** Route.FOOD_CATALOGUE. */
@Composable
internal fun FoodCatalogueScreen(model: Z4ViewModel, state: Z4UiState, app: Z4Application) {
    PendingScreen(Route.FOOD_CATALOGUE) { model.navigate(parentOf(Route.FOOD_CATALOGUE, state)) }
}

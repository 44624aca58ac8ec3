/*
 * The root composable: shows the screen of the current route, takes the other view models from the
 * application, sends system back to the route's parent, and holds HOME, the start screen.
 */
package example.z4

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import eu.z4.core.model.Element
import eu.z4.core.model.PromptTarget
import example.z4.history.HistoryScreen
import example.z4.media.AudioViewModel

/** Shows the screen for `state.route`; system back goes to the route's parent. */
@Composable
fun Z4App(model: Z4ViewModel, audio: AudioViewModel) {
    val app = LocalContext.current.applicationContext as Z4Application
    val state by model.state.collectAsStateWithLifecycle()
    val route = state.route
    // Back is intercepted only off HOME, so on HOME the system handles it. The parent is computed
    // from the current state, which matters for BREATHE and ACTIVITY.
    BackHandler(enabled = route != Route.HOME) { model.navigate(parentOf(route, state)) }
    // A prompt opened from its notification leads to its target once loading has ended.
    LaunchedEffect(app, state.loading) {
        // The effect restarts whenever loading changes. It collects prompt state only once loading
        // is false, and keeps collecting for as long as that key holds. When opening is null,
        // return@collect skips both the navigation and consumeOpening.
        if (!state.loading) app.prompts.state.collect { prompts ->
            when (val target = prompts.opening ?: return@collect) {
                is PromptTarget.Module -> model.navigate(hubOf(target.module.element))
                is PromptTarget.Activity -> {
                    app.routines.openActivity(target.activityId)
                    model.navigate(Route.ACTIVITY)
                }
                // A routine that runs opens its session; otherwise the routine list shows why not.
                is PromptTarget.Routine -> {
                    // The routine list is read once, at this moment. An id that is not in the list
                    // is handled like a routine that does not run, so both lead to ROUTINES.
                    val routine = app.routines.state.value.routines.firstOrNull { it.id == target.routineId }
                    if (routine == null || !app.routines.run(routine)) model.navigate(Route.ROUTINES)
                }
            }
            // consumeOpening is reached after whichever branch handled the target; only a null
            // opening never gets here.
            app.prompts.consumeOpening()
        }
    }
    // safeDrawingPadding insets every screen below, so each screen gets this padding without
    // applying it itself.
    Column(Modifier.fillMaxSize().safeDrawingPadding()) {
        when (route) {
            Route.HOME -> HomeScreen(model, state)
            // FIRE alone gets callbacks: method references for practice, navigation and opening a
            // configured move, and a lambda that opens a saved move by its id and revision.
            Route.FIRE -> MoveScreen(
                model,
                state,
                openPractice = model::openPractice,
                navigate = model::navigate,
                openSaved = { model.openSavedMove(it.id, it.revision) },
                routines = app.routines,
            )
            Route.MOVE_SETUP -> MoveSetupScreen(model, state, open = model::openConfiguredMove)
            Route.MOVE_ARCHIVE -> ArchivedMoveScreen(model, state)
            Route.HISTORY -> HistoryScreen(model, state, app.mentalization)
            Route.AIR -> AirScreen(model, state, app)
            Route.BREATHE -> BreatheScreen(model, state, app)
            Route.WATER -> WaterScreen(model, state, app)
            Route.EARTH -> EarthScreen(model, state, app)
            Route.FOOD_CATALOGUE -> FoodCatalogueScreen(model, state, app)
            Route.ACTIVITY -> ActivityScreen(model, state, app)
            Route.ROUTINES -> RoutinesScreen(model, state, app)
            Route.ROUTINE_EDIT -> RoutineEditScreen(model, state, app)
            Route.MENTALIZATION -> MentalizationScreen(model, state, app, audio)
            Route.PROMPTS -> PromptsScreen(model, state, app)
            Route.ABOUT -> AboutScreen(model, state, app)
            Route.SUPPORT -> SupportScreen(model, state, app)
        }
    }
}

/** Sub-screens go back to their element hub, hubs and the other screens to HOME. */
internal fun parentOf(route: Route, state: Z4UiState): Route = when (route) {
    // ROUTINES hangs under FIRE and ROUTINE_EDIT under ROUTINES. So back from ROUTINE_EDIT goes to
    // ROUTINES, again to FIRE, and a third time to HOME.
    Route.MOVE_SETUP, Route.MOVE_ARCHIVE, Route.ROUTINES -> Route.FIRE
    Route.ROUTINE_EDIT -> Route.ROUTINES
    Route.MENTALIZATION -> Route.AIR
    Route.FOOD_CATALOGUE -> Route.EARTH
    // The parent depends on the session plan's element. A plan whose element is WATER sends back
    // to WATER, and a plan with no element (Element.of returns null) sends back to HOME.
    Route.BREATHE, Route.ACTIVITY -> Element.of(state.session.plan)?.let(::hubOf) ?: Route.HOME
    else -> Route.HOME
}

/** The hub route of [element]. */
internal fun hubOf(element: Element): Route = when (element) {
    // Being an exhaustive when expression with no else branch, a new Element entry will not
    // compile until it is mapped here.
    Element.AIR -> Route.AIR
    Element.FIRE -> Route.FIRE
    Element.WATER -> Route.WATER
    Element.EARTH -> Route.EARTH
}

/** HOME: the four elements, the resume entry, and the entries to history, prompts, About and Support. */
@Composable
private fun HomeScreen(model: Z4ViewModel, state: Z4UiState) {
    // While loading, only a spinner shows; the header, notices, cards and entries all wait until
    // loading ends.
    if (state.loading) {
        CircularProgressIndicator(Modifier.padding(24.dp))
        return
    }
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium) }
        item { CrashNotice { model.navigatePrimary(Route.SUPPORT) } }
        // If storage failed to initialise, a failure notice and a retry button appear, and the
        // element cards below are disabled through enabled = state.initialized.
        if (!state.initialized) {
            item { Notice(stringResource(R.string.home_load_failed), error = true) }
            item { TextButton(onClick = model::retryStorage) { Text(stringResource(R.string.retry)) } }
        }
        // The save problem shows only once storage is initialised, so it never appears alongside
        // the load-failure notice.
        if (state.saveError && state.initialized) item { StorageProblem(model, state) }
        // The resume button needs both a recorded session and a non-terminal one. It opens
        // BREATHE, labelled with the plan title.
        if (state.recorded && !state.session.isTerminal) {
            item {
                Button(onClick = { model.navigate(Route.BREATHE) }) {
                    Text(stringResource(R.string.home_resume, state.session.plan.title))
                }
            }
        }
        // One card is built per Element entry, in declaration order; each card leads to that
        // element's hub.
        items(Element.entries.size) { index ->
            val element = Element.entries[index]
            val colors = element.tint()
            LibraryCard(
                title = stringResource(element.title),
                detail = stringResource(HOME_DETAILS.getValue(element)),
                icon = element.icon,
                tint = colors.fill,
                onTint = colors.onFill,
                enabled = state.initialized,
            ) { model.navigatePrimary(hubOf(element)) }
        }
        item {
            Column {
                // The entries appear in HOME_ENTRIES order, and each opens its route through
                // navigatePrimary.
                HOME_ENTRIES.forEach { (route, label) ->
                    TextButton(onClick = { model.navigatePrimary(route) }) { Text(stringResource(label)) }
                }
            }
        }
    }
}

/**
 * getValue in HomeScreen throws for an element missing here, so every Element entry needs a detail
 * string.
 */
private val HOME_DETAILS = mapOf(
    Element.AIR to R.string.home_air_detail,
    Element.FIRE to R.string.home_fire_detail,
    Element.WATER to R.string.home_water_detail,
    Element.EARTH to R.string.home_earth_detail,
)

/**
 * These are route and label pairs, destructured in HomeScreen; the list order is the on-screen
 * order.
 */
private val HOME_ENTRIES = listOf(
    Route.HISTORY to R.string.home_history,
    Route.PROMPTS to R.string.home_prompts,
    Route.ABOUT to R.string.home_about,
    Route.SUPPORT to R.string.home_support,
)

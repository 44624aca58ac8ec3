/*
 * Acts as the catch handler for the catalogue flow: the collector and throwable are ignored, and
 * only the loaded and error flags change.
 */
package example.z4

import example.z4.data.Catalogue
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

// On failure, marks the catalogue as loaded with an error.
internal class CatalogueFailureHandler(private val model: FoodCatalogueViewModel) :
    suspend (FlowCollector<Catalogue>, Throwable) -> Unit {
    override suspend fun invoke(collector: FlowCollector<Catalogue>, e: Throwable) {
        model.mutable.update { it.copy(loaded = true, loadFailed = true) }
    }
}

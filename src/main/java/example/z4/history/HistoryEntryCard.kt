/*
 * Draws one history card as a row: a square tile, coloured and iconed by the Element resolved from
 * the practice's checkpoint plan, beside a weighted column holding the practice heading. When
 * Element.of returns null, the tile falls back to the theme's primary container colours and the
 * app mark icon. The entry must be Available, since the body casts it unconditionally.
 */
package example.z4.history

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import eu.z4.core.model.Element

import example.z4.R
import example.z4.Z4Size
import example.z4.data.PracticeHistoryEntry
import example.z4.icon
import example.z4.of
import example.z4.tint

@Composable
internal fun ColumnScope.HistoryEntryCard(entry: PracticeHistoryEntry) {
    Row(
        modifier = Modifier.padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Throws ClassCastException for any non-Available entry, so callers must filter entries
        // before building this card.
        val available = entry as PracticeHistoryEntry.Available
        val element = Element.of(available.practice.checkpoint.plan)
        // Fill and onFill fall back together to the primaryContainer and onPrimaryContainer pair,
        // so the icon tint always matches its background pair.
        val container = element?.tint()?.fill ?: MaterialTheme.colorScheme.primaryContainer
        val content = element?.tint()?.onFill ?: MaterialTheme.colorScheme.onPrimaryContainer
        // Element-tinted tile with the element's icon, or the app mark when no element matches
        Box(
            modifier = Modifier
                .size(Z4Size.iconTile)
                .clip(MaterialTheme.shapes.extraSmall)
                .background(container),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painter = painterResource(element?.icon ?: R.drawable.ic_z4_mark),
                contentDescription = null,
                tint = content,
            )
        }
        // weight(1f) gives this column all width left after the fixed-size tile and the 14.dp gap.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            PracticeHeading(available.practice)
        }
    }
}

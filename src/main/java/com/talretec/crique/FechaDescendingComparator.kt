/*
 * Sorts log entries newest first by passing b before a to compareValues, so entries with a null
 * fecha sort last.
 */
package com.talretec.crique

import kotlin.comparisons.compareValues

class FechaDescendingComparator : Comparator<EntradaBitacora> {
    override fun compare(a: EntradaBitacora, b: EntradaBitacora): Int =
        compareValues(b.fecha?.toDate(), a.fecha?.toDate())
}

/*
 * Maps a list index to the contentType of the item at that position; an out-of-range index throws.
 */
package com.talretec.crique

private class ItemContentTypeAdapter(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}

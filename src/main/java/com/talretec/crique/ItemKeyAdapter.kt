/*
 * Maps a list index to the key computed for the item there.
 */
package com.talretec.crique

private class ItemKeyAdapter(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

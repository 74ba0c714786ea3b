/*
 * A function object that maps any item to null, giving no key.
 */
package com.talretec.crique

private class DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

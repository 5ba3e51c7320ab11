/*
 * Requests either every result or a window of count items starting at offset.
 */
package com.caltebex.kinesiology.cloudserv

sealed class ListResultPage {
    /**
     * A data class needs at least one constructor parameter, hence this defaulted field.
     */
    data class All(private val unused: Int = 0) : ListResultPage()
    data class From(val offset: Int, val count: Int) : ListResultPage()
}

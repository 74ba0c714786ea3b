package com.talretec.crique

import androidx.compose.foundation.pager.PagerState

// scrollToPreviousPage: versión suspendida, para llamar dentro de una corrutina.
suspend fun scrollToPreviousPage(pagerState: PagerState) {
    // currentPage is the page nearest the snap position, so a call during a running scroll steps
    // back from that page.
    val previousPage = pagerState.currentPage - 1
    pagerState.animateScrollToPage(previousPage)
}

package com.talretec.crique

import androidx.compose.foundation.pager.PagerState

// scrollToNextPage: versión suspendida (fun suspend), para llamar dentro de una corrutina.
suspend fun scrollToNextPage(pagerState: PagerState) {
    // On the first page currentPage is 0, so this asks for page 1.
    val nextPage = pagerState.currentPage + 1
    pagerState.animateScrollToPage(nextPage)
}

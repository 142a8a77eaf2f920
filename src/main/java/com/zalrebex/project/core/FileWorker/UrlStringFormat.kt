package com.zalrebex.project.core.FileWorker

/** How "+" in URL parameters is written: TWO_B encodes it as %2B, the others drop it. */
enum class UrlStringFormat {
    FORMAT_EMPTY,
    FORMAT_ALL,
    TWO_B
}

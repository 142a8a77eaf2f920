/*
 * Named size thresholds in bytes, each a multiple of 1024: small = 600 × 1024 = 614400.
 */
package com.zalrebex.project.core.FileWorker

enum class FileSize constructor(val value: Int) {
    verySmall(200 * 1024),
    small(600 * 1024),
    middle(2000 * 1024),
    large(4000 * 1024),
    veryLarge(10000 * 1024),
    ;
}

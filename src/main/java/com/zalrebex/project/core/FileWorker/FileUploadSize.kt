/*
 * Upload size tiers whose values match the megabyte figures in their names.
 */
package com.zalrebex.project.core.FileWorker

enum class FileUploadSize(val value: Int) {
    oneMb(1),
    tenMb(10),
    fiftyMB(50),
    fiveHundredMB(500),
    /**
     * max is one above the largest named tier.
     */
    max(501)
}

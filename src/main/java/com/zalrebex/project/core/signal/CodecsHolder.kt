/*
 * Holds mutable audio and video codec names for callers to set and read.
 */
package com.zalrebex.project.core.signal

class CodecsHolder {
    var audioCodec = ""
    var videoCodec = ""
}

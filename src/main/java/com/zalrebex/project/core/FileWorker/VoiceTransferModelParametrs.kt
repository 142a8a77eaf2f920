/*
 * Holds a voice message's path, id, duration and amplitudes as strings.
 */
package com.zalrebex.project.core.FileWorker

class VoiceTransferModelParametrs {
    var path: String =""
    var msgId: String = ""
    var duration: String =""
    var amplitudes: String = ""
}

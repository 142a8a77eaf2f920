/*
 * Holds the settings for one file transfer and works out how a file of the given length is split
 * into parts. getPartSize picks a part size from length thresholds, or the whole length when parts
 * are disabled. getChunkPartsCount and getChunk use it to give the part count and the size of each
 * part. The companion holds the defaults that new options copy, plus other fixed limits and
 * timings.
 */
package com.zalrebex.project.core.FileWorker

class FileWorkerOption {
    var fileTransferConnectionsCount: Int = Companion.fileTransferConnectionsCount
    var retryCount : Int = Companion.retryCount
    var isSendPartMessages  = true
    var isCompress: Boolean
    var startPart: Int = -1
    var partsNumbersForReTransfer : ArrayList<Int> = ArrayList()
    var securityOn: Boolean
    var maxSizeForTransfer : Long = -1
    var isConversationTransfer: Boolean

    /// Length of file
    var length: Int = 0
        set(value) {
            field = value
        }

    var isPartsEnable = true

    private val kbSize = 1024

    var isDeleteFileFromServer = false

    /**
     * Thresholds are megabyte counts scaled by 1024*1024 and checked from smallest up, so the
     * first bound the length is below decides the part size; longer files get veryLarge.
     */
    private fun getPartSize(): Int {

            if (!isPartsEnable) {
                return length
            }

            if (length < FileUploadSize.oneMb.value * kbSize * kbSize) {
                return FileSize.verySmall.value
            } else if (length  < FileUploadSize.tenMb.value * kbSize * kbSize) {
                return FileSize.small.value
            } else if (length < FileUploadSize.fiftyMB.value * kbSize * kbSize) {
                return FileSize.middle.value
            } else if (length < FileUploadSize.fiveHundredMB.value * kbSize * kbSize) {
                return FileSize.large.value
            }

            return FileSize.veryLarge.value
        }

    var onlySave : Boolean
    var onlyForPrepare: Boolean
    

    /**
     * Integer division spreads size over the part count: size 10 with partSize 4 gives 3 parts of
     * 3 each, and the remainder is dropped.
     */
    private fun calculateChunk(size: Int, partSize: Int): Int {
        return (size / (calculateChunkPartCount(size, partSize)))
    }
    /**
     * Always adds one to the quotient, so size 8 with partSize 4 counts 3 parts, and any size
     * below partSize counts 1.
     */
    private fun calculateChunkPartCount(size: Int, partSize: Int): Int {
        return (size / partSize) + 1
    }

    val getChunkPartsCount: Int
        get() {

        val partSize = getPartSize()

        // A part size equal to length, which getPartSize returns when parts are disabled, means
        // the whole file is one part.
        return if (partSize == length) {
            1
        } else {
            calculateChunkPartCount(length, partSize)
        }
    }

    /// upload data size
    fun getChunk(): Int {

        val partSize = getPartSize()

        return if (partSize == length) {
            length
        } else calculateChunk(length, partSize)

    }

    /**
     * Most of these repeat the property defaults. isCompress, securityOn, isConversationTransfer,
     * onlyForPrepare and onlySave have no initializer and get their only starting value here.
     */
    init{
        fileTransferConnectionsCount = Companion.fileTransferConnectionsCount
        retryCount = Companion.retryCount
        isCompress = true
        length = 0
        isDeleteFileFromServer = false
        isPartsEnable = true
        securityOn = false
        isSendPartMessages = true
        startPart = -1
        partsNumbersForReTransfer  =  ArrayList()
        maxSizeForTransfer = -1
        isConversationTransfer = true
        onlyForPrepare = false
        onlySave = false
    }

    companion object {
        val retryCount = 2
        val fileTransferConnectionsCount = 5
        val minConnections = 2
        var maxWorkersCount = 10
        val timerTimeOut = (1000 * 60).toDouble()
        val animationProgressRatio = 0.85
        val transferSpeedForStartTransferWithParts = 150
        val maxLenght = 100_000_000
    }
}

/*
 * Splits an upload into parts and prepares each one for transfer. For each pending part, cut reads
 * the part's byte range, either from the worker's in-memory data or from its file. It then
 * encrypts the bytes if security is on, writes them to the part's file path, marks the part
 * encrypted and saves it through FileWorkerDao, and finally asks the worker to start transferring.
 * setCutProcess and finishCut guard cut under a per-user lock, so a cut requested while one is
 * running is replayed once when it ends. cutNextPart frees one slot and runs cut again while any
 * part is neither finished nor in progress.
 */
package com.zalrebex.project.core.FileWorker

import com.zalrebex.project.core.Categories.getCount
import com.zalrebex.project.core.Categories.getLocalizedDescription
import com.zalrebex.project.core.Categories.subdata
import com.zalrebex.project.core.FileWorker.DataBase.Dao.FileWorkerDao
import com.zalrebex.project.core.FileWorker.DataBase.FileWorkerPart
import com.zalrebex.project.core.ZFramework.ZFileManager
import com.zalrebex.project.core.ZFramework.ZRange
import com.zalrebex.project.core.endtoend.services.CryptManager
import com.zalrebex.project.core.utils.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.lang.ref.WeakReference

private const val TAG = "FileWorkerCuter"

class FileWorkerCuter {
    /**
     * Held weakly so the cutter does not keep the worker alive; once it is collected, the safe
     * calls below yield null.
     */
    internal var worker : WeakReference<FileUploadWorker>? = null

    /**
     * Opened by prepare and closed by close; the chunk readers below open their own stream for
     * each read instead of using this one.
     */
    private var inputStream : InputStream? = null

    private var isCutInProgress = false
    private var continueToCut = false

    /**
     * Parts started since slots were last freed; cut stops starting parts once this reaches
     * fileTransferConnectionsCount, and cutNextPart lowers it again.
     */
    private var workerCutingPartCount = 0

    /**
     * Reports notFound, deletes every part, then releases the cut guard, which may start a queued
     * cut.
     */
    private fun cutFaild() {
        worker?.get()?.faild(FileWorkerError.notFound)
        worker?.get()?.deleteParts()
        finishCut()
    }

    /**
     * True when any part is in a state other than finish or inProgress, such as none or encrypted;
     * an empty or missing part list gives false.
     */
    private fun isCut() : Boolean {
        val parts = worker?.get()?.parts ?: arrayListOf<FileWorkerPart>()
        for (part in parts) {
            if (part.state != FileWorkerState.finish && part.state != FileWorkerState.inProgress) {
                return true
            }
        }
        return false
    }

    /**
     * Returns true when the caller now owns the cut; otherwise it records that one more cut is
     * wanted and returns false.
     */
    private fun setCutProcess() : Boolean {
        // The lock is shared by every cutter of the same user id; without a worker or user, the
        // empty id makes all such cutters share one lock.
        synchronized(getSyncObj(worker?.get()?.user?.id ?: "")) {
            if (isCutInProgress) {
                continueToCut = true
                return false
            } else {
                isCutInProgress = true
            }
        }
        return true
    }

    /**
     * Releases the guard and, if a cut was requested meanwhile, runs it once, outside the lock.
     */
    private fun finishCut() {
        var needCut = false
        synchronized(getSyncObj(worker?.get()?.user?.id ?: "")) {
            isCutInProgress = false
            if (continueToCut) {
                continueToCut = false
                needCut = true
            }
        }
        if (needCut) {
            cut()
        }
    }

    /**
     * Replaces the file at path with data; any failure is caught inside the lock and rethrown only
     * after the lock is released.
     */
    private fun writeDataToPath(path: String, data: ByteArray) {
        var exc: Exception? = null

        synchronized(getSyncObj(worker?.get()?.user?.id ?: "")) {
            try {
                Log.i(TAG, "start write file in path " + path + ", length " + data.size)

                ZFileManager.removeFile(path)
                ZFileManager.createFile(path, data)

                Log.i(TAG, "finish write file in path " + path + ", length " + data.size)
            } catch (e: Exception) {
                exc = e
                Log.e(TAG, "cut, write faild " +  e.getLocalizedDescription() + " id = " + worker?.get()?.id)
            }
        }

        if (exc !== null) {
            Log.e(TAG, "failed to write file in path " + path + ", error " + exc!!.getLocalizedDescription())
            throw exc!!
        }
    }

    /**
     * With security on, the data is encrypted with the user's number. If no encrypted bytes come
     * back, security is switched off on the worker's option, so later parts are written in plain
     * form too. Only the encrypted branch sets fileSizeForTransfer. In every branch the part ends
     * as encrypted and is saved.
     */
    private fun encryptData(data : ByteArray, part : FileWorkerPart) {
        val option = worker?.get()?.option
        if (worker != null && option != null && option.securityOn) {
            Log.i(TAG, "start encrypt part = " + part.number + " id = " + worker?.get()?.id)

            var cuttedData : ByteArray?
            val cryptData = CryptManager.encryptData(data, worker?.get()?.user?.number);
            if (cryptData.isEncryption && cryptData.data !== null) {
                Log.i(TAG, "encrypt data count = " + cryptData.data!!.getCount() + " id = " + worker?.get()?.id)

                cryptData.data.let { writeData ->
                    cuttedData = writeData!!

                    writeDataToPath(part.filePath, cuttedData!!)
                    part.fileSizeForTransfer = cuttedData!!.getCount();
                }
            } else {
                Log.i(TAG, "crypt data is null id = " + worker?.get()?.id )
                worker?.get()?.option?.securityOn = false;

                cuttedData = data;

                part?.filePath?.let { path -> writeDataToPath(path, cuttedData!!); };
            }

            Log.i(TAG, "finish encrypt part = " + part?.number + " id = " + worker?.get()?.id)
        } else {
            writeDataToPath(part.filePath, data);
        }

        part?.state = FileWorkerState.encrypted;
        FileWorkerDao.update(part);
    }

    /**
     * Skips startIndex bytes, then reads endIndex minus startIndex bytes, looping because read may
     * return fewer. For a range of 100 to 150, it skips 100 and reads 50; if the file ends early,
     * the result is shorter.
     */
    private fun read(input : InputStream, range : ZRange) : ByteArray {
        val byteArray = ByteArrayOutputStream()
        val size = range.endIndex-range.startIndex
        val buffer = ByteArray(size)
        var toSkip = range.startIndex.toLong()
        while (toSkip > 0) {
            val skipped = input.skip(toSkip)
            if (skipped <= 0) break
            toSkip -= skipped
        }
        var total = 0
        while (total < buffer.size) {
            val res = input.read(buffer, total, buffer.size - total)
            if (res == -1) break
            total += res
        }
        byteArray.write(buffer, 0, total)
        byteArray.flush()

        return byteArray.toByteArray()
    }

    /**
     * Opens a fresh stream on each call, so the skip in read always counts from the start of the
     * file; the !! throws if the worker or its path is gone.
     */
    private fun getNextChunkDataFromInputStream(range : ZRange) : ByteArray {
        val input = FileInputStream(File(worker?.get()?.filePath!!))
        val data = read(input, range)
        input.close()

        return data
    }

    /**
     * In-memory data takes precedence over the file; returns null when the worker has neither.
     */
    private fun getChunkData(range : ZRange) : ByteArray? {
        var data : ByteArray? = worker?.get()?.data

        data?.let { return it.subdata(range); };

        if (worker?.get()?.filePath != null) {
            data = getNextChunkDataFromInputStream(range);
        }
        return data;
    }

    /**
     * Used for parts listed for re-transfer, with the same sources and the same order as
     * getChunkData.
     */
    private fun reGetChunkData(range : ZRange) : ByteArray? {
        var data : ByteArray? = worker?.get()?.data

        data?.let { return it.subdata(range); };

        if (worker?.get()?.filePath != null) {
            data = getNextChunkDataFromInputStream(range);
        }

        return data;
    }

    private fun openStream() {
        worker?.get()?.filePath?.let { path -> inputStream = FileInputStream(File(path)); };
    }

    fun prepare() {
        openStream()
    }

    fun close() {
        inputStream?.close()
    }

    /**
     * Reads the range and discards the bytes.
     */
    fun read(range : ZRange) {
        getChunkData(range)
    }

    /**
     * Returns the first part still in state none, or null when none is left.
     */
    private fun getNextPartForCut() : FileWorkerPart? {
        val parts = worker?.get()?.parts ?: arrayListOf<FileWorkerPart>()
        for (part in parts) {
            if (part.state != FileWorkerState.encrypted && part.state == FileWorkerState.none) {
                Log.i(TAG, "part for cut " + part.number + " id = " + worker?.get()?.id)
                return part
            }
        }
        return null
    }

    /**
     * The !! throws when neither source exists; cut catches this and treats it as a failed read.
     */
    private fun getDataForCut(part : FileWorkerPart) : ByteArray {
        val partReTranfer = worker?.get()?.isPartNumberExistInReTransferArray(part.number)

        var data : ByteArray;
        if (partReTranfer == true) {
            data = reGetChunkData(part.range)!!;
        } else {
            data = getChunkData(part.range)!!;
        }

        return data
    }

    fun cut() {
        // A failed or cancelled worker is reported with error none, and the cut guard is left
        // untouched.
        if (worker?.get()?.state == FileWorkerState.faild || worker?.get()?.state == FileWorkerState.cancel) {
            worker?.get()?.faild(FileWorkerError.none)
            return;
        }

        if (!setCutProcess()) {
            return;
        }

        // The && binds tighter than ||, so this branch runs when there is no option, or when parts
        // are off and security is not on.
        if (worker?.get()?.option == null || worker?.get()?.option?.isPartsEnable == false && worker?.get()?.option?.securityOn != true) {
            // Without parts and security the whole file goes as the first part
            val partsCount = worker?.get()?.parts?.getCount() ?: 0
            if (partsCount > 0) {
                val part : FileWorkerPart = worker!!.get()!!.parts[0]

                // Conversation transfers copy the source file into the first part; otherwise the
                // in-memory data, if any, is written there.
                if (worker!!.get()!!.option!!.isConversationTransfer) {
                    ZFileManager.removeFile(part.filePath);
                    ZFileManager.copyFile(worker!!.get()!!.filePath, part.filePath);
                } else {
                    worker!!.get()!!.data?.let { data -> writeDataToPath(part.filePath, worker!!.get()!!.data!!) }
                }

                part?.state = FileWorkerState.encrypted
                FileWorkerDao.update(part)
            }
        } else {
            // Serializes cutting for one worker; if the worker is gone, the lock falls back to the
            // empty string object.
            synchronized (worker?.get() ?: "") {
                // With no option or a connection count of 0, no part is cut and the loop is
                // skipped.
                while (workerCutingPartCount < (worker?.get()?.option?.fileTransferConnectionsCount ?: 0)) {
                    val part = getNextPartForCut() ?: break

                    workerCutingPartCount += 1
                    Log.i(TAG, "cut, Start " + part.name + " id = " + worker?.get()?.id + " range location = " + part.range.startIndex)
                    val data = try {
                        getDataForCut(part)
                    } catch (e: Exception) {
                        Log.e(TAG, "cut, read faild " + e.getLocalizedDescription() + " id = " + worker?.get()?.id)
                        null
                    }

                    // Missing data fails with notFound; empty data fails with filePath and resets
                    // the worker. Both release the guard and leave cut before the transfer starts.
                    if (data == null) {
                        Log.e(TAG, "data from getChunkData is null id = " + worker?.get()?.id)
                        worker?.get()?.faild(FileWorkerError.notFound)
                        finishCut()
                        return
                    } else if (data.getCount() == 0) {
                        finishCut()

                        worker?.get()?.faild(FileWorkerError.filePath)
                        worker?.get()?.reset()

                        return
                    }

                    // A failed encryption or write deletes all parts through cutFaild.
                    try {
                        encryptData(data, part)
                    } catch (e: Exception) {
                        Log.e(TAG, "cut, error -> " + e.getLocalizedDescription() + " Faild " + part.name + " id = " + worker?.get()?.id)
                        cutFaild()
                        return
                    }
                    Log.i(TAG, "cut, End " + part.name + " id = " + worker?.get()?.id)
                }
            }
        }

        // Transfer starts before the guard is released, so a queued cut runs only after this call
        // returns.
        worker?.get()?.startTransferParts()
        finishCut()
    }

    /**
     * Frees one slot, never going below zero, and cuts again if any part still needs work.
     */
    fun cutNextPart() {
        if (workerCutingPartCount > 0) {
            workerCutingPartCount -= 1
        }

        if (isCut()) {
            cut()
        }
    }

    /**
     * Maps user ids to lock objects, created on first request under the companion's own lock; the
     * shown code never removes an entry.
     */
    companion object {
        private var syncronizationObjects = HashMap<String, Any>()

        fun getSyncObj(id : String) : Any {
            synchronized(this) {
                var obj = syncronizationObjects.get(id)
                if (obj == null) {
                    obj = Object()
                    syncronizationObjects.put(id, obj)
                }
                return obj
            }
        }
    }
}

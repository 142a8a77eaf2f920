/*
 * Lets the user send today's log file, either by uploading it through the file transfer layer or
 * by attaching it to an email. sendLogs shows a two-item dialog, and the chosen item calls
 * sendLogToServer or sendLogToEmail. Both routes read the same path from Log through logFileName,
 * so the file that is uploaded is also the one deleted after a successful upload. Upload progress
 * and the result reach the ILogView and toasts on the main thread.
 */
package com.zalrebex.project.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.Html
import android.widget.Toast
import androidx.core.content.FileProvider
import com.zalrebex.project.core.ZFramework.ZFileManager
import com.zalrebex.project.core.FileWorker.FileTransferModel
import com.zalrebex.project.core.FileWorker.FileTransferModelParametrs
import com.zalrebex.project.core.FileWorker.FileWorker
import com.zalrebex.project.core.configfile.UrlConfigType
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.ILogView
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.mainThread
import com.zalrebex.project.core.wrapper.ProjectWrapper
import java.io.File

object LogManager {

    /**
     * Evaluated once, on first use of the object; the recipient list holds the single address the
     * wrapper returns for the DEVELOPER_EMAIL config type.
     */
    private val emailsForSend = arrayOf(ProjectWrapper.getUrlByType(UrlConfigType.DEVELOPER_EMAIL.ordinal))

    /**
     * A getter, so each read builds a new parameter object that points at today's log path, with a
     * fixed upload name and extension.
     */
    private val fileParametrs: FileTransferModelParametrs
        get() {
            val fileParametrs = FileTransferModelParametrs()
            fileParametrs.fileUrl = getNewDestinationPath()
            fileParametrs.fileName = "logs"
            fileParametrs.fileType = ".log"
            return fileParametrs
        }

    /**
     * Re-read from Log on every access rather than cached.
     */
    private val logFileName: String
        get() {
            val fileName = Log.getTodayLogName()
            return fileName
        }

    // Newer Android versions need a content URI from the FileProvider instead of a file URI
    private fun getLogUrl(context: Context): Uri {
        val uri: Uri
        if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            uri = Uri.parse("file://" + logFileName)
        } else {
            uri = FileProvider.getUriForFile(
                context,
                "com.voltamovement.org.voltasecurecommunications.provider", File(logFileName)
            )
        }
        return uri
    }

    /**
     * Returns the same path as logFileName; sendLogToServer uses it both as the upload source and
     * to delete the file afterwards.
     */
    internal fun getNewDestinationPath(): String {
        val name = logFileName
        return name
    }

    /**
     * Hands an ACTION_SEND intent to the context's startActivity; the subject needs
     * AppUserManager.userNumber to be non-null, or the !! throws before anything opens.
     */
    internal fun sendLogToEmail(context: Context) {
        val emailTo = emailsForSend
        val i = Intent(Intent.ACTION_SEND)
        i.type = "text/html"
        i.putExtra(Intent.EXTRA_EMAIL, emailTo)
        i.putExtra(Intent.EXTRA_SUBJECT, "Logs from " + AppUserManager.userNumber!!)
        i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("Get my Logs and fix all the bugs please"))
        i.putExtra(Intent.EXTRA_STREAM, getLogUrl(context))
        context.startActivity(i)
    }

    internal fun sendLogToServer(context: Context, view: ILogView) {
        val fileModel = FileTransferModel()
        fileModel.fileParametrs = fileParametrs
        // Bucket is the app string plus "-logs", and the remote path is
        // android/<userNumber>/<millis>Logs, so each upload gets its own name.
        fileModel.bucket = Constants.APP_STR + "-logs"
        fileModel.fileRemotePath =
            "android/" + AppUserManager.userNumber!! + "/" + System.currentTimeMillis() + "Logs"
        // Not a conversation upload; the user number fills conversationId instead.
        fileModel.isConversationTransfer = false
        fileModel.conversationId = AppUserManager.userNumber!!
        fileModel.progressCompletition = { totalBytesSent: Int, totalBytesExpectedToSend: Int ->
            mainThread {
                // Integer percentage, e.g. 512 of 2048 bytes gives "25%". The product is computed
                // as a Long, and nothing is shown while the expected size is zero.
                if (totalBytesExpectedToSend > 0) {
                    view.setProgress((totalBytesSent.toLong() * 100 / totalBytesExpectedToSend).toString() + "%")
                }
            }
        }
        // The progress text is cleared in either case before the result toast.
        fileModel.completition = { isSuccess: Boolean, _: FileWorker ->
            mainThread {
                view.setProgress("")
                if (isSuccess) {
                    Toast.makeText(context, "File upload success", Toast.LENGTH_SHORT).show()
                    // Today's local log file is deleted only after a successful upload, so a
                    // failed upload can be retried from it.
                    ZFileManager.removeFile(getNewDestinationPath())
                } else {
                    Toast.makeText(context, "File upload failed", Toast.LENGTH_SHORT).show()
                }
            }
        }
        // Called last, after every field and callback above has been assigned.
        fileModel.createMessageToDBAndSendFile()
    }

    /**
     * Shows a cancelable list dialog where index 0 uploads to the server and index 1 opens email,
     * matching the order of items.
     */
    fun sendLogs(controller: Context, itemView: ILogView) {
        val alertDialog = AlertDialogUtils.getAlertDialog(controller)
        alertDialog.setCancelable(true)
        val items = arrayOf<CharSequence>("send server log", "send email")
        alertDialog.setItems(items) { _, index ->
            when (index) {
                0 -> sendLogToServer(controller, itemView)
                1 -> sendLogToEmail(controller)
            }
        }
        val dialog = alertDialog.create()
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
        // Registered as the current dialog only after show().
        AlertDialogUtils.setCurrentDialog(dialog)
    }
}

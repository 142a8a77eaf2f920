/*
 * Runs one HTTPS request per instance, either as a whole-body call whose reply is parsed as JSON
 * or as a chunked file upload or download. Callers set the public fields, often through
 * setupRequestService and createUrl, then call sendRequestAsync for plain calls or
 * sendRequestWithStreameAsync for PUT uploads and GET downloads. For POST and GET, openConnection
 * already reads the body and fires completion with the parsed object. The status-code response
 * that follows then finds completion cleared. The streaming loops copy fixed-size chunks, report
 * progress and check isBreakRequest under the instance lock, so cancelRequest from another thread
 * can stop them between chunks.
 */
package com.zalrebex.project.core.FileWorker

import android.os.Build

import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.ZFramework.ZFileManager
import com.zalrebex.project.core.configfile.UrlConfigType
import com.zalrebex.project.core.services.impl.NullHostNameVerifier
import com.zalrebex.project.core.services.impl.XTrustManager
import com.zalrebex.project.core.utils.Json
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.core.utils.onGlobalThread
import com.zalrebex.project.core.utils.asyncTransferThread
import com.zalrebex.project.core.wrapper.ProjectWrapper

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.Charset

import javax.net.ssl.HttpsURLConnection

open class RequestService
{
    companion object {
        const val TAG = "RequestService"
    }
    private var url: URL? = null
    // Arguments are bytes in the current chunk, bytes moved so far, and expected total size.
    var progress: ((Long, Long, Long) -> Unit)? = null
    // The first argument is the parsed response object on the JSON path, but a Boolean success
    // flag when the status-code response overload reports.
    var completion: ((reponse: Any?, error: Error?, data: Any?) -> Unit)? = null
    var requestUrl: String? = null
    var isNeedAutorization = false
    var isStreaming = false
    // Set by cancelRequest and checked between chunks and in response(code, error), which clears
    // it again.
    var isBreakRequest = false
    // Keeps sendRequestWithStreameAsync from starting a second transfer on the same instance until
    // a status response resets it.
    var isInRequest = false
    // Expected byte count; -1 means unknown, and openConnectionForDownload may replace it with the
    // server's Content-Length.
    var length = 0L
    var isCancel = false
    var urlFormat = UrlStringFormat.FORMAT_EMPTY
    var contentType = ContentType.CT_URL_ENCODED
    var responseContent = ResponseContent.RC_DICTIONARY
    var requestType = RequestType.RT_NONE
    var isSetContentLenght = false
    var isCheckServerFaild = false
    var httpMethod = HttpMethod.GET
    var path = ""
    // Encoded parameters: appended as a query string for GET and downloads, written as the body
    // for POST.
    var urlParametrs = ""

    // Start is stamped when a connection opens; end and duration are only set when response(code,
    // error) sees 200.
    var requestStartTime = 0L
    var requestEndTime = 0L
    var requestDuration = 0L

    // Upper bound on one transfer chunk, 16384 bytes.
    val maxBufferLength = 16*1024
    val progressCounterBufferSize = 200000

    // A known length below the maximum shrinks the buffer to fit: length 5000 gives 5000, while
    // -1, 0 or 100000 give 16384.
    private fun getBufferLength(): Int
    {
        var bufferLength = maxBufferLength
        if(length < maxBufferLength && length != -1L && length != 0L)
        {
            bufferLength = length.toInt()
        }
        return bufferLength
    }

    // Any method other than POST, GET or PUT is sent as DELETE.
    private fun getRequestMethod(): String
    {
        when(httpMethod)
        {
            HttpMethod.POST -> return "POST"
            HttpMethod.GET -> return "GET"
            HttpMethod.PUT -> return "PUT"
            else -> return "DELETE"
        }
    }

    private fun openConnection(): HttpsURLConnection
    {
        try
        {
            requestStartTime = System.currentTimeMillis()
            // The query string is added only for GET; POST carries the same text in its body
            // through post().
            val stringUrl = (if(urlParametrs != "" && httpMethod == HttpMethod.GET) "$requestUrl?$urlParametrs" else requestUrl)
            url = URL(stringUrl)
            val connection = (url!!.openConnection()) as HttpsURLConnection
            connection.doOutput = httpMethod != HttpMethod.GET
            connection.doInput = true
            connection.useCaches = false
            // Connect and read each time out after 45 seconds.
            connection.connectTimeout = 45000
            connection.readTimeout = 45000
            // Redirects are not followed, so a 3xx status reaches the caller as a failure code.
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.2; WOW64) AppleWebKit/537.15 (KHTML, like Gecko) Chrome/24.0.1295.0 Safari/537.15")
            connection.setRequestProperty("Accept", "text/html,application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5")
            connection.setRequestProperty("Accept-Charset","utf-8")
            val hostName = ProjectWrapper.getUrlByType(UrlConfigType.HOST_NAME.ordinal)
            // Requests to the app's own host use its own verifier and socket factory
            if(requestUrl!!.contains(hostName))
            {
                connection.hostnameVerifier = NullHostNameVerifier()
                connection.setSSLSocketFactory(XTrustManager.factory)
            }
            // The id, the stored token and the configured prefix are sent as three custom headers.
            if(isNeedAutorization)
            {
                connection.setRequestProperty("x-access-number", ZangiEngineUtils.getCurrentRegisteredUserId())
                connection.setRequestProperty("x-access-token", ZangiEngine.getInstance().configurationService.getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", ""))
                connection.setRequestProperty("x-access-prefix", ProjectWrapper.getUrlByType(UrlConfigType.PREFIX.ordinal))
            }
            connection.requestMethod = getRequestMethod()
            setContentMode(connection)
            // The long overload of setFixedLengthStreamingMode exists from API 19. With it, an
            // upload body is streamed with a declared size rather than buffered before sending.
            if(isSetContentLenght && httpMethod == HttpMethod.PUT && Build.VERSION.SDK_INT >= 19)
            {
                connection.setFixedLengthStreamingMode(length)
            }
            // POST and GET consume the reply here, before any caller reads responseCode. PUT
            // returns the connection unread so the file can still be written to it.
            if(httpMethod == HttpMethod.POST)
            {
                response(post(connection))
            }else if(httpMethod == HttpMethod.GET)
            {
                response(readReturnValue(connection))
            }
            return connection
        }catch (ex: Exception)
        {
            Log.e(TAG, "open connection error = ${ex.localizedMessage}")
            // The URL is appended to the message. Callers turn this into a -1 status response.
            throw Exception(ex.message + " " + requestUrl)
        }
    }

    // Unlike openConnection, this sets no headers or timeouts and appends parameters whatever the
    // method.
    private fun openConnectionForDownload(): HttpsURLConnection
    {
        try
        {
            requestStartTime = System.currentTimeMillis()
            val stringUrl = (if(urlParametrs != "") "$requestUrl?$urlParametrs" else requestUrl)
            url = URL(stringUrl)
            val connection = (url!!.openConnection()) as HttpsURLConnection
            val hostName = ProjectWrapper.getUrlByType(UrlConfigType.HOST_NAME.ordinal)
            if(requestUrl!!.contains(hostName))
            {
                connection.hostnameVerifier = NullHostNameVerifier()
                connection.setSSLSocketFactory(XTrustManager.factory)
            }
            connection.connect()
            // contentLength is -1 when the header is absent, so length then stays -1 and chunks
            // use the maximum size.
            if(isSetContentLenght && length <= 0)
            {
                length = connection.contentLength.toLong()
            }
            return connection
        }catch (ex: Exception)
        {
            Log.e(TAG, ex.localizedMessage)
            throw Exception("can't open connection for url " + requestUrl)
        }
    }

    // With no parameters, no body is written and null goes to the JSON response.
    private fun post(connection: HttpsURLConnection): ByteArray?
    {
        if(urlParametrs == ""){ return null }
        val postData = urlParametrs.toByteArray(Charset.forName("UTF-8"))
        val postDataLength = postData.size
        connection.setRequestProperty("Content-Length", postDataLength.toString())
        val wr = DataOutputStream(connection.getOutputStream())
        wr.write(postData)
        return readReturnValue(connection)
    }

    // The status is read first. The file bytes are then pulled from the stored URL by
    // takeBufferFormServerAndSave. Completion gets true only for status 200.
    private fun prepareForDownload()
    {
        try
        {
            val connection = openConnectionForDownload()
            val statusCode = connection.responseCode
            takeBufferFormServerAndSave()
            response(statusCode, null)
        } catch (ex: Exception)
        {
            response(-1, Error(ex.message))
            Log.e(TAG, "download error = ${ex.localizedMessage}")
        }
    }

    // The status is read inside takeBufferFormDirectoryAndSend, after the whole file has been
    // written.
    private fun prepareForUpload()
    {
        try
        {
            val connection = openConnection()
            val statusCode = takeBufferFormDirectoryAndSend(connection)
            response(statusCode, null)
        } catch (ex: Exception)
        {
            Log.e(TAG, "upload error = ${ex.localizedMessage}")
            response(-1, Error(ex.message))
        }
    }

    // Reads the whole body into memory in 16 KiB reads until end of stream; the local length
    // shadows the field.
    private fun readReturnValue(connection: HttpsURLConnection): ByteArray
    {
        val buffer = ByteArray(16*1024)
        val result = ByteArrayOutputStream()
        var length = 0
        val inputStream = connection.getInputStream()
        try
        {
            // The lambda stores the read count and yields it, so the loop both assigns and tests
            // for -1.
            while ({ length = inputStream.read(buffer, 0 , buffer.size); length }() != -1)
            {
                result.write(buffer, 0, length)
            }
        }
        finally
        {
            inputStream.close()
        }
        result.flush()
        return result.toByteArray()
    }

    // Subclasses turn the parsed map into their own result; the default yields an empty string.
    open fun createResponseObject(responseDict: HashMap<Any, Any>): Any? = ""

    // Cancellation takes precedence over the code. Otherwise a code of 404 with no error reports
    // Error("request faild code = 404").
    private fun response(code: Int, error: Error?)
    {
        isInRequest = false
        if(isBreakRequest)
        {
            val error = Error("request cancel")
            completion?.invoke(false, error, null)
        } else if(code == 200)
        {
            requestEndTime = System.currentTimeMillis()
            requestDuration = requestEndTime - requestStartTime
            completion?.invoke(true, null ,null)
        } else
        {
            completion?.invoke(false, error ?: Error("request faild code = $code"), null)
        }
        // Clearing the flag lets the same instance run another request.
        isBreakRequest = false
    }

    // A reply that does not parse to a map is reported as "Response is Null". completion is nulled
    // afterwards, so the status response that sendRequestAsync sends next invokes nothing.
    private fun response(data: ByteArray?)
    {
        val results = Json.jsonObject(data, ResponseType())
        val responseDict = results as? HashMap<Any, Any>
        var responseObject: Any? = null
        if(responseDict != null)
        {
            responseObject = createResponseObject(responseDict)
            completion!!.invoke(responseObject, null, null)
        } else
        {
            completion!!.invoke(null, Error("Response is Null"), null)
        }
        completion = null
    }

    // CT_STREAM also disables caching; every type other than stream or JSON is sent form-encoded.
    private fun setContentMode(connection: HttpsURLConnection)
    {
        when(contentType)
        {
            ContentType.CT_STREAM ->
            {
                connection.setRequestProperty("Content-Type", "application/octet-stream")
                connection.setRequestProperty("Cache-Control", "no-cache")
            }
            ContentType.CT_JSON ->
            {
                connection.setRequestProperty("Content-Type", "application/json")
            }
            else ->
            {
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            }
        }
    }

    // Progress for each chunk is reported before it is written, with the file length as total. A
    // cancel closes both streams and throws. The rethrown exception reaches prepareForUpload,
    // whose response sees the still-set flag and reports "request cancel".
    private fun takeBufferFormDirectoryAndSend(connection: HttpsURLConnection): Int
    {
        val file = File(path)
        var totalBytesSend: Long = 0L
        var count = 0
        var statusCode = 0
        val size = file.length()
        val inputStream = FileInputStream(file); val bufferLength = getBufferLength()
        try
        {
            val data = ByteArray(bufferLength)
            count = inputStream.read(data, 0 , bufferLength)
            while (count > 0)
            {
                totalBytesSend += count
                synchronized(this)
                {
                    if (isBreakRequest)
                    {
                        connection.outputStream.flush()
                        inputStream.close()
                        connection.outputStream.close()
                        throw Exception("cancel")
                    }
                }
                progress?.invoke(count.toLong(), totalBytesSend, size)

                connection.outputStream.write(data, 0, count)
                count = inputStream.read(data, 0, bufferLength)
            }
            connection.outputStream.flush()
        } catch (ex: Exception)
        {
            Log.e(TAG, "takeBufferFormDirectoryAndSend error = ${ex.localizedMessage}")
            throw Exception("can't take file from directory " + requestUrl)
        }
        finally
        {
            inputStream.close()
        }
        // Reading the status code finishes the request after the body has been flushed.
        statusCode = connection.responseCode
        return statusCode
    }

    // Creates the target file if missing and overwrites it chunk by chunk. On cancel the partial
    // file is deleted before throwing.
    private fun takeBufferFormServerAndSave()
    {
        var totalBytesRecived: Long = 0
        var count: Int = 0
        val bufferLength = getBufferLength()
        val inputStream = BufferedInputStream(url!!.openStream(), bufferLength)
        if(!File(path).exists())
        {
            ZFileManager.createFile(path, null)
        }
        val outputStream = FileOutputStream(path)

        try
        {
            val data = ByteArray(bufferLength)
            var byteRead: Int = inputStream.read(data)
            while (byteRead != -1)
            {
                count = byteRead
                totalBytesRecived += count
                synchronized(this)
                {
                    if(isBreakRequest)
                    {
                        ZFileManager.removeFile(path)
                        outputStream.flush()
                        inputStream.close()
                        outputStream.close()
                        throw Exception("cancel")
                    }
                }
                progress?.invoke(count.toLong(), totalBytesRecived, length)
                outputStream.write(data, 0, count)
                byteRead = inputStream.read(data)
            }
            outputStream.flush()
        }
        catch (ex: Exception)
        {
            Log.e(TAG, ex.localizedMessage, ex)
            Log.e(TAG, "totalBytesRecived -> $totalBytesRecived expected -> $length count = $count")
            throw Exception("can't download file from server " + requestUrl)
        }
        finally
        {
            inputStream.close()
            outputStream.close()
        }
        // A last progress call of (0, length, length) marks the end; with unknown length it is (0,
        // -1, -1).
        progress?.invoke(0, length, length)
    }

    // Takes effect at the next chunk check or the next status response. While the flag is set,
    // sendRequestWithStreameAsync refuses to start; setupRequestService clears it.
    open fun cancelRequest()
    {
        synchronized(this)
        {
            isBreakRequest = true
        }
    }

    // Take {a: "x y", b: "1+2"}. Encoding gives "x+y" then "x%20y", and "1%2B2" is turned back
    // into "1+2", so the joined text is "a=x%20y&b=1+2". TWO_B turns it into b=1%2B2, and any
    // other format strips the plus to give b=12. Keys are not encoded. A null map returns null and
    // leaves urlParametrs unchanged.
    fun createUrl(paramsDict: Map<String, Any?>?): String?
    {
        if(paramsDict == null){ return null }
        urlParametrs = ""
        for((key, value) in paramsDict)
        {
            urlParametrs += key + "=" + URLEncoder.encode(value.toString(), "UTF-8").replace("+", "%20").replace("%2B", "+") + "&"
        }
        if(urlParametrs.isNotEmpty())
        {
            urlParametrs = urlParametrs.substring(0, urlParametrs.length - 1)
        }
        when(urlFormat)
        {
            UrlStringFormat.TWO_B ->
                urlParametrs = urlParametrs.replace("+", "%2B", false)
            else ->
                urlParametrs = urlParametrs.replace("+", "", false)
        }
        return urlParametrs
    }

    // Runs on the global thread. Any failure, including one from parsing, becomes a -1 status
    // response with the exception text.
    open fun sendRequestAsync(completion: ((Any?, Error?, Any?) -> Unit)?)
    {
        this.completion = completion
        onGlobalThread {
            try
            {
                val connection = openConnection()
                val statusCode = connection.responseCode
                response(statusCode, null)
            } catch (ex: Exception)
            {
                this.response(-1, Error(ex.localizedMessage))
            }
        }
    }

    // Reads the engine's network service state at each access.
    val isRechable: Boolean
        get()
        {
            val engine = ZangiEngine.getInstance()
            return engine.networkService.isOnline
        }

    fun sendRequestWithStreameAsync(progress: ((bufferLength: Long, totalBytesSend: Long, totalSize: Long) -> Unit)?, completion: (result: Any?, error: Error?, data: Any?) -> Unit)
    {
        asyncTransferThread {
            // Returns without calling completion when a transfer is running or a cancel is
            // pending.
            if(isInRequest || isBreakRequest){ return@asyncTransferThread }
            isInRequest = true
            this.completion = completion
            this.progress = progress
            // Only PUT and GET start a transfer; any other method does nothing here.
            if (httpMethod== HttpMethod.PUT)
            {
                prepareForUpload()
            } else if(httpMethod== HttpMethod.GET)
            {
                prepareForDownload()
            }
        }
    }

    // Resets flags to streaming defaults. length -1 lets downloads take the server's length, while
    // httpMethod, path and urlParametrs keep their previous values.
    fun setupRequestService(requestUrl: String?)
    {
        this.requestUrl = requestUrl
        length = -1L
        isBreakRequest = false
        isInRequest = false
        isCheckServerFaild = true
        isStreaming = true
        urlFormat = UrlStringFormat.FORMAT_EMPTY
        contentType = ContentType.CT_URL_ENCODED
        responseContent = ResponseContent.RC_DICTIONARY
        requestType = RequestType.RT_NONE
        isSetContentLenght = true
        isNeedAutorization = true
    }
}

/*
 * Base application class that holds process-wide state and sets up shared services. Construction
 * stores weak references to itself as the main and application contexts, loads the native library
 * and creates the common storage service, which onCreate then starts. The companion object hands
 * shared thread pools, a main-thread Handler and the main and call contexts to the rest of the
 * app. attachBaseContext applies the saved or system language. onCreate also registers foreground
 * and background tracking and a crash handler that logs before passing the crash on.
 */
package com.zalrebex.project

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatDelegate
import androidx.multidex.MultiDexApplication
import com.zalrebex.project.core.managers.AudioRecordManager
import com.zalrebex.project.core.managers.SystemServiceManager
import com.zalrebex.project.core.services.ZangiCommonStorageService
import com.zalrebex.project.core.services.impl.ZangiCommonStorageServiceImpl
import com.zalrebex.project.core.utils.BackgroundManager
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.NotificationCenter
import com.getkeepsafe.relinker.ReLinker
import java.lang.ref.WeakReference
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.ThreadFactory

open class MainApplication : MultiDexApplication() {
    /**
     * Keeps the engine's background mode in step with the app's visibility; registered with
     * BackgroundManager in onCreate.
     */
    private val backgroundListener: BackgroundManager.Listener = object : BackgroundManager.Listener {
        override fun onBecameForeground(activity: Activity) {
            Log.i(TAG, "onBecameForeground() start app")
            ZangiEngine.getInstance().setBackGroundMode(false)
        }

        override fun onBecameBackground(activity: Activity) {
            Log.i(TAG, "onBecameBackground()")
            ZangiEngine.getInstance().setBackGroundMode(true)
        }

    }

    companion object {
        val TAG: String? = MainApplication::class.java.canonicalName
        private var mainHandlerRef: Handler? = null
        /**
         * Contexts are held weakly, so a cleared referent reads as null and the getters below fall
         * back or return null.
         */
        private var mainContextRef: WeakReference<Context?>? = null
        private var appContextRef: WeakReference<Context?>? = null
        private var callContextRef: WeakReference<Context?>? = null
        
        //global thread pool with 4 core threads and a 500 millisecond keep-alive time
        val globalExecutor = ThreadPoolExecutor(4, Math.max(6, Runtime.getRuntime().availableProcessors() * 2 - 1), 500L, TimeUnit.MILLISECONDS, LinkedBlockingQueue<Runnable>())
        /**
         * Same sizing as globalExecutor: 4 core threads and a maximum of max(6, 2 × processors −
         * 1), e.g. 15 on 8 processors; with the unbounded queue, tasks arriving while all 4 core
         * threads are busy wait in the queue. The JvmName keeps the property getter from clashing
         * with getMainExecutor() below.
         */
        @get:JvmName("mainExecutorProp")
        val mainExecutor = ThreadPoolExecutor(4, Math.max(6, Runtime.getRuntime().availableProcessors() * 2 - 1), 500L, TimeUnit.MILLISECONDS, LinkedBlockingQueue<Runnable>())
        /**
         * Twenty threads at minimum priority; core and maximum sizes are equal, so the keep-alive
         * never removes any of them.
         */
        val transferExecutor: ThreadPoolExecutor = ThreadPoolExecutor(20, 20, 500L, TimeUnit.MILLISECONDS, LinkedBlockingQueue(), ThreadFactory { r: Runnable ->
            val thread = Thread(r)
            thread.priority = Thread.MIN_PRIORITY
            thread
        })
        /**
         * Two minimum-priority threads, so at most two contact tasks run at once and the rest wait
         * in the queue.
         */
        val contactExecutor: ThreadPoolExecutor = ThreadPoolExecutor(2, 2, 500L, TimeUnit.MILLISECONDS, LinkedBlockingQueue(), ThreadFactory { r: Runnable ->
            val thread = Thread(r)
            thread.priority = Thread.MIN_PRIORITY
            thread
        })

        /**
         * The JvmName keeps the property getter from clashing with getCommonStorageService()
         * below.
         */
        @get:JvmName("commonStorageServiceProp")
        var commonStorageService: ZangiCommonStorageService? = null

        fun getCommonStorageService() = commonStorageService

        fun getMainExecutor() = mainExecutor

        fun getMainHandler() = mainHandler

        val mainHandler: Handler
            @JvmName("mainHandlerProp") get() {
                // Created on first access, bound to the main looper, then reused.
                if (mainHandlerRef == null) {
                    mainHandlerRef = Handler(Looper.getMainLooper())
                }
                return mainHandlerRef!!
            }

        val mainContext: Context
            @JvmName("mainContextProp") get() = getMainContext()

        val callContext: Context?
            @JvmName("callContextProp") get() = getCallContext()

        fun getMainContext(): Context {
            // Returns the main context while its referent is alive, otherwise the application
            // context; a null assertion fails if neither is available.
            return if (mainContextRef?.get() == null) appContextRef!!.get()!! else mainContextRef!!.get()!!
        }

        fun setMainContext(context: Context) {
            mainContextRef = WeakReference(context)
        }

        fun getCallContext(): Context? {
            return callContextRef?.get()
        }

        fun setCallContext(callContext: Context?) {
            // Passing null clears the call context instead of wrapping null.
            callContextRef = if (callContext == null) null else WeakReference(callContext)
        }
    }

    init {
        // Both references point at this application object from construction on, so getMainContext
        // works before onCreate.
        mainContextRef = WeakReference(this)
        appContextRef = WeakReference(this)
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        // The native library is loaded during construction, before attachBaseContext and onCreate
        // run.
        ReLinker.loadLibrary(MainApplication.getMainContext(), "projectcore")
        // Created here and started in onCreate; getCommonStorageService returns it.
        commonStorageService = ZangiCommonStorageServiceImpl()
    }

    override fun attachBaseContext(base: Context?) {
        // The saved language code comes from private preferences; the value default means no
        // language was chosen.
        val preference: String? = base?.getSharedPreferences("com.zalrebex.zangi.core.c.b", Context.MODE_PRIVATE)
            ?.getString(Constants.LANGUAGE_CODE, "default")
        var updateBase: Context? = base

        // A stored code applies that language; default applies the system locale's language
        // together with the system locale itself.
        if (preference != "default") {
            updateBase = SystemServiceManager.setLocale(base, preference!!)
        } else {
            val systemLocale = Resources.getSystem().getConfiguration().locale
            updateBase = SystemServiceManager.setLocale(base, systemLocale.language, Resources.getSystem().getConfiguration().locale)
        }

        // The superclass receives the context returned by setLocale instead of base.
        super.attachBaseContext(updateBase)
    }

    override fun onCreate() {
        super.onCreate()
        // Registered after super.onCreate, so from then on each visibility change toggles the
        // engine's background mode.
        BackgroundManager.get(this).addListener(backgroundListener)
        commonStorageService?.start()
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        // The previous handler is captured first and called last, so the app's logging and cleanup
        // run before the normal crash handling.
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            Log.e(TAG, "\n!!!!!!!!!!Crash!!!!!!!!!\n")
            Log.e(TAG, e.toString())
            Log.e(TAG, e.message)
            for (element in e.stackTrace) {
                // Each stack frame is logged as class, method and line number.
                Log.e(TAG, element.className + " " + element.methodName + " " + element.lineNumber + "\n")
            }

            // Audio tracks are released and a CRASH notification is posted with no intent before
            // the exception is passed on.
            AudioRecordManager.releaseAudioTracks()

            NotificationCenter.postNotificationName(NotificationCenter.NotificationType.CRASH, null)
            defaultHandler.uncaughtException(t, e)
        }
    }

    override fun onLowMemory() {
        super.onLowMemory()
        // Low memory is announced with a broadcast carrying a fixed, app-specific action, after
        // the superclass handling.
        sendBroadcast(Intent("com.voltamovement.org.voltasecurecommunications.APPLICATION_LOW_MEMORY"))
    }
}

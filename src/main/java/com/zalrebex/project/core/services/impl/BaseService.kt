/*
 * Abstract base that gives services the application context and accessors for the configuration,
 * network, signalling and storage services. Each accessor looks its service up from
 * ZangiEngine.getInstance() on every read rather than storing it.
 */
package com.zalrebex.project.core.services.impl

import android.content.Context
import com.zalrebex.project.MainApplication
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.services.IBaseService
import com.zalrebex.project.core.services.ISignalingService
import com.zalrebex.project.core.services.IZangiConfigurationService
import com.zalrebex.project.core.services.IZangiNetworkService

abstract class BaseService : IBaseService {

    /**
     * Read from MainApplication.mainContext when the subclass instance is constructed, so that
     * context must be set by then.
     */
    protected var context: Context = MainApplication.mainContext

    protected val configurationService: IZangiConfigurationService
        get() = ZangiEngine.getInstance().configurationService

    protected val networkService: IZangiNetworkService
        get() = ZangiEngine.getInstance().networkService

    protected val signallingService: ISignalingService
        get() = ZangiEngine.getInstance().signallingService


    /**
     * Unlike the other accessors this one is public.
     */
    val storageService: IStorageService
        get() = ZangiEngine.getInstance().storageService


}

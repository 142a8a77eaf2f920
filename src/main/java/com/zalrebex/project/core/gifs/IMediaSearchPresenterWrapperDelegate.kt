package com.zalrebex.project.core.gifs

/** Gets the path of a downloaded gif (null on failure) with the object passed with the request. */
interface IMediaSearchPresenterWrapperDelegate {
    fun onCompleted(path: String?, obj: Any?)
}

package com.zalrebex.project.core.gifs

/** Finds a gif by its Giphy id, downloads it and reports the saved file to the listener. */
interface IMediaSearchPresenterWrapper {
    fun getGifsById(id: String, obj: Any?)
    fun setListener(delegate: IMediaSearchPresenterWrapperDelegate)
}

/*
 * Resolves a GIF id to a local file path for a weakly held delegate. A GIF already saved under the
 * animations folder is reported at once. Otherwise the presenter looks up the result by id,
 * downloads the GIF and then its thumbnail, and reports the GIF's path. Every failure reports
 * null, and the caller's obj is passed back untouched.
 */
package com.zalrebex.project.core.gifs

import com.zalrebex.project.core.services.impl.PathManager
import java.io.File
import java.lang.ref.WeakReference

class MediaSearchPresenterWrapper : IMediaSearchPresenterWrapper {

    val mediaSearchPresenter = MediaSearchPresenter()
    /**
     * Held weakly so this wrapper does not keep the listener alive; once the listener is
     * collected, results are dropped silently.
     */
    var delegate: WeakReference<IMediaSearchPresenterWrapperDelegate>? = null


    override fun getGifsById(id: String, obj: Any?) {
        val folderPath = File(PathManager.ANIMATIONS_DIR).absolutePath
        // For id "abc" this is the absolute animations folder path followed by /abc.gif, the file
        // the existence check below looks for.
        val gifPath = "$folderPath/$id.gif"
        val f = File(gifPath)

        // Already downloaded: report the cached file right away
        if (f.exists()) {
            delegate?.get()?.onCompleted(gifPath, obj)
            return
        }

        mediaSearchPresenter.getSearchedResponceDataWithId(id) { result ->
            if (result == null) {
                delegate?.get()?.onCompleted(null, obj)
                return@getSearchedResponceDataWithId
            }

            GiphyUtils.getGifFile(id, result.urlGif, object : GiphyUtils.GifDownloadListener {
                override fun onFail(errorMessage: String) {
                    delegate?.get()?.onCompleted(null, obj)
                }

                override fun onResult(file: File, originalWidth: Int, originalHeight: Int) {
                    // The thumbnail is fetched only after the GIF download succeeds, and the path
                    // reported is the GIF's file, kept here because the inner file parameter
                    // shadows the outer one.
                    val gifFile = file
                    GiphyUtils.getGifThumb(id, result.urlThumb, object : GiphyUtils.GifDownloadListener {
                        override fun onFail(message: String) {
                            delegate?.get()?.onCompleted(null, obj)
                        }

                        override fun onResult(file: File, width: Int, height: Int) {
                            delegate?.get()?.onCompleted(gifFile.path, obj)
                        }
                    })
                }
            })
        }
    }

    override fun setListener(delegate: IMediaSearchPresenterWrapperDelegate) {
        this.delegate = WeakReference(delegate)
    }
}

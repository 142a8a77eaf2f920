/*
 * Wraps the Giphy SDK client to fetch GIFs by id, by search text, or as trending when the text is
 * empty. It maps each response into GiphyResult values passed to the caller's callback. The
 * thumbnail URL and id come from the downsized still rendition; the GIF URL and sizes come from
 * the downsized rendition. SDK errors are not passed on: a missing list response gives an empty
 * list and a missing id response gives null.
 */
package com.zalrebex.project.core.gifs

import com.giphy.sdk.core.models.enums.MediaType
import com.giphy.sdk.core.network.api.CompletionHandler
import com.giphy.sdk.core.network.api.GPHApiClient
import com.giphy.sdk.core.network.response.ListMediaResponse
import com.giphy.sdk.core.network.response.MediaResponse

class MediaSearchModel: IMediaSearchModel {

    private val API_KEY = "YOUR_GIPHY_API_KEY"
    /**
     * One client per model instance, shared by every request this model makes.
     */
    val client = GPHApiClient(API_KEY)

    /**
     * Keeps only media whose downsized still has both a mediaId and a gifUrl, and skips the rest
     * silently. giphyResult is still called when the list is empty. A downsized rendition of
     * 200x150 gives realWidth 200f, realHeight 150f and frame (0, 0, 200, 150).
     */
    fun onCompleted(result: ListMediaResponse?, giphyResult: (List<GiphyResult>) -> Unit) {
        val results = ArrayList<GiphyResult>()
        result?.getData()?.forEach { media ->  media.getImages()?.let { images ->
            images.downsizedStill?.let { downsizedPrev ->
            downsizedPrev.mediaId?.let {
                downsizedPrev.gifUrl?.let {
                    val downsizeImg = images.downsized
                    results.add(GiphyResult(id = downsizedPrev.mediaId, urlGif = downsizeImg.gifUrl, urlThumb = downsizedPrev.gifUrl, realWidth = downsizeImg.width.toFloat(), realHeight = downsizeImg.height.toFloat(), frame = CGRect(0f, 0f, downsizeImg.width.toFloat(), downsizeImg.height.toFloat())))
                }
            }
            }
        }}
        giphyResult(results)
    }

    override fun searchGifsWithId(id:String, giphyResult: (GiphyResult?) -> Unit) {
        client.gifById(id, object : CompletionHandler<MediaResponse>{
            override fun onComplete(result: MediaResponse?, e: Throwable?) {
                // Without a response the caller gets null; the error argument is not inspected.
                if (result == null) {
                    giphyResult(null)
                    return
                }
                val f = result?.data
                val downsizedPrev = f?.images?.downsizedStill
                val downsizedImg = f?.images?.downsized
                // Missing fields stay null and missing sizes become 0f, so a response without
                // images still yields a GiphyResult with a zero frame.
                giphyResult(GiphyResult(id = downsizedPrev?.mediaId, urlGif = downsizedImg?.gifUrl, urlThumb = downsizedPrev?.gifUrl, realWidth = downsizedImg?.width?.toFloat() ?: 0f, realHeight = downsizedImg?.height?.toFloat() ?: 0f, frame = CGRect(0f, 0f, downsizedImg?.width?.toFloat() ?: 0f, downsizedImg?.height?.toFloat() ?: 0f)))
            }
        })
    }

    /**
     * Both branches hand the response to onCompleted, so trending and search results are filtered
     * and mapped the same way.
     */
    override fun searchGifsWithText(text:String, limit: Int, giphyResult: (List<GiphyResult>) -> Unit) {
        // Empty text calls client.trending without a query string. Any other text goes to client.search.
        if (text.isEmpty()) {
            client.trending(MediaType.gif, null, limit, null, object : CompletionHandler<ListMediaResponse> {
                override fun onComplete(result: ListMediaResponse?, e: Throwable?) {
                    onCompleted(result, giphyResult)
                }
            })
        } else {
            client.search(text, MediaType.gif, null, limit, null, null, object : CompletionHandler<ListMediaResponse>{
                override fun onComplete(result: ListMediaResponse?, e: Throwable?) {
                    onCompleted(result, giphyResult)
                }
            })
        }
    }
}

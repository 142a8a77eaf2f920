package com.zalrebex.project.core.gifs

import com.giphy.sdk.core.models.a.b_2
import d.c.a.a.a.a.a_2
import d.c.a.a.a.a.c_2
import d.c.a.a.a.b.d_2

class MediaSearchModel: IMediaSearchModel {

    private val API_KEY = "YOUR_GIPHY_API_KEY"
    val client = c_2(API_KEY)

    /**
     * Items without images, a downsized still, or a still mediaId and gifUrl are skipped. The id
     * and searchUrl come from the still. gifUrl and size come from the downsized image. bounds
     * sits at the origin with that same size. A null result still calls back with an empty list.
     */
    fun onCompleted(result: d.c.a.a.a.b.c_2?, giphyResult: (List<GiphyResult>) -> Unit) {
        val results = ArrayList<GiphyResult>()
        result?.getData()?.forEach { it1 ->  it1.getImages()?.let { images ->
            images.downsizedStill?.let { downsizedPrev ->
            downsizedPrev.mediaId?.let {
                downsizedPrev.gifUrl?.let {
                    val downsizeImg = images.downsized
                    results.add(GiphyResult(id = downsizedPrev.mediaId, gifUrl = downsizeImg.gifUrl, searchUrl = downsizedPrev.gifUrl, width = downsizeImg.width.toFloat(), height = downsizeImg.height.toFloat(), bounds = CGRect(x = 0f, y = 0f, w = downsizeImg.width.toFloat(), h = downsizeImg.height.toFloat())))
                }
            }
            }
        }}
        giphyResult(results)
    }

    override fun searchGifsWithId(id:String, giphyResult: (GiphyResult?) -> Unit) {
        client.a(id, object : a_2<d_2>{
            override fun onComplete(result: d_2?, e: Throwable?) {
                // The error argument is ignored. Only a null result reports null.
                if (result == null) {
                    giphyResult(null)
                    return
                }
                val f = result?.data
                val downsizedPrev = f?.images?.downsizedStill
                val downsizedImg = f?.images?.downsized
                // Missing fields give null strings and a width, height and bounds of 0.
                giphyResult(GiphyResult(id = downsizedPrev?.mediaId, gifUrl = downsizedImg?.gifUrl, searchUrl = downsizedPrev?.gifUrl, width = downsizedImg?.width?.toFloat() ?: 0f, height = downsizedImg?.height?.toFloat() ?: 0f, bounds = CGRect(x = 0f, y = 0f, w = downsizedImg?.width?.toFloat() ?: 0f, h = downsizedImg?.height?.toFloat() ?: 0f)))
            }
        })
    }

    override fun searchGifsWithText(text:String, limit: Int, giphyResult: (List<GiphyResult>) -> Unit) {
        // Empty text calls client.d without a query string. Any other text goes to client.c.
        if (text.isEmpty()) {
            client.d(b_2.gif, null, limit, null, object : a_2<d.c.a.a.a.b.c_2> {
                override fun onComplete(result: d.c.a.a.a.b.c_2?, e: Throwable?) {
                    onCompleted(result, giphyResult)
                }
            })
        } else {
            client.c(text, b_2.gif, null, limit, null, null, object : a_2<d.c.a.a.a.b.c_2>{
                override fun onComplete(result: d.c.a.a.a.b.c_2?, e: Throwable?) {
                    onCompleted(result, giphyResult)
                }
            })
        }
    }
}

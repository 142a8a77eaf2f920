/*
 * Declares presenter calls for GIF search by text or id, plus cancelling pending requests, either
 * all of them or one by id.
 */
package com.zalrebex.project.core.gifs

interface IMediaSearchPresenter {
    fun getSearchedResponceWithThumbs(text:String, limit: Int, giphyResult: (List<GiphyResult>) -> Unit)
    fun getSearchedResponceDataWithId(id:String, giphyResult: (GiphyResult?) -> Unit)
    fun getSearchGifsWithText(search: String, limit: Int, giphyResult: (List<GiphyResult>) -> Unit)
    fun cancelRequest()
    fun cancelSearchWithId(id:String)
}

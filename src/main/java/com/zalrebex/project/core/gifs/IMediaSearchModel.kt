/*
 * Declares callback-based GIF lookup: one result by id, or a list by text.
 */
package com.zalrebex.project.core.gifs

interface IMediaSearchModel {
    fun searchGifsWithId(id: String, giphyResult: (GiphyResult?) -> Unit)
    fun searchGifsWithText(text: String, limit: Int, giphyResult: (List<GiphyResult>) -> Unit)
}

/*
 * Passes media searches through to an IMediaSearchModel and hands each model result unchanged to
 * the caller's completion callback. When model is null, no search runs and completion is never
 * called. Both text-search methods issue the same model call.
 */
package com.zalrebex.project.core.gifs

class MediaSearchPresenter : IMediaSearchPresenter {

    var model: IMediaSearchModel? = MediaSearchModel()

    override fun cancelRequest() {
        TODO("not implemented")
    }

    override fun cancelSearchWithId(canceldImageId: String) {
        TODO("not implemented")
    }

    override fun getSearchGifsWithText(text: String, offset: Int, completion: (List<GiphyResult>) -> (Unit)) {
        model?.searchGifsWithText(text, offset) {
            completion(it)
        }
    }

    override fun getSearchedResponceWithThumbs(text: String, offset: Int, completion: (List<GiphyResult>) -> (Unit)) {
        model?.searchGifsWithText(text, offset) {
            completion(it)
        }
    }

    override fun getSearchedResponceDataWithId(id: String, completion: (GiphyResult?) -> (Unit)) {
        model?.searchGifsWithId(id) {
            completion(it)
        }
    }
}

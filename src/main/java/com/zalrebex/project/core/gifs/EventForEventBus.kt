package com.zalrebex.project.core.gifs

/** Posted on the EventBus when the saved gifs changed (removeOrUpdateGif) so lists reload them. */
class EventForEventBus(val removeOrUpdateGif: Boolean)

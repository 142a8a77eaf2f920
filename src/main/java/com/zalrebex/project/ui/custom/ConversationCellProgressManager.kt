/*
 * Keeps a lock-guarded map from progressViewId to progress model, shared by every caller. addModel
 * keeps the first model registered for an id and ignores later ones. setProgress finds a model by
 * id and sets its progress, and does nothing when no model is registered under that id.
 */
package com.zalrebex.project.ui.custom

object ConversationCellProgressManager {
    private var models = hashMapOf<String, IConversationCellProgressModel>()

    fun addModel(model: IConversationCellProgressModel) {
        synchronized(this) {
            if (models[model.progressViewId] == null) {
                models[model.progressViewId] = model
            }
        }
    }

    fun getModel(viewId: String): IConversationCellProgressModel? {
        synchronized(this) {
            return models[viewId]
        }
    }

    fun removeModel(viewId: String) {
        synchronized(this) {
            models.remove(viewId)
        }
    }

    fun setProgress(viewId: String, progress: Float) {
        val model = getModel(viewId)
        model?.progress = progress
    }

    fun cleareAll() {
        synchronized(this) {
            models.clear()
        }
    }
}

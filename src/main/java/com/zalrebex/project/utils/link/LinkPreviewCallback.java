package com.zalrebex.project.utils.link;

/**
 * A link preview is about to be fetched (onPre), and is done (onPos, null content on failure).
 */
public interface LinkPreviewCallback {
    void onPre();

    void onPos(SourceContent content, boolean isNull);
}

/*
 * Wraps the sticker list of one market answer; Jackson fills it through setStickers, and it stays
 * null if the key is missing.
 */
package com.zalrebex.project.core.model.http;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.util.List;

/** A page of the sticker market. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class StickersServiceResultItem {
    private List<StickerListItem> stickers;

    public List<StickerListItem> getStickers() {
        return stickers;
    }

    public void setStickers(List<StickerListItem> stickers) {
        this.stickers = stickers;
    }
}

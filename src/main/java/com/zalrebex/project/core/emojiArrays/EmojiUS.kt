/*
 * Holds a starting list of ten emojis, each a name paired with its characters.
 */
package com.zalrebex.project.core.emojiArrays

/** The emojis the emoji_us table starts with: the most used ones, by name. */
class EmojiUS {
    /**
     * Built anew for each EmojiUS and mutable, so changing one instance's list leaves the others
     * untouched.
     */
    val emojiUS: MutableList<EmojiUsModel> = mutableListOf(
        EmojiUsModel("face_with_tears_of_joy", "\uD83D\uDE02"),
        EmojiUsModel("red_heart", "\u2764\uFE0F"),
        EmojiUsModel("smiling_face_with_heart_eyes", "\uD83D\uDE0D"),
        EmojiUsModel("thumbs_up", "\uD83D\uDC4D"),
        EmojiUsModel("smiling_face_with_smiling_eyes", "\uD83D\uDE0A"),
        EmojiUsModel("face_blowing_a_kiss", "\uD83D\uDE18"),
        EmojiUsModel("loudly_crying_face", "\uD83D\uDE2D"),
        EmojiUsModel("winking_face", "\uD83D\uDE09"),
        EmojiUsModel("folded_hands", "\uD83D\uDE4F"),
        EmojiUsModel("grinning_face", "\uD83D\uDE00")
    )
}

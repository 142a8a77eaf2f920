package com.zalrebex.project.core.emojiArrays

/** An emoji: its name and its characters. */
class EmojiUsModel(val name: String, val code: String)

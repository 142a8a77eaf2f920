/*
 * Fixed tables read by the emoji keyboard: dataColored lists each page's emoji in display order,
 * and emojiColoredMap holds true for each emoji that may take a tone. Nothing in this file changes
 * them after they are built.
 */
package com.zalrebex.project.emojies

/**
 * The emoji of the emoji keyboard, one array per page (after the recent page), and the emoji that
 * take a skin tone.
 */
object EmojiData {
    /**
     * Eight pages, which differ in length.
     */
    @JvmField
    val dataColored: Array<Array<String>> = arrayOf(
        arrayOf("😀", "😃", "😄", "😁", "😆", "😅", "😂", "🙂", "😉", "😊", "😍", "😘", "😜", "😎", "😢", "😡", "👍", "👎", "👏", "🙏", "👋", "✌", "💪", "🤝"),
        arrayOf("🐶", "🐱", "🐭", "🐰", "🦊", "🐻", "🐼", "🐨", "🐯", "🦁", "🐮", "🐷", "🐸", "🐵", "🐔", "🐧", "🌲", "🌵", "🌸", "🌻", "🌙", "⭐", "☀", "🌈"),
        arrayOf("🍏", "🍎", "🍐", "🍊", "🍋", "🍌", "🍉", "🍇", "🍓", "🍒", "🍑", "🍍", "🥕", "🌽", "🍞", "🧀", "🍕", "🍔", "🍟", "🍰", "🍫", "☕", "🍵", "🍺"),
        arrayOf("⚽", "🏀", "🏈", "⚾", "🎾", "🏐", "🏓", "🎱", "⛳", "🎣", "🎿", "🏆", "🎮", "🎲", "🎯", "🎸", "🎹", "🎤", "🎧", "🎨"),
        arrayOf("🚗", "🚕", "🚌", "🚑", "🚒", "🚲", "🛵", "🚂", "✈", "🚀", "🚁", "⛵", "🚢", "🏠", "🏢", "🏥", "🏫", "⛪", "🗽", "🗼"),
        arrayOf("⌚", "📱", "💻", "⌨", "🖨", "📷", "📺", "📻", "⏰", "💡", "🔦", "📚", "✏", "📎", "✂", "🔑", "🔒", "🎁", "✉", "📦"),
        arrayOf("❤", "💔", "💯", "✅", "❌", "❓", "❗", "⚠", "🔴", "🔵", "⬆", "⬇", "➡", "⬅", "🔁", "➕", "➖", "✖", "➗", "♻"),
        arrayOf("🏳", "🏴", "🏁", "🚩", "🇺🇸", "🇬🇧", "🇫🇷", "🇩🇪", "🇮🇹", "🇪🇸", "🇷🇺", "🇦🇲", "🇯🇵", "🇨🇳", "🇧🇷", "🇮🇳")
    )

    /**
     * Every value is true; an emoji absent from the map gets null on lookup rather than false.
     */
    @JvmField
    val emojiColoredMap: HashMap<String, Boolean> = hashMapOf(
        "👍" to true, "👎" to true, "👏" to true, "🙏" to true, "👋" to true, "✌" to true, "💪" to true, "🤝" to true
    )
}

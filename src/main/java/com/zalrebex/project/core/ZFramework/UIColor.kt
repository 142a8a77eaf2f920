/*
 * Models a color as float components, an ARGB hex string and a packed Int, and extends Number so
 * that every numeric conversion reads the packed Int. The component constructors normalise
 * channels to 0..1, build the string and parse it with Color.parseColor to get the packed value.
 */
package com.zalrebex.project.core.ZFramework

import android.graphics.Color

class UIColor : Number {
    companion object {
        val white: UIColor
            get() = UIColor(1f, 1f, 1f, 1f)

        val black: UIColor
            get() = UIColor(0f, 0f, 0f, 1f)

        /**
         * Clear is white with zero alpha.
         */
        val clear: UIColor
            get() = UIColor(1f, 1f, 1f, 0f)
    }

    var red: Float = 0.0f
    var green: Float = 0.0f
    var blue: Float = 0.0f
    var alpha: Float = 0.0f
    var hex: String = ""
    /**
     * The packed ARGB color; it is zero until a constructor sets it, and it is the source of every
     * Number conversion.
     */
    var value: Int = 0

    constructor() {}

    private fun pad(hexDigits: String): String {
        // Keeps each channel at two digits so the string has the #AARRGGBB length that parseColor
        // accepts; channels must stay within 0..255.
        return if (hexDigits.length == 1) "0$hexDigits" else hexDigits
    }

    private fun getIntValue(value: Float): Int {
        // Truncates, so 0.5 becomes 127.5 and then 127.
        return (value * 255).toInt()
    }

    private fun toHex(r: Float, g: Float, b: Float, a: Float): Int {
        return toHex(getIntValue(r), getIntValue(g), getIntValue(b), getIntValue(a))
    }

    private fun toHex(r: Int, g: Int, b: Int, a: Int): Int {
        red = r / 255F
        green = g / 255F
        blue = b / 255F
        alpha = a / 255F
        var alphaHex: String =  Integer.toHexString(a)
        alphaHex = pad(alphaHex)
        var redHex: String =  Integer.toHexString(r)
        redHex = pad(redHex)
        var greenHex: String =  Integer.toHexString(g)
        greenHex = pad(greenHex)
        var blueHex: String =  Integer.toHexString(b)
        blueHex = pad(blueHex)
        hex = "#$alphaHex$redHex$greenHex$blueHex"
        return Color.parseColor(hex)
    }

    constructor(value: Int) : this() {
        this.value = value
        // Unlike the other constructors, this one leaves channels in the 0..255 range: packed
        // 0xFF336699 gives red 51, alpha 255 and hex #ff336699.
        red = (value shr 16 and 0xFF).toFloat()
        green = (value shr 8 and 0xFF).toFloat()
        blue = (value and 0xFF).toFloat()
        alpha = (value shr 24 and 0xFF).toFloat()
        hex = "#" + pad(Integer.toHexString(alpha.toInt())) + pad(Integer.toHexString(red.toInt())) +
            pad(Integer.toHexString(green.toInt())) + pad(Integer.toHexString(blue.toInt()))
    }

    constructor(r: Float, g: Float, b: Float, a: Float) : this() {
        value = toHex(r, g, b, a)
    }

    constructor(r: Int, g: Int, b: Int, a: Int) : this() {
        value = toHex(r , g , b  , a)
    }

    /**
     * Returns the same ARGB string as toString.
     */
    fun toHex() : String{
        return toString()
    }

    override fun toByte(): Byte {
        // Keeps the low eight bits, which hold the blue channel.
        return this.value.toByte()
    }

    override fun toChar(): Char {
        return this.value.toChar()
    }

    override fun toDouble(): Double {
        return this.value.toDouble()
    }

    override fun toFloat(): Float {
        return this.value.toFloat()
    }

    override fun toInt(): Int {
        return this.value
    }

    override fun toLong(): Long {
        return this.value.toLong()
    }

    override fun toShort(): Short {
        return this.value.toShort()
    }

    override fun toString(): String {
        return hex
    }
}

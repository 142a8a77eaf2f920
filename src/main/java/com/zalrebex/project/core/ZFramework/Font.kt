package com.zalrebex.project.core.ZFramework

/** A font: its face (one of the FontManager ids) and its size. */
class Font(var type: Int, var size: Float)

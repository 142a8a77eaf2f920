/*
 * Pairs an optional sticker bucket with a visibility flag, hidden by default.
 */
package com.zalrebex.project.bottomPanel

import com.zalrebex.project.core.model.sticker.Bucket

class VisibleBucket(var bucket: Bucket? = null, var isVisible: Boolean = false)

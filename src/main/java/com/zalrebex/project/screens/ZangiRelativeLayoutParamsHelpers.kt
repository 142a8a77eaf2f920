/*
 * Extension helpers let layout code ask for start/end (direction-relative) placement and fall back
 * to left/right equivalents when the running API level is below the one each helper checks (17 for
 * most, 19 for the attachment check). Each helper reads Build.VERSION.SDK_INT on every call and
 * forwards to a single framework call. None of them hold state, so their order matters only as far
 * as RelativeLayout rule handling itself does. Below API 17, start always maps to left and end to
 * right, so layouts there come out left-to-right whatever the locale.
 */
package com.zalrebex.project.screens

import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.core.view.ViewCompat

import com.zalrebex.project.core.managers.OrientationManager

/**
 * On API 19 and later this reads the framework's isAttachedToWindow; below that it delegates the
 * same question to ViewCompat.
 */
val View.sIsAttachedToWindow: Boolean
    get() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return isAttachedToWindow
        } else {
            return ViewCompat.isAttachedToWindow(this)
        }
    }

// Lays the view out at the given position, mirrored horizontally inside parentWidth for RTL layouts
fun View.safeLayout(parentWidth: Int, left: Int, top: Int) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        if (OrientationManager.isRtl()) {
            // Mirrors the left offset: with parentWidth 300, left 20 and measuredWidth 100 the
            // view spans 180 to 280, sitting 20px from the right edge; measure must already have
            // run because measuredWidth and measuredHeight give the size.
            this.layout(parentWidth - left - measuredWidth, top, parentWidth - left, top + measuredHeight)
        } else {
            this.layout(left, top, left + measuredWidth, top + measuredHeight)
        }
    } else {
        // Below API 17 no mirroring happens, even if OrientationManager reports RTL.
        this.layout(left, top, left + measuredWidth, top + measuredHeight)
    }
}

/**
 * Below API 17 the end margin is stored as rightMargin, so a value set there is not swapped for
 * RTL.
 */
var ViewGroup.MarginLayoutParams.safeMarginEnd: Int
    get() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return this.marginEnd
        } else {
            return this.rightMargin
        }
    }

    set(value) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            this.marginEnd = value
        } else {
            this.rightMargin = value
        }
    }

/**
 * Start counterpart of safeMarginEnd: falls back to leftMargin below API 17.
 */
var ViewGroup.MarginLayoutParams.safeMarginStart: Int
    get() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return this.marginStart
        } else {
            return this.leftMargin
        }
    }

    set(value) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            this.marginStart = value
        } else {
            this.leftMargin = value
        }
    }

/**
 * Aligns this view's end edge with the end edge of the sibling whose id is anchor; below API 17
 * this becomes right-edge alignment.
 */
fun RelativeLayout.LayoutParams.safeAlignEnd(anchor: Int) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        this.addRule(RelativeLayout.ALIGN_END, anchor)
    } else {
        this.addRule(RelativeLayout.ALIGN_RIGHT, anchor)
    }
}

/**
 * Pins the view to the parent's end edge, which is the right edge below API 17.
 */
fun RelativeLayout.LayoutParams.safeAlignParentEnd() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        this.addRule(RelativeLayout.ALIGN_PARENT_END)
    } else {
        this.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
    }

}

/**
 * Pins the view to the parent's start edge, which is the left edge below API 17.
 */
fun RelativeLayout.LayoutParams.safeAlignParentStart() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        this.addRule(RelativeLayout.ALIGN_PARENT_START)
    } else {
        this.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
    }

}

fun RelativeLayout.LayoutParams.safeAlignStart(anchor: Int) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        this.addRule(RelativeLayout.ALIGN_START, anchor)
    } else {
        this.addRule(RelativeLayout.ALIGN_LEFT, anchor)
    }
}

fun RelativeLayout.LayoutParams.safeEndOf(view: View) {
    // Only the id is captured, so the anchor view must already have its id set; assigning an id
    // afterwards does not update the rule.
    val id = view.id
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        // END_OF places this view just past the anchor's end edge; RIGHT_OF is the
        // left-to-right-only equivalent.
        this.addRule(RelativeLayout.END_OF, id)
    } else {
        this.addRule(RelativeLayout.RIGHT_OF, id)
    }

}

fun RelativeLayout.LayoutParams.safeSameEnd(view: View) {
    val id = view.id
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        this.addRule(RelativeLayout.ALIGN_END, id)
    } else {
        this.addRule(RelativeLayout.ALIGN_RIGHT, id)
    }
}

fun RelativeLayout.LayoutParams.safeSameStart(view: View) {
    val id = view.id
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        this.addRule(RelativeLayout.ALIGN_START, id)
    } else {
        this.addRule(RelativeLayout.ALIGN_LEFT, id)
    }
}

//start of
fun RelativeLayout.LayoutParams.safeStartOf(view: View) {
    // Places this view before the anchor's start edge, left of it below API 17; the id is read at
    // call time, as in safeEndOf.
    val id = view.id
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        this.addRule(RelativeLayout.START_OF, id)
    } else {
        this.addRule(RelativeLayout.LEFT_OF, id)
    }
}


/**
 * These Int overloads take the anchor's id directly rather than reading it from a view, and
 * otherwise behave like the View versions.
 */
fun RelativeLayout.LayoutParams.safeStartOf(view: Int) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        this.addRule(RelativeLayout.START_OF, view)
    } else {
        this.addRule(RelativeLayout.LEFT_OF, view)
    }
}

fun RelativeLayout.LayoutParams.safeSameStart(view: Int) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        this.addRule(RelativeLayout.ALIGN_START, view)
    } else {
        this.addRule(RelativeLayout.ALIGN_LEFT, view)
    }
}

fun RelativeLayout.LayoutParams.safeSameEnd(view: Int) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        this.addRule(RelativeLayout.ALIGN_END, view)
    } else {
        this.addRule(RelativeLayout.ALIGN_RIGHT, view)
    }
}

fun RelativeLayout.LayoutParams.safeEndOf(view: Int) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        this.addRule(RelativeLayout.END_OF, view)
    } else {
        this.addRule(RelativeLayout.RIGHT_OF, view)
    }
}

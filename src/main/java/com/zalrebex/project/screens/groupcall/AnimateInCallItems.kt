/*
 * Picks entry animations for a grid of up to four call members by comparing the previous and
 * current member lists, then sets animType on members of the new list and sends matching insert,
 * remove or change notifications to the RecyclerView adapter. initData must run first: it stores
 * weak references to both lists, the view and a position, which both animation methods then read
 * under one lock. If a list or the view has been collected, the notifications that depend on it
 * are skipped, and calling either method before initData throws
 * UninitializedPropertyAccessException because the list fields are lateinit.
 */
package com.zalrebex.project.screens.groupcall

import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.core.model.sms.ChatMember
import java.lang.ref.WeakReference

object AnimateInCallItems {

    /**
     * Lock shared by both animation methods so that two passes cannot interleave their flag
     * changes and adapter notifications.
     */
    private val syncObj = Any()
    /**
     * Weak references, so this singleton does not keep a caller's lists or view alive after they
     * are dropped.
     */
    private lateinit var oldList: WeakReference<List<ChatMember>>
    private lateinit var newList: WeakReference<List<ChatMember>>
    private var recyclerView: WeakReference<RecyclerView>? = null
    /**
     * Index of the member that left, read only by leaveAndDeclineAnimations.
     */
    private var position: Int = 0

    /**
     * Overwrites any earlier state. A null view still gives a reference, but its get() returns
     * null, so every adapter call is then skipped.
     */
    fun initData(oldList: List<ChatMember>, newList: List<ChatMember>, view: RecyclerView?, position: Int) {
        this.oldList = WeakReference(oldList)
        this.newList = WeakReference(newList)
        this.recyclerView = WeakReference(view)
        this.position = position
    }

    fun changeMembersAnimation() {
        synchronized(syncObj) {
            if (oldList.get() != null && newList.get() != null) {
                val newListSize = newList.get()?.size!!
                val oldListSize = oldList.get()?.size!!
                // Growth branch. An empty old list, such as the first fill, is excluded here and
                // ends in the full refresh below.
                if (newListSize > oldListSize && oldListSize != 0) {
                    // Animate the members that were not present in the old list, depending on their slot
                    for (i in 0 until newListSize) {
                        val member = newList.get()!![i]
                        var isNewItem = true
                        // Matches members by memberJid only, so a member counts as new only if no
                        // old entry has the same memberJid.
                        for (o in 0 until oldListSize) {
                            if (oldList.get()!![o].memberJid == member.memberJid) {
                                isNewItem = false
                                break
                            }
                        }
                        if (isNewItem) {
                            // Chooses by final slot count. Sizes above four, index 1 of three, and
                            // index 1 of four only get their flag left unchanged and send no
                            // notification. Example: old [A], new [A,B] gives size 2, so B at
                            // index 1 slides in from the bottom, is inserted at 1, and the item at
                            // 0 is rebound.
                            when (newList.get()!!.size) {
                                2 -> {
                                    newList.get()!![1].animType = ChatMember.AnimationType.BOTTOM_ANIMATION
                                    recyclerView?.get()?.adapter?.notifyItemInserted(1)
                                    recyclerView?.get()?.adapter?.notifyItemChanged(0)
                                }
                                3 -> {
                                    when (i) {
                                        0 -> {
                                            newList.get()!![0].animType = ChatMember.AnimationType.RIGHT_ANIMATION
                                            recyclerView?.get()?.adapter?.notifyItemInserted(0)
                                            recyclerView?.get()?.adapter?.notifyItemChanged(1)
                                        }
                                        2 -> {
                                            newList.get()!![2].animType = ChatMember.AnimationType.LEFT_ANIMATION
                                            // Unlike the other cases this sends no insert, only a
                                            // change over every slot, 0 through size-1.
                                            recyclerView?.get()?.adapter?.notifyItemRangeChanged(0, newList.get()!!.size)
                                        }
                                    }
                                }
                                4 -> {
                                    when (i) {
                                        0 -> {
                                            newList.get()!![0].animType = ChatMember.AnimationType.TOP_ANIMATION
                                            recyclerView?.get()?.adapter?.notifyItemInserted(0)
                                            recyclerView?.get()?.adapter?.notifyItemChanged(1)
                                            recyclerView?.get()?.adapter?.notifyItemChanged(2)
                                            recyclerView?.get()?.adapter?.notifyItemChanged(3)
                                        }
                                        2 -> {
                                            newList.get()!![2].animType = ChatMember.AnimationType.RIGHT_ANIMATION
                                            recyclerView?.get()?.adapter?.notifyItemInserted(2)
                                            recyclerView?.get()?.adapter?.notifyItemChanged(3)
                                        }
                                        3 -> {
                                            newList.get()!![3].animType = ChatMember.AnimationType.LEFT_ANIMATION
                                            recyclerView?.get()?.adapter?.notifyItemInserted(3)
                                            recyclerView?.get()?.adapter?.notifyItemChanged(2)
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else if (newListSize== oldListSize){
                    // Collects the indices of new members that have no memberJid match in the old
                    // list.
                    val list = ArrayList<Int>()
                    var count = 0
                    // count tracks matched members. An index is recorded when the inner loop
                    // reaches the last old entry without a break. Example: old [A,B,C], new
                    // [A,D,C] gives count 2 and list [1], so D gets RIGHT_ANIMATION and item 1 is
                    // rebound.
                    for (i in 0 until newList.get()!!.size) {
                        val member = newList.get()!![i]
                        for (o in 0 until oldList.get()!!.size) {
                            if (oldList.get()!![o].memberJid == member.memberJid) {
                                count++
                                break
                            }
                            if (o == oldList.get()!!.size - 1) {
                                list.add(i)
                            }
                        }
                    }
                    // Same members, possibly reordered: nothing is animated. Two empty lists also
                    // end here, since 0 equals 0.
                    if (count == newList.get()!!.size) return
                    if (list.isNotEmpty()) {
                        for (i in list) {
                            newList.get()?.get(i)?.animType = ChatMember.AnimationType.RIGHT_ANIMATION
                            recyclerView?.get()?.adapter?.notifyItemChanged(i)
                        }
                    }

                } else {
                    // Shrinking lists, or growth from an empty old list, fall back to a full
                    // refresh with no per-item animation.
                    recyclerView?.get()?.adapter?.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Chooses by the old list size, meaning the member count before someone left, and by the
     * stored position of the member who left. A collected old list or a size outside 1 to 4
     * matches no branch and does nothing.
     */
    fun leaveAndDeclineAnimations() {
        synchronized(syncObj) {
            when (oldList.get()?.size) {
                1 -> return
                2 -> {
                    // From two members to one, the remaining member at index 0 slides from the
                    // top.
                    newList.get()?.get(0)?.animType = ChatMember.AnimationType.TOP_ANIMATION
                    recyclerView?.get()?.adapter?.notifyItemChanged(0)
                }
                3 -> {
                    // Only positions 0 and 2 are animated. A member leaving the middle slot gets
                    // no animation here.
                    when (position) {
                        0 -> {
                            // The removal is sent before the change, so index 0 refers to the list
                            // after removal.
                            recyclerView?.get()?.adapter?.notifyItemRemoved(position)
                            newList.get()?.get(0)?.animType = ChatMember.AnimationType.LEFT_ANIMATION
                            recyclerView?.get()?.adapter?.notifyItemChanged(0)
                        }
                        2 -> {
                            newList.get()!![0].animType = ChatMember.AnimationType.LEFT_ANIMATION
                            newList.get()!![1].animType = ChatMember.AnimationType.RIGHT_ANIMATION
                            recyclerView?.get()?.adapter?.notifyItemRemoved(position)
                            recyclerView?.get()?.adapter?.notifyItemChanged(0)
                            recyclerView?.get()?.adapter?.notifyItemChanged(1)
                        }
                        else -> return
                    }
                }

                4 -> {
                    when (position) {
                        0 -> {
                            // From four to three, when the first member leaves. The new item at 0
                            // slides from the bottom, and the direction of the new item at 2
                            // depends on which old slot it came from. Example: old [A,B,C,D] and
                            // new [B,C,D] gives new[2]=D, which matches old[3], so D gets
                            // LEFT_ANIMATION.
                            newList.get()?.get(position)?.animType = ChatMember.AnimationType.BOTTOM_ANIMATION
                            if (newList.get()?.get(position + 2)?.memberJid
                                == oldList.get()?.get(position + 2)?.memberJid) {
                                newList.get()?.get(position + 2)?.animType = ChatMember.AnimationType.RIGHT_ANIMATION
                            } else if (newList.get()?.get(position + 2)?.memberJid
                                == oldList.get()?.get(position + 3)?.memberJid) {
                                newList.get()?.get(position + 2)?.animType = ChatMember.AnimationType.LEFT_ANIMATION
                            }
                            recyclerView?.get()?.adapter?.notifyItemChanged(position)
                            recyclerView?.get()?.adapter?.notifyItemChanged(position + 2)
                        }
                        2 -> {
                            val layoutManager = recyclerView?.get()?.layoutManager
                            recyclerView?.get()?.adapter?.notifyItemRemoved(position)
                            // The slot that takes the removed position is animated only when the
                            // layout manager currently has a view there.
                            if (layoutManager?.findViewByPosition(position) != null) {
                                newList.get()?.get(position)?.animType = ChatMember.AnimationType.LEFT_ANIMATION
                                recyclerView?.get()?.adapter?.notifyItemChanged(position)
                            }

                        }
                        3 -> {
                            val layoutManager = recyclerView?.get()?.layoutManager
                            recyclerView?.get()?.adapter?.notifyItemRemoved(position)
                            // The previous slot is animated only when it currently has a view.
                            if (layoutManager?.findViewByPosition(position - 1) != null) {
                                newList.get()?.get(position - 1)?.animType = ChatMember.AnimationType.RIGHT_ANIMATION
                                recyclerView?.get()?.adapter?.notifyItemChanged(position - 1)
                            }
                        }
                        else -> return
                    }
                }
            }
        }
    }
}

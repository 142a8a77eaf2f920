package com.zalrebex.project.screens.sms.groupchat

/** Told which row of the group settings list was tapped. */
interface RoomSettingsAdapterDelegate {
    fun onItemClick(item: RoomSettingsInfoItem)
}

/** Told that a group settings row view was tapped. */
interface RoomSettingsAdapterItemDelegate {
    fun onItemClicked(item: RoomSettingsAdapterItem)
}

/** Told which member row was tapped, and when the "all members are admins" switch changes. */
interface RoomMembersAdapterDelegate {
    fun onItemClick(position: Int, item: RoomMembersItemInfo)
    fun onSwitchChanged(isChecked: Boolean)
}

/** Told that a member row view (or its checkbox) was tapped. */
interface RoomMembersAdapterItemDelegate {
    fun onItemClicked(position: Int, item: RoomMembersAdapterItem)
}

/** Told that the switch of the members list header changed. */
interface RoomMembersAdapterAdminItemDelegate {
    fun onChanged(isChecked: Boolean)
}

/** Told whether the members screen should offer its menu items. */
interface RoomMembersModelDelegate {
    fun changeMenuItemsVisability(show: Boolean)
}

/** Told which member was picked as the new owner. */
interface SelectOwnerAdapterDelegate {
    fun onItemClick(position: Int, item: SelectOwnerInfoItem?)
}

/** Told that a row of the new-owner list was tapped. */
interface SelectOwnerAdapterItemDelegate {
    fun onItemClicked(position: Int, item: SelectOwnerAdapterItem)
}

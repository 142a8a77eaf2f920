/*
 * A mutable row model: label, description, navigation flag, group command, loading and enabled
 * state.
 */
package com.zalrebex.project.screens.sms.groupchat

import com.zalrebex.project.core.managers.GroupCommand

class RoomSettingsInfoItem(var text: String, var description: String, var isNavigation: Boolean, var command: GroupCommand, var isLoading: Boolean = false, var isEnabled: Boolean = true)

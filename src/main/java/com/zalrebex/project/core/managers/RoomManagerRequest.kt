/*
 * Pending group request with its id, command, sent JSON, target number, delete-history flag and
 * creation time in epoch seconds.
 */
package com.zalrebex.project.core.managers

data class RoomManagerRequest( var id:Long = 0,
                               var type: GroupCommand = GroupCommand.changeRoleAll,
                               var json: String,
                               var number:String? = null,
                               var isDleteHistory:Boolean = false)
{
    var createTime: Long = System.currentTimeMillis() / 1000
}

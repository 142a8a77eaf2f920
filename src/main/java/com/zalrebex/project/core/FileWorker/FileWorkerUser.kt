/*
 * isNormalUser is true when either email or number is non-empty.
 */
package com.zalrebex.project.core.FileWorker

class FileWorkerUser {
    lateinit var id:String
    var email:String? = null
    var number:String? = null
    lateinit var bucket:String
    lateinit var remotePath:String

    val isNormalUser:Boolean get() {
        return (!(email == null || email == "") || !(number == null || number == ""))
    }
}

/*
 * Lets the controller identify a worker, read its limits and start it.
 */
package com.zalrebex.project.core.FileWorker

interface IFileWorkerTransaction {
    val maxTransactionsCount: Int
    val id:String
    fun startTransaction()
    fun allreadyInTransactionsCount():Int
    val transactionsCount:Int
}

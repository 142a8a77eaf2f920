/*
 * Pairs a worker with its transaction total and current slot share.
 */
package com.zalrebex.project.core.FileWorker

class FileWorkerTransactionModel {
    lateinit var worker : IFileWorkerTransaction
    var usedTransactionsCount = 0
    var allTransactionsCount = 0
}

/*
 * Plain holder for a user's number, email, id, country details and new-user flag.
 */
package com.zalrebex.project.screens.register

class RegistrationObjact(
    var userNumber: String?,
    var userEmail: String?,
    var userID: String?,
    var countryCode: String?,
    var countryIso: String?,
    var isNewUser: Boolean?,
    var countryName: String?
)

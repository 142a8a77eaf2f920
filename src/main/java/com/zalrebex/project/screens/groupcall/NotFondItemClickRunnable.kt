/*
 * Checks through a synchronous HTTP call whether typed text belongs to a registered user, then
 * acts on the reply. A match becomes a contact added to the conference call model, and the
 * matching profile is synced to storage. Other outcomes show a toast: blocked number, not
 * registered, invalid entry, or connection error. All view and toast work goes through the main
 * handler. Storage and profile service calls run on the calling thread.
 */
package com.zalrebex.project.screens.groupcall

import android.view.View
import android.widget.Toast
import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.model.contact.Profile
import com.zalrebex.project.core.model.http.ProfileInfo
import com.zalrebex.project.core.model.http.ResultBody
import com.zalrebex.project.core.services.impl.ZangiHTTPServices
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl
import com.zalrebex.project.screens.BaseScreen
import kotlin.jvm.internal.Ref

/**
 * numberRef holds the raw entered text. A non-null validatedNumberOrEmail marks that text as a
 * phone number and carries its validated form.
 */
internal class NotFondItemClickRunnable(
    private val model: ConferenceCallViewModel,
    private val validatedNumberOrEmail: String?,
    private val numberRef: Ref.ObjectRef<String?>
) : Runnable {
    override fun run() {
        val userNumberList: ArrayList<String?> = ArrayList()
        val userEmailList: ArrayList<String?> = ArrayList()
        var type: String? = null
        // Without a validated number the entered text is looked up as an e-mail
        var isLogin = false
        // The validated value goes into the number list and becomes the block-list key. Otherwise
        // the raw entry is sent as an e-mail and used as the key.
        if (validatedNumberOrEmail != null) {
            userNumberList.add(validatedNumberOrEmail)
            type = validatedNumberOrEmail
        } else {
            userEmailList.add(numberRef.element)
            type = numberRef.element
            isLogin = true
        }
        // Only one of the two lists is non-empty. The result is checked for null and isOk before
        // its body is read.
        val result = ZangiHTTPServices.getInstance().checkUserIsZangi(userEmailList, userNumberList, false)
        // The progress layout is hidden as soon as the request returns, whatever the outcome.
        MainApplication.mainHandler.post { model.delegate?.get()?.view?.contactScreen?.progressLayout?.visibility = View.GONE }
        if ((result != null) && (result.isOk)) {
            // A body equal to "INVALID" leads to the invalid-entry toast. So does a non-empty list
            // whose first entry lacks profile info. An empty list passes here and is treated below
            // as not registered.
            if (((result.body as Any?) != "INVALID") && ((result.body as List<ResultBody>).isEmpty() || ((result.body as List<ResultBody>)[0] as? ResultBody)?.getProfileInfo() != null)) {
                val list = result.body as List<ResultBody>
                if (list.size > 0) {
                    // A hit in the block list stops processing after a toast, so no contact is
                    // created.
                    val blocked = Engine.getInstance().zangiBlockContactService.getZangiBlockNumber(type)
                    if (blocked != null) {
                        MainApplication.mainHandler.post(Runnable {
                            Toast.makeText(model.context?.get(),
                                MainApplication.getMainContext().getString(R.string.could_not_add_blocked_num),
                                Toast.LENGTH_SHORT).show()
                        })
                        return
                    }

                    val contactNumber: ContactNumber = ContactNumber()
                    // For an e-mail lookup, the number and full number come from the reply's
                    // username, and the typed text is kept as the e-mail.
                    if (isLogin) {
                        contactNumber.number = (result.body as List<ResultBody>)[0].username
                        contactNumber.email = numberRef.element
                        contactNumber.fullNumber = (result.body as List<ResultBody>)[0].username
                    } else {
                        contactNumber.number = numberRef.element
                        contactNumber.fullNumber = validatedNumberOrEmail
                    }
                    contactNumber.isZangi = 1
                    if (((result.body as List<ResultBody>)[0] as? ResultBody)?.getProfileInfo() != null) {
                        val profile: ProfileInfo = (result.body as List<ResultBody>)[0].getProfileInfo()
                        val userProfile: Profile = Profile()
                        userProfile.firstName = profile.getFirstName()
                        userProfile.lastName = profile.getLastName()
                        userProfile.img = profile.getImageHash()
                        // The stored profile is keyed by full number. A missing profile is saved
                        // with state 2 and its avatar downloaded.
                        val profileCheck: Profile? = BaseScreen.getStorageService().getUserProfile(contactNumber.fullNumber)
                        if (profileCheck == null) {
                            userProfile.state = 2
                            ZangiEngine.getInstance().zangiProfileService.saveUserProfileValues(userProfile, contactNumber.fullNumber)
                            ZangiProfileServiceImpl.getInstance().downloadProfilesBucketFromAmazon(userProfile, contactNumber.fullNumber, "avatar")
                        } else {
                            // For an existing profile, only a first or last name change rewrites
                            // it with state 2.
                            if (((userProfile.firstName != profileCheck.firstName) || (userProfile.lastName != profileCheck.lastName))) {
                                userProfile.state = 2
                                BaseScreen.getStorageService().updateProfile(userProfile, contactNumber.fullNumber)
                            }
                            // A null stored image becomes an empty string. A non-null new hash
                            // then compares as different and triggers the avatar download.
                            if (profileCheck.img == null) {
                                profileCheck.img = ""
                            }
                            if (((userProfile.img != null) && (userProfile.img != profileCheck.img))) {
                                ZangiProfileServiceImpl.getInstance().downloadProfilesBucketFromAmazon(userProfile, contactNumber.fullNumber, "avatar")
                            }
                        }
                        contactNumber.profile = userProfile
                    }

                    // On the main thread this creates the contact wrapper and clears the search
                    // box without submitting. It then reruns the contact search with a single
                    // space.
                    MainApplication.mainHandler.post(Runnable {
                        model.createNodFoundedContactWrapper(contactNumber, numberRef.element)
                        model.delegate?.get()?.view?.contactScreen?.searchView?.setQuery("", false)
                        model.searchViewTextChangeInContactScreen(" ")
                    })

                    return
                } else {
                    // An empty reply list means the entry is not a registered user.
                    MainApplication.mainHandler.post(Runnable {
                        Toast.makeText(model.context?.get(), MainApplication.getMainContext().getString(R.string.titel_not_zangi_number), Toast.LENGTH_SHORT).show()
                    })
                    return
                }
            } else {
                MainApplication.mainHandler.post(Runnable {
                    // The text shown depends on which list was sent: e-mail entries get the
                    // invalid e-mail message.
                    if (userEmailList.size != 0) {
                        Toast.makeText(model.context?.get(), MainApplication.getMainContext().getString(R.string.invalid_email), Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(model.context?.get(), MainApplication.getMainContext().getString(R.string.invalid_number), Toast.LENGTH_SHORT).show()
                    }
                })
            }
        } else {
            // A null or failed result shows the system connection error.
            MainApplication.mainHandler.post(Runnable {
                Toast.makeText(model.context?.get(), MainApplication.getMainContext().getString(R.string.not_connected_system_error), Toast.LENGTH_SHORT).show()
            })
        }
    }
}

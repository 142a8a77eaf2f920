package com.zalrebex.project.screens.register

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zalrebex.project.screens.BaseScreen

/**
 * First page of the e-mail sign-in flow: sign in with an e-mail address, with Google, or go back
 * to restore a previous account by phone number.
 */
class SignInScreen : BaseScreen(), SignInScreenViewDelegate {
    private var loginPagesListener: LoginPagesListener? = null

    init {
        screenId = TAG
    }

    fun setLoginPagesListener(loginPagesListener: LoginPagesListener?) {
        this.loginPagesListener = loginPagesListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return SignInScreenView(requireContext(), this)
    }

    override fun emailButtonClick() {
        loginPagesListener?.showScreen(LoginActivity.ScreenEnum.Email)
    }

    /** Google accounts go through the same e-mail screen, with the Google address. */
    override fun googleButtonClick() {
        loginPagesListener?.showScreen(LoginActivity.ScreenEnum.Email)
    }

    override fun previousInfoTextClick() {
        loginPagesListener?.showScreen(LoginActivity.ScreenEnum.Phone)
    }

    companion object {
        const val TAG = "SignInScreen"
    }
}

/*
 * Declares one void operation taking a MessageLink, its int position and a FetchURICallback; TAG
 * holds this interface's canonical name.
 */
package com.zalrebex.project.core.model.sms.links.interfaces;

import com.zalrebex.project.core.model.sms.links.MessageLink;

public interface ILinkInfoFetcher {
    public static final String TAG = ILinkInfoFetcher.class.getCanonicalName();

    void FetchWebsiteDataFunction(final MessageLink messageLink, final int position, final FetchURICallback fetchUriCallback);

}

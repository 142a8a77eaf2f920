package com.zalrebex.project.core.interfaces;

import com.zalrebex.project.core.model.http.ServiceResult;

/** Told before an HTTP registration request starts and when its result arrives. */
public interface IRegistrationRequestsCallBack {
    Object onPreExecute();

    Object onPostExecute(ServiceResult<?> result);
}

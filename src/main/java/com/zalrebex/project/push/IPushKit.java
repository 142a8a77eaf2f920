package com.zalrebex.project.push;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * A push service (Google or Huawei): its token and id, topics and auto-init. Every answer comes
 * back through its callback.
 */
public interface IPushKit {
    PushDistributeType getPushType();

    void getToken(Function1<String, Unit> getTokenResult);

    void getId(Function1<String, Unit> getIdResult);

    void deleteToken(Function1<Boolean, Unit> getDeleteTokenResult);

    void deleteAAID(Function1<Boolean, Unit> getDeleteAAIDResult);

    void getAAID(Function1<String, Unit> getAAIDResult);

    void setAutoInitEnabled(boolean enabled);

    void isAutoInitEnabled(Function1<Boolean, Unit> isAutoInitEnabledResult);

    void subscribe(String message, Function1<Boolean, Unit> getSubscribeResult);

    void unSubscribe(String message, Function1<Boolean, Unit> getUnSubscribeResult);

    void getCreationTime(Function1<Long, Unit> getCreationTimeResult);
}

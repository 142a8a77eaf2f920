/*
 * Mutes per conversation, looked up by a Conversation or by a string id, together with a check
 * timer. The timer can be started with or without a conversation and stopped with
 * stopMuteCheckTimer.
 */
package com.zalrebex.project.core.services;

import com.zalrebex.project.core.model.mute.Mute.MuteType;
import com.zalrebex.project.core.model.mute.Mute;
import com.zalrebex.project.core.model.sms.Conversation;

/**
 * Per-conversation mutes and the timer that lifts them when they run out.
 */
public interface IZangiMuteService extends IBaseService {

    Mute getMute(Conversation _conv);

    MuteType getMutedType(Conversation _conv);

    /**
     * The boolean answer reports whether the mute took effect, the same as unMuteConversation.
     */
    boolean muteConversation(Conversation _conv, MuteType _type);

    void startMuteCheckTimer(Conversation conv);

    void stopMuteCheckTimer();

    boolean unMuteConversation(Conversation _conv);

    /**
     * These string-id lookups mirror getMute(Conversation) and getMutedType(Conversation).
     */
    Mute getMute(String muteStrId);

    MuteType getMutedType(String muteStrId);

    void startMuteCheckTimer();
}

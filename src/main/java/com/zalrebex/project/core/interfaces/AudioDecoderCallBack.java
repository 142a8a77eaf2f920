package com.zalrebex.project.core.interfaces;

import com.zalrebex.project.core.model.sms.ZangiMessage;

/** Gets the decoded samples of a voice message. */
public interface AudioDecoderCallBack {
    void updateDecocdedAudio(ZangiMessage message, byte[] data);
}

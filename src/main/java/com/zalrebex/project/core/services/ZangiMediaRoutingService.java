/*
 * Declares audio routing and tone controls: querying and switching headset, speakerphone and
 * Bluetooth output, tracking GSM call and ringing state, exposing three observables, and starting
 * or stopping ring, end-call, hold and busy sounds.
 */
package com.zalrebex.project.core.services;

import com.zalrebex.project.core.media.audio.ZangiBluetoothObservable;
import com.zalrebex.project.core.media.audio.ZangiHeadsetObservable;
import com.zalrebex.project.core.media.audio.ZangiMediaRoutingObservable;
import com.zalrebex.project.core.services.impl.ZangiMediaRoutingType;

public interface ZangiMediaRoutingService extends IBaseService {
    ZangiMediaRoutingType getCurrentRoutingType();
    boolean isAudioGoesByHeadset();
    void startRingTone();
    void stopRingTone();
    void setHeadsetOn();
    void setSpeakerPhoneOn();
    boolean isAudioGoesByBluetooth();
    void setInGSMCall(boolean isInCall);
    boolean isInGSMCall();
    void setBluetoothOn();
    /**
     * Returns a boxed Boolean, unlike the void setBluetoothOn, so the type allows null.
     */
    Boolean setBluetoothOnWithStart();
    boolean isAudioGoesBySpeakerPhone();
    ZangiBluetoothObservable getZangiBluetoothObservable();
    ZangiHeadsetObservable getZangiHeadsetObservable();
    ZangiMediaRoutingObservable getZangiMediaRoutingObservable();
    
    /**
     * One argument-free call for each call phase: outgoing, incoming and terminated.
     */
    void routOutgoing();
    void routIncoming();
    void routTerminated();
    
    boolean isInCall();
    boolean isRinging();
    void startEndCallSound();
    void stopEndCallSound();
    void startOnHoldSound();
    void stopOnHoldSound();
    void startBusyTone();
    void stopBusyTone();
    void startRingtoneSound();
    /**
     * Each init method takes an int id for the matching sound.
     */
    void initRingToneSound(int ringtinID);
    void initCallEndSound(int callEndId);
    void initOnHoldSound(int onHoldId);

}

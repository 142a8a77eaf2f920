/*
 * Carries a call's display data between Android components as a Parcelable: call id, dial and
 * contact numbers, email, call flags, duration, and call info kept as a raw JSON string. Parcel
 * reads are positional, so writeToParcel and readFromParcel must use the same field order: four
 * strings, four flag bytes, a long, then the email. The call info is stored unparsed and is only
 * decoded with Jackson when getCallInfo is called.
 */
package com.zalrebex.project.core.signal;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrebex.project.core.utils.Log;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

public class ZangiAVSessionUI implements Parcelable {
	
	protected static String TAG = ZangiAVSessionUI.class.getSimpleName();
	
	/**
	 * Raw JSON text for CallInfo. It travels through the parcel as a plain string and is parsed on
	 * demand in getCallInfo.
	 */
	private String mCallInfoString = null;
	
	private String mCallId    = null;
    private String mDialNumber = null;
    private String mContactNumber = null;
    private String mContactEmail = null;
    private boolean mIsVoip = false;
    private boolean mIsOutgoing = false;
    private boolean mAudioEventReceived = false;
    private Long mCallDuration;
    
    private Boolean mFromPush = false;
    	
    public ZangiAVSessionUI() {
		super();
    }

	/**
	 * Reads fields in exactly the order writeToParcel writes them. A new field must go at the same
	 * position in both methods, or every later field reads the wrong bytes.
	 */
	private void readFromParcel(Parcel in) {
    	mCallId = in.readString();
    	mDialNumber = in.readString();
    	mContactNumber = in.readString();
    	mCallInfoString = in.readString();
    	// Flags are written as bytes 1 or 0, and only 1 reads back as true.
    	mIsVoip = in.readByte() == 1;
    	mFromPush = in.readByte() == 1;
    	mIsOutgoing = in.readByte() == 1;
    	mAudioEventReceived = in.readByte() == 1;
    	
    	mCallDuration = in.readLong();
    	// The email was written last, after the duration, so it is read last.
    	mContactEmail = in.readString();
    }
    
    public Long getCallDuration() {
		return mCallDuration;
	}

    public String getCallId() {
		return mCallId;
	}

	/**
	 * Each call builds a new ObjectMapper and parses the stored string afresh. If parsing throws,
	 * for example on malformed JSON, the raw string and the exception are logged and null is
	 * returned, so callers must handle a null result.
	 */
	public CallInfo getCallInfo() {
		CallInfo callInfo = null;
		ObjectMapper objectMapper = new ObjectMapper();
		try {
			callInfo = objectMapper.readValue(mCallInfoString, new TypeReference<CallInfo>() {
			});
		} catch (Exception e) {
			Log.i(TAG, "CALL INFO FAIL!!!!!" + mCallInfoString);
			Log.e(TAG, e.getMessage(), e);
		}

		return callInfo;
	}

	public String getContactEmail() {
		return mContactEmail;
	}

	public String getContactNumber() {
		return mContactNumber;
	}

	public String getDialNumber() {
		return mDialNumber;
	}

	public boolean isAudioEventReceived() {
		return mAudioEventReceived;
	}

	public Boolean isFromPush() {
		return mFromPush;
	}

	public boolean isOutgoing() {
		return mIsOutgoing;
	}

	public boolean isVoipCall() {
		return mIsVoip;
	}

	public void setAudioEventReceived(boolean mAudioEventReceived) {
		this.mAudioEventReceived = mAudioEventReceived;
	}

	public void setCallDuration(Long callDuration) {
		this.mCallDuration = callDuration;
	}

	public void setCallId(String callId) {
		this.mCallId = callId;
	}

	public void setCallInfoString(String callInfoString) {
		this.mCallInfoString = callInfoString;
	}

	public void setContactEmail(String contactEmail) {
		this.mContactEmail = contactEmail;
	}

	public void setContactNumber(String contactNumber) {
		this.mContactNumber = contactNumber;
	}

	public void setDialNumber(String dialNumber) {
		this.mDialNumber = dialNumber;
	}

	public void setFromPush(Boolean fromPush) {
		this.mFromPush = fromPush;
	}

	public void setIsOutgoing(boolean isOutgoing) {
		this.mIsOutgoing = isOutgoing;
	}

	public void setIsVoip(boolean isVoip) {
		this.mIsVoip = isVoip;
	}

	/**
	 * Lets Android rebuild instances from a Parcel through the Parcel constructor and allocate
	 * typed arrays.
	 */
	public static final Creator<ZangiAVSessionUI> CREATOR = new Creator() {
        @Override
        public ZangiAVSessionUI createFromParcel(Parcel source) {
            return new ZangiAVSessionUI(source);
        }

        @Override
        public ZangiAVSessionUI[] newArray(int size) {
            return new ZangiAVSessionUI[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds only strings, bytes and a long, with no file
        // descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    	dest.writeString(mCallId);
    	dest.writeString(mDialNumber);
    	dest.writeString(mContactNumber);
    	dest.writeString(mCallInfoString);
    	dest.writeByte((byte) (mIsVoip ? 1 : 0));
    	dest.writeByte((byte) (mFromPush ? 1 : 0));
    	dest.writeByte((byte) (mIsOutgoing ? 1 : 0));
    	dest.writeByte((byte) (mAudioEventReceived ? 1 : 0));
    	dest.writeLong(mCallDuration);
    	dest.writeString(mContactEmail);
    }
    
    public ZangiAVSessionUI(Parcel in) {
    	readFromParcel(in);
    } 

}

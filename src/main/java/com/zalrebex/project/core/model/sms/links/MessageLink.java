/*
 * Holds the data of one message link: its message id, URI, conversation JID, preview title,
 * description, image file name and fetch status. It is built either from a message id and URI or
 * from a database row, and its fields are filled in as the preview is fetched.
 */
package com.zalrebex.project.core.model.sms.links;

import android.database.Cursor;

import com.zalrebex.project.core.model.sms.links.enums.MessageLinkStatus;

public class MessageLink {
	private long mId;
	private String mMsgId;
	private String mUri;
	/**
	 * New links start as NEED_TO_GET_INFO, the only status the fetcher acts on.
	 */
	private MessageLinkStatus mURIStatus = MessageLinkStatus.NEED_TO_GET_INFO;
	private String mTitle;
	private String mDescription;
	private String mImageName;
	private String conversationJid;



	// Constructors
	public MessageLink(String _msgId, String _uri) {
		this.setMsgId(_msgId);
		this.setUri(_uri);
	}

	public String getConversationJid() {
		return conversationJid;
	}

	public String getDescription() {
		return mDescription;
	}

	public long getId() {
		return mId;
	}

	public String getImageName() {
		return mImageName;
	}

	public String getMsgId() {
		return mMsgId;
	}

	public String getTitle() {
		return mTitle;
	}

	public MessageLinkStatus getURIStatus() {
		return mURIStatus;
	}

	public String getUri() {
		return mUri;
	}

	public void setConversationJid(String conversationJid) {
		this.conversationJid = conversationJid;
	}

	public void setDescription(String _description) {
		this.mDescription = _description;
	}

	public void setId(long _id) {
		this.mId = _id;
	}

	public void setImageName(String _imageName) {
		this.mImageName = _imageName;
	}

	public void setMsgId(String _msgId) {
		this.mMsgId = _msgId;
	}

	public void setTitle(String _title) {
		this.mTitle = _title;
	}

	public void setURIStatus(MessageLinkStatus _uriStatus) {
		this.mURIStatus = _uriStatus;
	}

	/**
	 * Maps a stored integer to the status whose getIndex matches; an unknown value leaves the
	 * current status unchanged, which for a new object is NEED_TO_GET_INFO.
	 */
	public void setURIStatusInt(int _uriStatus) {
		for(MessageLinkStatus type : MessageLinkStatus.values()){
			if(_uriStatus == type.getIndex()){
				this.mURIStatus = type;
				break;
			}
		}
	}

	public void setUri(String _uri) {
		this.mUri = _uri;
	}

	/**
	 * Reads one row by column name; the row id is not read, so getId returns 0 until setId is
	 * called.
	 */
	public MessageLink(Cursor cursor) {
		final int msgId = cursor.getColumnIndex("table_links_msg_id");
		final int conversationJidIndex = cursor.getColumnIndex("table_links_conv_jid");
		final int uri = cursor.getColumnIndex("table_links_uri");
		final int uriStatus = cursor.getColumnIndex("table_links_uri_status");
		final int title = cursor.getColumnIndex("table_links_title");
		final int description = cursor.getColumnIndex("table_links_description");
		final int imageName = cursor.getColumnIndex("table_links_image_name");

		this.setMsgId(cursor.getString(msgId));
		this.setConversationJid(cursor.getString(conversationJidIndex));
		this.setUri(cursor.getString(uri));
		this.setURIStatusInt(cursor.getInt(uriStatus));
		this.setTitle(cursor.getString(title));
		this.setDescription(cursor.getString(description));
		this.setImageName(cursor.getString(imageName));
	}
}

/*
 * Holds per-message display data, link and smile flags plus two widths, tied to a message id and
 * loaded from a database cursor row or cleared with reset. A value of -1 marks a value not yet
 * known: reset sets every flag and width to -1. setHasSmile stores -1 whenever no message id is
 * set, so the id must be assigned before the smile flag.
 */
package com.zalrebex.project.core.model.sms.info;

import android.database.Cursor;

import java.io.Serializable;

public class ZangiMessageInfo implements Serializable {

    private long id;
    private int hasLink;
    private String msgId;
    private float width;
    private float lWidth;
    private int hasSmile;

    public ZangiMessageInfo() {
    }

    public int getHasLink() {
        return hasLink;
    }

    public int getHasSmile() {
        return hasSmile;
    }

    public long getId() {
        return id;
    }

    public String getMsgId() {
        return msgId;
    }

    public float getWidth() {
        return width;
    }

    public float getlWidth() {
        return lWidth;
    }

    /**
     * Clears cached values for reuse with another message id; hasSmile is set before msgId
     * changes, but -1 is stored either way.
     */
    public void reset(String _msgId) {
        setHasLink(-1);
        setHasSmile(-1);
        setlWidth(-1);
        setWidth(-1);
        msgId = _msgId;
    }

    public void setHasLink(int hasLink) {
        this.hasLink = hasLink;
    }

    /**
     * Stores -1 instead of the given value when msgId is null; for example, setHasSmile(1) on a
     * fresh object keeps -1.
     */
    public void setHasSmile(int hasSmile) {
        if (this.msgId == null) {
            this.hasSmile = -1;
        } else {
            this.hasSmile = hasSmile;
        }

    }

    public void setId(long id) {
        this.id = id;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void setlWidth(float lWidth) {
        this.lWidth = lWidth;
    }

    @Override
    public String toString() {
        return "ZangiMessageInfo{" +
                "id='" + id + '\'' +
                ", hasLink='" + hasLink + '\'' +
                ", msgId='" + msgId + '\'' +
                ", width='" + width + '\'' +
                ", lWidth='" + lWidth + '\'' +
                ", hasSmile=" + hasSmile +
                '}';
    }

    /**
     * Columns are found by name, so the cursor must already be positioned on a row.
     */
    public ZangiMessageInfo(Cursor cursor) {
        int _idIndex = cursor.getColumnIndex("messageInfo_id");
        int _hasLinkIndex = cursor.getColumnIndex("zangiMessageInfo_hasLink");
        int _hasSmileIndex = cursor.getColumnIndex("zangiMessageInfo_hasSmile");
        int _msgIdIndex = cursor.getColumnIndex("zangiMessage_id");
        int _widthIndex = cursor.getColumnIndex("zangiMessageInfo_width");
        int _lWidthIndex = cursor.getColumnIndex("zangimessageInfo_lWidth");
        setId(cursor.getInt(_idIndex));
        // msgId is set before hasSmile so the row's smile flag is kept; in the other order a new
        // object would always store -1.
        setMsgId(cursor.getString(_msgIdIndex));
        setHasLink(cursor.getInt(_hasLinkIndex));
        setHasSmile(cursor.getInt(_hasSmileIndex));
        setWidth(cursor.getFloat(_widthIndex));
        setlWidth(cursor.getFloat(_lWidthIndex));

    }
}

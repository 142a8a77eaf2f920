package com.zalrebex.project.items;

/**
 * A blocked number: the contact's name, the number that is blocked, its label and the text shown
 * for it (the e-mail when the number stands for one).
 */
public class BlockListItem {
    private String contactName;
    private String contactNumber;
    private String numberType;
    private String displayNumber;

    public BlockListItem() {
    }

    public BlockListItem(String contactName, String contactNumber, String numberType, String displayNumber) {
        this.contactName = contactName;
        this.contactNumber = contactNumber;
        this.numberType = numberType;
        this.displayNumber = displayNumber;
    }

    public String getContactName() { return contactName; }
    public void setContactName(String contactName) { this.contactName = contactName; }
    public String getContactNumber() { return contactNumber; }
    public void setContactNumber(String contactNumber) { this.contactNumber = contactNumber; }
    public String getNumberType() { return numberType; }
    public void setNumberType(String numberType) { this.numberType = numberType; }
    public String getDisplayNumber() { return displayNumber; }
    public void setDisplayNumber(String displayNumber) { this.displayNumber = displayNumber; }
}

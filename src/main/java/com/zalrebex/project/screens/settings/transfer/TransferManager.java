package com.zalrebex.project.screens.settings.transfer;

import com.zalrebex.project.core.model.contact.Contact;

/**
 * The balance transfer host as its screens see it: where the flow may go back to, and the next
 * step to show.
 */
public interface TransferManager {
    boolean getCamGoContactList();

    void setCamGoContactList(boolean camGoContactList);

    boolean getCanGoBalanceTransfer();

    void setCanGoBalanceTransfer(boolean canGoBalanceTransfer);

    void show(BalanceTransferActivity.StackEnum step, String amount, Contact contact, String number, String label);
}

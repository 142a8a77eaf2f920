/*
 * Runs a balance transfer as steps selected through show(). The amount and confirmation steps are
 * fragments swapped into one container. The contact step instead starts ForwardMessageActivity and
 * closes this activity. The two navigation flags are only stored here, for the screens to read and
 * write through TransferManager.
 */
package com.zalrebex.project.screens.settings.transfer;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.zalrebex.project.R;
import com.zalrebex.project.core.model.contact.Contact;
import com.zalrebex.project.screens.sms.AppModeNotifierActivity;
import com.zalrebex.project.screens.sms.ForwardMessageActivity;

/**
 * Transfer of balance to another user, reached from the credit screen: first the amount, then the
 * contact (the contact list in its transfer mode), then the confirmation that sends it. The
 * credit screen closes with this one once a contact was picked (RESULT_OK).
 */
public class BalanceTransferActivity extends AppModeNotifierActivity implements TransferManager {

    /**
     * Only BALANCE_TRANSFER and CONFIRM_TRANSFER become fragments here; CONTACT_LIST leaves for
     * another activity.
     */
    public enum StackEnum {
        BALANCE_TRANSFER, CONTACT_LIST, CONFIRM_TRANSFER
    }

    /**
     * Set and read only by the screens through TransferManager; this class never checks them
     * itself.
     */
    private boolean camGoContactList;
    private boolean canGoBalanceTransfer;
    private BalanceTransferFragment balanceTransferFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_fragment_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.balance_transfer_text);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The first step needs no amount, contact, number or label, so all are null.
        show(StackEnum.BALANCE_TRANSFER, null, null, null, null);
    }

    @Override
    public void show(StackEnum step, String amount, Contact contact, String number, String label) {
        switch (step) {
            case BALANCE_TRANSFER:
                // Kept so the CONTACT_LIST step can read this fragment's currency code.
                balanceTransferFragment = new BalanceTransferFragment();
                balanceTransferFragment.setScreenManager(this);
                // Not added to the back stack, so back from the amount screen closes the activity.
                replace(balanceTransferFragment, false);
                break;
            case CONTACT_LIST:
                Intent intent = new Intent(this, ForwardMessageActivity.class);
                // Extras for ForwardMessageActivity. The currency code is null if the amount
                // fragment was never created.
                intent.putExtra("TYP", 1);
                intent.putExtra("balanceForTransfer", amount);
                intent.putExtra("currencyCode", balanceTransferFragment != null ? balanceTransferFragment.getCurrencyCode() : null);
                startActivity(intent);
                // RESULT_OK tells the calling screen a contact step was started, and finish()
                // removes this activity behind the contact list.
                setResult(RESULT_OK);
                finish();
                break;
            case CONFIRM_TRANSFER:
                TransferConfirmFragment confirm = new TransferConfirmFragment();
                confirm.setScreenManager(this);
                confirm.setZangiContact(contact);
                confirm.setSelectedNumber(number);
                confirm.setLabel(label);
                confirm.setAmountForTransfer(amount);
                // Added to the back stack, so back from the confirmation returns to the amount
                // fragment.
                replace(confirm, true);
                break;
        }
    }

    private void replace(Fragment fragment, boolean addToBackStack) {
        androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_layout_general, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        // commitAllowingStateLoss lets the swap go through even after the activity state is saved,
        // at the cost that the change can be lost if the activity is later restored.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar arrow acts as back, so it first pops the confirmation before leaving.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean getCamGoContactList() {
        return camGoContactList;
    }

    @Override
    public void setCamGoContactList(boolean camGoContactList) {
        this.camGoContactList = camGoContactList;
    }

    @Override
    public boolean getCanGoBalanceTransfer() {
        return canGoBalanceTransfer;
    }

    @Override
    public void setCanGoBalanceTransfer(boolean canGoBalanceTransfer) {
        this.canGoBalanceTransfer = canGoBalanceTransfer;
    }
}

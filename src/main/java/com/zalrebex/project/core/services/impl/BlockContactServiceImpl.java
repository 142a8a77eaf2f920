/*
 * Keeps the list of blocked phone numbers in sync between the server and the local BlockNumberDAO
 * store. blockContactNumber and unBlockContactNumber send the whole list to ZangiHTTPServices on
 * the main executor. Then, on the main thread and only after a successful result, they add or
 * remove the local rows. Both post a BLOCK_AND_UNBLOCK_CONTACT notification afterwards whatever
 * the outcome, so observers can re-read the local list. The remaining methods pass straight
 * through to the DAO.
 */
package com.zalrebex.project.core.services.impl;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.zalrebex.project.MainApplication;
import com.zalrebex.project.core.dataaccess.dao.BlockNumberDAO;
import com.zalrebex.project.core.model.block.number.ZangiBlockNumber;
import com.zalrebex.project.core.model.http.ServiceResult;
import com.zalrebex.project.core.services.BlockContactService;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.NotificationCenter;
import com.zalrebex.project.core.utils.ZangiEngineUtils;

import java.io.IOException;
import java.util.List;

public class BlockContactServiceImpl extends
        BaseService implements BlockContactService {

    BlockNumberDAO blockNumberDAO = null;
    /**
     * Field initializers run before the constructor body, so context is already set when the DAO
     * is built from it.
     */
    Context context = MainApplication.Companion.getMainContext();

    /**
     * Returns the holder's instance, created on the first call. The JVM's class initialization
     * makes that creation happen once even with concurrent callers.
     */
    public static BlockContactServiceImpl getInstance() {
        return InstanceHolder.instance;
    }

    public BlockContactServiceImpl() {
        blockNumberDAO = new BlockNumberDAO(context);
    }

    @Override
    public boolean start() {
        // start and stop report success and do no work; the DAO is already built in the
        // constructor.
        return true;
    }

    @Override
    public boolean stop() {
        return true;
    }

    @Override
    public void addNewBlockNumber(ZangiBlockNumber blockNumber) {
        blockNumberDAO.saveZangiBlockNumber(blockNumber);
    }

    @Override
    public void removeBlockNumber(String blockNumber) {
        blockNumberDAO.delete(blockNumber);
    }

    @Override
    public void deletAllBlockedNumbers() {
        blockNumberDAO.deleteAll();
    }

    @Override
    public ZangiBlockNumber getZangiBlockNumber(String number) {
        return blockNumberDAO.getGetBlockNumber(number);
    }

    @Override
    public List<ZangiBlockNumber> getAllBlockNumbers() {
        return blockNumberDAO.getAllBlockContacts();
    }

    @Override
    public void updateAllNumbers(List<ZangiBlockNumber> zangiBlockNumberList) {
    }

    @Override
    public void blockContactNumber(final List<String> numbersList, final String countryCode) {
        Log.i("BC ->", "blockContactNumber START");
        new AsyncTask<Void, Void, ServiceResult<Boolean>>() {

            @Override
            protected ServiceResult<Boolean> doInBackground(Void... params) {
                // Logs each number before the request; the list itself is sent unchanged.
                for (String number : numbersList) {
                    Log.i("blockContactNumber", "blockContactNumber -> " + number);
                }
                ServiceResult<Boolean> result = null;
                // Only IOException is caught. It leaves result null, which onPostExecute treats
                // like a failed response.
                try {
                    result = ZangiHTTPServices.getInstance().blockOrRemoveBlockContact(numbersList, "add", true);
                    Log.i("BC ->", "result = " + result);
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e("BC ->", e.getLocalizedMessage());
                }
                return result;
            }

            @Override
            protected void onPostExecute(ServiceResult<Boolean> booleanServiceResult) {
                super.onPostExecute(booleanServiceResult);
                // Local rows are added only when the server reports success, each with an empty
                // extra field.
                if (booleanServiceResult != null && booleanServiceResult.isOk()) {
                    for (int i = 0; i < numbersList.size(); i++) {
                        ZangiBlockNumber blockNumber = new ZangiBlockNumber();
                        blockNumber.setBlockedNumber(numbersList.get(i));
                        blockNumber.setBlockedExField("");
                        addNewBlockNumber(blockNumber);
                    }
                }
                broadcastBlockEvent();
            }
        }.executeOnExecutor(MainApplication.Companion.getMainExecutor());
    }

    @Override
    public void unBlockContactNumber(final List<String> numbersList, final String countryCode) {
        new AsyncTask<Void, Void, ServiceResult<Boolean>>() {

            @Override
            protected ServiceResult<Boolean> doInBackground(Void... params) {
                ServiceResult<Boolean> result = null;
                try {
                    // The same request as blocking, with the action set to remove.
                    result = ZangiHTTPServices.getInstance().blockOrRemoveBlockContact(numbersList, "remove", true);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            protected void onPostExecute(ServiceResult<Boolean> booleanServiceResult) {
                super.onPostExecute(booleanServiceResult);
                if (booleanServiceResult != null && booleanServiceResult.isOk()) {
                    for (int i = 0; i < numbersList.size(); i++) {
                        ZangiBlockNumber blockNumber = new ZangiBlockNumber();
                        blockNumber.setBlockedNumber(numbersList.get(i));
                        blockNumber.setBlockedExField("");
                        // Each number is removed twice, once as given and once as the numeric form
                        // getLongFromString derives with countryCode, so a row matching either
                        // string is deleted.
                        removeBlockNumber(numbersList.get(i));
                        removeBlockNumber(String.valueOf(ZangiEngineUtils.getLongFromString(numbersList.get(i), countryCode)));
                        getAllBlockNumbers();
                    }
                }
                broadcastBlockEvent();
            }
        }.executeOnExecutor(MainApplication.Companion.getMainExecutor());
    }

    private void broadcastBlockEvent() {
        Intent intent = new Intent();
        intent.putExtra("com.voltamovement.org.voltasecurecommunications.BLOCK_CONTACT_NUMBER", "");
        // Observers are reached through NotificationCenter rather than an Android broadcast; the
        // intent only carries the extra as payload.
        NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.BLOCK_AND_UNBLOCK_CONTACT, intent);
    }

    /**
     * Lazy holder: instance is built when getInstance first touches this class.
     */
    private static class InstanceHolder {
        private static final BlockContactServiceImpl instance = new BlockContactServiceImpl();
    }
}

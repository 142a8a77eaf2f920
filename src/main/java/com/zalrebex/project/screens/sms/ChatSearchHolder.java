/*
 * Runs an in-chat search over one conversation and steps through the matches one at a time.
 * setCurrentSearchKey stores the key and the search mode, resets the state when the key changes,
 * and can start a query at once. getHistoryListBySearchKey looks up matches and a page of history
 * on a background executor, then on the main thread reports the match count, hands over the page
 * and jumps to the first or last match. goToNext and goToPrev move through searchedMessages once a
 * query is in progress or completed, and start one otherwise. searchBy must be set through
 * setCurrentSearchKey before any query runs, because the task reads it.
 */
package com.zalrebex.project.screens.sms;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zalrebex.project.Engine;
import com.zalrebex.project.MainApplication;
import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.core.enums.SearchBy;
import com.zalrebex.project.core.model.sms.MessageType;
import com.zalrebex.project.core.model.sms.ZangiMessage;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.utils.ChatUtils;

import java.util.Date;
import java.util.List;

class ChatSearchHolder implements IChatSearchHolder {

    private final String TAG = ChatSearchHolder.class.getCanonicalName();
    private String mJid;
    private Context mContext;
    private ChatSearchListener mListener;
    private List<ZangiMessage> searchedMessages;
    /**
     * Index into searchedMessages. canMoveToNext and canMoveToPrev clamp it to 0 through size-1
     * whenever a step overshoots.
     */
    private int currentSearchIndex;
    /**
     * The most recently submitted task. Only this one can be canceled; earlier tasks were already
     * flagged when it replaced them.
     */
    private CancelableRunnable cancelableRunnable;
    private String mCurrentSearchKey;

    /**
     * READY_TO_SEARCH makes the next navigation call run a query; IN_PROGRESS and COMPLETED make
     * it move through the current results instead.
     */
    private SearchStateEnum searchStateEnum = SearchStateEnum.READY_TO_SEARCH;

    private boolean dateCheckerForGroup = false;

    private SearchBy searchBy;

    private static enum SearchStateEnum {
        READY_TO_SEARCH,
        IN_PROGRESS,
        COMPLETED
    }

    ChatSearchHolder(Context _context, String _jid, ChatSearchListener _listener) {
        this.mContext = _context;
        this.mListener = _listener;
        this.mJid = _jid;
        Log.info("CHAT_SEARCH ", "ChatSearchHolder constructor " );
    }

    /**
     * Increments first and checks afterwards. With size 3 and index 2, the index becomes 3, is out
     * of range, is set back to 2, and the method returns false, so the last match stays selected.
     * A null or empty list leaves the index unchanged.
     */
    private boolean canMoveToNext() {
        boolean boolResult = false;
        if ((searchedMessages != null) && (!searchedMessages.isEmpty())) {
            currentSearchIndex++;
            if ((currentSearchIndex >= 0) && (currentSearchIndex < searchedMessages.size())) {
                boolResult = true;
            } else {
                currentSearchIndex = searchedMessages.size() - 1;
            }
        }
        Log.info("CHAT_SEARCH ", "canMoveToPrev", String.valueOf(boolResult));
        return boolResult;
    }

    /**
     * Mirror of canMoveToNext. With the index at 0 it drops to -1 and is reset to 0, so the first
     * match stays selected and the method returns false.
     */
    private boolean canMoveToPrev() {
        boolean boolResult = false;
        if ((searchedMessages != null) && (!searchedMessages.isEmpty())) {
            currentSearchIndex--;
            if ((currentSearchIndex >= 0) && (currentSearchIndex < searchedMessages.size())) {
                boolResult = true;
            } else {
                currentSearchIndex = 0;
            }
        }
        Log.info("CHAT_SEARCH ", "canMoveToPrev", String.valueOf(boolResult));
        return boolResult;
    }

    /**
     * Only sets the flag. A storage call that is already running still finishes, but the task and
     * its posted callbacks check the flag and deliver nothing.
     */
    private void cancelSearch() {

        Log.info("CHAT_SEARCH ", "cancelSearch");

        if (cancelableRunnable != null) {
            cancelableRunnable.setIsCanceled(true);
            Log.d(TAG, "cancelresult");

        }
    }

    private String getCurrentSearchKey() {
        return mCurrentSearchKey;
    }

    private void getHistoryListBySearchKey(final String _searchKey, final boolean _isNext) {
        // One-element array so the task can replace the key with the normalized date value while
        // the captured variable stays effectively final.
        final String[] searchKey = {_searchKey};
        // A null or empty key returns before the state changes or anything is canceled.
        if (searchKey[0] == null || searchKey[0].isEmpty()) return;
        setSearchState(SearchStateEnum.IN_PROGRESS);
        CancelableRunnable searchTask = new CancelableRunnable() {
            @Override
            public void run() {
                Log.info("CHAT_SEARCH ", "CancelableRunnable  start");
                if (isCanceled()) {
                    return;
                }

                // Date mode parses the key as a long; Long.parseLong throws NumberFormatException
                // on a non-numeric key.
                if (searchBy.ordinal() == SearchBy.DATE.ordinal()) {
                    long time = ChatUtils.setTodayTimeStump(Long.parseLong(searchKey[0]));
                    String timeStr = String.valueOf(time);
                    // The value from setTodayTimeStump replaces the key unless it comes back as
                    // "0".
                    if (!timeStr.isEmpty() && !timeStr.equals("0")) {
                        searchKey[0] = timeStr;
                    }

                    // group jids carry their creation time after the "gid" prefix
                    String time_stump_value = mJid;
                    if (mJid.startsWith("gid")) {
                        // For example, "gid1600000000000-x" yields "1600000000000". Jids without
                        // the prefix are parsed whole.
                        time_stump_value = mJid.split("-")[0].replace("gid", "");
                    }
                    time_stump_value = String.valueOf(ChatUtils.setTodayTimeStump(Long.parseLong(time_stump_value)));

                    Date groupDate = new Date(Long.parseLong(time_stump_value));
                    Date searchDate = new Date(Long.parseLong(searchKey[0]));

                    // True when the normalized search date comes before the normalized time taken
                    // from the jid.
                    dateCheckerForGroup = searchDate.before(groupDate);
                } else {
                    dateCheckerForGroup = false;
                }

                // Written on the executor thread into the shared field that navigation reads on
                // the main thread.
                searchedMessages = Engine.getInstance().getStorageService().getSearchMessages(searchKey[0], mJid, searchBy);
                Handler handler = new Handler(Looper.getMainLooper());
                if (searchedMessages == null) {
                    // The null-result path marks the search COMPLETED and switches the mode back
                    // to MESSAGE only when a listener is still attached.
                    handler.post(() -> {
                        if (isCanceled()) return;
                        if (mListener != null) {
                            searchStateEnum = SearchStateEnum.COMPLETED;
                            searchBy = SearchBy.MESSAGE;
                            mListener.notFounded();
                        }
                    });
                    return;
                }
                long beforeId = 0;

                // A date search anchors on the last match and reports not found, ready for a new
                // query, when nothing matches. A message search anchors on the first match and
                // continues with beforeId 0 when empty.
                if (searchBy.ordinal() == SearchBy.DATE.ordinal()) {
                    if (searchedMessages.size() > 0) {
                        beforeId = searchedMessages.get(searchedMessages.size() - 1).getId();
                    } else {
                        handler.post(() -> {
                            if (isCanceled()) return;
                            setSearchState(SearchStateEnum.READY_TO_SEARCH);
                            if (mListener != null) {
                                mListener.notFounded();
                            }
                        });
                        return;
                    }
                } else {
                    if (searchedMessages.size() > 0) {
                        beforeId = searchedMessages.get(0).getId();
                    }
                }

                // Cancel checks on both sides of the history lookup skip that work, and its
                // delivery, once a newer query has replaced this one.
                if (isCanceled()) return;
                final List<ZangiMessage> messages = ZangiEngine.getInstance().getStorageService().getMessages(mJid, 50, 0, beforeId);
                if (isCanceled()) return;
                final Runnable runnable = () -> {
                    if (isCanceled()) return;
                    // Set on the main thread after the cancel check, so a key change is not
                    // overwritten; until then IN_PROGRESS already makes navigation step through results.
                    setSearchState(SearchStateEnum.COMPLETED);
                    if (mListener != null) {
                        mListener.setSearchKey(searchKey[0]);
                    }
                    if (mListener != null) {
                        mListener.setholderItems(messages);
                    }
                    // Join entries are left out of the reported count. For 3 matches with 1 join
                    // the listener gets onFound(2); if every match is a join it gets notFounded.
                    int messageCount = 0;
                    if (searchedMessages.size() == 0) {
                        if (mListener != null) {
                            mListener.notFounded();
                        }

                    } else {
                        messageCount = searchedMessages.size();
                        for (int i = 0; i < searchedMessages.size(); i++) {
                            if (searchedMessages.get(i).getMessageType() == MessageType.join) {
                                messageCount--;
                            }
                        }
                        if (mListener != null && messageCount > 0) {
                            mListener.onFound(messageCount);
                        } else if (mListener != null && messageCount < 1) {
                            mListener.notFounded();
                        }
                    }

                    // Because the state is now COMPLETED, these calls navigate instead of querying
                    // again. An index of -1 lets goToNext's pre-increment land on 0, and an index
                    // of size lets goToPrev land on the last match.
                    if (_isNext) {
                        currentSearchIndex = -1;
                        goToNext();
                    } else {
                        currentSearchIndex = searchedMessages.size();
                        goToPrev();
                    }
                };
                handler.post(runnable);
            }
        };

        // Flag the previous task before replacing the reference, so its late results are dropped.
        cancelSearch();

        cancelableRunnable = searchTask;

        MainApplication.Companion.getMainExecutor().execute(searchTask);
        Log.d(TAG, "submit");
    }

    private boolean isSearchQueried() {
        // IN_PROGRESS counts as queried, so navigating while a query runs steps through whatever
        // searchedMessages holds and does not start a second query.
        return searchStateEnum == SearchStateEnum.COMPLETED ||
                searchStateEnum == SearchStateEnum.IN_PROGRESS;
    }

    /**
     * Resets to READY_TO_SEARCH so the next navigation reruns the query for the new key.
     */
    private void onSearchKeyChange() {
        Log.info("CHAT_SEARCH ", "onSearchKeyChange");
        cancelSearch();
        setSearchState(SearchStateEnum.READY_TO_SEARCH);
        currentSearchIndex = 0;
        if (mListener != null) {
            mListener.setSearchKey(getCurrentSearchKey());
        }
    }

    private void setSearchState(SearchStateEnum _searchState) {
        searchStateEnum = _searchState;
        Log.info("CHAT_SEARCH ", "setSearchState  searchStateEnum: " + searchStateEnum.name());
    }

    //Public search events
    @Override
    public void cancelAll() {
        Log.info("CHAT_SEARCH ", "cancelAll");
        cancelSearch();
        if (mListener != null) {
            mListener.setSearchKey("");
        }
        mListener = null;

    }

    @Override
    public void goToNext() {
        if (isSearchQueried()) {
            if (canMoveToNext()) {

                long id = searchedMessages.get(currentSearchIndex).getId();
                if (mListener != null) {
                    mListener.goToMessage(id, currentSearchIndex, searchedMessages.size());
                }
            }
        } else {
            getHistoryListBySearchKey(getCurrentSearchKey(), true);
        }
    }

    @Override
    public void goToPrev() {

        if (isSearchQueried()) {
            if (canMoveToPrev()) {
                long id = searchedMessages.get(currentSearchIndex).getId();
                // The index still moves onto a join entry, but no jump is requested for it.
                // goToNext has no such check.
                if (mListener != null && searchedMessages.get(currentSearchIndex).getMessageType() != MessageType.join) {
                    mListener.goToMessage(id, currentSearchIndex, searchedMessages.size());
                }
            }
        } else {
            getHistoryListBySearchKey(getCurrentSearchKey(), false);
        }
    }

    @Override
    public void setCurrentSearchKey(String _currentSearchKey, boolean _withQuery, SearchBy _searchBy) {
        Log.info("CHAT_SEARCH ", "setSearchState  _currentSearchKey: ", _currentSearchKey,
                ", _withQuery: ", String.valueOf(_withQuery),
                ", searchBy: ", _searchBy.name());
        this.searchBy = _searchBy;

        if (_currentSearchKey == null) return;

        if (!TextUtils.equals(mCurrentSearchKey, _currentSearchKey)) {
            mCurrentSearchKey = _currentSearchKey;
            onSearchKeyChange();
        }
        if (_withQuery) {
            getHistoryListBySearchKey(getCurrentSearchKey(), false);
        }

    }

    /**
     * The flag is set by cancelSearch and read by the task and its posted callbacks. Nothing in
     * this class clears it again.
     */
    abstract class CancelableRunnable implements Runnable {
        boolean mIsCanceled = false;

        boolean isCanceled() {
            return mIsCanceled;
        }

        void setIsCanceled(boolean _isCanceled) {
            mIsCanceled = _isCanceled;
        }
    }
}

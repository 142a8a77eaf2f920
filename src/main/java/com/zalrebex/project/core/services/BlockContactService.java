/*
 * A service with start and stop (through IBaseService) for blocked numbers. It keeps the local
 * list as ZangiBlockNumber records and sends blocks and unblocks of raw numbers together with a
 * country code.
 */
package com.zalrebex.project.core.services;

import com.zalrebex.project.core.model.block.number.ZangiBlockNumber;
import java.util.List;

/**
 * Blocked numbers: kept locally and sent to the server.
 */
public interface BlockContactService extends IBaseService {

    void addNewBlockNumber(ZangiBlockNumber blockNumber);

    void removeBlockNumber(String blockNumber);

    /**
     * This clears the whole local list.
     */
    void deletAllBlockedNumbers();

    ZangiBlockNumber getZangiBlockNumber(String number);

    List<ZangiBlockNumber> getAllBlockNumbers();

    void updateAllNumbers(List<ZangiBlockNumber> zangiBlockNumberList);

    /**
     * This takes raw numbers plus a country code, unlike addNewBlockNumber, which takes a built
     * record.
     */
    void blockContactNumber(List<String> numbersList, String countryCode);

    void unBlockContactNumber(List<String> numbersList, String countryCode);
}

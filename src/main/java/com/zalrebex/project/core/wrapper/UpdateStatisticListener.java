package com.zalrebex.project.core.wrapper;

/**
 * Call screens that show the live call statistics that ProjectWrapper receives.
 */
public interface UpdateStatisticListener {
    void updateStatistic(int remb, int remEncSsrc, double framerateMean, double bitrateMean, double p2p, int mbHasLostFrame, int mbMaxLostFrame);

    void updateBCStatistic(int offset, int uploadByteRate, int downloadByteRate);

    void updateP2PStatistic(String message, boolean video);
}

package com.zalrebex.project.core.services;

/**
 * Background tasks run by the engine: the settings fetch.
 */
public interface IZangiAsyncTasksService extends IBaseService {

    void getSettings();
}

package com.zalrebex.project.core.services;

/**
 * A service that the engine starts and stops; each answers whether it succeeded.
 */
public interface IBaseService {

    boolean start();

    boolean stop();
}

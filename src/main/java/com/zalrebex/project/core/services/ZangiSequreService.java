package com.zalrebex.project.core.services;

/**
 * The secure-key service; callers use only its start and stop.
 */
public interface ZangiSequreService extends IBaseService {
}

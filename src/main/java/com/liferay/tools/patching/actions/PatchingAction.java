package com.liferay.tools.patching.actions;

/**
 * Interface to represent all user initiated actions.
 * User initiated actions are: managing the patching state (install, revert)
 * and informative actions about the current state (info, usage, version).
 */
public interface PatchingAction
{
    /**
     * Returns the process exit status, where 0 means success and 1 means failure or cancellation.
     */
    int run( String profile, String[] args ) throws Exception;
}

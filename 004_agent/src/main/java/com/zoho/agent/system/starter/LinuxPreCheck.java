package com.zoho.agent.system.starter;

/**
 * Pre Check for starting Linux Agent
 */
class LinuxPreCheck extends StarterPreCheck{
    LinuxPreCheck() {
    }

    /**
     * Moves the conf file to conf folder and returns restart is needed or not
     * @return boolean status
     */
    @Override
    boolean moveConfFiles() {
        // Linux has no conf files to move, so it never requests a restart.
        return false;
    }
}

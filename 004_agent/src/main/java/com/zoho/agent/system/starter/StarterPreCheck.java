package com.zoho.agent.system.starter;

/**
 * Pre Check for starting Agent
 */
abstract class StarterPreCheck {
    boolean needRestart = false;

    /**
     * Moves the conf file to conf folder and returns restart is needed or not
     * @return boolean status
     */
    abstract boolean moveConfFiles();

}

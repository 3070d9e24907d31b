/*
 * Pre-check for non-Windows hosts: both steps do nothing and report false, so no restart.
 */
package com.zoho.agent.system.starter;

class LinuxPreCheck extends StarterPreCheck{

    @Override
    boolean updateHeapMemory() {
        return false;
    }

    @Override
    boolean moveConfFiles() {
        return false;
    }
}

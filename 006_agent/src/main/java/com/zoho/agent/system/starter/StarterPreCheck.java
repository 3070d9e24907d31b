/*
 * Base for per-OS startup checks; each step reports whether it changed anything.
 */
package com.zoho.agent.system.starter;

abstract class StarterPreCheck {

    boolean needRestart = false;

    abstract boolean updateHeapMemory();

    abstract boolean moveConfFiles();

}

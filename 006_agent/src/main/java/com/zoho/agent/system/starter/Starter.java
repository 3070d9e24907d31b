/*
 * Contract for a loadable agent starter: start it, then shut it down.
 */
package com.zoho.agent.system.starter;

public interface Starter {

    void startServer() throws Exception;

    void shutDown();

}

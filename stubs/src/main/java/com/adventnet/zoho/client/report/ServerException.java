// Stands in for the maker's Zoho Analytics Java client (com.adventnet.zoho.client.report): the error of a
// request the server answered with a status other than 200. The message carries "HttpStatusCode <n>",
// which the agent looks for (ConfigDataReceiver).
package com.adventnet.zoho.client.report;

public class ServerException extends Exception {

    public ServerException(int httpStatusCode, String response) {
        super("HttpStatusCode " + httpStatusCode + " " + response);
    }
}

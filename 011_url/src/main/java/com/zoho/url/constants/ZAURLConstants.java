/*
 * Constants shared by the connection code: a marker for an unsent request, the statuses treated as
 * success, content types and HTTP method names.
 */
package com.zoho.url.constants;

import java.util.ArrayList;

public interface ZAURLConstants
{
    int DEFAULT_CODE = -1;

    /**
     * Statuses in this list have their body read from the input stream. Every other status is read
     * from the error stream.
     */
    ArrayList<Integer> SUCCESS_CODES = new ArrayList<Integer>()
            {
                {
                    add(200);
                    add(201);
                    add(202);
                    add(203);
                    add(204);
                    add(205);
                    add(206);
                    add(300);
                    add(301);
                    add(302);
                    add(303);
                    add(304);
                    add(305);

                }
            };

	String[] CONTENT_TYPE_MAP = {"application/json", "application/xml", "text/plain"};
	
	String METHOD_GET = "GET";
	String METHOD_POST = "POST";
	String METHOD_DELETE = "DELETE";
	String METHOD_PUT = "PUT";

}

// Stand-in for the Zoho Logs client's typed list of record values, written from its callers.
package com.zoho.logs.logclient.v2.json;

import java.util.ArrayList;

public class ZLList extends ArrayList<Object> {

    private final Class<?> type;

    public ZLList(Class<?> type) {
        this.type = type;
    }

    @Override
    public boolean add(Object value) {
        return super.add(type.cast(value));
    }
}

// Stand-in for the SwisSQL API (com.adventnet.swissqlapi): a parsed SQL statement (here, one parsed by JSqlParser).
package com.adventnet.swissqlapi.sql.statement;

public class SwisSQLStatement {

    protected final Object statement;

    public SwisSQLStatement(Object statement) {
        this.statement = statement;
    }

    @Override
    public String toString() {
        return String.valueOf(statement);
    }
}

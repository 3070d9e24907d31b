// Stand-in for the SwisSQL API (com.adventnet.swissqlapi): one named query of a WITH clause.
package com.adventnet.swissqlapi.sql.statement.insert;

import com.adventnet.swissqlapi.sql.exception.ConvertException;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;

import net.sf.jsqlparser.statement.select.WithItem;

public class CommonTableExpression {

    private final SelectQueryStatement selectQueryStatement;

    public CommonTableExpression(WithItem withItem) throws ConvertException {
        if (withItem.getSelect() == null) {
            throw new ConvertException("The WITH item " + withItem.getAlias() + " has no query");
        }
        this.selectQueryStatement = new SelectQueryStatement(withItem.getSelect());
    }

    public SelectQueryStatement getSelectQueryStatement() {
        return selectQueryStatement;
    }
}

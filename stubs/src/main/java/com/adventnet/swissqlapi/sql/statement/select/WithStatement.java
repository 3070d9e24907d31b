// Stand-in for the SwisSQL API (com.adventnet.swissqlapi): a WITH statement, its named queries and its main query.
package com.adventnet.swissqlapi.sql.statement.select;

import com.adventnet.swissqlapi.sql.exception.ConvertException;
import com.adventnet.swissqlapi.sql.statement.SwisSQLStatement;
import com.adventnet.swissqlapi.sql.statement.insert.CommonTableExpression;

import java.util.ArrayList;

import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.WithItem;

public class WithStatement extends SwisSQLStatement {

    private final ArrayList<CommonTableExpression> commonTableExpressionList = new ArrayList<>();
    private final SelectQueryStatement withSQS;

    public WithStatement(Select select) throws ConvertException {
        super(select);
        for (WithItem withItem : select.getWithItemsList()) {
            commonTableExpressionList.add(new CommonTableExpression(withItem));
        }
        this.withSQS = new SelectQueryStatement(select);
    }

    public ArrayList<CommonTableExpression> getCommonTableExpressionList() {
        return commonTableExpressionList;
    }

    public SelectQueryStatement getWithSQS() {
        return withSQS;
    }
}

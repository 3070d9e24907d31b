// Stand-in for the SwisSQL API (com.adventnet.swissqlapi): a SELECT query and the clauses the agent checks
// (CREATE ... AS, FOR UPDATE, INTO, FROM). For a set operation (UNION ...) a clause is set when one of its
// queries has it, and the FROM clause is missing when one of them has none.
package com.adventnet.swissqlapi.sql.statement.select;

import com.adventnet.swissqlapi.sql.exception.ConvertException;
import com.adventnet.swissqlapi.sql.statement.SwisSQLStatement;

import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.ParenthesedSelect;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SetOperationList;

public class SelectQueryStatement extends SwisSQLStatement {

    private Object createStatement;
    private Object forUpdateStatement;
    private Object intoStatement;
    private FromItem fromClause;

    public SelectQueryStatement(Select select) throws ConvertException {
        this(select, null);
    }

    public SelectQueryStatement(Select select, Statement createStatement) throws ConvertException {
        super(select);
        this.createStatement = createStatement;
        read(select, true);
    }

    private void read(Select select, boolean first) throws ConvertException {
        if (select instanceof ParenthesedSelect) {
            read(((ParenthesedSelect) select).getSelect(), first);
        } else if (select instanceof SetOperationList) {
            boolean firstOfList = first;
            for (Select part : ((SetOperationList) select).getSelects()) {
                read(part, firstOfList);
                firstOfList = false;
            }
        } else if (select instanceof PlainSelect) {
            PlainSelect plainSelect = (PlainSelect) select;
            if (forUpdateStatement == null && plainSelect.getForMode() != null) {
                forUpdateStatement = plainSelect.getForMode();
            }
            if (intoStatement == null && plainSelect.getIntoTables() != null && !plainSelect.getIntoTables().isEmpty()) {
                intoStatement = plainSelect.getIntoTables();
            }
            if (first) {
                fromClause = plainSelect.getFromItem();
            } else if (plainSelect.getFromItem() == null) {
                fromClause = null;
            }
        } else {
            throw new ConvertException("Query part cannot be converted: " + select);
        }
    }

    public Object getCreateStatement() {
        return createStatement;
    }

    public Object getForUpdateStatement() {
        return forUpdateStatement;
    }

    public Object getIntoStatement() {
        return intoStatement;
    }

    public FromItem getFromClause() {
        return fromClause;
    }
}

// Stand-in for the SwisSQL API (com.adventnet.swissqlapi, the maker's SQL parser): parses one SQL statement with
// JSqlParser and hands back the SELECT / WITH statement shapes the agent's query check reads.
package com.adventnet.swissqlapi;

import com.adventnet.swissqlapi.sql.exception.ConvertException;
import com.adventnet.swissqlapi.sql.parser.ParseException;
import com.adventnet.swissqlapi.sql.statement.SwisSQLStatement;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.WithStatement;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.create.table.CreateTable;
import net.sf.jsqlparser.statement.select.Select;

public class SwisSQLAPI {

    private String sqlString;

    public void setSQLString(String sqlString) {
        this.sqlString = sqlString;
    }

    public SwisSQLStatement parse() throws ParseException, ConvertException {
        Statement statement;
        try {
            statement = CCJSqlParserUtil.parse(sqlString);
        } catch (JSQLParserException e) {
            throw new ParseException(e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
        }
        if (statement instanceof Select) {
            Select select = (Select) statement;
            if (select.getWithItemsList() != null && !select.getWithItemsList().isEmpty()) {
                return new WithStatement(select);
            }
            return new SelectQueryStatement(select);
        }
        if (statement instanceof CreateTable && ((CreateTable) statement).getSelect() != null) {
            return new SelectQueryStatement(((CreateTable) statement).getSelect(), statement);
        }
        return new SwisSQLStatement(statement);
    }
}

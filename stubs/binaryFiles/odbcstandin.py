# Stand-in for the common part of the maker's ODBC / OLE DB helper programs (lib/binaryFiles/odbc/*, lib/binaryFiles/oledb/*),
# which the agent runs through BinFilesTaskExecutor. Reads the request the agent writes (a JSON file, or the connection string
# and answer file as arguments), works on the database over ODBC (pyodbc on unixODBC, e.g. the MariaDB ODBC driver) and
# writes the answer files the agent reads: {"STATUS": "SUCCESS"|"FAILURE", "RESPONSE": ...} and, for data, the CSV file.
import csv
import datetime
import json
import sys

import pyodbc


def answer(path, status, response=None):
    body = {"STATUS": status}
    if response is not None:
        body["RESPONSE"] = response
    with open(path, "w", encoding="utf-8") as out:
        json.dump(body, out, default=str)


def connect(conn_str):
    # an OLE DB string names its provider; the rest (MSDASQL: the OLE DB provider for ODBC) is an ODBC string
    parts = [p for p in conn_str.split(";") if p.strip() and not p.strip().lower().startswith("provider=")]
    return pyodbc.connect(";".join(parts), timeout=30)


def run(path_of_answer, work):
    """Runs work() and writes its result as the answer; any error becomes a FAILURE answer with its message."""
    try:
        response = work()
        answer(path_of_answer, "SUCCESS", response)
    except Exception as e:
        answer(path_of_answer, "FAILURE", str(e))


def test_connection(conn_str):
    connect(conn_str).close()
    return None


def table_list(conn_str):
    with connect(conn_str) as conn:
        catalog = conn.getinfo(pyodbc.SQL_DATABASE_NAME) or None
        tables = []
        for row in conn.cursor().tables(catalog=catalog, tableType="TABLE,VIEW"):
            table = {"TBL_NAME": row.table_name}
            if row.table_schem:
                table["SCH_NAME"] = row.table_schem
            tables.append(table)
        return tables


def _text(value, date_format):
    if value is None:
        return ""
    if date_format and isinstance(value, (datetime.date, datetime.datetime)):
        return value.strftime(date_format)
    return str(value)


def table_data(request):
    """The rows of QUERY into CSVFILE (header first; at most SAMPLEROWCOUNT rows for a sample); RESPONSE.METADATA holds the
    table's foreign keys (PKTABLE_NAME, PKCOLUMN_NAME, FKTABLE_NAME, FKCOLUMN_NAME)."""
    limit = int(request.get("SAMPLEROWCOUNT", -1)) if str(request.get("ISSAMPLE", "false")).lower() == "true" else -1
    date_format = request.get("DATEFORMAT")
    with connect(request["CONNECTIONSTR"]) as conn:
        cursor = conn.cursor()
        cursor.execute(request["QUERY"])
        with open(request["CSVFILE"], "w", encoding="utf-8", newline="") as out:
            writer = csv.writer(out, lineterminator="\n")
            writer.writerow([column[0] for column in cursor.description])
            count = 0
            for row in cursor:
                if 0 <= limit <= count:
                    break
                writer.writerow([_text(value, date_format) for value in row])
                count += 1
        metadata = []
        table = request.get("TABLENAME")
        if table:
            schema = request.get("SCHEMANAME")
            for key in conn.cursor().foreignKeys(foreignTable=table, foreignSchema=None if schema in (None, "None") else schema):
                metadata.append({"PKTABLE_NAME": key.pktable_name, "PKCOLUMN_NAME": key.pkcolumn_name,
                                 "FKTABLE_NAME": key.fktable_name, "FKCOLUMN_NAME": key.fkcolumn_name})
        return {"METADATA": metadata}


def _rows(cursor):
    names = [column[0].upper() for column in cursor.description]
    return [dict(zip(names, [None if v is None else (v if isinstance(v, (int, float, str)) else str(v)) for v in row])) for row in cursor]


def live_result(conn_str, query):
    """The rows of a live-connect query, as a JSON text: {"COLUMNS": [{"NAME", "TYPE"}], "ROWS": [[...]]}."""
    with connect(conn_str) as conn:
        cursor = conn.cursor()
        cursor.execute(query)
        columns = [{"NAME": c[0], "TYPE": c[1].__name__ if isinstance(c[1], type) else str(c[1])} for c in cursor.description]
        rows = [[None if v is None else (v if isinstance(v, (int, float, str)) else str(v)) for v in row] for row in cursor]
        return json.dumps({"COLUMNS": columns, "ROWS": rows}, default=str)


def meta(conn_str, params):
    """The catalogue rows asked by PARAMS.FETCHTYPE (TABLE, COLUMN, PRIMARYKEYS, IMPORTEDKEYS, EXPORTEDKEYS), as a JSON text
    of rows keyed by the ODBC column names (TABLE_CAT, TABLE_NAME, COLUMN_NAME, ...); empty when there are none."""
    def given(key):
        value = params.get(key)
        return None if value in (None, "") else value
    with connect(conn_str) as conn:
        cursor = conn.cursor()
        kind = params["FETCHTYPE"]
        if kind == "TABLE":
            cursor.tables(table=given("TABLENAMEPATTERN"), catalog=given("CATALOG"), schema=given("SCHEMAPATTERN"), tableType="TABLE,VIEW")
        elif kind == "COLUMN":
            cursor.columns(table=given("TABLENAMEPATTERN"), catalog=given("CATALOG"), schema=given("SCHEMAPATTERN"), column=given("COLUMNNAMEPATTERN"))
        elif kind == "PRIMARYKEYS":
            cursor.primaryKeys(given("TABLENAMEPATTERN"), catalog=given("CATALOG"), schema=given("SCHEMAPATTERN"))
        elif kind == "IMPORTEDKEYS":
            cursor.foreignKeys(foreignTable=given("TABLENAMEPATTERN"), foreignCatalog=given("CATALOG"), foreignSchema=given("SCHEMAPATTERN"))
        elif kind == "EXPORTEDKEYS":
            cursor.foreignKeys(table=given("TABLENAMEPATTERN"), catalog=given("CATALOG"), schema=given("SCHEMAPATTERN"))
        else:
            raise ValueError("unknown FETCHTYPE " + kind)
        rows = _rows(cursor)
        return json.dumps(rows, default=str) if rows else ""


def dotnet(request):
    """The request of the .NET programs (FetchOdbcData, FetchOledbData): TASKNAME picks the job, JSONFILE takes the answer."""
    task = request["TASKNAME"]
    conn_str = request["CONNECTIONSTR"]
    if task == "TESTCONNECTION":
        run(request["JSONFILE"], lambda: test_connection(conn_str))
    elif task == "FETCHTABLELIST":
        run(request["JSONFILE"], lambda: table_list(conn_str))
    elif task == "FETCHTABLEMETA":
        run(request["JSONFILE"], lambda: meta(conn_str, request["PARAMS"]))
    elif task == "FETCHTABLEDATA" and str(request.get("IS_LIVE", "false")).lower() == "true":
        run(request["JSONFILE"], lambda: live_result(conn_str, request["QUERY"]))
    elif task == "FETCHTABLEDATA":
        run(request["JSONFILE"], lambda: table_data(request))
    else:
        answer(request["JSONFILE"], "FAILURE", "unknown TASKNAME " + task)


def read_request(path):
    with open(path, encoding="utf-8") as f:
        return json.load(f)

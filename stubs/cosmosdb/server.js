// Stands in for an Azure Cosmos DB account (gateway endpoint) in the 007_database tests:
// runs @vercel/cosmosdb-server over HTTPS with the certificate and key files given, on localhost.
// Usage: node server.js CERT_PEM KEY_PEM [PORT]; prints "READY <port>" once listening.
//
// Two things the Java SDK needs that the package lacks are added in front of it:
// - the query plan request (x-ms-cosmos-is-query-plan-request): every collection here has one partition key range,
//   so the plan says "run the query as it is on the whole range" and the SDK hands on what that range returns;
// - a query addressed to a partition key range (x-ms-documentdb-partitionkeyrangeid) needs no partition key;
// - COUNT(*) in a query is read as COUNT(1) (the package's grammar has no '*' argument).
const fs = require("fs");
const { Readable } = require("stream");
const { createHttpsServer } = require("@vercel/cosmosdb-server");

const [certFile, keyFile, port] = process.argv.slice(2);
const server = createHttpsServer({ cert: fs.readFileSync(certFile), key: fs.readFileSync(keyFile) });
const [handle] = server.listeners("request");
server.removeAllListeners("request");

const isTrue = (req, name) => String(req.headers[name] || "").toLowerCase() === "true";

const readBody = req => new Promise((resolve, reject) => {
  const chunks = [];
  req.on("data", c => chunks.push(c)).on("end", () => resolve(Buffer.concat(chunks))).on("error", reject);
});

server.on("request", async (req, res) => {
  const isQuery = req.method === "POST" && (isTrue(req, "x-ms-documentdb-isquery") || req.headers["content-type"] === "application/query+json");
  if (!isQuery) {
    handle(req, res);
    return;
  }
  const body = JSON.parse((await readBody(req)).toString() || "{}");
  body.query = String(body.query || "").replace(/count\s*\(\s*\*\s*\)/gi, "COUNT(1)");
  if (isTrue(req, "x-ms-cosmos-is-query-plan-request")) {
    res.setHeader("content-type", "application/json");
    res.setHeader("x-ms-request-charge", "1");
    res.end(JSON.stringify({
      partitionedQueryExecutionInfoVersion: 2,
      queryInfo: {
        distinctType: "None", top: null, offset: null, limit: null, orderBy: [], orderByExpressions: [],
        groupByExpressions: [], groupByAliases: [], aggregates: [], groupByAliasToAggregateType: {},
        rewrittenQuery: "", hasSelectValue: /^\s*select\s+value\s/i.test(body.query), dCountInfo: null
      },
      queryRanges: [{ min: "", max: "FF", isMinInclusive: true, isMaxInclusive: false }]
    }));
    return;
  }
  const data = Buffer.from(JSON.stringify(body));
  const forwarded = Readable.from([data]);
  Object.assign(forwarded, {
    method: req.method, url: req.url, socket: req.socket,
    headers: { ...req.headers, "content-length": String(data.length) }
  });
  if (req.headers["x-ms-documentdb-partitionkeyrangeid"] !== undefined) {
    // addressed to the one partition key range: no partition key is needed in the query
    forwarded.headers["x-ms-documentdb-query-enablecrosspartition"] = "true";
  }
  handle(forwarded, res);
});

server.listen(Number(port || 0), "localhost", () => console.log("READY " + server.address().port));

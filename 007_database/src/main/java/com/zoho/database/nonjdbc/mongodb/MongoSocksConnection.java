/*
 * Sends Mongo traffic through a SOCKS proxy. Before connecting, it collects the server host names
 * from the connection string and registers them with SocksProxyConnection. It then hands off to a
 * new MongoDirectConnection and returns that object, not this one. For mongodb+srv strings the
 * hosts come from a DNS SRV lookup; otherwise they are the listed hosts with their ports removed.
 * closeConnection closes SocksProxyConnection.
 */
package com.zoho.database.nonjdbc.mongodb;

import com.mongodb.ConnectionString;
import com.zoho.database.connectivity.socks.SocksProxyConnection;
import com.zoho.database.nonjdbc.ZNoSqlConnection;
import com.zoho.database.nonjdbc.ZNoSqlTimeOut;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

class MongoSocksConnection extends MongoConnection{

	@Override
	public ZNoSqlConnection getConnection(String connStr) throws Exception {
		SocksProxyConnection.addHostToSocksProxy(getHostsFromConnStr(getMongoConnectionString(connStr)));
		// The client lives on the returned direct connection, not on this instance.
		return new MongoDirectConnection().getConnection(connStr);
	}

	@Override
	public ZNoSqlConnection getConnection(String connStr, ZNoSqlTimeOut timeOut) throws Exception {
		SocksProxyConnection.addHostToSocksProxy(getHostsFromConnStr(getMongoConnectionString(connStr)));
		return new MongoDirectConnection().getConnection(connStr, timeOut);
	}

	@Override
	void closeConnection() {
		SocksProxyConnection.close();
	}
	
	private List<String> getHostsFromConnStr(ConnectionString connStr) throws TextParseException {
		List<String> hosts = new ArrayList<>();
		if (connStr.isSrvProtocol()) {
			// An SRV connection string holds exactly one host, the service name, so only index 0
			// is looked up.
			List<String> srvHosts = lookupSRVRecords(connStr.getHosts().get(0));
			srvHosts.stream().forEach(host -> hosts.add(host));
		} else {
			// Example: "db1:27017" becomes "db1".
			connStr.getHosts().stream().map(host -> host.split(":")[0]).forEach(host -> hosts.add(host));
		}
		return hosts;
	}
	
	private List<String> lookupSRVRecords(String name) throws TextParseException {
		// Queries the _mongodb._tcp.<name> SRV record; dnsjava returns null when the lookup fails
		// or finds nothing, and that gives an empty host list.
		Record[] recs = new Lookup("_mongodb._tcp.".concat(name), Type.SRV).run();
		if (recs == null) {
			return new ArrayList<>();
		}
		// Targets are absolute names; strip the trailing dot
		return Arrays.stream(recs).filter(srvRecord -> srvRecord != null && ((SRVRecord) srvRecord).getTarget() != null)
				.map(srvRecord -> ((SRVRecord) srvRecord).getTarget().toString()
						.substring(0, ((SRVRecord) srvRecord).getTarget().toString().length() - 1))
				.collect(Collectors.toList());
	}
}

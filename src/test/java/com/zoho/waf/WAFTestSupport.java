package com.zoho.waf;

import com.zoho.waf.plugin.servlet.WAFFilter;
import com.zoho.waf.util.HashUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.Properties;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;

/**
 * What the WAF tests share: Tomcat with the WAF filter in front of an app, the settings of an app configured by the
 * WAF server stand-in, and a change posted to the stand-in.
 */
public final class WAFTestSupport {

	private WAFTestSupport() {
	}

	/**
	 * Tomcat on a free port (base folder dir/tomcat) with the WAF filter (WAFFilter, configured by the WAF properties
	 * file) in front of the app's servlet; requests are read in UTF-8.
	 */
	public static Tomcat startWAF(Path dir, Path properties, HttpServlet app) throws Exception {
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(dir.resolve("tomcat").toString());
		tomcat.setPort(0);
		Context context = tomcat.addContext("", dir.toString());
		context.setRequestCharacterEncoding("UTF-8");
		Tomcat.addServlet(context, "app", app);
		context.addServletMappingDecoded("/*", "app");
		FilterDef filterDef = new FilterDef();
		filterDef.setFilterName("waf");
		filterDef.setFilter(new WAFFilter());
		filterDef.addInitParameter("waf.properties", properties.toString());
		context.addFilterDef(filterDef);
		FilterMap filterMap = new FilterMap();
		filterMap.setFilterName("waf");
		filterMap.addURLPattern("/*");
		context.addFilterMap(filterMap);
		tomcat.getConnector();
		tomcat.start();
		return tomcat;
	}

	/** startWAF for the app "shop" of portal 100, configured by the folder's XML files (dir/waf.properties). */
	public static Tomcat startShop(Path dir, Path conf, HttpServlet app) throws Exception {
		Path properties = dir.resolve("waf.properties");
		Files.write(properties, ("waf.portal.id=100\nwaf.app.name=shop\nwaf.config.location=" + conf.toString().replace('\\', '/') + "\n").getBytes(StandardCharsets.UTF_8));
		return startWAF(dir, properties, app);
	}

	/** startShop in front of an app that answers "done". */
	public static Tomcat startShop(Path dir, Path conf) throws Exception {
		return startShop(dir, conf, new HttpServlet() {
			@Override
			protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
				response.getWriter().write("done");
			}
		});
	}

	/**
	 * Settings of the app "shop" of portal 100 configured by the WAF server of serverHost (cached in cache), whose
	 * calls are signed with a new intra DC system auth key.
	 */
	public static Properties remoteSettings(String serverHost, Path cache) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		Properties settings = new Properties();
		settings.setProperty("waf.portal.id", "100");
		settings.setProperty("waf.app.name", "shop");
		settings.setProperty("waf.config.source", "REMOTE");
		settings.setProperty("waf.server.host", serverHost);
		settings.setProperty("waf.config.cache", cache.toString());
		settings.setProperty("zoho.security.agent.authenticator.systemauth.intradc.privatekey",
				HashUtil.base16Encode(generator.generateKeyPair().getPrivate().getEncoded()));
		return settings;
	}

	/** Status of a POST of the body to the url (the operator's change at the WAF server stand-in). */
	public static int post(String url, String body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		return connection.getResponseCode();
	}
}

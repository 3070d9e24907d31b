package wafexample;

import com.zoho.waf.internal.SecurityFilter;
import com.zoho.waf.util.HashUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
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
 * The WAF in a web app: an embedded Tomcat 9 with the WAF's security filter (com.zoho.waf.internal.SecurityFilter)
 * in front of a servlet that greets the caller. The filter is configured by its init parameters, the WAF settings
 * (waf.portal.id, waf.app.name, waf.config.source, waf.server.host, ...), and by the WAF configuration files of a
 * folder (waf.config.location: portal.xml, app.xml, agent.xml, apiProtection.xml, role.xml, policy.xml), of which
 * the security filter takes the app protection and the policies; the app configuration and the APIs it checks come
 * from the WAF server.
 *
 *   java wafexample.WafExample [settings file, default examples/waf/waf.properties] [port, default 8080]
 *
 * The configuration folder is "conf" next to the settings file. With waf.config.source=REMOTE (see
 * examples/waf/remote.properties) the configuration comes from the WAF server of waf.server.host; the calls to it
 * are signed with a key made at start unless the settings give one.
 */
public class WafExample {

	private static final String SYSTEM_AUTH_KEY = "zoho.security.agent.authenticator.systemauth.intradc.privatekey"; //No I18N

	/**
	 * Starts Tomcat with the security filter on the port (0: a free one, see getConnector().getLocalPort()).
	 * The settings become the init parameters of the filter; waf.config.location defaults to confDir.
	 */
	public static Tomcat start(Path confDir, Properties settings, int port) throws Exception {
		Path baseDir = Files.createTempDirectory("waf-example-tomcat"); //No I18N
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(baseDir.toString());
		tomcat.setPort(port);
		Context context = tomcat.addContext("", baseDir.toAbsolutePath().toString());
		// as <request-character-encoding> of a web.xml: the WAF reads the query of a request in its encoding
		context.setRequestCharacterEncoding("UTF-8"); //No I18N
		Tomcat.addServlet(context, "hello", new HelloServlet()); //No I18N
		context.addServletMappingDecoded("/*", "hello"); //No I18N

		FilterDef filterDef = new FilterDef();
		filterDef.setFilterName("waf"); //No I18N
		filterDef.setFilterClass(SecurityFilter.class.getName());
		if (confDir != null) {
			filterDef.addInitParameter("waf.config.location", confDir.toAbsolutePath().toString()); //No I18N
		}
		for (String name : settings.stringPropertyNames()) {
			filterDef.addInitParameter(name, settings.getProperty(name));
		}
		context.addFilterDef(filterDef);
		FilterMap filterMap = new FilterMap();
		filterMap.setFilterName("waf"); //No I18N
		filterMap.addURLPattern("/*");
		context.addFilterMap(filterMap);

		tomcat.getConnector();
		tomcat.start();
		return tomcat;
	}

	public static void main(String[] args) throws Exception {
		Path settingsFile = Paths.get(args.length > 0 ? args[0] : "examples/waf/waf.properties"); //No I18N
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
		Properties settings = new Properties();
		try (InputStream in = Files.newInputStream(settingsFile)) {
			settings.load(in);
		}
		if ("REMOTE".equals(settings.getProperty("waf.config.source")) //No I18N
				&& settings.getProperty(SYSTEM_AUTH_KEY) == null) {
			// the agent signs its calls to the WAF server with this key (the stand-in takes the signature as given)
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA"); //No I18N
			generator.initialize(2048);
			settings.setProperty(SYSTEM_AUTH_KEY, HashUtil.base16Encode(generator.generateKeyPair().getPrivate().getEncoded()));
		}
		Path confDir = settingsFile.toAbsolutePath().getParent().resolve("conf"); //No I18N
		Tomcat tomcat = start(confDir, settings, port);
		System.out.println("WAF example on http://localhost:" + tomcat.getConnector().getLocalPort() + "/hello?name=world"); //No I18N
		tomcat.getServer().await();
	}

	/** The app behind the WAF: greets the caller by the name parameter, with the client address it sees. */
	static class HelloServlet extends HttpServlet {

		private static final long serialVersionUID = 1L;

		@Override
		protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
			response.setContentType("text/plain;charset=UTF-8"); //No I18N
			response.getWriter().write("hello " + request.getParameter("name") + " from " + request.getRemoteAddr() + "\n"); //No I18N
		}
	}
}

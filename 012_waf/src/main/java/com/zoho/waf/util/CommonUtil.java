/*
 * Groups static helpers used across the application: value checks, server home and address lookup,
 * zipping a folder tree, DNS CNAME chain resolution with pattern checks on the result, named
 * thread factories for pools such as AppThreadPoolExecutor, process id lookup and sorting map
 * entries by value. The address, DNS, pattern and process id helpers catch their own failures and
 * return a fallback such as null, false, -1 or a partial list, so callers check the return value;
 * createZip logs and rethrows instead.
 */
package com.zoho.waf.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;

@SuppressWarnings("rawtypes")
public class CommonUtil
{

	private static final Logger LOGGER = Logger.getLogger(CommonUtil.class.getName());

	public static boolean isValid(Object value)
	{
		// True for any non-null object other than the empty String; a blank string such as a
		// single space counts as valid.
		return (value != null && !("".equals(value))) ? true : false;
	}

	public static String getServerHome()
	{
		// Null when the system property is not set.
		return System.getProperty("AS.SERVER.DIR");
	}

	public static String getCurrentAppServerIP()
	{
		try
		{
			return InetAddress.getLocalHost().getHostAddress();
		}
		catch (UnknownHostException e)
		{
			LOGGER.log(Level.SEVERE, "Exception occured while getting the current AppServer IP value. Exception : {0}", e.getMessage());
			return null;
		}
	}
	
	/**
	 * zipFolder is the path of the zip file to write. sourceFolder must be a readable directory
	 * because its listing is used directly. The folder itself is not stored, only paths relative
	 * to it.
	 */
	public static void createZip(String zipFolder, String sourceFolder) throws Exception
	{
		File sourceFile = new File(sourceFolder);
		URI base = sourceFile.toURI();

		List<File> directoryList = new ArrayList<File>();
		directoryList.add(sourceFile);

		FileOutputStream fos = null;
		ZipOutputStream zos = null;

		byte[] buffer = new byte[1024];
		try
		{
			fos = new FileOutputStream(zipFolder);
			zos = new ZipOutputStream(fos);
			// directoryList grows while it is walked by index, which gives a breadth-first pass
			// over every subfolder without recursion.
			for (int i = 0; i < directoryList.size(); i++)
			{
				sourceFile = directoryList.get(i);
				for (File file : sourceFile.listFiles())
				{
					// Relative to the source root, e.g. /data/logs/a/b.txt under /data/logs
					// becomes a/b.txt.
					String fileName = base.relativize(file.toURI()).getPath();
					if (file.isDirectory())
					{
						directoryList.add(file);
						// Zip entries ending in '/' are directories; toURI already adds the slash
						// for an existing directory, so it is added only when missing.
						fileName = fileName.endsWith("/") ? fileName : fileName + "/";
						ZipEntry zyip = new ZipEntry(fileName);
						zos.putNextEntry(zyip);
					}
					else
					{
						ZipEntry ze = new ZipEntry(fileName);
						zos.putNextEntry(ze);
						FileInputStream in = null;
						try
						{
							in = new FileInputStream(file);
							int bufferRead;
							while ((bufferRead = in.read(buffer)) > 0)
							{
								zos.write(buffer, 0, bufferRead);
							}
						}
						finally
						{
							if (in != null)
							{
								in.close();
							}
							// closeEntry runs even if reading fails, before the exception reaches
							// the outer catch.
							if (zos != null)
							{
								zos.closeEntry();
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception while zip the files", e);
			// After logging, the exception is rethrown and the finally block still closes both
			// streams.
			throw e;
		}
		finally
		{
			if (zos != null)
			{
				zos.close();
			}
			if (fos != null)
			{
				fos.close();
			}
		}
	}

	/**
	 * True as soon as any name fully matches either pattern. A null pattern is skipped, and an
	 * empty list, or an exception such as a null list, gives false.
	 */
	public static boolean isCNAMEPointedToZohoDomains(Pattern trusteddomainPattern, Pattern zohodomainPattern, List<String> cnameDoamins)
	{
		try
		{
			for (String cname : cnameDoamins)
			{
				if (trusteddomainPattern != null && trusteddomainPattern.matcher(cname).matches())
				{
					return true;
				}
				else if (zohodomainPattern != null && zohodomainPattern.matcher(cname).matches())
				{
					return true;
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Exception while checking CName mapping for domain : {0}, Exception : {1}", new Object[] { cnameDoamins, e });
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	public static List<String> getCNAMEDomains(String serviceDomain, ArrayList<String> arrayList)
	{
		try
		{
			Properties env = new Properties();
			// Uses the JDK JNDI DNS provider with the system's resolvers, asking only for CNAME
			// records.
			env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
			InitialDirContext idc = new InitialDirContext(env);
			Attributes attrs = idc.getAttributes(serviceDomain, new String[]
					{ "CNAME" });
			Attribute attr = attrs.get("CNAME");
			if (attr == null)
			{
				return arrayList;
			}
			String cnameDomain = String.valueOf(attr.get());
			// DNS returns names with a trailing dot, so a record pointing back at the queried name
			// equals the name plus '.', and that ends the chain.
			String originCheck = serviceDomain + ".";
			arrayList.add(cnameDomain);
			if (cnameDomain.equals(originCheck))
			{
				return arrayList;
			}
			else
			{
				// Follows the chain, e.g. a.example.com with CNAME b.example.net. adds
				// b.example.net. and then queries it; if that has no CNAME the result is
				// [b.example.net.]. The same list is filled and returned at every level.
				return getCNAMEDomains(cnameDomain, arrayList);
			}
		}
		catch (Exception e)
		{
			// A failed lookup, e.g. for a name that does not exist, ends the walk and returns what
			// was collected so far.
			LOGGER.log(Level.FINE, "Exception while checking CName mapping for domain : {0}, Exception : {1}", new Object[] { serviceDomain, e });
		}
		return arrayList;
	}

	public static boolean isTrustedDomain(String domain, Pattern trusteddomainPattern)
	{
		try
		{
			// matches needs the whole domain to fit the pattern; a null domain throws inside the
			// try and yields false.
			if (trusteddomainPattern != null && trusteddomainPattern.matcher(domain).matches())
			{
				return true;
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Exception while checking trusted domain : {0}, Exception : {1}", new Object[] { domain, e });
		}
		return false;
	}

	public static ThreadFactory getThreadPoolFactory(String poolName)
	{
		return getThreadPoolFactory(poolName, false);
	}
	
	public static ThreadFactory getThreadPoolFactory(String poolName, boolean daemon)
	{
		// Threads are named poolName-1, poolName-2 and so on, at normal priority; the one-argument
		// form makes non-daemon threads.
		BasicThreadFactory factory = new BasicThreadFactory.Builder().namingPattern(poolName + "-%d").daemon(daemon).priority(Thread.NORM_PRIORITY).build();
		return factory;
	}

	public static int getNumOfProcessors()
	{
		return Runtime.getRuntime().availableProcessors();
	}

	public static long getProcessID()
	{
		try
		{
			// The runtime name is usually pid@host, e.g. 1234@host gives 1234; without '@'
			// substring throws and -1 is returned.
			String name = ManagementFactory.getRuntimeMXBean().getName();
			int indexOf = name.indexOf("@");
			String pidStr = name.substring(0, indexOf);
			return Long.parseLong(pidStr);
		}
		catch (Exception e)
		{
		}
		return -1;
	}

	public static <K, V extends Comparable<? super V>> List<Map.Entry<K, V>> mapSortByValues(Map<K, V> map)
	{
		List<Map.Entry<K, V>> sortedEntries = new ArrayList<Map.Entry<K, V>>(map.entrySet());
		// Compares e2 to e1, so the order is descending: {a=1, b=3} gives [b=3, a=1]. A null value
		// throws.
		Collections.sort(sortedEntries, (e1, e2) -> e2.getValue().compareTo(e1.getValue()));
		return sortedEntries;
	}
}

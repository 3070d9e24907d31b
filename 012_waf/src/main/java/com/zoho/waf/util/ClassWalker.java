/*
 * Walks every entry of a jar file. For entries that are .class files under one of the given
 * package prefixes, it loads the class through this class's loader without running static
 * initializers. hasNext counts entries of any kind, so next returns null for skipped or unloadable
 * entries and callers must filter nulls; close releases the jar.
 */
package com.zoho.waf.util;

import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.lang3.StringUtils;

public class ClassWalker implements Iterator<Class>, AutoCloseable
{

	private final ImmutableList<String> whiteListPackage;

	private final JarFile jarFile;

	private final Enumeration<JarEntry> entry;

	public ClassWalker(String whiteListPkg, String jarFileLoc) throws IOException
	{
		this(Arrays.asList(new String[]
		{ whiteListPkg }), jarFileLoc);
	}

	public ClassWalker(List<String> whiteListPkg, String jarFileLoc) throws IOException
	{
		List mutableList = new ArrayList();
		if (whiteListPkg != null && whiteListPkg.size() > 0)
		{
			for (String whiteListPackageStr : whiteListPkg)
			{
				// Package names become path prefixes, e.g. com.app.util becomes com/app/util where
				// the file separator is '/'.
				mutableList.add(StringUtils.replaceChars(whiteListPackageStr, '.', File.separatorChar));
			}
		}
		this.whiteListPackage = ImmutableList.copyOf(mutableList);
		this.jarFile = new JarFile(jarFileLoc);
		this.entry = jarFile.entries();
	}

	@Override
	public boolean hasNext()
	{
		return entry.hasMoreElements();
	}

	@Override
	public Class<?> next()
	{
		JarEntry je = entry.nextElement();
		// getting entry name
		String name = je.getName();
		// comparing white list condition
		if (whiteListPackage != null && whiteListPackage.size() > 0) 
		{
			for (String whiteListPackageStr : whiteListPackage)
			{
				if (name.startsWith(whiteListPackageStr) && name.endsWith(".class"))
				{
					String className = ClassWalker.getClassName(name);
					// Loading the class without initializing it
					try
					{
						// Passing false for initialize loads and links the class but leaves its
						// static initializers unrun.
						return Class.forName(className, false, ClassWalker.class.getClassLoader());
					}
					catch (ClassNotFoundException | NoClassDefFoundError e)
					{
						// Do Nothing....
					}
					// Stops trying other prefixes once one has matched, even when loading failed.
					break;
				}
			}
		}
		return null;
	}

	@Override
	public void close()
	{
		IOUtil.closeSilently(jarFile);
	}

	public static String getClassName(String fileName)
	{
		// e.g. com/app/Foo$Bar.class becomes com.app.Foo$Bar, the binary name Class.forName
		// expects.
		String className = StringUtils.replaceEach(fileName, new String[]
		{ ".class", "/" }, new String[]
		{ "", "." });
		return className;
	}
}

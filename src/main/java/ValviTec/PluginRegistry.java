/*
 * Finds plugin classes by scanning directories and rssbus jars, sorts each class into one of four
 * tables by the base type it is assignable to, and records connectors found in jars in a fifth
 * table. loadExtensionsOrScan either reuses the tables already published in the application store
 * or fills and publishes its own, so the first loader's tables are shared by every later one in
 * the application. Without a store, tables are scanned but stay private to this instance.
 * Registration, lookups and snapshots synchronize on the registry.
 */
package ValviTec;

import java.io.File;
import java.security.CodeSource;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

class PluginRegistry
{
	public final static String binDirKey = "bin_dir";
	public final static String rootDirKey = "root_dir";
	/**
	 * Keys under which the five tables are shared in the application store.
	 */
	public final static String operationsKey = "RSSBUS_OPERATIONS";
	public final static String formattersKey = "RSSBUS_FORMATTERS";
	public final static String itemFormattersKey = "RSSBUS_ITEM_FORMATTERS";
	public final static String feedFormattersKey = "RSSBUS_FEED_FORMATTERS";
	public final static String connectorsKey = "RSSBUS_CONNECTORS";

	private Hashtable operations = new Hashtable();
	private Hashtable formatters = new Hashtable();
	private Hashtable itemFormatters = new Hashtable();
	private Hashtable feedFormatters = new Hashtable();
	private Hashtable connectors = new Hashtable();

	public PluginRegistry()
	{

	}

	public void loadExtensions(FormatContext formatContext)
	{
		loadExtensionsOrScan(formatContext, false);
	}

	public void loadExtensionsOrScan(FormatContext formatContext, boolean scan)
	{
		ContextStore store = (ContextStore) ServletHelper.getApplicationStore();

		if (store != null)
		{
			// Reuse the tables already registered in the application store
			if (store.get(operationsKey) != null)
			{
				// Only the operations key is checked, because all five tables are published
				// together below; on this path the scan flag has no effect.
				operations = (Hashtable) store.get(operationsKey);
				formatters = (Hashtable) store.get(formattersKey);
				itemFormatters = (Hashtable) store.get(itemFormattersKey);
				feedFormatters = (Hashtable) store.get(feedFormattersKey);
				connectors = (Hashtable) store.get(connectorsKey);
				return;
			}
			
			String rootDir = HtmlUtil.combine(formatContext.getSettings().webRoot, "WEB-INF");
			
			// Without scan, the empty tables are still published, so later loaders reuse them and
			// never scan.
			if (scan) {
				scanPackage(HtmlUtil.combine(rootDir, "lib"),"");
				scanPackage(HtmlUtil.combine(rootDir, "classes"),"");
			}
			
			store.put(operationsKey, operations);
			store.put(formattersKey, formatters);
			store.put(itemFormattersKey, itemFormatters);
			store.put(feedFormattersKey, feedFormatters);
			store.put(connectorsKey, connectors);
		} 
		else if (scan) 
		{
			// With no application store, the directory containing this class's code source and the
			// settings' binDir are scanned, and nothing is published.
			CodeSource source = getClass().getProtectionDomain().getCodeSource();
			String ourPath = new File(source.getLocation().getFile()).getParent();
			scanPackage(ourPath, "");
			scanPackage(formatContext.getSettings().binDir, "");
		}
	}

	public static String getLibPath(FormatContext formatContext, String libName) {
		String rootDir = HtmlUtil.combine(formatContext.getSettings().webRoot, "WEB-INF");

		return new File(HtmlUtil.combine(rootDir, "lib"), libName).getAbsolutePath();
	}

	public synchronized OperationInfo getOperation(String name)
	{
		// Lookups do not lower-case the name, but registration stores lower-case keys, so callers
		// must pass names in lower case.
		return (OperationInfo) operations.get(name);
	}

	public synchronized OperationInfo getFormatter(String name)
	{
		return (OperationInfo) formatters.get(name);
	}

	public synchronized OperationInfo getItemFormatter(String name)
	{
		return (OperationInfo) itemFormatters.get(name);
	}

	public synchronized OperationInfo getFeedFormatter(String name)
	{
		return (OperationInfo) feedFormatters.get(name);
	}

	public synchronized ConnectorInfo getConnector(String name)
	{
		return (ConnectorInfo) connectors.get(name);
	}

	public OperationInfo[] getOperations()
	{
		return valuesOf(operations);
	}

	public OperationInfo[] getFormatters()
	{
		return valuesOf(formatters);
	}

	public OperationInfo[] getItemFormatters()
	{
		return valuesOf(itemFormatters);
	}

	public OperationInfo[] getFeedFormatters()
	{
		return valuesOf(feedFormatters);
	}

	public synchronized ConnectorInfo[] getConnectors()
	{
		ConnectorInfo cinfos[] = new ConnectorInfo[connectors.size()];
		int i = 0;
		Enumeration en = connectors.elements();
		while (en.hasMoreElements())
		{
			ConnectorInfo cinfo = (ConnectorInfo) en.nextElement();
			cinfos[i++] = cinfo;
		}
		return cinfos;
	}

	public void scanPackage(String rootDir, String packageName)
	{
		scanDirectory(new File(rootDir), packageName);
	}

	public void scanDirectory(File directory, String packageName)
	{
		// listFiles returns null when the path is not a readable directory, which ends this branch
		// without error.
		File[] dentries = directory.listFiles();
		if (dentries == null) { return; }

		for (int i = 0; i < dentries.length; i++)
		{
			if (dentries[i].isDirectory())
			{
				// Subdirectories extend the dotted package name: "com" then "com/acme" give "com"
				// and "com.acme".
				String subPackageName = packageName;
				if (packageName.length() > 0)
				{
					subPackageName += "." + dentries[i].getName();
				}
				else
				{
					subPackageName = dentries[i].getName();
				}
				scanDirectory(dentries[i], subPackageName);
			}

			String name = dentries[i].getName().toLowerCase();
			// Only jars whose lower-cased name starts with rssbus are opened; class files are
			// loaded by package name plus file name without ".class".
			if (name.endsWith(".jar") && name.startsWith("rssbus"))
			{
				scanJar(dentries[i]);
			}
			else if (name.endsWith(".class"))
			{
				String className = dentries[i].getName();
				className = packageName + "." + className.substring(0, className.length() - ".class".length());
				loadClass(className, "");
			}
		}
	}

	public void scanJar(File jarFile)
	{
		try
		{
			// Any failure while reading the jar silently stops processing of its remaining
			// entries.
			JarFile jfile = new JarFile(jarFile.getAbsolutePath());
			Enumeration entries = jfile.entries();
			while (entries.hasMoreElements())
			{
				ZipEntry entry = (ZipEntry) entries.nextElement();
				// Entry paths become class names: a/b/C.class becomes a.b.C.
				String name = entry.getName().replace('/', '.');
				if (name.endsWith(".class"))
				{
					name = name.substring(0, name.length() - ".class".length());
					Class itemType = loadClass(name, jarFile.getName());
					// Each operation class other than DefaultOperation yields a connector name;
					// the first jar to supply a given name keeps it.
					if (itemType == ResponseHandler.class && !Class.forName(name).equals(DefaultOperation.class))
					{
						String cname = ConnectorInfo.nameFromClass(name);
						if (!connectors.containsKey(cname))
						{
							registerConnector(cname, jarFile);
						}
					}
				}
			}
		} catch (Throwable e)
		{
		}
	}

	public Class loadClass(String className, String source)
	{
		try
		{
			// Class.forName loads and initializes the class. Interfaces are skipped, and any load
			// failure returns null, so a single bad class does not stop a scan.
			Class itemType = Class.forName(className);
			if (itemType.isInterface())
			{
				return null;
			}
			else
			{
				return registerClass(itemType, source);
			}
		} catch (Throwable e)
		{
		}
		return null;
	}

	public Class registerClass(Class itemType, String source)
	{
		Class baseType = null;
		Class operationType = ResponseHandler.class;
		Class formatterType = RssFunction.class;
		Class rowFormatterType = ValueFormatter.class;
		Class feedFormatterType = FeedFormatter.class;

		// Checks run in a fixed order, so a class assignable to several base types goes only into
		// the first matching table. A class matching none is not registered, and null is returned.
		if (operationType.isAssignableFrom(itemType))
		{
			registerOperation(itemType, source);
			baseType = operationType;
		}
		else if (formatterType.isAssignableFrom(itemType))
		{
			registerFormatter(itemType, source);
			baseType = formatterType;
		}
		else if (rowFormatterType.isAssignableFrom(itemType))
		{
			registerItemFormatter(itemType, source);
			baseType = rowFormatterType;
		}
		else if (feedFormatterType.isAssignableFrom(itemType))
		{
			registerFeedFormatter(itemType, source);
			baseType = feedFormatterType;
		}

		return baseType;
	}

	private synchronized void registerOperation(Class type, String source)
	{
		// Each info is stored twice, under its lower-cased name and its lower-cased class name;
		// when these differ, getOperations returns it twice, since valuesOf walks every value.
		OperationInfo item = new OperationInfo(type, source, 1);
		operations.put(item.getName().toLowerCase(), item);
		operations.put(item.getClassName().toLowerCase(), item);
	}

	private synchronized void registerFormatter(Class type, String source)
	{
		OperationInfo item = new OperationInfo(type, source, 2);
		formatters.put(item.getName().toLowerCase(), item);
		formatters.put(item.getClassName().toLowerCase(), item);
	}

	private synchronized void registerItemFormatter(Class type, String source)
	{
		OperationInfo item = new OperationInfo(type, source, 3);
		itemFormatters.put(item.getName().toLowerCase(), item);
		itemFormatters.put(item.getClassName().toLowerCase(), item);
	}

	private synchronized void registerFeedFormatter(Class type, String source)
	{
		OperationInfo item = new OperationInfo(type, source, 4);
		feedFormatters.put(item.getName().toLowerCase(), item);
		feedFormatters.put(item.getClassName().toLowerCase(), item);
	}

	private synchronized void registerConnector(String name, File source)
	{
		ConnectorInfo item = new ConnectorInfo(name, source);
		// Connector names are stored as given, not lower-cased.
		connectors.put(item.getName(), item);
	}

	private synchronized OperationInfo[] valuesOf(Hashtable map)
	{
		// Synchronized so that the array size and the enumerated values come from the same state
		// of the table.
		OperationInfo mapvalues[] = new OperationInfo[map.size()];
		int i = 0;
		Enumeration en = map.elements();
		while (en.hasMoreElements())
		{
			OperationInfo info = (OperationInfo) en.nextElement();
			mapvalues[i++] = info;
		}
		return mapvalues;
	}
}

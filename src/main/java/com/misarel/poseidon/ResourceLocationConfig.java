/*
 * Reads an XML resource-location config that lists modules (named groups of file names) and file
 * entries (name, relative path, size), indexes both by name, and answers file lookups for one
 * module, for the basic modules or for all of them. parse streams the file through
 * ConfigParseHandler, which builds the object element by element and calls commit at end of
 * document to build the name maps. parse_bak instead checks well-formedness and reads with Simple
 * XML's Persister. On a parse failure either one deletes the config folder through ResourceLocator
 * and returns null. mergeWith folds a second config into the first, saveToFile writes it back with
 * Persister and re-checks the written file, and the static assetsFolder prefixes the path of every
 * file entry.
 */
package com.misarel.poseidon;

import android.text.TextUtils;
import android.util.Log;

import com.misarel.happyfish.config.ResLocCommonConfig;
import com.misarel.happyfish.config.StartupConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Commit;
import org.simpleframework.xml.core.Persister;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Simple XML mapping used by parse_bak and saveToFile: root resloc with two attributes, a modules
 * element and a resources list of file entries; Order fixes the attribute order on write.
 */
@Root(name = "resloc")
@Order(attributes = {"resolutions", "baseUrl"})
public class ResourceLocationConfig
{

	@Attribute(name = "resolutions")
	private String resolutions;

	@Element(name = "modules")
	private ModulesNode modulesNode;

	@ElementList(name = "resources", type = FileConfigEntry.class, entry = "file")
	private List<FileConfigEntry> resourceEntries;

	@Attribute(name = "baseUrl")
	private String baseUrl;

	// Not mapped to XML; commit fills these from modulesNode and resourceEntries. The maps key
	// entries by name, so a duplicate name keeps only the later entry in the map while the list
	// keeps both.
	private List<ModuleConfigEntry> moduleEntries;
	private Map<String, ModuleConfigEntry> modules;
	private Map<String, FileConfigEntry> resources;

	private static String TAG = "ResourceLocationConfig";
	// Static, so one value serves every FileConfigEntry of every config, read at each getPath
	// call.
	private static String assetsFolder = "";
	private static String baseFolder = "";
	// When true, getBasicModuleFiles deletes the config folder before throwing on a missing file.
	private static boolean isProtectMode = true;
	// Reset at the start of parse and increased by each ModuleConfigEntry.commit, so the parse log
	// reports module split time and count for that file.
	private static long s_moduleCommitNanos;
	private static int s_moduleCommitCount;

	public static void setAssetsFolder(String folder)
	{
		assetsFolder = folder;
	}

	public static void setBaseFolder(String folder)
	{
		baseFolder = folder;
	}

	// Returns -1 when the modules element had no resVer attribute.
	public int getResVer()
	{
		return modulesNode.resVer;
	}

	// Needs commit to have run first. Prunes the images module's file names (excluded files plus
	// fish and gem icons) and forces the listed modules to basic so getBasicModuleFiles includes
	// them; only module name lists change, resources keeps its entries.
	public void correctResLocConfig()
	{
		if (this.modules.containsKey("images"))
		{
			String[] removeList = ResLocCommonConfig
					.getExcludeImagesFiles();
			ModuleConfigEntry moduleEnt = this.modules.get("images");
			moduleEnt.removeFiles(removeList);
			moduleEnt.removeFishAndGemIcon();
		}
		else
		{
			Log.e(TAG, "correctResLocConfig can't find module images");
		}

		String[] configNotBasic = ResLocCommonConfig
				.getModulesNotBasicToBasic();
		for (String currName : configNotBasic)
		{
			if (this.modules.containsKey(currName))
			{
				this.modules.get(currName).basic = true;
				Log.d(TAG, "correctResLocConfig change to basic name:" + currName);
			}
			else
			{
				Log.w(TAG, "correctResLocConfig can't find module name:" + currName);
			}
		}
	}

	// Runs after Persister deserialization and from ConfigParseHandler.endDocument.
	// resourceEntries is used without a null check, so it must already be set.
	@Commit
	private void commit()
	{
		long startMs = System.currentTimeMillis();
		long usedHeapBytes = PerformanceLogger.heapUsed();

		moduleEntries = modulesNode.moduleEntries;
		if (moduleEntries == null)
		{
			moduleEntries = new ArrayList<ModuleConfigEntry>();
		}
		modules = new HashMap<String, ModuleConfigEntry>(PerformanceLogger.hashTableCapacity(moduleEntries.size()));
		for (ModuleConfigEntry moduleEntry : moduleEntries)
		{
			modules.put(moduleEntry.getName(), moduleEntry);
		}
		long modulesReadyMs = System.currentTimeMillis();

		resources = new HashMap<String, FileConfigEntry>(PerformanceLogger.hashTableCapacity(resourceEntries.size()));
		for (FileConfigEntry resourceEntry : resourceEntries)
		{
			resources.put(resourceEntry.getName(), resourceEntry);
		}
		long totalMs = System.currentTimeMillis();

		// Rough size estimate only: capacity times 4, plus 16, plus 48 per entry; if the capacity
		// were 256 for 100 files, 1024 + 16 + 4800 = 5840.
		long mapBytes = PerformanceLogger.hashTableCapacity(resourceEntries.size()) * 4L + 16 + (long) resourceEntries.size() * 48;
		PerformanceLogger.logPerf("commit total=" + (totalMs - startMs)
				+ "ms modulesMap=" + (modulesReadyMs - startMs)
				+ "ms modulesMapAndResourcesMap=" + (totalMs - modulesReadyMs)
				+ "ms moduleCount=" + moduleEntries.size()
				+ " fileCount=" + resourceEntries.size()
				+ " resMapBytes~" + mapBytes
				+ " heapUsedDelta=" + PerformanceLogger.heapDelta(usedHeapBytes));
	}

	// Checks well-formedness with the pull parser, then reads with Persister in strict mode. Any
	// failure is logged, the config folder is removed and null is returned; only close can throw
	// out of here.
	public static ResourceLocationConfig parse_bak(String path) throws Exception
	{
		ResourceLocationConfig r = null;
		FileInputStream inputStream = null;

		try
		{

			long currTime = System.currentTimeMillis();
			checkXmlValid(path);
			Log.d(TAG, "parse, checkXmlValid cost:" + (System.currentTimeMillis() - currTime) + "ms");
			currTime = System.currentTimeMillis();
			inputStream = new FileInputStream(path);
			Persister persister = new Persister();
			r = persister.read(ResourceLocationConfig.class, inputStream, true);
			Log.d(TAG, "parse, Persister cost:" + (System.currentTimeMillis() - currTime) + "ms");

		}
		catch (Exception e)
		{
			Log.e(TAG, "ResourceLocationConfig parse error! ,path:" + path);
			e.printStackTrace();
			Log.e(TAG, "parse error, try removeResConfigFolder!");
			ResourceLocator.removeResConfigFolder();
		}
		finally
		{
			if (inputStream != null)
			{
				inputStream.close();
			}
		}

		return r;
	}

	// SAX variant of parse_bak with the same failure contract: the RuntimeExceptions thrown by the
	// handler are caught here as well, giving null plus removal of the config folder.
	public static ResourceLocationConfig parse(String path) throws Exception
	{
		ResourceLocationConfig r = null;
		FileInputStream inputStream = null;

		try
		{
			inputStream = new FileInputStream(path);

			// Cleared before parsing so the logged module commit figures cover this file only.
			s_moduleCommitNanos = 0;
			s_moduleCommitCount = 0;
			long startMs = System.currentTimeMillis();
			long usedHeapBytes = PerformanceLogger.heapUsed();
			ConfigParseHandler handler = new ConfigParseHandler();
			SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
			long parserReadyMs = System.currentTimeMillis();
			// startDocument creates the result and endDocument commits it, so handler.result is
			// fully indexed once this returns.
			parser.parse(new InputSource(inputStream), handler);
			long endMs = System.currentTimeMillis();
			Log.d(TAG, "parse, SAXParser cost:" + (endMs - startMs) + "ms");
			// Integer division truncates: 2,500,000 ns of module commits logs as 2 ms.
			PerformanceLogger.logPerf("parse total=" + (endMs - startMs)
					+ "ms factory=" + (parserReadyMs - startMs)

					+ "ms saxAndCommit=" + (endMs - parserReadyMs)
					+ "ms moduleCommit=" + (s_moduleCommitNanos / 1000000)
					+ "ms moduleCount=" + s_moduleCommitCount
					+ " heapUsedDelta=" + PerformanceLogger.heapDelta(usedHeapBytes)
					+ " nativeHeapUsed=" + PerformanceLogger.nativeHeapUsed()
					+ " path=" + path);
			r = handler.result;
		}
		catch (Exception e)
		{
			Log.e(TAG, "ResourceLocationConfig parse error! ,path:" + path);
			e.printStackTrace();
			Log.e(TAG, "parse error, try removeResConfigFolder!");
			ResourceLocator.removeResConfigFolder();
		}
		finally
		{
			if (inputStream != null)
			{
				inputStream.close();
			}
		}

		return r;
	}

	// The array is parallel to fileNames; a name not in resources leaves null in its slot rather
	// than throwing.
	public FileConfigEntry[] getResources(String[] fileNames)
	{
		FileConfigEntry[] result = new FileConfigEntry[fileNames.length];
		for (int i = 0; i < fileNames.length; i++)
		{
			result[i] = resources.get(fileNames[i]);
		}
		return result;
	}

	public boolean containsModule(String moduleName)
	{
		return modules.containsKey(moduleName);
	}

	// Keeps the module's list order, and a name listed twice yields its entry twice. Throws if the
	// module is unknown or any of its names has no file entry.
	public List<FileConfigEntry> getModuleFiles(String moduleName)
			throws FileNotFoundException
	{
		ModuleConfigEntry module = modules.get(moduleName);
		if (module == null)
		{
			throw new FileNotFoundException("Module '" + moduleName
					+ "' does not found");
		}

		List<String> fileNames = module.getFileNames();
		List<FileConfigEntry> fileEntries = new ArrayList<FileConfigEntry>(
				fileNames.size());
		for (String fileName : fileNames)
		{
			FileConfigEntry entry = resources.get(fileName);
			if (entry == null)
			{
				throw new FileNotFoundException("File '" + fileName
						+ "' in module '" + moduleName + "' does not found");
			}

			fileEntries.add(entry);
		}

		return fileEntries;
	}

	// Union of the files of every basic module, deduplicated by name; the result order follows a
	// HashMap and is not defined. The first missing file is logged, may trigger folder removal,
	// and aborts with an exception.
	public List<FileConfigEntry> getBasicModuleFiles()
			throws FileNotFoundException
	{
		long startMs = System.currentTimeMillis();
		Map<String, FileConfigEntry> fileMap = new HashMap<String, FileConfigEntry>();
		for (ModuleConfigEntry mod : modules.values())
		{
			if (!mod.isBasic())
			{
				continue;
			}

			for (String fileName : mod.getFileNames())
			{
				if (fileMap.containsKey(fileName))
				{
					continue;
				}

				FileConfigEntry entry = resources.get(fileName);
				if (entry == null)
				{
					String detail = "File '" + fileName
							+ "' in module '" + mod.getName()
							+ "' does not found";
					Log.e(TAG, detail);
					if (ResourceLocationConfig.isProtectMode)
					{
						Log.e(TAG, "isProtectMode, try removeResConfigFolder!");
						ResourceLocator.removeResConfigFolder();
					}
					throw new FileNotFoundException(detail);
				}
				fileMap.put(fileName, entry);
			}
		}

		List<FileConfigEntry> fileEntries = new ArrayList<FileConfigEntry>(
				fileMap.values());
		long endMs = System.currentTimeMillis();
		PerformanceLogger.logPerf("getBasicModuleFiles cost=" + (endMs - startMs)
				+ "ms moduleCount=" + modules.size()
				+ " basicFileCount=" + fileEntries.size());
		return fileEntries;
	}

	// Same union over all modules, but names with no file entry are skipped instead of failing.
	// Files listed in no module are left out, unlike getAllFiles.
	public List<FileConfigEntry> getAllModuleFiles()
			throws FileNotFoundException
	{
		Map<String, FileConfigEntry> fileMap = new HashMap<String, FileConfigEntry>();
		for (ModuleConfigEntry module : modules.values())
		{
			for (String fileName : module.getFileNames())
			{
				if (fileMap.containsKey(fileName))
				{
					continue;
				}

				FileConfigEntry fileEntry = resources.get(fileName);
				if (fileEntry != null)
				{
					fileMap.put(fileName, fileEntry);
				}
			}
		}

		return new ArrayList<FileConfigEntry>(fileMap.values());
	}

	// Returns the field itself, so callers see later merges and any change they make alters this
	// config.
	public List<FileConfigEntry> getAllFiles()
	{
		return resourceEntries;
	}

	public String getResolutions()
	{
		return resolutions;
	}

	// A non-null root URL from StartupConfig takes precedence over the XML baseUrl attribute.
	public String getBaseUrl()
	{
		String url = StartupConfig.getResourceRootUrl();
		if (url != null)
		{
			return url;
		}

		return baseUrl;
	}

	// addModule and addResource keep list and map in step; mergeWith calls them only for names not
	// yet present.
	private void addModule(ModuleConfigEntry module)
	{
		String moduleName = module.getName();

		moduleEntries.add(module);
		modules.put(moduleName, module);
	}

	private void addResource(FileConfigEntry file)
	{
		String fileName = file.getName();

		resourceEntries.add(file);
		resources.put(fileName, file);
	}

	// Merges second into first, changing only first. resVer is copied unless it is -1. Unknown
	// modules are added as the same object that second holds. Known modules gain the names missing
	// from them, in second's order, and lose none: "x y" merged with "y z" becomes "x y z".
	// Unknown files are added; known files whose name, path or size differ are updated in place.
	public static void mergeWith(ResourceLocationConfig first,
								 ResourceLocationConfig second)
	{
		Log.d(TAG, String.format("ResourceLocationConfig.mergeWith(): " +
				"resVer change from %d to %d", first.modulesNode.resVer, second.modulesNode.resVer));
		// change resVer
		if (-1 != second.modulesNode.resVer)
		{
			first.modulesNode.resVer = second.modulesNode.resVer;
		}

		// merge modules
		for (Map.Entry<String, ModuleConfigEntry> item : second.modules
				.entrySet())
		{
			String modName = item.getKey();
			ModuleConfigEntry modEnt = item.getValue();

			if (!first.modules.containsKey(modName))
			{
				Log.d(TAG, String.format("ResourceLocationConfig.mergeWith(): " +
						"add module(%s)", modName));
				first.addModule(item.getValue());
				continue;
			}

			// then change it's included files
			ModuleConfigEntry oldMod = first.modules.get(modName);
			List<String> oldFiles = oldMod.getFileNames();
			List<String> newFiles = modEnt.getFileNames();
			// Used as a set of old names; the value 1 carries no meaning. It is not updated while
			// adding, so a name listed twice in newFiles but absent from oldFiles is appended
			// twice.
			Map<String, Integer> set = new HashMap<String, Integer>();
			for (String fileName : oldFiles)
			{
				set.put(fileName, 1);
			}

			for (String fileEnt : newFiles)
			{
				if (!set.containsKey(fileEnt))
				{
					Log.d(TAG, String.format("ResourceLocationConfig.mergeWith(): " +
							"add file(%s) to module(%s)", fileEnt, modName));
					oldMod.addFile(fileEnt);
				}
			}
		}

		// merge files
		for (Map.Entry<String, FileConfigEntry> item : second.resources
				.entrySet())
		{
			String fileName = item.getKey();
			if (!first.resources.containsKey(fileName))
			{
				Log.d(TAG, String.format("ResourceLocationConfig.mergeWith(): " +
						"add file(%s)", fileName));
				first.addResource(item.getValue());
				continue;
			}

			FileConfigEntry newFile = item.getValue();
			FileConfigEntry oldFile = first.resources.get(fileName);
			if (!oldFile.isSameWith(newFile))
			{
				Log.d(TAG, String.format("ResourceLocationConfig.mergeWith(): " +
						"update file(%s)", fileName));
				// Updating in place keeps the one object shared by resourceEntries and resources,
				// so both see the new values.
				oldFile.copyFrom(newFile);
			}
		}
	}

	// Persister writes the mapped fields, including each module's filesString, which is why
	// addFile and removeFiles keep that string in sync. The written file is then re-read; a
	// malformed result throws to the caller.
	public void saveToFile(String path) throws Exception
	{
		long startMs = System.currentTimeMillis();
		File file = new File(path);
		new Persister().write(this, file);
		long persistEndMs = System.currentTimeMillis();
		checkXmlValid(path);
		long totalMs = System.currentTimeMillis();
		PerformanceLogger.logPerf("saveToFile total=" + (totalMs - startMs)
				+ "ms simpleXmlWrite=" + (persistEndMs - startMs)
				+ "ms checkXmlValid=" + (totalMs - persistEndMs)
				+ "ms fileCount=" + resourceEntries.size()
				+ " moduleCount=" + (moduleEntries == null ? 0 : moduleEntries.size())
				+ " path=" + path);
	}

	// Prints the stack trace and returns false on any exception instead of throwing.
	private static boolean checkXmlValidNoThrow(String path)
	{
		try
		{
			checkXmlValid(path);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}

	// Pulls every event through to END_DOCUMENT; malformed XML makes next() throw. A null encoding
	// lets the parser detect it from the stream. The final depth must be 0, otherwise an exception
	// names it.
	private static void checkXmlValid(String path)
			throws Exception
	{
		FileInputStream inputStream = null;
		try
		{
			inputStream = new FileInputStream(path);

			XmlPullParserFactory pullParserFactory;
			pullParserFactory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = pullParserFactory.newPullParser();
			parser.setInput(inputStream, null);
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				eventType = parser.next();
			}

			int depth = parser.getDepth();
			if (depth != 0)
			{
				throw new Exception("xml end depth is not 0 ,depth:"
						+ depth + ",path:" + path);
			}
		}
		finally
		{
			if (inputStream != null)
			{
				inputStream.close();
			}
		}

	}

	// Holds the modules element; commit treats a null moduleEntries as an empty list.
	public static class ModulesNode
	{
		/**
		 * An absent resVer stays -1, which mergeWith does not copy.
		 */
		@Attribute(required = false)
		public int resVer = -1;

		@ElementList(entry = "module", inline = true, required = false)
		public List<ModuleConfigEntry> moduleEntries;
	}

	// filesString is the space-separated form written to XML; fileNames is the list split from it
	// in commit. Both must be kept equal because lookups use the list and saving uses the string.
	@Order(attributes = {"name", "isBasic", "extract", "files"})
	public static class ModuleConfigEntry
	{

		@Attribute(name = "name")
		private String name;

		@Attribute(name = "isBasic", required = false)
		private boolean basic = false;

		@Attribute(name = "extract", required = false)
		private boolean extract = false;

		@Attribute(name = "files")
		private String filesString;

		private List<String> fileNames;

		public String getName()
		{
			return name;
		}

		public boolean isBasic()
		{
			return basic;
		}

		public List<String> getFileNames()
		{
			return fileNames;
		}

		// Appends to both forms without checking for duplicates, and creates the list if commit
		// never ran: filesString "a" plus addFile("b") gives "a b".
		public void addFile(String fileName)
		{
			if (fileNames == null)
			{
				fileNames = new ArrayList<String>();
			}

			if (this.filesString == null)
			{
				this.filesString = fileName;
			}
			else
			{
				this.filesString += " " + fileName;
			}

			fileNames.add(fileName);
		}

		// For i from 11 to 20 it checks FishIcon11 to FishIcon20 and Gems10 to Gems19; a .plist is
		// queued only when its .pkmz is listed, and removal goes through removeFiles so
		// filesString follows.
		public void removeFishAndGemIcon()
		{
			List<String> fishIconPkMz = new ArrayList<String>();
			for (int i = 11; i <= 20; i++)
			{
				String tempFishFile = "FishIcon" + i + ".pkmz";
				String tempFishPlist = "FishIcon" + i + ".plist";
				if (fileNames.contains(tempFishFile))
				{
					fishIconPkMz.add(tempFishFile);
					fishIconPkMz.add(tempFishPlist);
				}

				String tempGemFile = "Gems" + (i - 1) + ".pkmz";
				String tempGemPlist = "Gems" + (i - 1) + ".plist";
				if (fileNames.contains(tempGemFile))
				{
					fishIconPkMz.add(tempGemFile);
					fishIconPkMz.add(tempGemPlist);
				}
			}
			String[] iconArray = new String[fishIconPkMz.size()];
			fishIconPkMz.toArray(iconArray);
			removeFiles(iconArray);
		}

		// List.remove drops only the first occurrence of each name. filesString is rebuilt only
		// when something was removed.
		public void removeFiles(String[] filesArray)
		{
			// remove files
			int num = 0;
			for (String file : filesArray)
			{
				if (fileNames.remove(file))
				{
					num++;
				}
			}
			if (num > 0)
			{
				Log.d(TAG, "remove files count:" + num);
				filesString = TextUtils.join(" ", fileNames);
			}
		}

		// Keeps the part before the first underscore: "bg3_sky.png" gives "bg3", while a name with
		// no underscore is kept whole. Duplicates collapse in the set.
		public Set<String> getBackgroundIds()
		{
			Set<String> backgroundIds = new HashSet<String>();
			for (int i = 0; i < fileNames.size(); i++)
			{
				String[] arrayTemp = fileNames.get(i).split("_");
				backgroundIds.add(arrayTemp[0]);
			}
			return backgroundIds;
		}

		// Splits on single spaces, so "a  b" gives "a", an empty name and "b"; trailing empty
		// parts are dropped by split. An empty string yields an empty list. Both paths add their
		// time and a count to the static parse counters.
		@Commit
		public void commit()
		{
			long startNs = System.nanoTime();
			if (filesString.equals(""))
			{
				this.fileNames = new ArrayList<String>();
				s_moduleCommitNanos += System.nanoTime() - startNs;
				s_moduleCommitCount++;
			}
			else
			{
				String[] names = filesString.split(" ");
				fileNames = new ArrayList<String>(names.length);
				for (int i = 0; i < names.length; i++)
				{
					fileNames.add(names[i]);
				}
				s_moduleCommitNanos += System.nanoTime() - startNs;
				s_moduleCommitCount++;
			}
		}
	}

	public static class FileConfigEntry
	{

		@Attribute(name = "name")
		private String name;

		@Attribute(name = "path")
		private String relativePath;

		@Attribute(name = "size")
		private int size;

		public String getName()
		{
			return name;
		}

		/**
		 * Concatenates the current static assetsFolder at call time: with folder "res", relative
		 * path "img/a.png" gives "res/img/a.png".
		 */
		public String getPath()
		{
			return assetsFolder + "/" + relativePath;
		}

		public int getSize()
		{
			return size;
		}

		public String getRelativePath()
		{
			return relativePath;
		}

		public void copyFrom(FileConfigEntry other)
		{
			this.name = other.name;
			this.size = other.size;
			this.relativePath = other.relativePath;
		}

		/**
		 * Entries match only when name, relative path and size all match; mergeWith uses this to
		 * skip needless copies.
		 */
		public boolean isSameWith(FileConfigEntry other)
		{
			if (!this.name.equals(other.name)
					|| !this.relativePath.equals(other.relativePath)
					|| this.size != other.size)
			{
				return false;
			}
			return true;
		}
	}

	// Builds the config during a SAX parse; result exists only after startDocument. inModules and
	// inResources track which container element is open, and elements with other names outside
	// them are ignored.
	static class ConfigParseHandler extends DefaultHandler
	{
		public ResourceLocationConfig result;
		public boolean inModules = false;
		public boolean inResources = false;


		@Override
		public void startDocument()
		{
			result = new ResourceLocationConfig();
			result.resourceEntries = new ArrayList<FileConfigEntry>();
			result.modulesNode = new ModulesNode();
			result.modulesNode.moduleEntries = new ArrayList<ModuleConfigEntry>();
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
		{
			// A modules or resources container may hold only its own entry element; any other
			// element, even the other container, aborts the parse.
			if (inModules && !qName.equals("module"))
			{
				throw new RuntimeException("only <module/> can in <modules/> ,get a :" + qName);
			}
			if (inResources && !qName.equals("file"))
			{
				throw new RuntimeException("only < file/> can in <resources/> ,get a :" + qName);
			}
			else if (qName.equals("resloc"))
			{
				// Counts the two required attributes down: a resloc with only resolutions leaves 1
				// and throws.
				int needAttribute = 2;
				for (int i = 0; i < attributes.getLength(); i++)
				{
					String currentAttr = attributes.getQName(i);
					String attrValue = attributes.getValue(i);
					if (currentAttr.equals("resolutions"))
					{
						result.resolutions = attrValue;
						needAttribute--;
					}
					else if (currentAttr.equals("baseUrl"))
					{
						result.baseUrl = attrValue;
						needAttribute--;
					}
				}
				if (needAttribute > 0)
				{
					throw new RuntimeException("can't find enough attributes of "
							+ qName);
				}
			}
			else if (qName.equals("modules"))
			{
				inModules = true;
				for (int i = 0; i < attributes.getLength(); i++)
				{
					String currentAttr = attributes.getQName(i);
					String attrValue = attributes.getValue(i);
					if (currentAttr.equals("resVer"))
					{
						// A non-numeric resVer throws NumberFormatException and aborts the parse.
						result.modulesNode.resVer = Integer.parseInt(attrValue);
					}
				}
			}
			else if (qName.equals("module"))
			{
				// A module element outside modules is ignored.
				if (inModules)
				{
					ModuleConfigEntry tempModuleConfigEntry = new ModuleConfigEntry();
					// only name and files are required; isBasic and extract are optional
					int needAttribute = 2;
					for (int i = 0; i < attributes.getLength(); i++)
					{
						String currentAttr = attributes.getQName(i);
						String attrValue = attributes.getValue(i);
						if (currentAttr.equals("name"))
						{
							tempModuleConfigEntry.name = attrValue;
							needAttribute--;
						}
						else if (currentAttr.equals("isBasic"))
						{
							tempModuleConfigEntry.basic = Boolean.parseBoolean(attrValue);
						}
						else if (currentAttr.equals("extract"))
						{
							tempModuleConfigEntry.extract = Boolean.parseBoolean(attrValue);
						}
						else if (currentAttr.equals("files"))
						{
							tempModuleConfigEntry.filesString = attrValue;
							needAttribute--;
						}
					}
					if (needAttribute > 0)
					{
						throw new RuntimeException("can't find enough attributes of "
								+ qName);
					}
					// Called by hand because the Simple XML Commit hook does not run on this path;
					// it fills fileNames before the module is stored.
					tempModuleConfigEntry.commit();
					result.modulesNode.moduleEntries.add(tempModuleConfigEntry);
				}
			}
			else if (qName.equals("resources"))
			{

				inResources = true;
			}
			else if (qName.equals("file"))
			{
				if (inResources)
				{
					FileConfigEntry tempFileConfigEntry = new FileConfigEntry();
					// name, path and size are all required; a non-numeric size aborts the parse.
					int needAttribute = 3;
					for (int i = 0; i < attributes.getLength(); i++)
					{
						String currentAttr = attributes.getQName(i);
						String attrValue = attributes.getValue(i);
						if (currentAttr.equals("name"))
						{
							tempFileConfigEntry.name = attrValue;
							needAttribute--;
						}
						else if (currentAttr.equals("path"))
						{
							tempFileConfigEntry.relativePath = attrValue;
							needAttribute--;
						}
						else if (currentAttr.equals("size"))
						{
							tempFileConfigEntry.size = Integer.parseInt(attrValue);
							needAttribute--;
						}
					}
					if (needAttribute > 0)
					{
						throw new RuntimeException("can't find enough attributes of "
								+ qName);
					}
					result.resourceEntries.add(tempFileConfigEntry);
				}
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException
		{
			// Closing a container clears its flag so the entry-only rule stops applying.
			if (qName.equals("modules"))
			{

				inModules = false;
			}
			else if (qName.equals("resources"))
			{
				inResources = false;
			}
		}

		@Override
		public void endDocument() throws SAXException
		{
			// Builds the modules and resources maps once every element has been read.
			result.commit();
		}

	}

}

/*
 * Hot-deploys business jars. Each jar is stored in a configured directory under a versioned name
 * and loaded through its own GCJarLoader. Its classes are then scanned and registered as GemFire
 * functions, region listeners, named beans and an optional module initializer. startup() reloads
 * the newest stored version of every jar and deletes older ones. deployJarBytes() takes pushed
 * bytes and skips them if their MD5 matches the loaded version; otherwise it writes a new version
 * and loads it. Both paths go through processClass, which cleans the previous deploy context of
 * the same name and then publishes a fresh SimpleDeployContext in GridContext.
 */
package norbeza.core.internal.function;

import com.gemstone.gemfire.cache.execute.Function;
import com.gemstone.gemfire.cache.execute.FunctionException;
import com.gemstone.gemfire.cache.execute.FunctionService;

import norbeza.core.annotations.DeployConfigure;
import norbeza.core.annotations.Listener;
import norbeza.core.annotations.LogicBean;
import norbeza.core.internal.context.DeployRegistry;
import norbeza.core.internal.context.GridContext;
import norbeza.core.internal.context.IDeployContext;
import norbeza.core.internal.context.SimpleDeployContext;
import norbeza.core.internal.function.change.MetaEventDispatcher;
import norbeza.core.internal.support.listener.AsyncListenerAdapter;
import norbeza.core.internal.support.system.ServerConfigHelper;
import norbeza.core.util.DateUtil;
import norbeza.core.util.LogUtil;
import norbeza.core.util.Util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

/*****************************************************************
 * jar包命名方式：原始Jar包名字+$$+年月日+$+序号<br>
 * NOTE：启动时不必比较内存，按刷新时间排序，取最新的jar包，其次是序号最大的那一个。<br>
 * NOTE：每一次加载一个新的Jar，都会生成一个ClassLoader<br>
 * NOTE：每一份Jar包，都会有一个md5用于标识<br>
 *
 */
public class GCJarDeployer {

	/**
	 * Shared MD5 digest set up once in the static block; it stays null if the platform offers no
	 * MD5.
	 */
	protected static MessageDigest messageDigest = null;

	private static GCJarDeployer instance = new GCJarDeployer();

	public final static GCJarDeployer getInstance() {
		return instance;
	}

	static {
		try {
			messageDigest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			LogUtil.getAppLog().error("MD 5FileUtil messageDigest 初始化失败", e);
		}
	}

	public void startup() throws IOException {
		// 校验Logic Jar包目录合法性
		File logicDir = checkLogicJarDir();
		// Returns only the newest file per jar name; older versions are deleted during the scan.
		List<JarItem> logicJarFiles = scanLogicDir(logicDir);
		// NOTE: classes are ordered late->begin
		for (JarItem f : logicJarFiles) {
			// Each surviving file gets its own loader and registration; an IOException leaves the
			// loop and stops the remaining jars.
			deployJarFile(f);
		}
	}

	/**
	 * Unlike deployJarBytes, this scans classes before registering the loader with
	 * GCJarLoaderUtil, and it does no MD5 comparison or loader cleanup.
	 */
	public GCJarLoader deployJarFile(JarItem item) throws IOException {
		// create classloader
		GCJarLoader cl = newClassloader(item);
		scanClasses(cl, item.jarFile);
		GCJarLoaderUtil.addClassLoader(item.jarName, cl);
		return cl;
	}

	/**
	 * 部署逻辑：部署jar包<br>
	 * 1、获取该jarName对应的GGCJarClassLoader<br>
	 * 2、判断新旧Jar包的md5值比较<br>
	 * 3、不相同时，记录新Jar包到GemStone目录下<br>
	 * 4、创建GCJarLoader<br>
	 * 5、清除过时的Loader<br>
	 * 6、扫描Jar包中的对象<br>
	 * 
	 * @param jarName
	 *            --jar文件名
	 * @param jarBytes
	 *            --Jar包内容
	 * @return
	 * @throws IOException
	 */
	public GCJarLoader deployJarBytes(String jarName, byte[] jarBytes) throws IOException {
		// Also creates the directory if it is missing, so a first deploy works on an empty node.
		File logicDir = checkLogicJarDir();
		// 获取该jarName对应的GGCJarClassLoader
		GCJarLoader oldLoader = GCJarLoaderUtil.getClassLoader(jarName);
		// 判断新旧Jar包的md5值比较
		String newMd5 = makeMD5String(jarBytes);

		// The MD5 kept on the old loader's JarItem decides. With no loader yet for this name, the
		// jar is always written and loaded.
		if (oldLoader != null && oldLoader.getJarItem().md5hash.equals(newMd5)) {

			// 相同时，不需要部署，打印日志
			if (oldLoader.getJarItem().md5hash.equals(newMd5)) {
				LogUtil.getAppLog().info(jarName + " has no change!..");
			}
			// A null return tells the caller nothing was redeployed.
			return null;
		}

		// 不相同时，记录新Jar包到GemStone目录下
		JarItem item = writeJarFile(logicDir, jarBytes, jarName);
		item.md5hash = newMd5;

		// 创建最新版本Jar包的GCJarLoader
		GCJarLoader newLoader = newClassloader(item);
		// Registered under the plain jar name, the same key looked up above, so the next push
		// compares its MD5 against this version.
		GCJarLoaderUtil.addClassLoader(jarName, newLoader);
		// 清除已经没有对象引用的GCJarLoader
		GCJarLoaderUtil.clean();
		// 扫描Jar包中的对象
		scanClasses(newLoader, jarBytes);
		return newLoader;
	}

	/**
	 * 校验并扫描Logic Jar包目录下文件
	 * 
	 * @return List<JarItem> validJarFiles
	 */
	private List<JarItem> scanLogicDir(File logicDir) throws IOException {
		List<JarItem> validJarFiles = new ArrayList<JarItem>();
		LogUtil.getAppLog().info("scan logicDir:" + logicDir.getAbsolutePath() + " ...");
		// Accepts names containing both "$$" and "jar", which covers every name writeJarFile
		// produces; other files are ignored, not deleted.
		File[] jarFiles = logicDir.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String name) {
				// $$为原始jar包与时间断的分隔符
				if (name.indexOf("$$") != -1) {
					// jar,用于滤除非jar包文件
					if (name.indexOf("jar") != -1)
						return true;
				}
				return false;
			}
		});
		// Note：排序后，相同Jar名的文件靠近在一起
		Arrays.sort(jarFiles, new Comparator<File>() {

			@Override
			public int compare(File o1, File o2) {
				// Newest first: name and day as text, then the sequence after the last $ as a number
				String n1 = o1.getName(), n2 = o2.getName();
				int c = n2.substring(0, n2.lastIndexOf('$')).compareTo(n1.substring(0, n1.lastIndexOf('$')));
				// With an equal prefix, the longer name has more sequence digits. For
				// x.jar$$yyMMdd$10 against x.jar$$yyMMdd$9, the $10 file comes first, although
				// text order would favour $9. Names of equal length fall back to reversed text
				// order.
				if (c == 0)
					c = n2.length() - n1.length();
				return c != 0 ? c : n2.compareTo(n1);
			}

		});
		// listFiles() is called again only to count every file in the directory for the log.
		LogUtil.getAppLog().info(
				"Total files:" + logicDir.listFiles().length + ", valid jar files:" + jarFiles.length);
		String prevJarName = null;
		for (File jarFile : jarFiles) {
			String jarFileName = jarFile.getName();
			/*
			 * 1.获取jar包简称：$$之前的部分
			 */
			int separatorIndex = jarFileName.indexOf("$$");
			String jarName = jarFileName.substring(0, separatorIndex);
			/*
			 * 2.时间戳解析:$$之后的部分，格式：yyMMdd$序号
			 */
			String deployTime = jarFileName.substring(separatorIndex + 2);

			// Sorting put each jar name's newest file first, so every later file with the same
			// name is an older version and is removed from disk.
			if (prevJarName != null && prevJarName.equals(jarName)) {
				LogUtil.getAppLog().info("Jar file " + jarFile.getName() + " is old ,deleted!");
				jarFile.delete();
			} else {

				prevJarName = jarName;

				// 生成校验位：读取整个Jar包到内存
				String md5Str = makeMD5String(jarFile);
				// Print Log
				LogUtil.getAppLog().info(
						"  jarFile:" + jarFileName + " jarName:" + jarName + " timeStamp:" + deployTime + " md5:"
								+ md5Str);

				validJarFiles.add(new JarItem(jarFile, jarName, deployTime, md5Str));
			}
		}
		return validJarFiles;
	}

	/**
	 * 根据Jar包文件，生成MD5
	 * 
	 * @param jarFile
	 * @return
	 * @throws IOException
	 */
	private String makeMD5String(File jarFile) throws IOException {
		FileInputStream fi = null;
		try {
			fi = new FileInputStream(jarFile);
			byte[] bytes = new byte[fi.available()];
			fi.read(bytes);
			fi.close();
			return makeMD5String(bytes);
		} finally {
			if (fi != null)
				fi.close();
		}
	}

	/**
	 * 根据字节数组，生成MD5
	 * 
	 * @param bytes
	 * @return
	 */
	private String makeMD5String(byte[] bytes) {
		// Base64 text of the MD5 digest of all bytes; deployJarBytes compares these strings to
		// detect an unchanged jar.
		return Util.encodeToBASE64(messageDigest.digest(bytes));
	}

	/**
	 * 生成Classloader
	 * 
	 * @param item
	 * @return
	 * @throws IOException
	 */
	private GCJarLoader newClassloader(JarItem item) throws IOException {
		// Each call makes a new loader on the stored file's URL, so each stored version is loaded
		// by a separate loader.
		return new GCJarLoader(item, item.jarFile.toURI().toURL());
	}

	/*********************************************************************************************
	 * NOTE: 1. new file, diff name with old file 2. avoid name collide, found name occupied,
	 * find next index!
	 * 
	 * @param 接收到推送的Jar包内容-内存
	 * @return 返回项目中最新的Jar包-硬盘
	 * @throws IOException
	 */
	private JarItem writeJarFile(File logicDir, byte[] jarBytes, String jarName) throws IOException {
		FileOutputStream out = null;

		try {
			String datePart = DateUtil.format(new Date(), "yyMMdd");

			// NOTE ：同一天相同的jar最多查找99个序号
			String jarFileName = jarName + "$$" + datePart;
			String deployTime = "";
			// Picks the first unused sequence. If x.jar$$yyMMdd$1 and $2 exist, the file becomes
			// $3 and deployTime becomes yyMMdd$3. When all 99 are taken, the name keeps no
			// sequence and deployTime stays empty.
			for (int i = 1; i < 100; i++) {
				String versionedName = jarFileName + "$" + i;
				File f = new File(logicDir, versionedName);
				if (!f.exists()) {
					jarFileName = versionedName;
					deployTime = datePart + "$" + i;
					break;
				}
			}
			String fullName = logicDir.getAbsolutePath() + "/" + jarFileName;
			File jarFile = new File(fullName);
			String basePath = logicDir.getCanonicalPath() + File.separator;
			// Rejects a jarName that resolves outside the logic directory, such as one containing
			// ../ segments, before anything is written.
			if (!jarFile.getCanonicalPath().startsWith(basePath)) {
				throw new IOException("Invalid jar name:" + jarName);
			}
			LogUtil.getAppLog().info("Create versioned logic jar:" + fullName);
			out = new FileOutputStream(fullName);
			out.write(jarBytes);
			// md5hash is left null here; deployJarBytes fills it in right after.
			return new JarItem(jarFile, jarName, deployTime, null);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					LogUtil.getAppLog().error("", e);
				}
			}
		}

	}

	/**
	 * 验证目录是否存在
	 * 
	 * @return File logicDir
	 */
	private File checkLogicJarDir() {
		// 从配置中读取Logic Jar包目录
		String logicJarDir = ServerConfigHelper.getConfig(ServerConfigHelper.ITEMS.GS_LOGIC_JAR_DIR);
		LogUtil.getAppLog().info("Check logicJarDir:" + logicJarDir + "...");
		File logicDir = new File(logicJarDir);
		// 不存在时，创建目录
		if (!logicDir.exists()) {
			// Created so that scanning and writing have a directory to use; its absence is only
			// logged as a warning.
			logicDir.mkdirs();
			LogUtil.getAppLog().warn("No logic jars in " + logicJarDir);
		}
		LogUtil.getAppLog().info("Check logicJarDir:" + logicJarDir + " ok.");
		return logicDir;
	}

	/***********************************************************************************************
	 * read jar file from file system
	 * 
	 * @param f
	 */
	protected byte[] readJarfile(File f) {
		// Reads the whole file in one call and returns null, after logging, if it cannot be opened
		// or read.
		RandomAccessFile ra;

		try {
			ra = new RandomAccessFile(f, "r");
			byte[] bts = new byte[(int) ra.length()];
			ra.read(bts);
			ra.close();
			return bts;
		} catch (FileNotFoundException e) {
			LogUtil.getAppLog().error(f.getName(), e);
		} catch (IOException e) {
			LogUtil.getAppLog().error(f.getName(), e);
		}
		return null;
	}

	/*****************************************************************************************************
	 * 判断调度类，本地跑
	 * 
	 * @param fileName
	 */
	public void localScan(String fileName) {

		// Classes are resolved by the loader of GCJarDeployer itself rather than a GCJarLoader.
		// Any class it cannot find is logged and skipped in prescanClasses, and other exceptions
		// are only printed.
		try (FileInputStream fi = new FileInputStream(fileName)) {
			byte[] bt = new byte[fi.available()];
			fi.read(bt);
			scanClasses(this.getClass().getClassLoader(), bt);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void scanClasses(ClassLoader loader, File jarFile) throws IOException {

		try (FileInputStream fi = new FileInputStream(jarFile)) {
			processClass(loader, new JarInputStream(fi));
		}
	}

	private void scanClasses(ClassLoader loader, byte[] jarFileBytes) throws IOException {
		processClass(loader, new JarInputStream(new ByteArrayInputStream(jarFileBytes)));
	}

	private void processClass(ClassLoader loader, JarInputStream ji) throws IOException {
		// Loaded classes by name. prescanClasses fills it and registryClasses consumes it, so
		// every class is loaded before any is registered.
		HashMap<String, Class> map = new HashMap<String, Class>();

		String deployContextName;

		/**
		 * 1.扫描并加载Jar包中的class <br>
		 * 2.获取部署模块内对象的配置信息<br>
		 */
		deployContextName = prescanClasses(loader, ji, map);

		// NOTE:每增加1个部署，就有可能会导致gg载入某些新的class
		// 3.注册
		registryClasses(map, deployContextName);
	}

	/**
	 * 1.扫描并加载Jar包中的class <br>
	 * 2.获取部署模块内对象的配置信息<br>
	 * 
	 * @param loader
	 * @param ji
	 * @param map
	 * @return
	 * @throws IOException
	 */
	private String prescanClasses(ClassLoader loader, JarInputStream ji, HashMap<String, Class> map)
			throws IOException {
		JarEntry entry = ji.getNextJarEntry();
		String deployContextName = null;
		boolean hasClean = false; //NOTE: SimpleDeployContext ONLY one instance each deploy jar package
		while (entry != null) {
			String name = entry.getName();
			if (name.endsWith(".class")) {
				// An entry a/b/C.class becomes a.b.C.class here, and then a.b.C once the
				// six-character .class suffix is cut.
				name = name.replaceAll("/", ".");
				// 取消后缀名
				String clsname = name.substring(0, name.length() - 6);
				LogUtil.getAppLog().info("name:" + name + " clsname:" + clsname);
				try {
					// A class that fails to load is logged and left out of the map, and the scan
					// goes on with the next entry.
					Class cls = loader.loadClass(clsname);
					if (cls != null) {
						map.put(clsname, cls);
						// The first loaded class carrying DeployConfigure names the context; later
						// annotated classes are not consulted.
						if (deployContextName == null)
							deployContextName = getDeployContextName(cls);
						
						//取得部署上下文名后，清理旧的部署上下文（仅一次）
						if (!hasClean && deployContextName != null) {
							IDeployContext old = GridContext.getDeployContext(deployContextName);
							if (old != null)
								old.clean();
							hasClean = true;
						}
					} else {
						LogUtil.getAppLog().error("loader null class ,className:" + clsname);
					}
				} catch (Exception e) {
					LogUtil.getAppLog().error("name:" + name + " clsname:" + clsname,e);
				}
			}

			entry = ji.getNextJarEntry();
		}
		ji.close();
		return deployContextName;
	}

	/*********************************************************************************************
	 * 注册Function、Listener、Bean 注册到部署上下文对象中
	 * 
	 * @param map
	 * @throws IOException
	 */
	private void registryClasses(HashMap<String, Class> map, String deployContextName) throws IOException {
		// A fresh registry for each deployment; it is what this context's clean() will empty on
		// the next deploy under the same name.
		DeployRegistry registry = new DeployRegistry();

		ModuleInitializer initializer = null;
		Iterator<String> it = map.keySet().iterator();
		// Iteration follows HashMap order, so which class becomes the initializer when several
		// qualify is not fixed.
		while (it.hasNext()) {
			String clsname = it.next();
			Class cls = map.get(clsname);
			if (cls == null) {
				LogUtil.getAppLog().error("register error cls is null:" + clsname);
				continue;
			}
			// 注册Function
			boolean result = registerFunction(registry, cls);
			// 注册Listener
			if (!result)
				result = registerListener(registry, cls);

			// 注册Bean(LogicBean)
			if (!result)
				result = registerBean(registry, cls);

			// 记录 1 个 模块（POJO）启动类
			if (!result && initializer == null)
				initializer = getModuleInitializer(registry, cls);
		}
		// 获取部署上下文对象
		IDeployContext deployContext = new SimpleDeployContext();
		// 部署上下文对象设置注册功能对象：Function、Listener、Bean
		deployContext.setDeployRegistry(registry);
		// NOTE:清除所有事件调度
		MetaEventDispatcher.clearAll();
		// 启动部署模块中的启动类
		if (initializer != null) {
			// Runs before the new context is published, so during initialize() GridContext still
			// returns the previous, already cleaned context, or null, for this name.
			initializer.initialize();
		}

		// 把部署上下文对象设置到 GG 中线程共有的部署上下文集合对象中
		GridContext.setDeployContext(deployContextName, deployContext);
	}

	/**
	 * DeployConfigure
	 */
	private String getDeployContextName(Class cls) {
		DeployConfigure configure = (DeployConfigure) cls.getAnnotation(DeployConfigure.class);
		if (configure != null) {
			LogUtil.getAppLog().info("DeployConfigure:"+configure.name());
			// Side effect: a logicModule configuration also makes this name the one
			// GridContext.getLogicDeployContext() resolves.
			if (configure.logicModule()) {
				GridContext.logicContextName = configure.name();
				LogUtil.getAppLog().info("GridContext.logicContextName set to "+configure.name());
			}
			return configure.name();
		}
		return null;
	}
	
	
	/**
	 * 增加Bean
	 * 
	 * @param registry
	 * @param cls
	 * @return
	 */
	private boolean registerBean(DeployRegistry registry, Class cls) {
		LogicBean bean = (LogicBean) cls.getAnnotation(LogicBean.class);
		if (bean != null) {
			try {
				// Needs a no-argument constructor. A bean name already in the map is overwritten
				// by the later class.
				registry.getBeanMap().put(bean.name(), cls.newInstance());
				LogUtil.getAppLog().info("registerBean:"+bean.name());
				return true;
			} catch (InstantiationException e) {
				LogUtil.getAppLog().error("Deploy error, bean " + bean.name() + " not registered:", e);
			} catch (IllegalAccessException e) {
				LogUtil.getAppLog().error("Deploy error, bean " + bean.name() + " not registered:", e);
			}
		}
		return false;
	}

	/*******************************************************************************
	 * 当在Jar包中，发现1个模块（POJO）的启动类，创建并返回其实例
	 * 
	 * @param registry
	 * @param cls
	 * @return
	 */
	private ModuleInitializer getModuleInitializer(DeployRegistry registry, Class cls) {

		// 如果实现了ModuleInitializer接口
		if (Util.isInterface(cls, ModuleInitializer.class.getName())) {
			// 动态加载器 newInstance！
			try {
				// Only the instance is made here; registryClasses calls initialize() after every
				// class has been handled.
				return (ModuleInitializer) cls.newInstance();
			} catch (InstantiationException e) {
				LogUtil.getAppLog().error("Deploy error, initializer " + cls.getName() + " not run:", e);

			} catch (IllegalAccessException e) {
				LogUtil.getAppLog().error("Deploy error, initializer " + cls.getName() + " not run:", e);
			}
		}
		return null;
	}

	/*********************************************************************************
	 * 当在Jar包中，发现1个能力类，记录到registry.functionNames
	 * 
	 * @param registry
	 * @param cls
	 * @return
	 */
	private boolean registerFunction(DeployRegistry registry, Class cls) {
		// 如果实现了接口：com.gemstone.gemfire.cache.execute.Function
		if (Util.isInterface(cls, Function.class.getName())) {
			// 动态加载器 newInstance！
			try {
				// NOTE:Function是抽象类的跳过
				// NOTE:Function方法notPubic的跳过
				String funcname = "";
				// Abstract or non-public Function classes are skipped without a log, yet the
				// caller still counts them as handled.
				if (!Util.isAbstractFunction(cls)) {
					if (Util.isPublicFunction(cls)) {
						// Function 的实现类必须具有1个空的构造函数
						Function f = (Function) cls.newInstance();
						funcname = f.getId();
						// 注册 function
						FunctionService.registerFunction(f);
						// The id is recorded only after a successful registration, so
						// DeployRegistry.clean() unregisters just the functions this jar added.
						registry.getFunctionNames().add(f.getId());
						LogUtil.getAppLog().info("registerFunction:"+funcname);
					}
				}
			} catch (InstantiationException e) {
				e.printStackTrace();
				LogUtil.getAppLog().error("Deploy error InstantiationException:",e);

			} catch (IllegalAccessException e) {
				e.printStackTrace();
				LogUtil.getAppLog().error("Deploy error IllegalAccessException:",e);
			} catch (FunctionException e) {
				e.printStackTrace();
				LogUtil.getAppLog().error("Deploy error FunctionException:",e);
			} catch (Exception e) {
				e.printStackTrace();
				LogUtil.getAppLog().error("Deploy error unknown Exception:",e);
			}

			// Returned whether or not registration succeeded.
			return true;
		} else
			return false;
	}

	private boolean registerListener(DeployRegistry registry, Class cls) {
		Listener listener = (Listener) cls.getAnnotation(Listener.class);
		if (listener != null) {
			try {
				// Keyed by region name, so a second listener for the same region replaces the
				// first.
				registry.getListenerMap().put(listener.regionName(), (AsyncListenerAdapter) cls.newInstance());
				LogUtil.getAppLog().info("registerListener:"+listener.regionName());
				return true;
			} catch (InstantiationException e) {
				LogUtil.getAppLog().error("Deploy error, listener of " + listener.regionName() + " not registered:", e);
			} catch (IllegalAccessException e) {
				LogUtil.getAppLog().error("Deploy error, listener of " + listener.regionName() + " not registered:", e);
			}
		}
		return false;
	}
}

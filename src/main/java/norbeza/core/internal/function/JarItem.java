/*
 * Holds a deployed jar's file together with its name, deploy time and md5hash strings;
 * GCJarLoaderUtil.clean deletes the file held here once its loader is replaced.
 */
package norbeza.core.internal.function;

import java.io.File;

/**
 * <p>
 * Title:JarItem.java
 * </p>
 * <p>
 * Description:gemlite的jar文件容器
 * </p>
 */
public class JarItem {
	public File jarFile;
	public String deployTime;
	public String jarName;
	public String md5hash;
	
	public JarItem(File jarFile,String jarName,String deployTime,String md5hash){
		this.jarFile = jarFile;
		this.jarName = jarName;
		this.deployTime = deployTime;
		this.md5hash = md5hash;
	}
}

/*
 * Defines the package-private accessor set for name, data size, version and URL that PackageData
 * and ResourceData implement, plus a printf hook.
 */
package com.melvarex;

public abstract class updateData {

	abstract void setName(String name);
	abstract String getName();
	abstract void setDataSize(String size);
	abstract String getDataSize();
	abstract void setVersion(String version);
	abstract String getVersion();
	abstract void setUrl(String url);
	abstract String getUrl();
	abstract void printf();
}

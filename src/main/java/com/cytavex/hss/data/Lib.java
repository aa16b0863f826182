package com.cytavex.hss.data;

/**
 * One entry of the DRM library and certificate list that the getLibs action returns (read by
 * GetLibsHandler): the file's name, its MD5 and, when the list gives it, the URL to fetch it from.
 */
public class Lib {

	private int id;
	private int type;
	private boolean encrypted;
	private String name;
	private String md5;
	private String url;
	/**
	 * True when the list gave the URL; otherwise the URL is asked for with getLibUrl.
	 */
	private boolean hasAlwaysSameUrl;

	public Lib(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setHasAlwaysSameUrl(boolean same) {
		this.hasAlwaysSameUrl = same;
	}
}

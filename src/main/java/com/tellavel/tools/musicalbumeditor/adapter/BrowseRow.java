package com.tellavel.tools.musicalbumeditor.adapter;

/**
 * One entry of the folder browser: a folder or a file, its name, and the folder it was listed
 * from (for the "..." row, the parent folder to go up to).
 */
public class BrowseRow {
	public static final int DIR = 0;
	public static final int FILE = 1;

	private int type;
	private String name;
	private String path;

	public BrowseRow(int type, String name, String path) {
		this.type = type;
		this.name = name;
		this.path = path;
	}

	public int getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}
}

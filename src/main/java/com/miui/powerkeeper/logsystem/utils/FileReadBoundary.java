package com.miui.powerkeeper.logsystem.utils;

/**
 * start and end markers of a file read
 */
public class FileReadBoundary{
	String start;
	String end;
	/**
	 * Leaves both markers null.
	 */
	public FileReadBoundary(){}
	public FileReadBoundary(String start,String end){
		this.start=start;
		this.end = end;
	}
}

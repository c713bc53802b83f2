package com.elbelio.smi.client;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * Walks a directory tree looking for the server's TCP protocol endpoint settings file,
 * tcppe.properties, which names the ports the server listens on. The walk stops at the first
 * match.
 */
public class TCPPEFileFinder extends SimpleFileVisitor<Path>
{
	private static final String TCPPE_FILE_NAME = "tcppe.properties";

	private String tcppeFile = null;

	@Override
	public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException
	{
		if (TCPPE_FILE_NAME.equals(String.valueOf(file.getFileName())))
		{
			tcppeFile = file.toString();
			return FileVisitResult.TERMINATE;
		}
		return FileVisitResult.CONTINUE;
	}

	/**
	 * @return the path of the first tcppe.properties found, or null when the walk found none
	 */
	public String getTcppeFile()
	{
		return tcppeFile;
	}
}

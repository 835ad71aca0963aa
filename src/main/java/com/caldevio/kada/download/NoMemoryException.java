/*
 * Thrown by SimpleFileDownloader when free storage is smaller than the remaining download.
 */
package com.caldevio.kada.download;

public class NoMemoryException extends DownloadException
{
	private static final long serialVersionUID = 1L;

	public NoMemoryException(final String message)
	{
		super(message);
	}
}

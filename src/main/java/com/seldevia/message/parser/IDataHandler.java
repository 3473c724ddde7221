package com.seldevia.message.parser;

import com.seldevia.fc.common.DfException;
import com.seldevia.services.message.internal.IMessageArchiveDataInternal;

import java.net.URL;
import java.nio.ByteOrder;

/**
 * Parses a message file into message data.
 */
public interface IDataHandler
{
	/**
	 * Byte order of the message file format.
	 */
	public static final ByteOrder DEFAULT_ENDIAN = ByteOrder.LITTLE_ENDIAN;

	/**
	 * Sets the input: the bytes of the URL from offset on, length bytes (-1: up to the end).
	 */
	public void setInput(URL input, long offset, long length);

	/**
	 * Parses the input.
	 */
	public IMessageArchiveDataInternal doParse() throws DfException;
}

/*
 * Byte-moving helpers for message archiving: writing a byte array to a file, and turning a byte
 * array or an input stream into an in-memory ByteArrayOutputStream. Every I/O failure is reported
 * as a MessageArchiveException built by MailMessageUtil, with a bracketed error code in its
 * message.
 */
package com.seldevia.services.message.impl;

import com.seldevia.fc.common.DfLogger;
import com.seldevia.services.message.MessageArchiveException;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IOUtil {
	public static final String DEFAULT_ENCODING = "UTF-8";
	/**
	 * Opens fileLoc without append, so an existing file is replaced; a null content array fails at
	 * the size log before any file is opened.
	 */
	public static void writeContentToFileSystem(byte[] content, String fileLoc) throws MessageArchiveException {
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
       try {
			DfLogger.getLogger(IOUtil.class).info("data size: " + content.length);
            fos = new FileOutputStream(fileLoc);
            bos = new BufferedOutputStream(fos);
            bos.write(content);
            bos.flush();
        } catch (FileNotFoundException e) {
        	// This catch must stay before the IOException one, since FileNotFoundException is a
        	// subclass of IOException.
        	throw MailMessageUtil.convertToMessageArchiveException("MessageArchiveException::[EX_FILE_NOT_FOUND]error: failed to read/write from the resource", e);
        } catch (IOException e) {
        	throw MailMessageUtil.convertToMessageArchiveException("MessageArchiveException::[EX_FILE_WRITE_FAILED]error: failed to write to the resource", e);
        }
		finally
		{
			// Closing bos also closes fos, and closing fos a second time does nothing; the
			// separate fos close covers a failure after fos is opened but before it is wrapped.
			if (bos != null)
			{
				try {
					bos.close();
				} catch (IOException e) {
					// Just ignore it.
					if(DfLogger.getLogger(IOUtil.class).isDebugEnabled())
                	{
                		DfLogger.getLogger(IOUtil.class).debug("Unable to close stream",e);
                	}
				}
			}
			if (fos != null)
			{
				try {
					fos.close();
				} catch (IOException e) {
					// Just ignore it.
					if(DfLogger.getLogger(IOUtil.class).isDebugEnabled())
                	{
                		DfLogger.getLogger(IOUtil.class).debug("Unable to close stream",e);
                	}
				}
			}
		}
    }
	public static byte[] toByteArray(InputStream is) throws MessageArchiveException {
        return toByteArrayOutputStream(is).toByteArray();
    }
	/**
	 * The catch is there because write(byte[]) comes from OutputStream, which declares
	 * IOException.
	 */
	public static ByteArrayOutputStream toByteArrayOutputStream(byte[] bytes) throws MessageArchiveException {
		ByteArrayOutputStream baos;
        baos = new ByteArrayOutputStream(bytes.length);
        try{
	        baos.write(bytes);
        }catch(IOException e){
        	throw MailMessageUtil.convertToMessageArchiveException("MessageArchiveException::[EX_BYTE_TO_STREAM_FAILED]error: failed to convert given byte array to  stream", e);
        }
        return baos;
    }
	public static ByteArrayOutputStream toByteArrayOutputStream(InputStream is) throws MessageArchiveException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        // Reads in chunks of up to 8192 bytes until read returns -1; a 20000-byte stream takes at
        // least three reads, such as 8192, 8192 and 3616. The stream is left open for the caller
        // to close.
        byte[] buffer = new byte[8192];
        int n = 0;

        try{
	        while (-1 != (n = is.read(buffer))) {
	            output.write(buffer, 0, n);
	        }
        }catch(IOException e){
        	throw MailMessageUtil.convertToMessageArchiveException("MessageArchiveException::[EX_STREAM_TO_BYTE_FAILED]error: failed to convert given binary stream to binary array", e);
        }

        return output;
    }
}

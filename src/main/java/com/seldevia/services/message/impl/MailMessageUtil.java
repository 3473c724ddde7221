/*
 * Static helpers shared by the message handlers: folding exceptions into DfException or
 * MessageArchiveException, mapping file names and MIME types to repository format names, checking
 * message ids, and probing the server version and the client library for optional features. Format
 * lookups are cached in a process-wide map, and the reflection probes keep their answers in static
 * fields.
 */
package com.seldevia.services.message.impl;

import com.seldevia.fc.client.DfClient;
import com.seldevia.fc.client.IDfFormat;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.internal.ISessionInternal;
import com.seldevia.fc.client.internal.ISysObjectInternal;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfLogger;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.internal.util.SoftwareVersion;
import com.seldevia.message.common.Util;
import com.seldevia.services.message.MessageArchiveException;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Hashtable;

public class MailMessageUtil {    
    
   	/**
   	 * Maps a MIME type to the format name found for it. It is shared by every caller, filled by
   	 * getFormatName and never cleared, and Hashtable synchronizes each get and put.
   	 */
   	private static Hashtable m_knownFormatForMime = new Hashtable();

	/**
	 * Looks only one level deep: first the exception itself, then its direct cause. Otherwise a
	 * new DfException copies the message and stack trace, but not the cause.
	 */
	public static DfException convertToDfException(Exception ex){
        if (ex instanceof DfException)
            return (DfException) ex ;
        
        Throwable childEx = ex.getCause() ;
        if (childEx instanceof DfException)
            return (DfException) childEx ;
        else{
            DfException dfEx = new DfException() ;
            dfEx.setMessage(ex.getMessage());
            dfEx.setStackTrace(ex.getStackTrace());
            return dfEx ;
        }        
    }
	
	/**
	 * A DfException is wrapped with its own message, so errorMsg is used only for other exceptions
	 * whose direct cause is not already a MessageArchiveException.
	 */
	public static MessageArchiveException convertToMessageArchiveException(String errorMsg, Throwable ex){
        if (ex instanceof MessageArchiveException)
            return (MessageArchiveException) ex ;
        
        if(ex instanceof DfException)
        	return new MessageArchiveException(ex.getMessage(), ex);
        
        Throwable childEx = ex.getCause() ;
        if (childEx instanceof MessageArchiveException)
            return (MessageArchiveException) childEx ;
        else{
            
            return new MessageArchiveException(errorMsg, ex);
        }        
    }
	
	/**
	 * Checks only ex and its direct cause, and returns ex when neither is a DfException or
	 * MessageArchiveException.
	 */
	public static Exception getRootCause(Exception ex){
		if (ex instanceof DfException)
            return ex ;
		if(ex instanceof MessageArchiveException)
        	return ex;
        
        Throwable childEx = ex.getCause() ;
        if (childEx instanceof DfException)
            return (Exception)childEx ;
        if (childEx instanceof MessageArchiveException)
            return (Exception) childEx ;
        else
            return ex;
    }
	
	public static String getFormatType(String filename){
        try{
            int dotindex = filename.lastIndexOf('.');
            String suffix = filename.substring(dotindex +1);
            // Interning lets the == checks below match the interned literals. Matching is
            // case-sensitive: "a.txt" and "b.LOG" give crtext, "a.PDF" gives binary, and a name
            // without a dot is taken whole as the suffix.
            String suffixIntern = suffix.intern();
            if (suffixIntern == "pdf")
                return "pdf";
            else if (suffixIntern == "txt" || suffixIntern =="LOG")
                return "crtext";
            else if (suffixIntern == "doc")
                return "msw8";
            else
                return "binary";
                
        }catch (Exception e){
        	DfLogger.getLogger(MailMessageUtil.class).debug("failed to get format type");
            return "binary";
        }
    }
	
	/**
	 * Picks one of three paths: an explicit formatName, the cached name for mimeType, or a
	 * dm_format query by mime_type. With both arguments null, the result is binary.
	 */
	public static String getFormatName(String mimeType, String formatName, IDfSession session) throws DfException{
		String retFormatName = "binary";
		try {
			if (formatName != null){
				String unescapedFormatName = Util.unescapeString(formatName);
				// Turns each backslash-quote pair into two single quotes, so O\'x becomes O''x
				// before the lookup; the original formatName, not this form, is what gets returned
				// and cached.
				unescapedFormatName = unescapedFormatName.replaceAll("\\\\'", "''");
				IDfFormat sharedFormat = (IDfFormat)session.getFormat(unescapedFormatName);
				if(sharedFormat != null){
					retFormatName = formatName;
					// Caches under the MIME type the format reports, since this path ignores the
					// mimeType argument.
					m_knownFormatForMime.put(sharedFormat.getMIMEType(),retFormatName) ;
				}
			}else if (mimeType != null && m_knownFormatForMime.get(mimeType) != null){
				// Already resolved for this MIME type
				retFormatName = (String) m_knownFormatForMime.get(mimeType);
			}else if (mimeType != null){
				// This is only a starting capacity, with slack for the fixed query text and
				// doubled quotes; the StringBuffer grows as needed.
				int allocationSize = mimeType.length() + 64;
				StringBuffer qualification = new StringBuffer(allocationSize);

				qualification.append("dm_format where mime_type = '");
				qualification.append(mimeType.replace("'", "''"));
				qualification.append('\'');

				IDfFormat sharedFormat = (IDfFormat)session.getObjectByQualification(qualification.toString());
				if(sharedFormat != null){
					retFormatName = sharedFormat.getName();
					m_knownFormatForMime.put(mimeType,retFormatName) ;
				}else{
					// When no format matches, the MIME type itself is returned and not cached, so
					// the next call for it queries again.
					retFormatName = mimeType;
				}
			}
		} catch (DfException dfex) {
			DfLogger.getLogger(MailMessageUtil.class).warn("failed to get the format object for mimeType "+ mimeType, dfex);
			throw dfex;
		}catch (Exception e){
			DfLogger.getLogger(MailMessageUtil.class).warn("failed to get the format object for mimeType "+ mimeType, e);
			throw convertToMessageArchiveException(e.getLocalizedMessage(), e);
		}
		
		return retFormatName;
	}

	
	/**
	 * Accepts ids by length. A 50-character id loses its first 8 characters to give 42, ids of 42
	 * and 24 pass unchanged, and 16 must parse as an object id. Any other length throws
	 * NumberFormatException, and null is returned as null.
	 */
	public static String getMessageId(String messageId) {
		if (messageId != null) {
			if (messageId.length() == 50) {
				return messageId.substring(8);
			} else if (messageId.length() == 42) {
				return messageId;
			} else if (messageId.length() == 24) {
				return messageId;
			} else if (messageId.length() == 16) {
				IDfId id = new DfId(messageId);
				if(id.isObjectId())
					return messageId;
				throw new NumberFormatException("Copied message does not have a valid message_id");
			}
			else {
				throw new NumberFormatException("The message id must be 42 char or 50 characters long");
			}
		} else {
			return messageId;
		}
    }
	
	public static boolean doesDocbaseSupportBatching(IDfSession session) throws DfException{	    
		String serverVersionStr = session.getServerVersion();
		
		int spaceIndex = serverVersionStr.indexOf(" ");
		serverVersionStr = serverVersionStr.substring(0, spaceIndex);
		SoftwareVersion serverVersion = new SoftwareVersion(serverVersionStr);
		SoftwareVersion minVerForBatching = new SoftwareVersion("6.5.0.011");
		return (serverVersion.compareTo(minVerForBatching) >= 0) && ((ISessionInternal)session).hasLicense(1);
	}
	
	public static boolean doesDocbaseSupportScoping(IDfSession session) throws DfException{	    
		String serverVersionStr = session.getServerVersion();
		
		int spaceIndex = serverVersionStr.indexOf(" ");
		serverVersionStr = serverVersionStr.substring(0, spaceIndex);
		SoftwareVersion serverVersion = new SoftwareVersion(serverVersionStr);		
		SoftwareVersion minVerForBatching = new SoftwareVersion("6.5.0.017");
		return (serverVersion.compareTo(minVerForBatching) >= 0) && ((ISessionInternal)session).hasLicense(1);
	}	
	
	public static boolean doesDFCSupportSetStream()
	{
		// This cache is not synchronized, so concurrent first calls may each run the reflection
		// lookup and store the same answer.
		if (null != s_bSupportSetStream)
			return s_bSupportSetStream.booleanValue();
		
		Method m;
		try 
		{
			Class c = ISysObjectInternal.class;
			// getMethod finds public methods, inherited ones included, and throws when no
			// setStream with these parameter types exists.
			m = c.getMethod("setStream", new java.lang.Class[] {InputStream.class, int.class, String.class});
			s_bSupportSetStream = new Boolean ( m!=null);
		} catch (NoSuchMethodException e ) 
		{
			s_bSupportSetStream = new Boolean(false);
		} 
		return s_bSupportSetStream.booleanValue();
	}
	
	public static boolean canIgnoreFilePathLengthErrors() {
		// Locking the class makes the probes and the one-time warning run at most once.
		synchronized (MailMessageUtil.class) {
			if (s_canIgnoreFilePathLengthErrors != null) {
				return s_canIgnoreFilePathLengthErrors.booleanValue();
			}
			
			s_canIgnoreFilePathLengthErrors = Boolean.valueOf(
					doesDFCSupportIClientInternal() && doesDfcSupportIgnoringFilePathLengthErrors());
			
			if (!s_canIgnoreFilePathLengthErrors.booleanValue()) {
				DfLogger.getLogger(MailMessageUtil.class).warn(
						"Ignoring file path length errors is not supported in current version of DFC. " +
						"In order to avoid the exception thrown when the length of " +
						"file path (in terms of number of bytes) exceeds the threshold, " +
						"either upgrade DFC to an appropriate version or use the dfc " +
						"preference 'dfc.compatibility.truncate_long_values', but make sure " +
						"that you have gone through the documentation provided for the " +
						"dfc preference prior to using it.");
			}
			
			return s_canIgnoreFilePathLengthErrors.booleanValue();
		}
	}
	
	private static boolean doesDFCSupportIClientInternal() {
		boolean dfcSupportsIClientInternal = false;
		
    	Class clientClass = new DfClient().getClass();
		// getInterfaces lists only the interfaces DfClient declares directly, not those of its
		// superclasses.
		Class [] clientInterfaces = clientClass.getInterfaces();		
        for(Class implementedInterface: clientInterfaces) {
            if (implementedInterface.getName().equals(ICLIENTINTERNAL_FULLY_QUALIFIED_NAME)) {
                dfcSupportsIClientInternal = true;
                break;
            }
        }
        
        return dfcSupportsIClientInternal;
	}
	
	private static boolean doesDfcSupportIgnoringFilePathLengthErrors() {
		boolean dfcSupportsIgnoringFilePathLengthErrors = false;
		Class clientClass = new DfClient().getClass();
		Class[] paramTypes = new Class[] {boolean.class};
		try {
			// getDeclaredMethod sees methods of any access declared on DfClient itself, but not
			// inherited ones, and it throws instead of returning null.
			Method method = clientClass.getDeclaredMethod(IGNORE_FILE_PATH_LENGTH_ERROR_METHOD_NAME, paramTypes);
			
			if (method != null) {
				dfcSupportsIgnoringFilePathLengthErrors = true;
			}
		}
		catch (NoSuchMethodException exception) {
			DfLogger.getLogger(MailMessageUtil.class).warn(
					"Ignoring file path length errors is not supported in current version of DFC.");
		}
		
		return dfcSupportsIgnoringFilePathLengthErrors;
	}
	
	/**
	 * Null means not yet probed; the value is set on the first call of the matching method and
	 * then kept.
	 */
	private static Boolean s_bSupportSetStream = null;
	private static volatile Boolean s_canIgnoreFilePathLengthErrors = null;
	private static final String ICLIENTINTERNAL_FULLY_QUALIFIED_NAME = "com.seldevia.fc.client.impl.IClientInternal";
	private static final String IGNORE_FILE_PATH_LENGTH_ERROR_METHOD_NAME = "ignoreFilePathLengthErrors";
}

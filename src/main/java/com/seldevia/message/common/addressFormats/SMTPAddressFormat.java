/*
 * Parses an SMTP address by splitting it on unescaped quotes and walking the pieces. The first
 * piece becomes the friendly name. Later pieces yield the mail user and then the domain, either
 * from one user@domain piece or from separate pieces. m_lastTokenEncountered records the last
 * field filled: it lets extra pieces after the user extend it and stops the walk at NOTHINGLEFT.
 * parseEmailAddress resets it to -1 at the end because the factory reuses one instance per thread.
 */
package com.seldevia.message.common.addressFormats;

import com.seldevia.message.common.Util;
import com.seldevia.services.message.internal.IMessageAddressTable;

public class SMTPAddressFormat implements IAddressFormat {

	static final int type = 1;
	/**
	 * States stored in m_lastTokenEncountered, which starts at -1.
	 */
	static final int FRIENDLYNAME = 0;
	static final int MAILUSER = 1;
	static final int PRIMARYDOMAIN = 2;
	static final int SUBDOMAIN = 3;
	static final int NOTHINGLEFT = 4;
	int m_lastTokenEncountered = -1;
	IMessageAddressTable m_msgAddrData;
	
	public void init(IMessageAddressTable addrData)
	{
		m_msgAddrData = addrData;
	}

	/**
	 * Returns a new array with the non-null, non-empty entries in their order, each unescaped; a
	 * null array gives null. The first pass only counts entries so the result can be sized.
	 */
	private String[] removeEmptyStrings(String[] s)
	{
		int elementCount = 0;
		
		if(s == null)
		{
			return( null );
		}
		
		for( int i=0; i<s.length; i++)
		{
			if(s[i] != null && s[i].length() != 0 )
			{
				elementCount++;
			}
		}
		
	
		String[] t = new String[elementCount];
		
		int tcount = 0;
		
		for( int i=0; i<s.length; i++)
		{
			if(s[i] != null && s[i].length() != 0 )
			{
				t[tcount++] = Util.unescapeString(s[i]);
			}
		}
		
		return( t );
	}
	

	public void parseEmailAddress()
	{
		String DELIM_REGEX = "(?<!\\\\)\"" ; // split on quotes that are not escaped with a backslash
		// Splitting works on the raw address, so the lookbehind still sees the backslashes; each
		// piece is unescaped afterwards in removeEmptyStrings.
		String[] s = removeEmptyStrings(m_msgAddrData.getAddress().split(DELIM_REGEX));
		boolean friendlyNameSet = false;
		boolean mailuserSet = false;
		boolean primaryDomainSet = false;
		
		for( int i=0; i<s.length && m_lastTokenEncountered != NOTHINGLEFT; i++)
		{
			if(s[i].length() != 0 && !s[i].equals("\""))
			{
				if( !friendlyNameSet )
				{
					if(s[i].length() < 2 || !s[i].startsWith("'") || !s[i].endsWith("'"))
						m_msgAddrData.setFriendlyName(s[i]);
					else 
						m_msgAddrData.setFriendlyName(s[i].substring(1, s[i].length() - 1 ));
					friendlyNameSet = true;
					m_lastTokenEncountered = FRIENDLYNAME;
				}
				else
				{
					String[] t = null;
					int length = s[i].length();
					if((s[i].indexOf("<") == 0) && (s[i].indexOf(">") == (length - 1)))
					{
		    			t = s[i].substring(1, s[i].length() - 1).split("@");
		    			t = removeEmptyStrings(t);	
					}	
					else if(s[i].indexOf('@') == -1)
					{
						if(s[i].length() == 0 || s[i].equals("\"")|| s[i].equals("<"))
								continue;
						// A lone > ends the walk.
						if(s[i].equals(">"))
						{
							m_lastTokenEncountered = NOTHINGLEFT;
							continue;
						}

						if(!mailuserSet)
						{
							String userName = processMailUser(s[i]);
							if(userName != null && userName.length() != 0)
							{
								m_msgAddrData.setMailUser(userName);
								mailuserSet = true;	
								m_lastTokenEncountered = MAILUSER;
							}
							continue;
						}
						else if( m_lastTokenEncountered == MAILUSER )
						{
							// A piece without @ that comes after the user while the last token is
							// still MAILUSER is appended with /, so a piece ops after user jo
							// gives jo/ops.
							String additionalMailUser = processMailUser(s[i]);
							if(additionalMailUser != null && additionalMailUser.length() != 0)
							{
								//append this to the mailuser name
								StringBuffer sb = new StringBuffer(m_msgAddrData.getMailUser());
								sb.append("/").append(additionalMailUser);
								m_msgAddrData.setMailUser(sb.toString());	
							}
							continue;
						}
					}
					else
						t = s[i].split("@");
					
					// t stays null when a piece has no @ and neither the user branch nor the
					// append branch applies, so that piece is dropped.
					if(t != null)
					{	
						for( int j=0; j<t.length; j++ )
						{
							if( !mailuserSet )
							{
								m_msgAddrData.setMailUser(processMailUser(t[j]));
								mailuserSet = true;
								m_lastTokenEncountered = MAILUSER;
							}
							else if( !primaryDomainSet )
							{
								int firstPeriodposition= t[j].indexOf('.');
								// A dotless domain does not set primaryDomainSet, so a later part
								// can still replace it; a domain with one dot is set and ends the
								// walk.
								if(firstPeriodposition == -1)
									m_msgAddrData.setPrimaryDomain(processPrimaryDomain(t[j]));
								else
								{
									int secondPeriodposition= t[j].lastIndexOf('.');
									if(firstPeriodposition == secondPeriodposition)	
									{
										m_msgAddrData.setPrimaryDomain(processPrimaryDomain(t[j]));
										m_lastTokenEncountered = NOTHINGLEFT;
									}	
									else
									{
										m_msgAddrData.setSubDomain(t[j].substring(0,firstPeriodposition));
										m_msgAddrData.setPrimaryDomain(processPrimaryDomain(t[j].substring(firstPeriodposition+1,t[j].length())));
									}
									primaryDomainSet=true;
								}
							}
						}
					}
				}
			}
		}
		m_msgAddrData.setAddrType(type);
		m_lastTokenEncountered = -1;
	}
	
	/**
	 * Cuts one leading apostrophe or <, so 'jo gives jo.
	 */
	private String processMailUser(String user)
	{
		if((user.indexOf('\'')== 0) || ( user.indexOf('<') == 0))
			return user.substring(1);	
		else 
			return user;
	}
	
	private String processPrimaryDomain(String domain)
	{
		int length = domain.length();
		// indexOf finds the first occurrence, so a trailing ' or > is cut only when it is the
		// first one in the string: example.com> gives example.com.
		if( (domain.indexOf('\'') == length - 1) || (domain.indexOf('>') == length - 1))
			return domain.substring(0,length - 1);
		else
			return domain;
	}	
}

package com.seldevia.message.common.addressFormats;

import com.seldevia.message.common.Util;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Reads an X.400-style address. If the text contains "smtp", the SMTP address that follows it is
 * rebuilt and handed to the SMTP parser. Otherwise the g=, s=, o=, p=, a=, ou= and cn= fields fill
 * the friendly name, primary domain and subdomain.
 */
public class X400AddressFormat extends SMTPAddressFormat {
	
	static final int type = 14;
	
	public void parseEmailAddress() {

		isFriendlyNameSet = false;
		isPrimaryDomainSet = false;
		String unescapedAddr = Util.unescapeString(m_msgAddrData.getAddress());
		String lowerCaseAddr = unescapedAddr.toLowerCase();

		int smtpIndex = lowerCaseAddr.indexOf("smtp");
		if (smtpIndex != -1) {
			smtpIndex += 5;
			// The value is wrapped as `" "<value>` so the superclass sees a quoted name plus an
			// angle address. The placeholder name is cleared again after parsing.
			StringBuffer smtpAddrExtracted = new StringBuffer("\" \"<");
			boolean addrEnded = false;
			// Copying stops before '>', a space or a comma, or at the end of the text.
			while (!addrEnded) {
				smtpAddrExtracted.append(unescapedAddr.charAt(smtpIndex++));
				char nextChar = smtpIndex < unescapedAddr.length() ? unescapedAddr.charAt(smtpIndex) : '>';
				if (nextChar == '>' || nextChar == ' ' || nextChar == ',')
					addrEnded = true;
			}

			smtpAddrExtracted.append(">");
			m_msgAddrData.setAddress(smtpAddrExtracted.toString());
			super.parseEmailAddress();
			m_msgAddrData.setFriendlyName(null);
		} else {
			String address = m_msgAddrData.getAddress(); // get address

			int firstQuotePosition = address.indexOf('"');
			int lastQuotePosition = address.lastIndexOf('"');
			int ltPosition = address.indexOf('<');
			int gtPosition = address.indexOf('>');

			// The address must contain at least one '"' pair and a '<' before a '>'. Otherwise
			// substring throws.
			String strBetweenQuotes = address.substring(firstQuotePosition + 1, lastQuotePosition);
			String strBetweenltgt = address.substring(ltPosition + 1, gtPosition);

			// Process the strings.
			processString(strBetweenQuotes);
			// The angle part is skipped when it matches the quoted part ignoring case, so the same
			// values are not added twice.
			if (!strBetweenQuotes.equalsIgnoreCase(strBetweenltgt)) {
				processString(strBetweenltgt);
			}

			// Values from both parts were joined with '`'. They are collapsed here.
			m_msgAddrData.setFriendlyName(removeDuplicates(m_msgAddrData.getFriendlyName()));
			m_msgAddrData.setSubDomain(removeDuplicates(m_msgAddrData.getSubDomain()));
			m_msgAddrData.setMailUser(m_msgAddrData.getFriendlyName());
		}	// end else, no smtp

		m_msgAddrData.setAddrType(type);
	}
	/**
	 * Splits on '`', lowercases, drops repeats and joins with '/'. "Ann`ann`Ops" gives "ann" and
	 * "ops" in HashSet order, which is not defined. A string without '`' is returned unchanged,
	 * case included.
	 */
	private String removeDuplicates(String str){
		if(str != null){
			if(str.indexOf("`") != -1){
		Set hset = new HashSet();
		StringBuffer sb;
		String[] s = str.split("`");
		for(int i=0;i<s.length;i++){
			if(!s[i].equals("`"))
				hset.add(s[i].toLowerCase());
		}
		int size = hset.size();
		Iterator it = hset.iterator();
		sb = new StringBuffer();
		while(it.hasNext()){
			sb.append(it.next());
			if(size > 1)
				sb.append("/");
			size--;
		}
		return sb.toString();
			}
		}
		return str;
	}


	/**
	 * Set once a value is filled, so within one address the first processString call that fills a
	 * value wins. parseEmailAddress resets them, because the same instance is reused for later
	 * addresses on this thread.
	 */
	private boolean isFriendlyNameSet = false;
	private boolean isPrimaryDomainSet = false;


	public void processString(String address){

		int ge_pos = address.indexOf("g="); //given name
		int se_pos = address.indexOf("s="); //surname
		int oe_pos = address.indexOf("o="); //org
		int pe_pos = address.indexOf("p="); //prmd
		int ae_pos = address.indexOf("a="); //admd
		int oue_pos = address.indexOf("ou="); //org unit		
		int cne_pos = address.indexOf("cn=");  //common name



		// No known key at all means the whole string is taken as the friendly name.
		if(ge_pos == -1 && se_pos == -1 && oe_pos == -1 && pe_pos == -1 && 
				ae_pos == -1 && oue_pos == -1 && cne_pos == -1){
			//The input is simply the FriendlyName.
			m_msgAddrData.setFriendlyName(address);
			isFriendlyNameSet = true;
			return;
		}

		if(ge_pos != -1 && se_pos != -1){ //Have both g & s fields. These are FriendlyNames(cn).
			if(!isFriendlyNameSet){
				// Takes the text from after "g=" up to "s=", separators included: "g=Jo/s=Li"
				// gives "Jo/". "g=" must come before "s=", or substring throws.
				m_msgAddrData.setFriendlyName(address.substring(ge_pos + 2, se_pos));
				isFriendlyNameSet = true;
			}
			if(!isPrimaryDomainSet){
				// The domain ends at the next expected key, or at '>' when that key is absent. If
				// neither is found, substring throws.
				int endPos_primaryDomain = -1;
				String subStr = null;
				if(pe_pos != -1){	//prmd exists
					subStr = address.substring(pe_pos + 2);
					endPos_primaryDomain = subStr.indexOf("a=");
					if(endPos_primaryDomain == -1)
						endPos_primaryDomain = subStr.indexOf(">");
				}else if(ae_pos != -1){	//Note there is no prmd in the input but only admd
					subStr = address.substring(ae_pos + 2);
					endPos_primaryDomain = subStr.indexOf("c=");
					if(endPos_primaryDomain == -1)
						endPos_primaryDomain = subStr.indexOf(">");
				}else if(oe_pos != -1){	//There is org but no prmd or admd
					subStr = address.substring(oe_pos + 2);
					endPos_primaryDomain = subStr.indexOf("p=");
					if(endPos_primaryDomain == -1)
						endPos_primaryDomain = subStr.indexOf(">");
				}

				if(subStr != null){
					m_msgAddrData.setPrimaryDomain(subStr.substring(0, endPos_primaryDomain));
				}
				isPrimaryDomainSet = true;
				// Returning here means ou= and cn= are not read in this call.
				return;
			}

		}

		//There is either a pe(prmd), or ae(admd) or oe(org) field
		if(!isPrimaryDomainSet){
			String remainingStr = null;
			if(pe_pos != -1){	//prmd exists
				remainingStr = address.substring(pe_pos + 2);
				// The prmd value ends at the first comma or '/', or at the end of the text.
				m_msgAddrData.setPrimaryDomain(remainingStr.split("[,/]", 2)[0]);
				isPrimaryDomainSet = true;
			}else if(ae_pos != -1){
				remainingStr = address.substring(ae_pos + 2);
			}else if(oe_pos != -1){
				remainingStr = address.substring(oe_pos + 2);
			}

			if(!isPrimaryDomainSet){
				if(remainingStr != null){
					// The value ends at the first '/', or at the end of the text, without the
					// spaces around it: "acme /c=us" and "acme/c=us" give "acme".
					m_msgAddrData.setPrimaryDomain(remainingStr.split("/", 2)[0].trim());
				}else{
					m_msgAddrData.setPrimaryDomain(address);
				}
				isPrimaryDomainSet = true;
			}
		}

		if(oue_pos != -1){
			//There can be multiple OUs
			String str = processMultipleValues(address, "ou=", oue_pos);
			if(m_msgAddrData.getSubDomain() != null ){
				// Values from several calls are joined with '`' for removeDuplicates to split.
				m_msgAddrData.setSubDomain(m_msgAddrData.getSubDomain() + "`" +str);
			}else{
				m_msgAddrData.setSubDomain(str);
			}
		}

		if(cne_pos != -1){
			String str = processMultipleValues(address, "cn=", cne_pos);
			if(m_msgAddrData.getFriendlyName() != null){
				m_msgAddrData.setFriendlyName(m_msgAddrData.getFriendlyName() + "`" + str);
			}else{
				m_msgAddrData.setFriendlyName(str);
			}
		}
	}

	/**
	 * Collects every value of a three-character token ("ou=", "cn="). A value ends at '/', or at
	 * ',' when there is no '/'. Values are joined with '`'. For "ou=a/ou=b/x" the result is "a`b".
	 */
	private String processMultipleValues(String address, String token, int beginningTokenPos){
		boolean noMoreTokens = false;
		String remainingString = address.substring(beginningTokenPos + 3);
		StringBuffer sb = new StringBuffer();
		int endIndexOfValue = -1;
		while(true){
			endIndexOfValue = remainingString.indexOf('/');
			if(endIndexOfValue == -1){	//there is no end to the value
				endIndexOfValue = remainingString.indexOf(',');
			}
			String newValue;
			if(endIndexOfValue == -1){
				newValue = remainingString; //entire string is the value.
				// Pointing at the last index makes the exit test below fire.
				endIndexOfValue = remainingString.length() -1;
			}else{// Found a def other than the value. Get this value.
				newValue =  remainingString.substring(0, endIndexOfValue);
			}

			sb.append(newValue);

			if(endIndexOfValue == (remainingString.length() - 1) ){// The remaining string ends with 
				//the cn/ou value, hence exit the loop.
				break;
			}

			//We have more tokens. separate out the string.
			remainingString = remainingString.substring(endIndexOfValue + 1);
			int nextTokenPos = remainingString.indexOf(token);
			if(nextTokenPos == -1){
				noMoreTokens = true;
			}else{
				String tempStr = remainingString.substring(nextTokenPos + 3); // 3 = token length
				// A token with nothing after it ends the scan.
				if(tempStr.length() == 0)
					noMoreTokens = true;
				else
					remainingString = "`" + tempStr;
			}

			if(noMoreTokens){
				break;
			}
		}
		return sb.toString();
	}
}

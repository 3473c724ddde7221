/*
 * Builds, for one message object, a map from each route's address id to that route's user data
 * flattened into text. The public method runs one DQL query that joins route user data to routes
 * by hash id, and then one more query per returned row, by that row's hash id, for its tag and
 * data rows. Both queries share the session given to the constructor, and query failures are
 * logged, not thrown.
 */
package com.seldevia.services.message.impl;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfLogger;

import java.util.HashMap;
import java.util.Map;

public class RouteAndUserDataHelper
{
  private static final String DQL_RETRIEVE_USER_DATA = "select hash_id, user_tag, user_data from dm_message_route_user_data where hash_id = ";

  private static final String DQL_RETRIEVE_ADDR_HASH = "select addr_id, hash_id from dm_message_route_user_data rmd, dm_message_route route where route.route_user_data_hash_id = rmd.hash_id and route.message_object_id = '";
 
  private IDfSession m_session;
  
  public RouteAndUserDataHelper(IDfSession session)
  {
    m_session = session;
  }
  
  public Map<String, String> getAddressIdAndUserData(String messageObjectId)
  {
    return getAddressAndUserData(messageObjectId);
  }

  private Map<String, String> getAddressAndUserData(String messageObjectId)
  {
    String routeUserDataByMsgObjId = DQL_RETRIEVE_ADDR_HASH + MessageIdentities.escapeDql(messageObjectId) + "'";
    IDfQuery dfQuery = new DfQuery();
    dfQuery.setDQL(routeUserDataByMsgObjId);
    IDfCollection results = null;
    Map<String, String> addressAndUserData = new HashMap<String, String>();

    try
    {
      results = dfQuery.execute(m_session, IDfQuery.DF_QUERY);
      // Each row adds one entry, and a later row with the same addr_id replaces the earlier value.
      // The nested query runs while this collection is still open.
      while (results.next())
      {
        String strUserData = getUserDataForHashId(results.getString("hash_id"));
        addressAndUserData.put(results.getString("addr_id"), strUserData);
      }
    } catch (DfException ex)
    {
      // On failure the caller gets the entries gathered so far, which may be an empty map.
      DfLogger.warn(this, "Failed to invoke getRouteMetaData query", null, ex);
    } finally
    {
      try
      {
        if (results != null)
          results.close();
      } catch (DfException e)
      {
        DfLogger.warn(this, "Failed to close getRouteMetaData query", null, e);
      }
    }
    return addressAndUserData;
  }

  private String getUserDataForHashId(String hashId)
  {
    // A null hash id puts a null value in the map for that address.
    if(hashId == null)
      return null;
    
    StringBuilder userData = new StringBuilder(); 
    String routeUserDataByHashId = DQL_RETRIEVE_USER_DATA + "'" + MessageIdentities.escapeDql(hashId) + "'";
    IDfQuery dfQuery = new DfQuery();
    dfQuery.setDQL(routeUserDataByHashId);
    IDfCollection results = null;

    try
    {
      results = dfQuery.execute(m_session, IDfQuery.DF_QUERY);
      while (results.next())
      {
        // A tag is left out if it starts with "##:" or ends with ":##".
        if((!results.getString("user_tag").startsWith("##:")) && (!results.getString("user_tag").endsWith(":##")))
        {
          userData.append(results.getString("user_tag")).append("=").append(results.getString("user_data")).append(",");
        }
      }
      
      // This removes the trailing comma: rows (a,1) and (b,2) give "a=1,b=2," and then "a=1,b=2".
      // With no kept rows the result is "".
      if((userData != null) && (userData.length() > 0)) 
        userData.deleteCharAt(userData.length() - 1);
    } catch (DfException ex)
    {
      DfLogger.warn(this, "Failed to invoke getRouteMetaData query", null, ex);
    } finally
    {
      try
      {
        if (results != null)
          results.close();
      } catch (DfException e)
      {
        DfLogger.warn(this, "Failed to close getRouteMetaData query", null, e);
      }
    }
    
    return userData.toString();
  }  
}

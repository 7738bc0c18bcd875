import com.dassault_systemes.i3dx.log.I3DXAuditLog;
import com.dassault_systemes.vplmsecurity.model.PLMPosContext;
import com.matrixone.apps.common.Person;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.apps.domain.util.PersonUtil;
import com.matrixone.apps.framework.ui.UIUtil;
import com.matrixone.vplm.posbusinessmodel.GroupProxy;
import com.matrixone.vplm.posmodel.VPLMGroupProxy;
import com.matrixone.vplm.posmodel.VPLMSecurityContext;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import matrix.db.Context;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class emxGroupProxyBase_mxJPO {
	private static final XLogger	LOGGER_AUDIT	= XLoggerFactory.getXLogger("i3DXAuditLog");

    public emxGroupProxyBase_mxJPO(){
    }

    public emxGroupProxyBase_mxJPO(Context context, String[] args) throws Exception
    {
    }

    /*
     * createProjectGroupAdmin
     * Creates the group proxy and clears the organization and project of its business object.
     * Args - groupName - group name 
     * */
    public int createProjectGroupAdmin(Context context, String[] args) throws Exception
    {
		boolean bStarted = false;
		String groupName = args[0];
		try
		{
			if (!ContextUtil.isTransactionActive(context))
			{
				ContextUtil.startTransaction(context, true);
				bStarted = true;
			}

			VPLMGroupProxy groupProxy = new VPLMGroupProxy(groupName);
			groupProxy.createGroup(context);
			String cmd = "modify businessobject $1 $2 $3 " + "organization $4 " + "project $5";
			MqlUtil.mqlCommand(context, cmd, new String[] { GroupProxy.getGroupTypeBasedOnEnv(), groupName, "-", "", "" });

			if (bStarted)
			{
				ContextUtil.commitTransaction(context);
			}
			
			if (LOGGER_AUDIT.isInfoEnabled())
			{
				I3DXAuditLog.logEvent("CREATION",
					Stream.of(new AbstractMap.SimpleEntry<String, String>("classOfResource_type", GroupProxy.getGroupTypeBasedOnEnv()),
							new AbstractMap.SimpleEntry<String, String>("appliesTo_id", groupName))
					.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
			}
		}
		catch (Exception e)
		{
			if (bStarted)
			{
				ContextUtil.abortTransaction(context);
			}

			throw e;
		}

		return 0;
    }
    
    /*
     * deleteProjectGroupAdmin
     * Deletes the group proxy if the group exists.
     * Args - groupName - group name 
     * */
    public int deleteProjectGroupAdmin(Context context, String[] args) throws Exception
    {
		boolean bStarted = false;
		String groupName = args[0];
		try
		{
			if (!ContextUtil.isTransactionActive(context))
			{
				ContextUtil.startTransaction(context, true);
				bStarted = true;
			}

			VPLMGroupProxy groupProxy = new VPLMGroupProxy(groupName);

			boolean isExists = VPLMGroupProxy.doesRoleGroupExists(context, groupName);

			if (isExists)
			{
				groupProxy.deleteGroup(context);
			}

			if (bStarted)
			{
				ContextUtil.commitTransaction(context);
			}
			
			if (LOGGER_AUDIT.isInfoEnabled())
			{
				I3DXAuditLog.logEvent("DELETION",
					Stream.of(new AbstractMap.SimpleEntry<String, String>("classOfResource_type", GroupProxy.getGroupTypeBasedOnEnv()),
							new AbstractMap.SimpleEntry<String, String>("appliesTo_id", groupName))
					.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
			}
		}
		catch (Exception e)
		{
			if (bStarted)
			{
				ContextUtil.abortTransaction(context);
			}

			throw e;
		}

		return 0;
    }
    
    /*
     * assignSecurityContextAdmin
     * Assigns the group role to the given security context.
     * Args - 0 - group name
     * 		  1 - security context full name 
     * */

    public int assignSecurityContextAdmin(Context context, String[] args) throws Exception
    {
		boolean bStarted = false;
		try
		{
			if (!ContextUtil.isTransactionActive(context))
			{
				ContextUtil.startTransaction(context, true);
				bStarted = true;
			}

			String groupName = args[0];
			String securityContext = args[1];
			if (securityContext == null)
			{
				throw new Exception("Invalid Security Context name");
			}
			String contextName = "ctx::" + securityContext;
			VPLMGroupProxy groupProxy = new VPLMGroupProxy(groupName);

			boolean isExists = VPLMGroupProxy.doesRoleGroupExists(context, groupName) && VPLMSecurityContext.doesSecurityContextExists(context, contextName);
			if (isExists)
			{
				groupProxy.assignGroupRoleToSecurityContext(context, contextName);
			}

			/// Use the Group Assigned Security Context relationship to identify the connection to be modified
			String connectionId = MqlUtil.mqlCommand(context, "print connection bus $1 $2 $3 to $4 $5 $6 relationship $7 select $8 dump $9", new String[] { GroupProxy.getGroupTypeBasedOnEnv(), groupName, "-", "Security Context", securityContext, "-", "Group Assigned Security Context", "id", "|" });
			// Update organization and project
			if (connectionId != null && !connectionId.isEmpty()) {
                MqlUtil.mqlCommand(context, "modify connection $1 organization $2 project $3", new String[] { connectionId, "", "" });
            }

			if (bStarted)
			{
				ContextUtil.commitTransaction(context);
			}
			
			if (LOGGER_AUDIT.isInfoEnabled())
			{
				PLMPosContext securityContextInstance = new PLMPosContext(context, securityContext);
				I3DXAuditLog.logEvent("COLLAB_SPACE_INVITATION",
					Stream.of(new AbstractMap.SimpleEntry<String, String>("appliesTo_id", securityContextInstance.getProjectId()),
							new AbstractMap.SimpleEntry<String, String>("sharedWith_id", groupName), new AbstractMap.SimpleEntry<String, String>("sharedWith_type", "Group"),
							new AbstractMap.SimpleEntry<String, String>("invitingResponsibility", securityContextInstance.getRoleId()),
							new AbstractMap.SimpleEntry<String, String>("onDataOwnedByOrganization_id", securityContextInstance.getOrganizationId()))
					.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
			}
		}
		catch (Exception e)
		{
			if (bStarted)
			{
				ContextUtil.abortTransaction(context);
			}
			throw e;
		}

		return 0;
    }
    
    /*
     * unassignSecurityContextAdmin
     * Unassigns the group role from the given security context.
     * Args - 0 - group name
     * 		  1 - security context full name 
     * @param context from server side
     * @param args arguments from server side
     * */

    public int unassignSecurityContextAdmin(Context context, String[] args) throws Exception
    {
		boolean bStarted = false;
		try
		{
			if (!ContextUtil.isTransactionActive(context))
			{
				ContextUtil.startTransaction(context, true);
				bStarted = true;
			}

			String groupName = args[0];
			String securityContext = args[1];
			if (securityContext == null)
			{
				throw new Exception("Invalid Security Context name");
			}
			String contextName = "ctx::" + securityContext;
			VPLMGroupProxy groupProxy = new VPLMGroupProxy(groupName);

			boolean isExists = VPLMGroupProxy.doesRoleGroupExists(context, groupName) && VPLMSecurityContext.doesSecurityContextExists(context, contextName);
			if (isExists)
			{
				groupProxy.unassignGroupRoleFromSecurityContext(context, contextName);
			}

			if (bStarted)
			{
				ContextUtil.commitTransaction(context);
			}
			
			if (LOGGER_AUDIT.isInfoEnabled())
			{
				PLMPosContext securityContextInstance = new PLMPosContext(context, securityContext);
				I3DXAuditLog.logEvent("SUPPRESSING_COLLAB_SPACE_INVITATION",
					Stream.of(new AbstractMap.SimpleEntry<String, String>("appliesTo_id", securityContextInstance.getProjectId()),
							new AbstractMap.SimpleEntry<String, String>("sharedWith_id", groupName), new AbstractMap.SimpleEntry<String, String>("sharedWith_type", "Group"),
							new AbstractMap.SimpleEntry<String, String>("invitingResponsibility", securityContextInstance.getRoleId()),
							new AbstractMap.SimpleEntry<String, String>("onDataOwnedByOrganization_id", securityContextInstance.getOrganizationId()))
					.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
			}
		}
		catch (Exception e)
		{
			if (bStarted)
			{
				ContextUtil.abortTransaction(context);
			}
			throw e;
		}

		return 0;
    }
    
    
	/**
	 * @param context
	 * @param args
	 * @return 0
	 * @throws Exception
     * assignPersonAdmin
     * Assigns the group role to the given person.
     * Args -  0 - group name
     * 		   1 - person name 
	 */
    public int assignPersonAdmin(Context context, String[] args) throws Exception
    {
		boolean bStarted = false;
		try
		{
			if (!ContextUtil.isTransactionActive(context))
			{
				ContextUtil.startTransaction(context, true);
				bStarted = true;
			}

			String groupName = args[0];
			String personName = args[1];
			if (groupName == null || personName == null)
			{
				throw new Exception("Invalid Person or Group Name");
			}
			VPLMGroupProxy groupProxy = new VPLMGroupProxy(groupName);
			Person person = Person.getPerson(context, personName, false);
			
			boolean isExists = VPLMGroupProxy.doesRoleGroupExists(context, groupName) && person != null;
			if (isExists)
			{
				groupProxy.assignGroupRoleToPerson(context, personName);
			}
			
			/// Use the Group Member relationship to identify the connection to be modified
			String connectionId = MqlUtil.mqlCommand(context, "print connection bus $1 $2 $3 to $4 $5 $6 relationship $7 select $8 dump $9", new String[] { GroupProxy.getGroupTypeBasedOnEnv(), groupName, "-", "Person", personName, "-", "Group Member", "id", "|" });
			// Update organization and project
			if(connectionId != null && !connectionId.isEmpty()) {
                MqlUtil.mqlCommand(context, "modify connection $1 organization $2 project $3", new String[] { connectionId, "", "" });
            }

			if (bStarted)
			{
				ContextUtil.commitTransaction(context);
			}
			
			if (LOGGER_AUDIT.isInfoEnabled())
			{
				I3DXAuditLog.logEvent("GROUP_EXTENSION", Stream.of(new AbstractMap.SimpleEntry<String, String>("appliesTo_id", groupName), new AbstractMap.SimpleEntry<String, String>("addedUser_id", personName))
						.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
			}
		}
		catch (Exception e)
		{
			if (bStarted)
			{
				ContextUtil.abortTransaction(context);
			}
			throw e;
		}

		return 0;
	}
    
    /*
     * unassignPersonAdmin
     * Removes the group role from the given person.
     * Args -  0 - group name
     * 		   1 - person name 
     * @param context from server side
     * @param args arguments from server side
     * */

    public int unassignPersonAdmin(Context context, String[] args) throws Exception
    {
		boolean bStarted = false;
		try
		{
			if (!ContextUtil.isTransactionActive(context))
			{
				ContextUtil.startTransaction(context, true);
				bStarted = true;
			}

			String groupName = args[0];
			String personName = args[1];
			if (groupName == null || personName == null)
			{
				throw new Exception("Invalid Person or Group Name");
			}
			VPLMGroupProxy groupProxy = new VPLMGroupProxy(groupName);
			Person person = Person.getPerson(context, personName, false);
			
			boolean isExists = VPLMGroupProxy.doesRoleGroupExists(context, groupName) && person != null;
			if (isExists)
			{
				groupProxy.unAssignGroupRoleToPerson(context, personName);
			}

			if (bStarted)
			{
				ContextUtil.commitTransaction(context);
			}
			
			if (LOGGER_AUDIT.isInfoEnabled())
			{
				I3DXAuditLog.logEvent("GROUP_REDUCTION",
					Stream.of(new AbstractMap.SimpleEntry<String, String>("appliesTo_id", groupName),
							new AbstractMap.SimpleEntry<String, String>("removedUser_id", personName))
					.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
			}
		}
		catch (Exception e)
		{
			if (bStarted)
			{
				ContextUtil.abortTransaction(context);
			}
			throw e;
		}

		return 0;
    }
    
	/**
     * getMembersFullNames
     * @param context the eMatrix <code>Context</code> object
     * @param args args[0] holds the user IDs separated by \u0007
     * @return String with the full names, separated the same way
     * @throws Exception if operation fails
     * */
    
	public String getMembersFullNames(Context context, String[] args) throws Exception
	{
        // Technical users whose full name is left empty
        String[] technicalUserNames = new String[] {"SLMInstallerAdmin","3DIndexAdminUser","ENOVIA_CLOUD","User Agent"};
		StringBuffer fullName = new StringBuffer("");

		List technicalUsers = Arrays.asList(technicalUserNames);

		String strUserIDs = args[0];
		if(strUserIDs != null && !strUserIDs.isEmpty()) {
		String rangeMemberArr[] = strUserIDs.split("\u0007");
		if(rangeMemberArr == null || rangeMemberArr.length == 0) {
            return fullName.toString();
        }
		for(int i=0;i<rangeMemberArr.length;i++){
			String userId = rangeMemberArr[i];
        	String fullNameOfUser = "";
    		if(UIUtil.isNotNullAndNotEmpty(userId))
    		{
    			if(!technicalUsers.contains(userId))
    			{
    				fullNameOfUser = PersonUtil.getFullName(context, userId);
    			}
    		}
    		
    		if(i == rangeMemberArr.length-1){
    			fullName = fullName.append(fullNameOfUser);
    		}else{
    			fullName = fullName.append(fullNameOfUser).append("\u0007");
    		}        	   		
		}
		
		}
		return fullName.toString();
	}
	
}

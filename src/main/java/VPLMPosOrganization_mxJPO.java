import com.dassault_systemes.vplmsecurity.util.PLMUtil;
import com.matrixone.apps.common.Organization;
import com.matrixone.apps.domain.util.CacheUtil;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.MapList;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.apps.domain.util.PersonUtil;
import com.matrixone.apps.domain.util.PropertyUtil;
import com.matrixone.vplm.posbusinessmodel.BusinessRole;
import com.matrixone.vplm.posbusinessmodel.SecurityContext;
import com.matrixone.vplm.posmodel.VPLMAdminUtil;
import com.matrixone.vplm.posmodel.VPLMPosUtil;
import com.matrixone.vplm.posmodel.VPLMSecurityContext;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.Map;

import matrix.db.Context;
import matrix.util.StringList;

public class VPLMPosOrganization_mxJPO {
	// Constructor
	public VPLMPosOrganization_mxJPO() {
		
	}

	// Constructor
	public VPLMPosOrganization_mxJPO(Context context, String[] args) throws Exception {
		
	}
	
	// Add the ownership for P&O on the company
	public int addOwnership(Context ctx, String[] args) throws Exception {
		// args[0] is the company object id that the MQL commands modify. args[1] is the company
		// name used as the owning organization.
		String strCompanyId = args[0];
		String strCompanyName = args[1];
		
		// Add ownership of the P&O to the company
		MqlUtil.mqlCommand(ctx,"modify businessobject $1 organization $2 project $3 add ownership $4 $5 for $6",new String[]{strCompanyId, "", "", strCompanyName, "-", "P&O"});
		
		// If the company is not the host company, add ownership of the P&O to the host company too
		if (!strCompanyName.equals(VPLMPosUtil.getHostCompanyName(ctx))) {
			MqlUtil.mqlCommand(ctx,"modify businessobject $1 add ownership $2 $3 for $4",new String[]{strCompanyId, VPLMPosUtil.getHostCompanyName(ctx), "-", "P&O"});
		}
		
		// This always returns 0. A failing MQL command surfaces as a thrown exception.
		return 0;
	}

	/**
	 * Rename the security contexts assigned to the Organization
	 * @param context			The user context
	 * @param args[0]			Old company name
	 * @param args[1]			New company name
	 * @throws Exception
	 */
	public int renameSecurityContexts(Context context, String [] args) throws Exception {

		/** (1) Rename all the user preferences related to the previous context **/
		
		// Find all Person objects to which are assigned security contexts with the old company name
		final String SEP = "\n";
		// This selects persons whose context preference has the old company as its middle segment,
		// e.g. "Designer.OldCo.Proj1". The MQL output lists one person per line.
		StringList assigneds = VPLMAdminUtil.split(MqlUtil.mqlCommand(context,"list person $1 where $2",new String[]{"*", "property[preference_VPLMIntegVPLMContext].value ~~ \"*." + args[0] + ".*\""}), SEP);
		for (int i=0; i<assigneds.size(); i++) {
			final String personId = (String) assigneds.get(i);
			
			// Get the individual preference
			final VPLMSecurityContext context4User = new VPLMSecurityContext(PLMUtil.ContextToM1Role(VPLMSecurityContext.getPreferredSecurityContext(context, personId)));
			context4User.open(context);
			final String preferredSC = context4User.getRoleName(context) + "." + args[1] + "." + context4User.getProjectName(context);

			// Update VPLMIntegVPLMContext preference
			MqlUtil.mqlCommand(context,"modify person $1 property $2 value $3", new String[]{personId, "preference_VPLMIntegVPLMContext", preferredSC});
			PropertyUtil.updateAdminProperty(context,"person",personId,"preference_VPLMIntegVPLMContext", preferredSC);

			// Update DefaultSecurityContext preference
			MqlUtil.mqlCommand(context,"modify person $1 property $2 value $3", new String[]{personId, "preference_DefaultSecurityContext", preferredSC});
			PropertyUtil.updateAdminProperty(context,"person",personId,"preference_DefaultSecurityContext", preferredSC);

			context4User.close(context);
		}
		
		
		/** (2) Rename the attached security contexts **/
		// Find all security contexts referring to this organization
		final MapList scs = VPLMSecurityContext.getSecurityContexts(context,args[1],"*", new StringList("name"), null);
		if (scs != null && scs.size() != 0) {
			// The session's own role is captured before any rename. If it is among the renamed
			// contexts, it is reset below to the new name.
			final String currentSC = context.getRole();
			for (Iterator<?> scIter = scs.iterator(); scIter.hasNext();) {
				// Find the old name and project within that name
				final Map<?, ?> scMap         = (Map<?, ?>) scIter.next();
				final String    oldSCName     = (String) scMap.get("name");
				// A "ctx::" prefix survives the rename, e.g. "ctx::Designer.OldCo.Proj1" becomes
				// "ctx::Designer.NewCo.Proj1".
				final boolean   isCompatMode  = oldSCName.startsWith("ctx::");
				final VPLMSecurityContext oldSC = new VPLMSecurityContext(oldSCName);
				final String    role          = oldSC.getRoleName(context);
				final String    project       = oldSC.getProjectName(context);
				oldSC.open(context);

				// Rename the security context
				final String    newSCName     = (isCompatMode?"ctx::":"") + role + "." + args[1] + "." + project;
				MqlUtil.mqlCommand(context,"modify role $1 name $2", new String[]{oldSCName, newSCName});

				// Close the security context
				oldSC.close(context);
				if (oldSCName.equals(currentSC)) {
					// Reset the role
					context.resetRole(newSCName);
				}
				
				// Assignments use role.organization.project without the "ctx::" prefix, so both
				// names are rebuilt from role and project.
				PersonUtil.updateSecurityContextAssignments(context, context.getUser(), role + "." + args[0] + "." + project, role + "." + args[1] + "." + project);
			}
		}

		/** (3) Update the organization name of the attached security contexts **/
		// Find the organization with the new name
		MapList organizations = Organization.getOrganizations(context,args[1],new StringList("id"), "");
		if (organizations != null) {
			// Organization names on the security context objects are updated only when exactly one
			// organization carries the new name. Zero or several matches leave them unchanged.
			if (organizations.size() == 1) {
				MapList sctxList = SecurityContext.getSecurityContexts(context, new Organization((String) ((Map<?,?>)organizations.get(0)).get("id")), "*", new StringList("id"), "");
				if (sctxList != null && sctxList.size() != 0) {
					for (Iterator<?> scIter = sctxList.iterator(); scIter.hasNext();) {
						SecurityContext sctx = new SecurityContext((String) ((Map<?,?>)scIter.next()).get("id"));
						sctx.setOrganizationName(context, args[1]);
					}
				}
			}
		}

		return 0;
	}

	/**
	 * Propagate a modified title of an organization to its security contexts.
	 * 
	 * @param context
	 * @param args[0]	Name of the updated object
	 * @param args[1]	Name of the updated attribute
	 * @param args[2]	New value for the updated attribute
	 * @return			0
	 * @throws Exception
	 */
	public int updateProperty(Context context, String[] args) throws Exception {
		String name = args[0];
		String attr = args[1];
		String value = args[2];

		// Only a non-blank Title is propagated; other attributes and blank titles are ignored. The
		// value is passed on untrimmed.
		if (attr.equals("Title") && value != null && !value.trim().isEmpty()) {
			// Combine value with role and project when the title of a company is updated
			updateSCTitle(context, name, value);
		}
		
		return 0;
	}
	
	/**
	 * Update a modified company title in all the Security Contexts in which it's currently being used
	 * 
	 * @param context
	 * @param organizationName	Name of the company for which the Security Contexts have to be updated
	 * @param modified			Native value of the attribute "Title" which has been modified
	 * @throws Exception
	 */
	private void updateSCTitle(Context context, String organizationName, String modified) throws Exception {
		//Start a transaction if none is active
		boolean isTransactionStarted = false;
		// A transaction is started only if none is active. Otherwise this joins the caller's
		// transaction and leaves commit or abort to the caller.
		try {
			if (!ContextUtil.isTransactionActive(context)) {
				ContextUtil.startTransaction(context, true);
				isTransactionStarted = true;
			}
			
			// Get the list of all the Security Contexts concerned
			StringList businessSelect = new StringList("id");
			businessSelect.add("from[Security Context Role].to.name");
			businessSelect.add("from[Security Context Project].to.name");
			businessSelect.add("from[Security Context Project].to.attribute[Title].value");
			// This matches every security context whose middle segment is the organization name.
			MapList list = SecurityContext.getSecurityContexts(context,"*." + organizationName + ".*", businessSelect, null);
			if (list != null && !list.isEmpty()) {
				// For each Security Context having to be updated
				Iterator<?> iterator = list.iterator();
				while (iterator.hasNext()) {
					Map<?,?> map        = (Map<?,?>) iterator.next();
					String   id         = (String)   map.get("id");
					String   role       = (String)   map.get("from[Security Context Role].to.name");
			        // The project Title is preferred, and an empty one falls back to the project
			        // name. For example, role "Designer", new title "Acme Corp" and untitled
			        // project "Proj1" give "Designer.Acme Corp.Proj1".
			        String   customName = (String)   map.get("from[Security Context Project].to.attribute[Title].value");
			        if (customName == null || customName.isEmpty()) {
			        	customName = (String) map.get("from[Security Context Project].to.name");
			        }
			        
			        // Update the modified value
					String value = role + "." + modified + "." + customName;
		            MqlUtil.mqlCommand(context, "modify businessobject $1 $2 $3", new String[] { id, "Title", value });
		        }
	        }
			
			//Commit the transaction
			if (isTransactionStarted) {
				// The commit comes before the cache update, so the cache is not touched when the
				// commit throws.
				ContextUtil.commitTransaction(context);
			}
			
			// Store the modified value in the cache
			Map<String, Map.Entry<String, Long>> cache = (Map<String, Map.Entry<String, Long>>) CacheUtil.getCacheMap(context, "CollabSpaceAndOrganizationTitles");
			synchronized(this) {
				cache.put(organizationName, new AbstractMap.SimpleEntry<String, Long>(modified, Long.valueOf(System.currentTimeMillis())));
			}
			// The modified map is written back under the same cache key.
			CacheUtil.setCacheMap(context, "CollabSpaceAndOrganizationTitles", cache);
		} catch (Exception exception) {
			//Abort the transaction
			if (isTransactionStarted) {
				// The abort happens only for a transaction this method started. The exception is
				// rethrown in every case.
				ContextUtil.abortTransaction(context);
			}
			throw exception;
		}
	}

	// Check for any security context belonging to the company
	public int checkSecurityContexts(Context context, String [] args) throws Exception {
		final MapList scs = VPLMSecurityContext.getSecurityContexts(context,args[0],"*", new StringList("name"), null);
		// This returns 1 when the company still has at least one security context, and 0 when it
		// has none.
		if (scs == null || scs.size() == 0) return 0;
		else return 1;
	}
	
	// Copy the applicable roles of a company to another
	public int copyApplicableRoles(Context context, String [] args) throws Exception {
		// Get business roles from source organization
		Organization sourceCompany = new Organization(args[0]);
		Organization destCompany   = new Organization(args[1]);
		// Roles applicable to the source company are added to the destination. Null entries are
		// skipped, and no call is made when no names remain.
		MapList roleList = BusinessRole.getApplicableRoles(context,sourceCompany,"*", new StringList("name"), null);
		if (roleList == null || roleList.isEmpty()) return 0;
		StringList rlNames = new StringList(roleList.size());
		for (Iterator<?> iterator = roleList.iterator(); iterator.hasNext();)  {
			Object rlObj = iterator.next();
			if (rlObj == null) continue;
			Map<?,?> rlMap = (Map<?,?>)rlObj;
			rlNames.addElement((String)rlMap.get("name"));
		}
		if (rlNames.isEmpty()) return 0;
		BusinessRole.addApplicableRoles(context,destCompany,rlNames);
		return 0;
	}

	// Remove the applicable roles of a company from another
	public int removeApplicableRoles(Context context, String [] args) throws Exception {
		// Get business roles from source organization
		Organization sourceCompany = new Organization(args[0]);
		Organization destCompany   = new Organization(args[1]);
		// This removes from the destination the roles currently applicable to the source company.
		MapList roleList = BusinessRole.getApplicableRoles(context,sourceCompany,"*", new StringList("name"), null);
		if (roleList == null || roleList.isEmpty()) return 0;
		StringList rlNames = new StringList(roleList.size());
		for (Iterator<?> iterator = roleList.iterator(); iterator.hasNext();)  {
			Object rlObj = iterator.next();
			if (rlObj == null) continue;
			Map<?,?> rlMap = (Map<?,?>)rlObj;
			rlNames.addElement((String)rlMap.get("name"));
		}
		if (rlNames.isEmpty()) return 0;
		BusinessRole.removeApplicableRoles(context,destCompany,rlNames);
		return 0;
	}
}

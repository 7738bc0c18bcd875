import com.dassault_systemes.i3dx.log.I3DXAuditLog;
import com.dassault_systemes.vplmsecurity.model.PLMPosContext;
import com.matrixone.apps.common.Person;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MapList;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.apps.domain.util.PersonUtil;
import com.matrixone.apps.domain.util.PropertyUtil;
import com.matrixone.vplm.posbusinessmodel.SecurityContext;
import com.matrixone.vplm.posmodel.VPLMAdminUtil;
import com.matrixone.vplm.posmodel.VPLMSecurityContext;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import matrix.db.Context;
import matrix.util.StringItr;
import matrix.util.StringList;
import matrix.util.UUID;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Methods taking (Context, String[]) are called by name with positional string arguments; they
 * always return 0 and report failure only by throwing. Methods that open a transaction commit or
 * abort it only if they started it, so a caller's transaction stays under the caller's control.
 */
public class emxSecurityContextBase_mxJPO
{
    /** Audit Logger */
    private static final XLogger LOGGER_AUDIT = XLoggerFactory.getXLogger("i3DXAuditLog");

    public emxSecurityContextBase_mxJPO()
    {
    }

    public emxSecurityContextBase_mxJPO(Context context, String[] args) throws Exception
    {

    }

    /**
     * Add organization & project ownership to wrapped object.
     * 
     * @param ctx
     * @param args
     *            [0] = wrapped object
     *            [1] = organization name
     * @return
     * @throws Exception
     */
    public int addOrganizationOwnership(Context ctx, String[] args) throws Exception
    {
        String boPLMID = args[0]; // wrapped object
        String organizationName = args[1];

        // retrieve all projects associated to wrapped business object
        String projects = MqlUtil.mqlCommand(ctx, "print businessobject $1 select $2 dump $3", new String[] { boPLMID,
                "ownership[-|*|P&O].project", "|" });

        // remove unique ownership on the wrapped object
        if (projects.length() != 0) {
            // The projects were read before this removal because the removal drops the entries
            // being read. The "|"-joined list is passed back as one value, so several projects are
            // removed in a single command.
            MqlUtil.mqlCommand(ctx, "modify businessobject $1 remove ownership $2 $3 for $4", new String[] { boPLMID,
                    "-", projects, "P&O" });
        }
        // if wrapped object has no project, use "-"
        else {
            // With no project-only entries, "-" becomes the project of the new entry, so the
            // object still gets an organization-only ownership.
            projects = "-";
        }
        // add ownership with current organization and wrapped object projects (can contain more than one)
        MqlUtil.mqlCommand(
                ctx,
                "modify businessobject $1 organization $2 project $3 add ownership $4 $5 for $6",
                new String[] { boPLMID, "", "", organizationName, projects, "P&O" });

        return 0;
    }

    /**
     * Add project & organization ownership to wrapped object.
     * 
     * @param ctx
     * @param args
     *            [0] = wrapped object
     *            [1] = project name
     * @return
     * @throws Exception
     */
    public int addProjectOwnership(Context ctx, String[] args) throws Exception
    {
        String boPLMID = args[0]; // wrapped object
        String projectName = args[1];

        // retrieve all organizations associated to wrapped business object
        String organizations = MqlUtil.mqlCommand(ctx, "print businessobject $1 select $2 dump $3", new String[] { boPLMID,
                "ownership[*|-|P&O].organization", "|" });

        // remove unique ownership on the wrapped object
        if (organizations.length() != 0) {
            MqlUtil.mqlCommand(ctx, "modify businessobject $1 remove ownership $2 $3 for $4", new String[] { boPLMID,
                    organizations, "-", "P&O" });
        }
        // if wrapped object has no organization, use "-"
        else {
            // With no organization-only entries, the new entry is project-only, with organization
            // "-".
            organizations = "-";
        }
        // add ownership with current project and wrapped object organizations (can contain more than one)
        MqlUtil.mqlCommand(ctx, "modify businessobject $1 add ownership $2 $3 for $4", new String[] { boPLMID,
                organizations, projectName, "P&O" });

        return 0;
    }

    /**
     * Set the Title attribute of a business object.
     * 
     * @param context
     * @param type
     * @param busName
     * @param title
     * @throws Exception
     */
    private void setBOTitle(Context context, String type, String busName, String title) throws Exception
    {
        // The object is addressed by type, name and revision "-", then its Title attribute is set.
        MqlUtil.mqlCommand(context, "modify businessobject $1 $2 $3 $4 $5", new String[] { type, busName, "-", "Title",
                title });
    }

    /**
     * Create a security context "ctx::xxxx".
     * 
     * @param ctx
     * @param args
     *            [0] = security context
     * @return
     * @throws Exception
     */
    public int createSecurityContextAdminmxUser(Context ctx, String[] args) throws Exception
    {
        // args[0] is the bare name. The admin context is named "ctx::" + name, while the business
        // object keeps the bare name.
        String securityContextName = "ctx::" + args[0];

        boolean isTransactionStartedHere = false;
        try {
            if (!ContextUtil.isTransactionActive(ctx)) {
                ContextUtil.startTransaction(ctx, true);
                isTransactionStartedHere = true;
            }

            // do not touch the existing object
            if (!VPLMSecurityContext.doesSecurityContextExists(ctx, securityContextName)) {
                Map properties = new HashMap();
                properties.put("property[Title].value", args[0]);

                // create new security context
                VPLMSecurityContext wrapCtx = new VPLMSecurityContext();
                wrapCtx.create(ctx, securityContextName, null, null, properties);
                // set title of the business object
                setBOTitle(ctx, SecurityContext.TYPE_SECURITY_CONTEXT, args[0], args[0]);
            }
            if (isTransactionStartedHere) {
                ContextUtil.commitTransaction(ctx);
            }
            return 0;
        } catch (Exception e) {
            if (isTransactionStartedHere) {
                ContextUtil.abortTransaction(ctx);
            }
            throw e;
        }
    }

    /**
     * Set the parents of the requested security context and update its title.
     * 
     * @param ctx
     * @param args
     *            [0] = security context
     *            [1] = parent admin role
     * @return
     * @throws Exception
     */
    public int inheritParentAdminmxUser(Context ctx, String[] args) throws Exception
    {
        // Only an unset variable or the exact string "false" selects the derived parents. Any
        // other value, "FALSE" included, uses the admin role from args[1].
        String parentingSetting = System.getenv("PNO_ALLINONE_ADMINSECURITYCONTEXT_PARENTING");
        if (parentingSetting == null || parentingSetting.equals("false")) {
            // use the role, organization and project connected to the security context as parents
            MapList contexts = SecurityContext.getSecurityContexts(ctx, args[0], new StringList(new String[] {
                    "from[" + SecurityContext.RELATIONSHIP_SECURITY_CONTEXT_ROLE + "].to.name",
                    "from[" + SecurityContext.RELATIONSHIP_SECURITY_CONTEXT_ORGANIZATION + "].to.name",
                    "from[" + SecurityContext.RELATIONSHIP_SECURITY_CONTEXT_PROJECT + "].to.name" }), "");
            // Parents are set only when exactly one context matches and role, organization and
            // project are all non-empty. Otherwise nothing changes and no error is raised.
            if (contexts.size() == 1) {
                Map info = (Map) contexts.get(0);
                String role = (String) info.get("from[" + SecurityContext.RELATIONSHIP_SECURITY_CONTEXT_ROLE + "].to.name");
                String org = (String) info.get("from[" + SecurityContext.RELATIONSHIP_SECURITY_CONTEXT_ORGANIZATION + "].to.name");
                String proj = (String) info.get("from[" + SecurityContext.RELATIONSHIP_SECURITY_CONTEXT_PROJECT + "].to.name");
                if (role != null && 0 < role.length() && org != null && 0 < org.length() && proj != null && 0 < proj.length()) {
                    MqlUtil.mqlCommand(ctx, "modify role $1 parent $2, $3, $4", new String[] {
                            "ctx::" + args[0], role, org, proj });
                }
            }
        } else {
            // add the given admin role as parent of the context
            VPLMSecurityContext.addParentAdminRole(ctx, "ctx::" + args[0],
                    args[1]);
        }


        // update titles only when the context has role, organization and project parents
        if (isContextAssociatedWithParents(ctx,"ctx::" + args[0])) {
            VPLMSecurityContext wrapCtx = new VPLMSecurityContext("ctx::"
                    + args[0]);
            wrapCtx.open(ctx);

            String role = wrapCtx.getRoleName(ctx);
            String org = wrapCtx.getOrganizationName(ctx);
            String orgTitle = wrapCtx.getOrganizationTitle(ctx);
            if (orgTitle == null || orgTitle.isEmpty()) {
                orgTitle = org;
            }
            String proj = wrapCtx.getProjectName(ctx);
            String projTitle = wrapCtx.getProjectTitle(ctx);
            if (projTitle == null || projTitle.isEmpty()) {
                projTitle = proj;
            }
            // update its title
            setBOTitle(ctx, SecurityContext.TYPE_SECURITY_CONTEXT, role + "." + org + "." + proj, role + "." + orgTitle
                    + "." + projTitle);

            wrapCtx.close(ctx);
        }
        return 0;
    }

    /**
     * Delete a security context "ctx::xxxx".
     * 
     * @param ctx
     * @param args
     *            [0] = security context
     * @return
     * @throws Exception
     */
    public int deleteSecurityContextAdminmxUser(Context ctx, String[] args) throws Exception
    {
        String securityContextName = "ctx::" + args[0];

        boolean contextExists = VPLMSecurityContext.doesSecurityContextExists(ctx, securityContextName);

        // A missing context is not an error; the call returns 0 without deleting anything.
        if (contextExists) {

            // delete security context
            VPLMSecurityContext wrapCtx = new VPLMSecurityContext(securityContextName);
            wrapCtx.delete(ctx);
        }

        return 0;
    }

    /**
     * Assign a security context to a person.
     * 
     * @param ctx
     * @param args
     *            [0] = person name
     *            [1] = security context
     * @return
     * @throws Exception
     */
    public int assignAdminmxUser(Context ctx, String[] args) throws Exception
    {
        boolean isTransactionStartedHere = false;
        try {
            if (!ContextUtil.isTransactionActive(ctx)) {
                ContextUtil.startTransaction(ctx, true);
                isTransactionStartedHere = true;
            }

            String person = args[0];
            String securityContext = "ctx::" + args[1];

            Person wrapPerson = Person.getPerson(ctx, person, false);
            boolean contextExists = VPLMSecurityContext.doesSecurityContextExists(ctx, securityContext);

            // An unknown person or a missing context skips the assignment silently. The audit
            // entry below is still written.
            if (wrapPerson != null && contextExists) {
                StringList securityContexts = new StringList();
                securityContexts.addElement(securityContext);
                VPLMSecurityContext.addSecurityContexts(ctx, wrapPerson, securityContexts);
                // The assignment is recorded twice: on the person's VPLM contexts and through
                // PersonUtil.
                PersonUtil.addSecurityContextAssignment(ctx, person, securityContext);
            }
            if (isTransactionStartedHere) {
                ContextUtil.commitTransaction(ctx);
            }
            // log the invitation in the audit log
            if (LOGGER_AUDIT.isInfoEnabled()) {
                // PLMPosContext is built from the bare name in args[1], without the "ctx::"
                // prefix.
                PLMPosContext contextObj = new PLMPosContext(ctx, args[1]);

                @SuppressWarnings("unchecked")
                Map<String, String> auditParams = Stream.of(new AbstractMap.SimpleEntry<>("appliesTo_id",
                        contextObj.getProjectId()), new AbstractMap.SimpleEntry<>("sharedWith_id", person),
                        new AbstractMap.SimpleEntry<>("sharedWith_type", "Person"),
                        new AbstractMap.SimpleEntry<>("invitingResponsibility", contextObj.getRoleId()),
                        new AbstractMap.SimpleEntry<>("onDataOwnedByOrganization_id", contextObj.getOrganizationId()))
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
                I3DXAuditLog.logEvent("COLLAB_SPACE_INVITATION", auditParams);
            }
            return 0;
        } catch (Exception e) {
            if (isTransactionStartedHere) {
                ContextUtil.abortTransaction(ctx);
            }
            throw e;
        }
    }

    /**
     * Unassign a security context from a person.
     * 
     * @param ctx
     * @param args
     *            [0] = person name
     *            [1] = security context
     * @return
     * @throws Exception
     */
    public int unassignAdminmxUser(Context ctx, String[] args) throws Exception
    {
        boolean isTransactionStartedHere = false;
        try {
            if (!ContextUtil.isTransactionActive(ctx)) {
                ContextUtil.startTransaction(ctx, true);
                isTransactionStartedHere = true;
            }
            String person = args[0];
            String securityContext = "ctx::" + args[1];

            Person wrapPerson = Person.getPerson(ctx, person, false);
            boolean contextExists = VPLMSecurityContext.doesSecurityContextExists(ctx, securityContext);

            // Same skip rule as assignAdminmxUser. The removal audit entry is written even when
            // nothing was removed.
            if (wrapPerson != null && contextExists) {
                StringList securityContexts = new StringList();
                securityContexts.addElement(securityContext);

                VPLMSecurityContext.removeSecurityContexts(ctx, wrapPerson, securityContexts);

                PersonUtil.removeSecurityContextAssignment(ctx, person, securityContext);
            }
            if (isTransactionStartedHere) {
                ContextUtil.commitTransaction(ctx);
            }

            // log the removed invitation in the audit log
            if (LOGGER_AUDIT.isInfoEnabled()) {
                PLMPosContext contextObj = new PLMPosContext(ctx, args[1]);

                @SuppressWarnings("unchecked")
                Map<String, String> auditParams = Stream.of(new AbstractMap.SimpleEntry<>("appliesTo_id",
                        contextObj.getProjectId()), new AbstractMap.SimpleEntry<>("sharedWith_id", person),
                        new AbstractMap.SimpleEntry<>("sharedWith_type", "Person"),
                        new AbstractMap.SimpleEntry<>("invitingResponsibility", contextObj.getRoleId()),
                        new AbstractMap.SimpleEntry<>("onDataOwnedByOrganization_id", contextObj.getOrganizationId()))
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
                I3DXAuditLog.logEvent("SUPPRESSING_COLLAB_SPACE_INVITATION", auditParams);
            }

            return 0;
        } catch (Exception e) {
            if (isTransactionStartedHere) {
                ContextUtil.abortTransaction(ctx);
            }
            throw e;
        }
    }

    /**
     * Create the PLMPosSettingsRef settings object of the specified person for the project of the selected context.
     * This method assume that security context defined with role/organization/project is ok.
     * 
     * @param ctx
     * @param args
     *            [0] = person name
     *            [1] = security context
     * @return
     * @throws Exception
     */
    public int assignAdminProxy(Context ctx, String[] args) throws Exception
    {
        boolean isTransactionStartedHere = false;
        try {
            if (!ContextUtil.isTransactionActive(ctx)) {
                ContextUtil.startTransaction(ctx, true);
                isTransactionStartedHere = true;
            }

            String person = args[0];
            String securityContext = "ctx::" + args[1];
            boolean contextExists = VPLMSecurityContext.doesSecurityContextExists(ctx, securityContext);

            if (contextExists) {
                VPLMSecurityContext wrapCtx = new VPLMSecurityContext(securityContext);
                // a security context has a parent relation referring to a role, organization, project
                String project = wrapCtx.getProjectName(ctx);

                // There is one settings object per person and project. For example, person "user1"
                // in project P1 gives "user1/P1" with revision "---".
                String settingsName = person + "/" + project;

                // check if PLMPosSettingsRef exists
                String ref = MqlUtil.mqlCommand(ctx, "temp query bus $1 $2 $3 ", new String[] { "PLMPosSettingsRef",
                        settingsName, "---" });

                // An empty query result means no PLMPosSettingsRef with this name and revision
                // exists yet, so an existing one is never duplicated.
                if (ref.isEmpty()) {
                    /* @formatter:off */
                	String[] command = new String[]{"PLMPosSettingsRef", settingsName, "---",
                			"vplm",
                			"VPLM_PosResourceRef", person,
                			project,
                			"PLMPosSettingsRef.V_settings_type", "UserSettings",
                			"PLMReference.V_VersionID", UUID.getNewUUIDHEXString(),
                			"PLMEntity.V_sec_level", "0",
                			"PLMEntity.PLM_ExternalID", settingsName};
                    /* @formatter:on */
                    MqlUtil.mqlCommand(ctx,
                            "add bus $1 $2 $3 vault $4 policy $5 owner $6 project $7 $8 $9 $10 $11 $12 $13 $14 $15",
                            command);
                }
            }
            if (isTransactionStartedHere) {
                ContextUtil.commitTransaction(ctx);
            }
            return 0;
        } catch (Exception e) {
            if (isTransactionStartedHere) {
                ContextUtil.abortTransaction(ctx);
            }
            throw e;
        }
    }

    /**
     * Delete the PLMPosSettingsRef settings object of the specified person for the project of the selected context,
     * when the person is no longer assigned to that project. This method assume that security context defined with
     * role/organization/project is ok.
     * There is potential risk deleted the PLMPosSettingsRef manually added.
     * 
     * @param ctx
     * @param args
     *            [0] = person name
     *            [1] = security context
     * @return
     * @throws Exception
     */
    public int unassignAdminProxy(Context ctx, String[] args) throws Exception
    {
        boolean isTransactionStartedHere = false;
        try {
            if (!ContextUtil.isTransactionActive(ctx)) {
                ContextUtil.startTransaction(ctx, true);
                isTransactionStartedHere = true;
            }

            String person = args[0];
            String securityContext = "ctx::" + args[1];
            boolean contextExists = VPLMSecurityContext.doesSecurityContextExists(ctx, securityContext);

            if (contextExists) {
                VPLMSecurityContext wrapCtx = new VPLMSecurityContext(securityContext);
                // a security context has a parent relation referring to a role, organization, project
                String project = wrapCtx.getProjectName(ctx);
                // The settings are kept while the person still has any context on this project.
                // Wrapping the name in "|" matches a whole entry, so P1 does not match P10.
                if (!VPLMAdminUtil.getAssignedProjects(ctx, person).contains("|" + project + "|")) {

                    String settingsName = person + "/" + project;

                    // check if PLMPosSettingsRef exists
                    String ref = MqlUtil.mqlCommand(ctx, "temp query bus $1 $2 $3 ", new String[] { "PLMPosSettingsRef",
                            settingsName, "---" });

                    // Deletion is by type, name and revision, so any PLMPosSettingsRef with this
                    // name and revision "---" is removed, however it was created.
                    if (!ref.isEmpty()) {
                        /* @formatter:off */
                    	String[] command = new String[]{"PLMPosSettingsRef", settingsName, "---"};
                        /* @formatter:on */
                        MqlUtil.mqlCommand(ctx, "delete bus $1 $2 $3", command);
                    }
                }
            }
            if (isTransactionStartedHere) {
                ContextUtil.commitTransaction(ctx);
            }
            return 0;
        } catch (Exception e) {
            if (isTransactionStartedHere) {
                ContextUtil.abortTransaction(ctx);
            }
            throw e;
        }
    }

    /**
     * Remove the preferred context property from all persons using the given context, then shut the context down.
     * 
     * @param ctx
     * @param args
     *            [0] = security context
     * @return
     * @throws Exception
     */
    public int removePreferredSecurityContext(Context ctx, String[] args) throws Exception
    {
        // Unlike the other methods, the name is used as given, with no "ctx::" prefix. It is
        // embedded in single quotes in the where clause.
        String contextName = args[0];

        // retrieve all person currently using the context
        // @formatter:off
        StringList personNameList = VPLMAdminUtil.split(MqlUtil.mqlCommand(
                ctx,
                "list person $1 where $2",
                new String[] { "*",
                        "property[preference_VPLMIntegVPLMContext].value == '" + contextName + "'" }), "\n");
        /* @formatter:on */

        // delete the property
        if (personNameList != null && 0 < personNameList.size()) {
            StringItr personNameItr = new StringItr(personNameList);
            while (personNameItr.next()) {
                // @formatter:off
                PropertyUtil.removeAdminProperty(
                        ctx,
                        "person", personNameItr.obj(),
                        "preference_VPLMIntegVPLMContext");
                /* @formatter:on */
            }
        }
        // This always runs before returning, so the caller must not use ctx afterwards.
        ctx.shutdown();
        return 0;
    }

    /**
     * Update security context attributes; only the Title attribute is handled.
     * 
     * @param context
     * @param args
     *            [0] = security context
     *            [1] = attribute to update
     *            [2] = new value
     * @return
     * @throws Exception
     */
    public int updateProperty(Context context, String[] args) throws Exception
    {
        String role = "ctx::" + args[0];
        String attribute = args[1];
        String value = args[2];
        boolean isTransactionStartedHere = false;

        try {
            if (!ContextUtil.isTransactionActive(context)) {
                ContextUtil.startTransaction(context, true);
                isTransactionStartedHere = true;
            }

            if (VPLMSecurityContext.doesSecurityContextExists(context, role)) {
                VPLMSecurityContext wrapCtx = new VPLMSecurityContext(role);
                // Attributes other than Title are ignored without error. A missing context is also
                // ignored.
                if (attribute.equals(SecurityContext.ATTRIBUTE_TITLE)) {
                    // A null, empty or whitespace-only Title throws, which aborts the transaction
                    // if it was started here.
                    if (value == null || value.trim().isEmpty()) {
                        throw new Exception("Invalid definition of attribute Title"
                                + " for " + SecurityContext.class.getSimpleName());
                    }
                    wrapCtx.setTitle(context, value);
                }
            }
            if (isTransactionStartedHere) {
                ContextUtil.commitTransaction(context);
            }
            return 0;
        } catch (Exception e) {
            if (isTransactionStartedHere) {
                ContextUtil.abortTransaction(context);
            }
            throw e;
        }
    }

    /**
     * Checks if the context has been assigned its three parents (role, organization, project).
     * 
     * @param ctx
     * @param role
     *            - requested security context
     * @throws FrameworkException
     */
    private boolean isContextAssociatedWithParents(Context ctx, String role) throws FrameworkException
    {
        boolean isAssociated = false;

        String mqlResult = MqlUtil.mqlCommand(ctx, "print role $1 select $2 dump $3", new String[] { role, "parent",
                "|" });

        StringList result = VPLMAdminUtil.split(mqlResult, "|");

        // Only exactly three "|"-separated parents count as associated. A null result, fewer
        // parents or more parents give false.
        if (result != null && result.size() == 3) {
            isAssociated = true;
        }
        return isAssociated;
    }

    /**
     * Clear organization and project of a connection.
     * 
     * @param ctx
     * @param args
     *            [0] = connection id
     * @return
     * @throws Exception
     */
    public int unsetConnectionOwnership(Context ctx, String[] args) throws Exception
    {
        String sConnectionName = args[0];
        // Empty values are passed for both organization and project; args[0] may be a connection
        // id or name.
        MqlUtil.mqlCommand(ctx, "modify connection $1 organization $2 project $3", new String[] { sConnectionName, "",
                "" });
        return 0;
    }

}

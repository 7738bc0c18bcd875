/*
 * Maintains a 3DSpace project and the objects attached to it: the project record through
 * VPLMProject, its resource-management and environment proxy business objects, and the PRM
 * deliverable connections and settings data collections whose names or external ids carry the
 * project name. Each public method takes its inputs by position from args, returns an int status,
 * and mostly works by issuing MQL through MqlUtil. Methods that write open a transaction only when
 * none is active, and they commit or abort only that one, so a caller's transaction stays under
 * the caller's control. Title changes also reach the proxies, the project's security-context
 * titles and a shared title cache.
 */
import com.dassault_systemes.i3dx.log.I3DXAuditLog;
import com.dassault_systemes.pos.resource.interfaces.PLMxPosSecurityLevelServices;
import com.matrixone.apps.domain.util.CacheUtil;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.MapList;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.vplm.posbusinessmodel.Project;
import com.matrixone.vplm.posbusinessmodel.SecurityContext;
import com.matrixone.vplm.posmodel.VPLMProject;

import java.util.AbstractMap;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import matrix.db.Context;
import matrix.util.StringList;
import matrix.util.UUID;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * emxProjectBase_mxJPO.java
 */
public class emxProjectBase_mxJPO {

  /**
   * Type of the resource-management proxy, whose objects are named after the project with revision
   * ---.
   */
  private static final String RESOURCE_MNGT_PROXY_BUSTYPE = "PLMPosProjectResourceMngtRef";

  /**
   * Relationship that links a child project's resource-management proxy to its parent's proxy.
   */
  private static final String RESOURCE_MNGT_PROXY_INST_RELTYPE = "PLMPosProjectResourceMngtInst";

  /**
   * Type of the environment proxy, named after the project with revision ---.
   */
  private static final String ENVIRONMENT_PROXY_BUSTYPE = "PLMPosSettingsEnvironmentRef";

  /**
   * Relationship that links a child project's environment proxy to its parent's proxy.
   */
  private static final String ENVIRONMENT_PROXY_INST_RELTYPE = "PLMPosSettingsEnvironmentInst";

  /**
   * Type of deliverable connection objects; only those with V_dlv_type PRM and an external id of
   * project name plus _CNX_PRM are touched.
   */
  private static final String DATA_COLLECTION_CONNECTION_BUSTYPE = "PLMPosDeliverableCnx";

  /**
   * Type of settings data collections, matched by names that end in / followed by the project
   * name.
   */
  private static final String DATA_COLLECTION_BUSTYPE = "PLMPosSettingsRef";

  /**
   * Attribute holding the external id, which is set to the project name on the proxies.
   */
  private static final String EXTERNAL_ID = "PLMEntity.PLM_ExternalID";

  /**
   * Suffix that is joined to the project name with an underscore to form a PRM connection's
   * external id.
   */
  private static final String SUFFIX_PRM = "CNX_PRM";

  /**
   * Only its INFO level is checked here; the audit events themselves are written through
   * I3DXAuditLog.
   */
  private final static XLogger LOGGER_AUDIT = XLoggerFactory.getXLogger("i3DXAuditLog");

  /**
   * @param context
   * @param args
   * @throws Exception
   **/
  public emxProjectBase_mxJPO(Context context, String[] args) throws Exception {}

  /**
   * Has no state to set up, so the methods depend only on their arguments and the database.
   */
  public emxProjectBase_mxJPO() {}

  /**
   * Sets the Title attribute of the object with the given type and name at revision -, inside the
   * caller's transaction.
   */
  private void setBOTitle(Context context, String p_type, String p_name, String p_title) throws Exception {
    MqlUtil.mqlCommand(context, "modify businessobject $1 $2 $3 $4 $5", //
        new String[] { p_type, p_name, "-", "Title", p_title });
  }

  /**
   * add P&O ownership on the collab space to the business object
   * 
   * @param context
   * @param args
   * @throws Exception
   **/
  public int addOwnership(Context context, String args[]) throws Exception {
    // args[0] goes where MQL expects the object and args[1] is the collab space. Organization and
    // project are set to empty strings, then an ownership entry with organization - is added for
    // that collab space.
    String p_type = args[0];
    String p_cs = args[1];
    String condition = "P&O";

    MqlUtil.mqlCommand(context, //
        "modify businessobject $1 organization $2 project $3 add ownership $4 $5 for $6",
        new String[] { p_type, "", "", "-", p_cs, condition });
    // Always returns 0; an MQL failure shows up only as the thrown exception.
    return 0;
  }

  /**
   * Create project to give administration ability to administratorProxy
   * 
   * @param context
   * @param args
   * @throws Exception
   **/
  public int createProjectAdminmxUser(Context context, String[] args) throws Exception {
    // args[0] serves as both the project name and its title.
    String project = args[0];
    boolean transStarted = false;
    try {
      // Starts a transaction only when the caller has none and records that, so the commit and
      // abort below touch only this method's own transaction.
      if (!ContextUtil.isTransactionActive(context)) {
        ContextUtil.startTransaction(context, true);
        transStarted = true;
      }
      // create 3DSpace project
      VPLMProject pr = new VPLMProject();
      Map<String, Object> map = new HashMap<>();
      map.put("property[Title].value", project);
      // The title is passed in the creation properties and then written again on the project
      // business object by setBOTitle, in the same transaction.
      pr.create(context, project, null, null, map);

      setBOTitle(context, Project.TYPE_PNO_PROJECT, project, project);

      if (transStarted) {
        ContextUtil.commitTransaction(context);
      }

      // The audit event is sent only after the commit, so a failed creation never logs one.
      if (LOGGER_AUDIT.isInfoEnabled()) {
        I3DXAuditLog.logEvent("CREATION", Stream.of(new AbstractMap.SimpleEntry<>("classOfResource_type", Project.TYPE_PNO_PROJECT),
            new AbstractMap.SimpleEntry<>("appliesTo_id", project)).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
      }

    } catch (Exception ex) {
      // Rethrows after aborting, so the caller sees the original failure.
      if (transStarted) {
        ContextUtil.abortTransaction(context);
      }
      throw ex;
    }

    return 0;
  }

  /**
   * inherit project administrator permissions from the parent project to the child project
   * 
   * @param context
   * @param args
   * @throws Exception
   **/
  @SuppressWarnings("unused")
  public int inheritParentAdminmxUser(Context context, String[] args) throws Exception {
    // Sets the parent only when both projects exist. Otherwise the method does nothing and still
    // returns 0.
    String fromProject = args[0];
    String toProject = args[1];
    boolean transStarted = false;
    try {
      if (!ContextUtil.isTransactionActive(context)) {
        ContextUtil.startTransaction(context, true);
        transStarted = true;
      }
      if (VPLMProject.doesProjectExists(context, toProject)) {
        VPLMProject pr = new VPLMProject(toProject);
        if (VPLMProject.doesProjectExists(context, fromProject)) {
          pr.setParentProject(context, fromProject);
        }
      }

      if (transStarted) {
        ContextUtil.commitTransaction(context);
      }

    } catch (Exception ex) {
      if (transStarted) {
        ContextUtil.abortTransaction(context);
      }
      throw ex;
    }
    return 0;
  }

  /**
   * break inherit project administrator permissions from the parent project to the child project
   * 
   * @param context
   * @param args
   * @throws Exception
   **/
  @SuppressWarnings("unused")
  public int desheritParentAdminmxUser(Context context, String[] args) throws Exception {
    // fromProject is used only as an existence check; passing null clears whatever parent
    // toProject has.
    String fromProject = args[0];
    String toProject = args[1];
    boolean transStarted = false;
    try {
      if (!ContextUtil.isTransactionActive(context)) {
        ContextUtil.startTransaction(context, true);
        transStarted = true;
      }

      if (VPLMProject.doesProjectExists(context, toProject)) {
        VPLMProject pr = new VPLMProject(toProject);
        if (VPLMProject.doesProjectExists(context, fromProject)) {
          pr.setParentProject(context, null);
        }
      }
      if (transStarted) {
        ContextUtil.commitTransaction(context);
      }
    } catch (Exception ex) {
      if (transStarted) {
        ContextUtil.abortTransaction(context);
      }
      throw ex;
    }
    return 0;
  }

  /**
   * Rename security context of specified project
   * 
   * @param context
   * @param args
   * @throws Exception
   **/
  @SuppressWarnings("unused")
  public int renameSecurityContexts(Context context, String[] args) throws Exception {
    // The project itself is renamed through VPLMProject; a missing project is skipped without
    // error.
    String name = args[0];
    String newName = args[1];
    boolean transStarted = false;
    try {
      if (!ContextUtil.isTransactionActive(context)) {
        ContextUtil.startTransaction(context, true);
        transStarted = true;
      }

      if (VPLMProject.doesProjectExists(context, name)) {
        VPLMProject pr = new VPLMProject(name);
        pr.rename(context, newName);
      }
      if (transStarted) {
        ContextUtil.commitTransaction(context);
      }
    } catch (Exception ex) {
      if (transStarted) {
        ContextUtil.abortTransaction(context);
      }
      throw ex;
    }
    return 0;
  }

  /**
   * update different specified properties
   * 
   * @param context
   * @param args
   * @throws Exception
   **/
  public int updateProperty(Context context, String[] args) throws Exception {
    // args are the project name, the attribute name and the new value. An unknown attribute or a
    // missing project changes nothing and still returns 0.
    String name = args[0];
    String property = args[1];
    String value = args[2];

    if (VPLMProject.doesProjectExists(context, name)) {
      VPLMProject pr = new VPLMProject(name);
      if (property.equals(Project.ATTRIBUTE_SECURITY_LEVEL)) {
        // The value is mapped to a security level on the Confidentiality scale before it is set as
        // the accreditation.
        pr.setAccreditation(context, PLMxPosSecurityLevelServices.getSecurityLevelValue(context, "Confidentiality", value));
      } else if (property.equals(Project.ATTRIBUTE_FAMILY)) {
        pr.setFamily(context, value);
      } else if (property.equals(Project.ATTRIBUTE_SOLUTION)) {
        pr.setSolution(context, value);
      } else if (property.equals(Project.ATTRIBUTE_VISIBILITY)) {
        pr.setVisibility(context, value);
        // Of these branches, only the visibility change sends an audit event, and the event
        // carries the new value.
        if (LOGGER_AUDIT.isInfoEnabled()) {
          I3DXAuditLog.logEvent("CHANGING_VISIBILITY", Stream.of(new AbstractMap.SimpleEntry<>("classOfResource_type", Project.TYPE_PNO_PROJECT),
              new AbstractMap.SimpleEntry<>("appliesTo_id", name), new AbstractMap.SimpleEntry<>("visibility", value))
              .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
        }
      } else if (property.equals(Project.ATTRIBUTE_TITLE)) {
        // The title goes through updateProjectTitle, which checks the value and also updates the
        // proxies, the security contexts and the title cache.
        updateProjectTitle(context, name, value);
      }
    }
    return 0;
  }

  /**
   * Check if there is a Security Context already defined for this project
   * 
   * @param context
   * @param args
   * @throws Exception
   **/
  public int checkSecurityContexts(Context context, String[] args) throws Exception {
    // Returns 1 if the project has at least one security context of any name, and 0 if it has none
    // or does not exist. Only the name projection is requested because only the count matters.
    String name = args[0];
    if (VPLMProject.doesProjectExists(context, name)) {
      VPLMProject pr = new VPLMProject(name);
      StringList projections = new StringList("name");
      MapList list = pr.getSecurityContexts(context, "*", projections, null);
      if ((list != null) && (list.size() != 0)) {
        return 1;
      }
    }
    return 0;
  }

  /**
   * delete project specified
   * 
   * @param context
   * @param args
   * @throws Exception
   **/
  @SuppressWarnings("unused")
  public int deleteProjectAdminmxUser(Context context, String[] args) throws Exception {
    String project = args[0];
    boolean transStarted = false;
    try {
      if (!ContextUtil.isTransactionActive(context)) {
        ContextUtil.startTransaction(context, true);
        transStarted = true;
      }

      // Deleting a project that does not exist does nothing, but the deletion audit event below is
      // still logged.
      if (VPLMProject.doesProjectExists(context, project)) {
        VPLMProject pr = new VPLMProject(project);
        pr.delete(context);
      }
      if (transStarted) {
        ContextUtil.commitTransaction(context);
      }

      if (LOGGER_AUDIT.isInfoEnabled()) {
        I3DXAuditLog.logEvent("DELETION", Stream.of(new AbstractMap.SimpleEntry<>("classOfResource_type", Project.TYPE_PNO_PROJECT),
            new AbstractMap.SimpleEntry<>("appliesTo_id", project)).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
      }
    } catch (Exception ex) {
      if (transStarted) {
        ContextUtil.abortTransaction(context);
      }
      throw ex;
    }
    return 0;
  }

  /**
   * always forbids a major revision and prints a trace of the call
   * 
   * @param context
   * @param args
   * @throws Exception
   **/
  public int forbidMajorRevision(Context context, String[] args) throws Exception {
    // Prints the trace to standard error with the current Calendar's text; the result of 1 is
    // returned on every call.
    new Exception("*** forbid major revision called at >" + Calendar.getInstance().toString() + "< ***").printStackTrace();
    return 1;
  }

  /**
   * Create the administration proxies of the project
   * 
   * @param context
   * @param args
   * @throws Exception
   **/
  public int createProjectAdminProxy(Context context, String[] args) throws Exception {
    // Proxies are named after the project with revision ---. Each is created only when its temp
    // query returns nothing, so repeated calls leave existing proxies as they are.
    String project = args[0];
    boolean transStarted = false;
    try {
      if (!ContextUtil.isTransactionActive(context)) {
        ContextUtil.startTransaction(context, true);
        transStarted = true;
      }
      // create reference proxy
      String res = MqlUtil.mqlCommand(context, "temp query bus $1 $2 $3 ", new String[] { RESOURCE_MNGT_PROXY_BUSTYPE, project, "---" });
      if (res.isEmpty()) {
        // The new proxy goes in vault vplm with policy VPLM_PosResourceRef and project Default. It
        // gets a fresh UUID as version id, security level 0, and the project name as both external
        // id and V_Name.
        MqlUtil.mqlCommand(context, "add bus $1 $2 $3 vault $4 policy $5 project $6 $7 $8 $9 $10 $11 $12 $13 $14", new String[] { RESOURCE_MNGT_PROXY_BUSTYPE, project, "---", "vplm", //
            "VPLM_PosResourceRef", "Default", //
            "PLMReference.V_VersionID", UUID.getNewUUIDHEXString(), //
            "PLMEntity.V_sec_level", "0", //
            EXTERNAL_ID, project, //
            "PLMEntity.V_Name", project });
      }

      // create environment proxy
      res = MqlUtil.mqlCommand(context, "temp query bus $1 $2 $3 ", new String[] { ENVIRONMENT_PROXY_BUSTYPE, project, "---" });
      if (res.isEmpty()) {
        MqlUtil.mqlCommand(context, "add bus $1 $2 $3 vault $4 policy $5 project $6 $7 $8 $9 $10 $11 $12 $13 $14", new String[] { ENVIRONMENT_PROXY_BUSTYPE, project, "---", "vplm", //
            "VPLM_PosResourceRef", "Default", //
            "PLMReference.V_VersionID", UUID.getNewUUIDHEXString(), //
            "PLMEntity.V_sec_level", "0", //
            EXTERNAL_ID, project, //
            "PLMEntity.V_Name", project });
      }

      if (transStarted) {
        ContextUtil.commitTransaction(context);
      }

    } catch (Exception ex) {
      if (transStarted) {
        ContextUtil.abortTransaction(context);
      }
      throw ex;
    }

    return 0;
  }

  /**
   * inherit project administrator permissions from the parent project to the child project
   * 
   * @param context
   * @param args
   * @throws Exception
   **/
  public int inheritParentAdminProxy(Context context, String[] args) throws Exception {
    // args[0] is the child project and args[1] the parent. The same remove-then-connect steps run
    // for the resource-management proxies and then for the environment proxies.
    String child = args[0];
    String parent = args[1];
    boolean transStarted = false;
    try {
      if (!ContextUtil.isTransactionActive(context)) {
        ContextUtil.startTransaction(context, true);
        transStarted = true;
      }

      // remove previous connection
      String cmd = "expand bus $1 $2 $3 to relationship $4 type $5 recurse to $6 select relationship $7 dump $8";
      // Expands the parent's proxy one level over the instance relationship and dumps each record
      // with | separators, ending in the relationship id.
      String result = MqlUtil.mqlCommand(context, cmd, RESOURCE_MNGT_PROXY_BUSTYPE, parent, "---", RESOURCE_MNGT_PROXY_INST_RELTYPE,
          RESOURCE_MNGT_PROXY_BUSTYPE, "1", "id", "|");
      if (!result.isEmpty()) {
        // The text after the last | is taken as the connection id, so if several records come back
        // only the final one is deleted. An empty result means there is nothing to remove.
        String connectionID = result.substring(result.lastIndexOf('|') + 1);
        MqlUtil.mqlCommand(context, "delete connection $1", connectionID);
      }

      // create new connection
      cmd = "connect bus $1 $2 $3 to $4 $5 $6 relationship $7 $8 $9 $10 $11 $12 $13";
      // Connects the child proxy to the parent proxy with security level 0, order 1 and an
      // external id of child_parent cut to 100 characters.
      MqlUtil.mqlCommand(context, cmd, //
          new String[] { RESOURCE_MNGT_PROXY_BUSTYPE, child, "---", //
              RESOURCE_MNGT_PROXY_BUSTYPE, parent, "---", //
              RESOURCE_MNGT_PROXY_INST_RELTYPE, //
              "PLMInstance.V_sec_level", "0", //
              "PLMInstance.PLM_ExternalID", truncate(child + "_" + parent), //
              "PLMPosResourceInst.V_order", "1" });

      // remove previous connection
      cmd = "expand bus $1 $2 $3 to relationship $4 type $5 recurse to $6 select relationship $7 dump $8";
      result = MqlUtil.mqlCommand(context, cmd, ENVIRONMENT_PROXY_BUSTYPE, parent, "---", //
          ENVIRONMENT_PROXY_INST_RELTYPE, //
          ENVIRONMENT_PROXY_BUSTYPE, //
          "1", "id", "|");
      if (!result.isEmpty()) {
        String connectionID = result.substring(result.lastIndexOf('|') + 1);
        MqlUtil.mqlCommand(context, "delete connection $1", connectionID);
      }

      // create new connection
      cmd = "connect bus $1 $2 $3 to $4 $5 $6 relationship $7 $8 $9 $10 $11 $12 $13";
      MqlUtil.mqlCommand(context, cmd, //
          new String[] { ENVIRONMENT_PROXY_BUSTYPE, child, "---", //
              ENVIRONMENT_PROXY_BUSTYPE, parent, "---", //
              ENVIRONMENT_PROXY_INST_RELTYPE, //
              "PLMInstance.V_sec_level", "0", //
              "PLMInstance.PLM_ExternalID", truncate(child + "_" + parent), //
              "PLMPosResourceInst.V_order", "1" });

      if (transStarted) {
        ContextUtil.commitTransaction(context);
      }

    } catch (Exception ex) {
      if (transStarted) {
        ContextUtil.abortTransaction(context);
      }
      throw ex;
    }
    return 0;
  }

  /**
   * Caps a string at 100 characters. For example, a 60-character child name, an underscore and a
   * 60-character parent name make 121 characters, and only the first 100 are kept; shorter strings
   * pass unchanged.
   */
  private String truncate(String txt) {
    if (txt.length() > 100) {
      txt = txt.substring(0, 100);
    }
    return txt;
  }

  /**
   * break inherit project administrator permissions from the parent project to the child project
   * 
   * @param context
   * @param args
   * @throws Exception
   **/
  public int desheritParentAdminProxy(Context context, String[] args) throws Exception {
    // For both proxy types, removes the connection found on the parent's proxy in the same way as
    // inheritParentAdminProxy, without creating a new one.
    String child = args[0];
    String parent = args[1];
    boolean transStarted = false;
    try {
      if (!ContextUtil.isTransactionActive(context)) {
        ContextUtil.startTransaction(context, true);
        transStarted = true;
      }

      // remove previous connection
      String cmd = "expand bus $1 $2 $3 to relationship $4 type $5 recurse to $6 select relationship $7 dump $8";
      String result = MqlUtil.mqlCommand(context, cmd, //
          RESOURCE_MNGT_PROXY_BUSTYPE, //
          parent, "---", //
          RESOURCE_MNGT_PROXY_INST_RELTYPE, //
          RESOURCE_MNGT_PROXY_BUSTYPE, //
          "1", //
          "id", "|");
      if (!result.isEmpty()) {
        String connectionID = result.substring(result.lastIndexOf('|') + 1);
        MqlUtil.mqlCommand(context, "delete connection $1", connectionID);
      }

      // remove previous connection
      cmd = "expand bus $1 $2 $3 to relationship $4 type $5 recurse to $6 select relationship $7 dump $8";
      result = MqlUtil.mqlCommand(context, cmd, ENVIRONMENT_PROXY_BUSTYPE, parent, "---", //
          ENVIRONMENT_PROXY_INST_RELTYPE, //
          ENVIRONMENT_PROXY_BUSTYPE, //
          "1", "id", "|");
      if (!result.isEmpty()) {
        String connectionID = result.substring(result.lastIndexOf('|') + 1);
        MqlUtil.mqlCommand(context, "delete connection $1", connectionID);
      }

      if (transStarted) {
        ContextUtil.commitTransaction(context);
      }

    } catch (Exception ex) {
      if (transStarted) {
        ContextUtil.abortTransaction(context);
      }
      throw ex;
    }
    return 0;
  }

  /**
   * Rename the proxies and data collections of specified project
   * 
   * @param context
   * @param args
   * @throws Exception
   **/
  public int renameProxy(Context context, String[] args) throws Exception {
    // args are the old and new project names. The two proxies, the PRM connection objects and the
    // settings data collections are all renamed in one transaction.
    String name = args[0];
    String newName = args[1];
    boolean transStarted = false;
    try {
      if (!ContextUtil.isTransactionActive(context)) {
        ContextUtil.startTransaction(context, true);
        transStarted = true;
      }

      String res = MqlUtil.mqlCommand(context, "temp query bus $1 $2 $3 ", new String[] { RESOURCE_MNGT_PROXY_BUSTYPE, name, "---" });
      if (!res.isEmpty()) {
        // Renames the proxy and sets its external id to the new name in the same modify command.
        MqlUtil.mqlCommand(context, "modify bus $1 $2 $3 name $4 $5 $6", new String[] { RESOURCE_MNGT_PROXY_BUSTYPE, name, "---", //
            newName, EXTERNAL_ID, newName });
      }

      res = MqlUtil.mqlCommand(context, "temp query bus $1 $2 $3 ", new String[] { ENVIRONMENT_PROXY_BUSTYPE, name, "---" });
      if (!res.isEmpty()) {
        MqlUtil.mqlCommand(context, "modify bus $1 $2 $3 name $4 $5 $6", new String[] { ENVIRONMENT_PROXY_BUSTYPE, name, "---", //
            newName, EXTERNAL_ID, newName });
      }

      // specific update for dataCollection
      String cmd = "temp query bus $1 $2 $3 where $4 select $5 $6 dump $7 recordsep $8";
      // Lists every PRM deliverable connection with its id and external id, separating records
      // with ^ and fields with |.
      res = MqlUtil.mqlCommand(context, cmd, //
          DATA_COLLECTION_CONNECTION_BUSTYPE, "*", "", //
          "attribute[PLMPosDeliverableCnx.V_dlv_type] == 'PRM'", "id", "attribute[" + EXTERNAL_ID + "]", "|", "^");
      if (!res.isEmpty()) {
        String expectedExternalId = name + "_" + SUFFIX_PRM;
        String[] lines = res.split("\\^");
        for (int i = 0; i < lines.length; i++) {
          // Each record reads type|name|revision|id|externalId. The limit of 5 keeps any | inside
          // the external id in the last field.
          String[] line = lines[i].split("\\|", 5);
          // Only connections whose external id is exactly the old name plus _CNX_PRM are updated;
          // for example, ProjA_CNX_PRM becomes ProjB_CNX_PRM.
          if (line.length == 5 && expectedExternalId.equals(line[4])) {
            MqlUtil.mqlCommand(context, "modify bus $1 $2 $3", line[3], EXTERNAL_ID, newName + "_" + SUFFIX_PRM);
          }
        }
      }

      // specific update for data collection
      cmd = "temp query bus $1 $2 $3 select $4 dump $5 recordsep $6";
      // Matches settings data collections at revision --- whose names end with / and the old name,
      // selecting only their id.
      res = MqlUtil.mqlCommand(context, cmd, //
          DATA_COLLECTION_BUSTYPE, "*/" + name, "---", "id", "|", "^");
      if (!res.isEmpty()) {
        String[] lines = res.split("\\^");
        for (int i = 0; i < lines.length; i++) {
          String[] line = lines[i].split("\\|");
          // Records that do not have exactly four fields (type, name, revision, id) are skipped.
          if (line.length == 4) {
            String cname = line[1];
            int pos = cname.lastIndexOf(name);
            // Replaces the text from the last occurrence of the old name to the end. For example,
            // Coll/ProjA renamed from ProjA to ProjB gives Coll/ProjB, and that new name is also
            // written as the external id.
            String newcname = cname.substring(0, pos) + newName;
            MqlUtil
                .mqlCommand(context, "modify bus $1 name $2 $3 $4", line[3], newcname, EXTERNAL_ID, newcname);
          }
        }
      }

      if (transStarted) {
        ContextUtil.commitTransaction(context);
      }

    } catch (Exception ex) {
      if (transStarted) {
        ContextUtil.abortTransaction(context);
      }
      throw ex;
    }
    return 0;
  }

  /**
   * delete the proxies of specified project
   * 
   * @param context
   * @param args
   * @throws Exception
   **/
  public int deleteProjectAdminProxy(Context context, String[] args) throws Exception {
    // Deletes both proxies if they exist, and every PRM connection object whose external id is the
    // name plus _CNX_PRM, all in one transaction.
    String name = args[0];
    boolean transStarted = false;
    try {
      if (!ContextUtil.isTransactionActive(context)) {
        ContextUtil.startTransaction(context, true);
        transStarted = true;
      }

      String res = MqlUtil.mqlCommand(context, "temp query bus $1 $2 $3 ", new String[] { RESOURCE_MNGT_PROXY_BUSTYPE, name, "---" });
      if (!res.isEmpty()) {
        MqlUtil.mqlCommand(context, "delete bus $1 $2 $3", new String[] { RESOURCE_MNGT_PROXY_BUSTYPE, name, "---" });
      }

      res = MqlUtil.mqlCommand(context, "temp query bus $1 $2 $3 ", new String[] { ENVIRONMENT_PROXY_BUSTYPE, name, "---" });
      if (!res.isEmpty()) {
        MqlUtil.mqlCommand(context, "delete bus $1 $2 $3", new String[] { ENVIRONMENT_PROXY_BUSTYPE, name, "---" });
      }

      // specific update for dataCollection
      String cmd = "temp query bus $1 $2 $3 where $4 select $5 $6 dump $7 recordsep $8";
      res = MqlUtil.mqlCommand(context, cmd, //
          DATA_COLLECTION_CONNECTION_BUSTYPE, "*", "", //
          "attribute[PLMPosDeliverableCnx.V_dlv_type] == 'PRM'", "id", "attribute[" + EXTERNAL_ID + "]", "|", "^");
      if (!res.isEmpty()) {
        String expectedExternalId = name + "_" + SUFFIX_PRM;
        String[] lines = res.split("\\^");
        for (int i = 0; i < lines.length; i++) {
          // Uses the same record layout as in renameProxy, type|name|revision|id|externalId, so
          // the object id is in field 3.
          String[] line = lines[i].split("\\|", 5);
          if (line.length == 5 && expectedExternalId.equals(line[4])) {
            MqlUtil.mqlCommand(context, "delete bus $1", line[3]);

          }
        }
      }

      if (transStarted) {
        ContextUtil.commitTransaction(context);
      }

    } catch (Exception ex) {
      if (transStarted) {
        ContextUtil.abortTransaction(context);
      }
      throw ex;
    }
    return 0;
  }

  private void updateProjectTitle(Context context, String name, String title) throws Exception {
    boolean transStarted = false;
    try {
      // A null or blank title is rejected before any transaction starts.
      if ((title == null) || title.trim().isEmpty()) {
        throw new Exception("Invalid definition of attribute Title for  Project");
      } else {
        if (!ContextUtil.isTransactionActive(context)) {
          ContextUtil.startTransaction(context, true);
          transStarted = true;
        }

        if (VPLMProject.doesProjectExists(context, name)) {
          VPLMProject pr = new VPLMProject(name);
          pr.setTitle(context, title);

          // The proxies' V_Name values are updated to follow the new title.
          updateAdminProxyV_Name(context, name, title);

          StringList list = new StringList("id");

          list.add("from[Security Context Role].to.name");
          list.add("from[Security Context Organization].to.name");
          list.add("from[Security Context Organization].to.attribute[Title].value");
          // Fetches every security context whose name ends with a dot and the project name, along
          // with its role name and its organization's name and title.
          MapList tmp = SecurityContext.getSecurityContexts(context, "*." + name, list, null);
          if (tmp != null && !tmp.isEmpty()) {
            for (Iterator<?> iterator = tmp.iterator(); iterator.hasNext();) {
              Map<?, ?> secCtx = (Map<?, ?>) iterator.next();

              String secCtxId = (String) secCtx.get("id");
              String role = (String) secCtx.get("from[Security Context Role].to.name");
              String organization = (String) secCtx.get("from[Security Context Organization].to.attribute[Title].value");
              // Falls back to the organization's name when the organization has no Title. The
              // context title then becomes role.organization.projectTitle, for example
              // Reader.OrgA.My Project.
              if (organization == null || organization.isEmpty()) {
                organization = (String) secCtx.get("from[Security Context Organization].to.name");
              }

              String newTitle = role + "." + organization + "." + title;

              String command = "modify businessobject $1 $2 $3";
              MqlUtil.mqlCommand(context, command, new String[] { secCtxId, "Title", newTitle });
            }
          }
        } else {
          // A missing project ends the method here, before the cache update.
          return;
        }

        if (transStarted) {
          ContextUtil.commitTransaction(context);
        }

        // The shared cache maps each name to its title and the time it was set in milliseconds;
        // the updated map is written back after the change.
        Map<String, AbstractMap.SimpleEntry<String, Long>> titlesMap = (Map<String, AbstractMap.SimpleEntry<String, Long>>) CacheUtil.getCacheMap(context,
            "CollabSpaceAndOrganizationTitles");

        // Only the put is locked, on this instance's monitor; reading the map and writing it back
        // happen outside the lock.
        synchronized (this) {
          titlesMap.put(name, new AbstractMap.SimpleEntry<>(title, System.currentTimeMillis()));
        }
        CacheUtil.setCacheMap(context, "CollabSpaceAndOrganizationTitles", titlesMap);

      }

    } catch (Exception e) {
      if (transStarted) {
        ContextUtil.abortTransaction(context);
      }
      throw e;
    }
  }

  private void updateAdminProxyV_Name(Context context, String projectName, String title) throws Exception {
    boolean lightStack = false;
    // When LIGHT_EVP_STACK is exactly true, the proxies are left untouched. If it is unset or has
    // any other value, they are updated.
    String strLightMode = System.getenv("LIGHT_EVP_STACK");
    if (strLightMode != null) {
      if (strLightMode.equals("true")) {
        lightStack = true;
      }
    }
    if (!lightStack) {
      String v_nameLabel = "PLMEntity.V_Name";

      try {
        // ADMIN AS PROXY
        String res = MqlUtil.mqlCommand(context, "temp query bus $1 $2 $3", //
            RESOURCE_MNGT_PROXY_BUSTYPE, projectName, "---");
        // Each proxy's V_Name is set to the title only if that proxy exists.
        if (!res.isEmpty()) {
          MqlUtil.mqlCommand(context, "modify bus $1 $2 $3 $4 $5", //
              RESOURCE_MNGT_PROXY_BUSTYPE, projectName, "---", v_nameLabel, title);
        }

        // ADMIN AS PROXY
        res = MqlUtil.mqlCommand(context, "temp query bus $1 $2 $3", //
            ENVIRONMENT_PROXY_BUSTYPE, projectName, "---");
        if (!res.isEmpty()) {
          MqlUtil.mqlCommand(context, "modify bus $1 $2 $3 $4 $5", //
              ENVIRONMENT_PROXY_BUSTYPE, projectName, "---", v_nameLabel, title);
        }
      } catch (Exception e) {
        throw e;
      }
    }
  }
}

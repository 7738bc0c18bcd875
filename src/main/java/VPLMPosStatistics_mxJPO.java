import com.dassault_systemes.vplmsecurity.PLMSecurityManager;
import com.matrixone.apps.domain.util.MapList;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.vplm.posmodel.TclParser;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringItr;
import matrix.util.StringList;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Class launching the program generating the XML file with all statistics **/
public class VPLMPosStatistics_mxJPO {
    /**
     * When true, per-tenant counts are printed to standard output.
     */
    private        boolean             trace;
    /**
     * Both maps are keyed by tenant name and hold the counts as the text returned by MQL.
     */
    private        Map                 tenant_nbusers;
    private        Map                 tenant_nbcollabspaces;

    /**
     * This is a fixed path, and every run overwrites the file.
     */
    private static final String XML_FILE_NAME       = "/tmp/VPMStatistics.xml";
    private static final String XML_ELT_TENANT      = "tenant";
    private static final String XML_ELT_USERS       = "users";
    private static final String XML_ELT_COLLABSPACES= "collabspaces";
    private static final String XML_ATT_TENANT_NAME = "name";
    private static final String XML_ATT_TOTAL_DECLARED      = "declared";
    private static final String XML_ATT_TOTAL_CREATED       = "created";

    /**
     * Constructor
     */
    public VPLMPosStatistics_mxJPO() {
        trace       = false; //Set to true to display more content
        tenant_nbusers = new HashMap();
        tenant_nbcollabspaces = new HashMap();
    }

    /**
     * Constructor
     */
    public VPLMPosStatistics_mxJPO(Context context, String[] args) throws Exception {
        this();
    }

    /**
     * entry point.
     *
     * @param <Context>	 context  	Session
     * @param <String[]> argv		Parameters ("-v" for verbose output)
     *
     * @return                  <code>int</code> 0
     *
     * @exception Exception
     */

    public int mxMain(Context context, String[] argv)
    throws Exception {

        // Only an exact "-v" as the first argument enables tracing; any other first argument
        // disables it.
        if(argv.length>0) {
            trace = argv[0].equals("-v");
        }

        // get list of tenants where Active= TRUE
        StringList allActiveTenants = getListOfActiveTenants(context);

        // for each tenant...
        StringItr tenantIt = new StringItr(allActiveTenants);
        while (tenantIt.next()) {
            String tenantName = tenantIt.obj();
            Context ctx = null;
            PLMSecurityManager securityManager = null;

            try {
                // Each tenant gets its own connection as guest@@tenant, so both counts are
                // evaluated inside that tenant.
                ctx = new Context("");
                ctx.setUser("guest@@"+tenantName);
                ctx.connect();

                securityManager = new PLMSecurityManager(ctx);
                // The user agent context is pushed after connecting. It is popped in the finally
                // block before shutdown, in reverse order of setup.
                securityManager.pushUserAgentContext();

                // ... get nb users...
                String nbUsersOnThisTenant = getNbUsersOnThisTenant(ctx);
                if(trace){
                    System.out.println("tenant:" + tenantName + " has: "+ nbUsersOnThisTenant +" users declared");
                }
                // ... and store result
                tenant_nbusers.put(tenantName, nbUsersOnThisTenant);

                // ... get nb Collab Spaces created...
                String nbCollabSpacesOnThisTenant = getNbCollabSpacesOnThisTenant(ctx);
                if(trace){
                    System.out.println("tenant:" + tenantName + " has: "+ nbCollabSpacesOnThisTenant +" collab spaces created");
                }
                // ... and store result
                tenant_nbcollabspaces.put(tenantName, nbCollabSpacesOnThisTenant);

            }
            catch (Throwable e) {
                e.printStackTrace();
            } finally {
                if (securityManager != null) securityManager.popUserAgentContext();
                if (ctx != null) ctx.shutdown();
            }
        }

        // when finished, let's generate XML
        generateXML(tenant_nbusers, tenant_nbcollabspaces);

        return 0;
    }

    /**
     * Return the number of users declared on the current tenant (=login)
     *
     * @param <Context>	 ctx  	Session
     *
     * @return                  String nb
     *
     * @exception MatrixException
     **/
    private String getNbUsersOnThisTenant(final Context ctx) throws MatrixException {
        // Only Person objects in the Active state are counted.
        String nbUsersOnThisTenant = MqlUtil.mqlCommand(ctx,"evaluate expression $1 on temp query bus $2 $3 $4 where $5",new String[]{"count true", "Person", "*", "-", "current == 'Active'"});
        return nbUsersOnThisTenant;
    }

    /**
     * Return the number of Collab Spaces created on the current tenant (=login)
     *
     * @param <Context>	 ctx  	Session
     *
     * @return                  String nb
     *
     * @exception MatrixException
     **/
    private String getNbCollabSpacesOnThisTenant(final Context ctx) throws MatrixException {
        // All PnOProject objects are counted regardless of state, with any name and revision.
        String nbCollabSpaceOnThisTenant = MqlUtil.mqlCommand(ctx,"evaluate expression $1 on temp query bus $2 $3 $4",new String[]{"count true", "PnOProject", "*", "*"});
        return nbCollabSpaceOnThisTenant;
    }

    /**
     * Generates the XML file with all statistics and stores it into /tmp/VPMStatistics.xml
     *
     * @param <Map> usersByTenant
     *  tenant  number of users
     * <String>    <String>
     * @param <Map> collabSpacesByTenant
     *  tenant  number of collab spaces
     * <String>    <String>
     *
     * @return                   [void]
     **/
    private void generateXML(final Map usersByTenant, final Map collabSpacesByTenant) {
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder dBuilder;

        try {
            dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.newDocument();

            Element rootElement = doc.createElement("metrics");
            rootElement.setAttribute("pod", "VPM");
            doc.appendChild(rootElement);

            // Tenants come from the user map keys, and HashMap gives no defined order. Each one
            // produces, e.g., <tenant name="T1"><users declared="12"/><collabspaces
            // created="3"/></tenant>.
            Iterator<String> tenantsIter = usersByTenant.keySet().iterator();
            while (tenantsIter.hasNext()) {
                String currentTenant = tenantsIter.next();
                Element tenantRoot = doc.createElement(XML_ELT_TENANT);
                Attr tenantName = doc.createAttribute(XML_ATT_TENANT_NAME);
                tenantName.setValue(currentTenant);
                tenantRoot.setAttributeNode(tenantName);
                rootElement.appendChild(tenantRoot);

                Element usersElt = doc.createElement(XML_ELT_USERS);
                Attr nbUsers = doc.createAttribute(XML_ATT_TOTAL_DECLARED);
                nbUsers.setValue((String) usersByTenant.get(currentTenant));
                usersElt.setAttributeNode(nbUsers);
                tenantRoot.appendChild(usersElt);

                Element colabspaceElt = doc.createElement(XML_ELT_COLLABSPACES);
                Attr nbColabspace = doc.createAttribute(XML_ATT_TOTAL_CREATED);
                nbColabspace.setValue((String) collabSpacesByTenant.get(currentTenant));
                colabspaceElt.setAttributeNode(nbColabspace);
                tenantRoot.appendChild(colabspaceElt);
            }

            // write the content into xml file
            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(new File(XML_FILE_NAME));
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(source, result);

            System.out.println("Results have been saved in " + XML_FILE_NAME);

        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        catch (TransformerException e) {
            e.printStackTrace();
        }

    }

    /**
     * From a Context returns a list of active tenants
     *
     * @param <Context>	 context  	Session
     *
     * @return                  <code>StringList</code> names of the active tenants
     *
     * @exception Exception
     **/
    private StringList getListOfActiveTenants(Context context) throws Exception {
        StringList activeTenants = new StringList();
        MapList tenantMapList = null;
        
        // The output lists each tenant's name and active flag in tcl form for TclParser.
        final String tenantCmd = MqlUtil.mqlCommand(context, "list tenant $1 select $2 $3 tcl", new String[]{"*", "name", "active"});
        
        try {
            // If parsing fails, the tenant list stays empty, and the generated XML holds only the
            // metrics root.
            tenantMapList = TclParser.parse(tenantCmd);
        }
        catch (Throwable t) {
            //intentionally empty
        }
        
        if ((tenantMapList != null) && (!tenantMapList.isEmpty())) {
            for (final Iterator<?> i = tenantMapList.iterator(); i.hasNext();) {
                final Map<?,?> tenantMap = (Map<?,?>)i.next();
                
                // Only the exact value "TRUE" marks a tenant as active.
                if (tenantMap != null && ((String)tenantMap.get("active")).equals("TRUE")) {
                    activeTenants.add((String)tenantMap.get("name"));
                }
            }
        }
        
        return activeTenants;
    }
}

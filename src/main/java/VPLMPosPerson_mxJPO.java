import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.vplm.posmodel.VPLMPosUtil;
import com.matrixone.vplm.posmodel.license.LicenseInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import matrix.db.Context;
import matrix.util.LicenseUtil;
import matrix.util.MatrixException;

public class VPLMPosPerson_mxJPO 
{
  public VPLMPosPerson_mxJPO ()
  {
  }

  public VPLMPosPerson_mxJPO (Context context, String[] arguments)
      throws Exception
  {
  }

  public int beforeDelete (Context context ,String[] args) throws Exception
  {
	  String strPersonName = args[0];
	  
	  Exception except = new Exception("Deleting person " + strPersonName);
	  except.printStackTrace();
	  
	  return 0;
  }
  
	/**
	 * Update the casual hour of the person on the products of its licenses.
	 * 
	 * @param context	The context
	 * @param args[0]	Name of the person
	 * @param args[1]	Old value of the attribute
	 * @param args[2]	New value of the attribute
	 * @throws Exception
	 */
	public int updateCasualHour(Context context, String[] args) throws Exception {
		// Get the parameters
		String personName     = args[0];
		String oldCasualHour  = args[1];
		if (oldCasualHour.isEmpty()) {
			oldCasualHour = "0";
		}
		String newCasualHour  = args[2];
		if(newCasualHour.isEmpty()) {
			newCasualHour = "0";
		}
		
		// If the casual hour has been modified
		if (!oldCasualHour.equals(newCasualHour)) {
			// Store the new casual hour as an integer
			int casualHour = Integer.parseInt(newCasualHour);
			
			// Get all the licenses of the person
			Vector<String> vtLicenses = new Vector<>();
			if (LicenseInfo.getUserLicenses(context, personName, vtLicenses)) {
				// Prepare a map to store the LicenseInfo objects
				Map<String, LicenseInfo> nameToLicense = new TreeMap<>();
				
				// For each license
				for (int i=0; i<vtLicenses.size(); i++) {
					// Store it in a LicenseInfo object
					String strLicenseName = vtLicenses.get(i);
					LicenseInfo license  = new LicenseInfo(strLicenseName, strLicenseName, false, true);
					nameToLicense.put(strLicenseName, license);
				}
				
				// Get the isUsed status of all these licenses right now
				LicenseInfo.updateLicensesStatus(context, nameToLicense);
				
				// Find the licenses to release
				List<String> listLicenses = new ArrayList<>();
				for (Map.Entry<String,LicenseInfo> entry : nameToLicense.entrySet()) {
					String strLicense = entry.getValue().getName();
					
					// Check if the license is assigned to this user
					List licenseUsage = LicenseUtil.getLicenseUsage(context, strLicense, null);
					for (int i=0; i<licenseUsage.size(); i++) {
						Map currentLicense = (Map) licenseUsage.get(i);
						if (((String) currentLicense.get("username")).equals(personName)) {
							// Release the license only if the old casual hour was 0
							if (oldCasualHour.equals("0")) {
								listLicenses.add(strLicense);
							}
							break;
						}
					}
				}
				
				// Remove the licenses concerned
				if (listLicenses.size() > 0) {
					LicenseUtil.releaseLicenses(context, personName, listLicenses.toArray(new String[0]), null);
				}
				
				// Update the hours
				ContextUtil.pushContext(context);
				try {
					for (Map.Entry<String,LicenseInfo> entry : nameToLicense.entrySet()) {
						LicenseInfo license = entry.getValue();
						String strLicense = license.getName();
						
						// Remove the person from the current product
						MqlUtil.mqlCommand(context,"modify product $1 remove person $2",new String[]{strLicense, personName});
						
						// Assign hours to the CSV and IFW accounts
						if (strLicense.equals("CSV") || strLicense.equals("IFW")) {
							if(license.hasCasual(casualHour)) {
								MqlUtil.mqlCommand(context,"modify product $1 add casualhour $2 person $3",new String[]{strLicense, newCasualHour, personName});
							}
						}
					}
				} catch (Exception exception) {
					throw new MatrixException(exception);
				} finally {
					ContextUtil.popContext(context);
				}
			}
		}
		
		return 0;
	}

	// Add the ownership of the company to the person
	public int addOwnership(Context ctx, String[] args) throws Exception {
		String strPersonId = args[0];
		String strCompanyName = args[1];
		
		// Add ownership of the P&O to the person
		MqlUtil.mqlCommand(ctx,"modify businessobject $1 organization $2 project $3 add ownership $4 $5 for $6",new String[]{strPersonId, "", "", strCompanyName, "-", "P&O"});
		
		// Add ownership of the P&O to the host company if it is another company
		if (!strCompanyName.equals(VPLMPosUtil.getHostCompanyName(ctx))) {
			MqlUtil.mqlCommand(ctx,"modify businessobject $1 add ownership $2 $3 for $4",new String[]{strPersonId, VPLMPosUtil.getHostCompanyName(ctx), "-", "P&O"});
		}
		
		return 0;
	}
	
	// Remove the ownership of the company to the person
	public int removeOwnership(Context ctx, String[] args) throws Exception {
		String strPersonId = args[0];
		String strCompanyName = args[1];
		
		// Remove ownership of the P&O company to the person
		MqlUtil.mqlCommand(ctx,"modify businessobject $1 remove ownership $2 $3 for $4",new String[]{strPersonId, strCompanyName, "-", "P&O"});
		
		// Remove ownership of the P&O host company if it is another company
		if (!strCompanyName.equals(VPLMPosUtil.getHostCompanyName(ctx))) {
			MqlUtil.mqlCommand(ctx,"modify businessobject $1 remove ownership $2 $3 for $4",new String[]{strPersonId, VPLMPosUtil.getHostCompanyName(ctx), "-", "P&O"});
		}
		
		return 0;
	}
}

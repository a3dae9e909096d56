/*
 * Runs a multi-step setup wizard over HTTP GET, reading an "action" parameter and, when no action
 * matches, falling back to the stage stored under "currentAction" so the page can poll progress.
 * Wizard state lives in the AplusQSUtil singleton, which the branches read, change and sometimes
 * persist with saveToJsonFile. Long-running work is handed to the Downloader, Installer and
 * SyncInitiator singletons. Apart from the redirect for users without admin permission, each
 * request ends in setResult, which writes a JSON body holding the result, the message and the
 * whole stored state.
 */
package com.calvodex.zrmeinteg.aplus.quicksetup.servlet;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.zrmeinteg.aplus.quicksetup.handler.Downloader;
import com.calvodex.zrmeinteg.aplus.quicksetup.handler.Installer;
import com.calvodex.zrmeinteg.aplus.quicksetup.handler.SyncInitiator;
import com.calvodex.zrmeinteg.aplus.quicksetup.handler.util.AplusQSConstants;
import com.calvodex.zrmeinteg.aplus.quicksetup.handler.util.AplusQSUtil;
import com.calvodex.zrmeinteg.common.ZRLogger;
import com.zoho.framework.utils.crypto.EnDecryptAES256Impl;

import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.logging.Level;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class WizardHandler extends HttpServlet implements AplusQSConstants {
    /**
     * Static and replaced by each construction with the default-locale bundle; every user-facing
     * message text is looked up in it.
     */
    private static SDResourceBundle bnd = null;
    /**
     * Prefix naming the step that failed, placed in front of generic error texts by the exception
     * handlers; it is static, so all instances share it, while the synchronized doGet only locks a
     * single instance.
     */
    private static String failedOperation="";
    /**
     * Kept as a field rather than passed along, because setResult reads it after doGet and the
     * exception handlers have set it.
     */
    private String message="";
    /**
     * Assigned in doGet on every request; setResult relies on that assignment having happened.
     */
    AplusQSUtil aplusQSUtil = null;
	
	public WizardHandler() throws Exception {
		bnd = SDResourceBundle.getDefaultLocaleResourceBundle();
	}

    /**
     * Synchronized so that requests to this instance do not interleave while they share message
     * and the wizard state; the action branches are tested first, and the currentAction branches
     * only run when the action matches none of them.
     */
    public synchronized void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
        // Both fields outlive a request, so they are cleared here to keep one request's text out
        // of the next response.
        message = "";
        failedOperation = "";
        
        JSONObject resultJSON = new JSONObject();
    	boolean isSuccess = false;
    	String action = request.getParameter("action");
                
        // Defaults to one product name and is switched when the build is an asset build; if that
        // check throws, the default stays, and the value is used only in the
        // lost-database-connection message.
        String productName = bnd.getString("sdp.common.servicedeskplus");
        try {
        if(ServiceDeskUtil.getInstance().isAssetBuild()) {
            productName = bnd.getString("ae.common.assetexplorer");
        }
        }
        catch (Exception e) {
            ZRLogger.log(Level.SEVERE, "[QSwizard-integ product name check err] ", e);
		}        
        
        // A missing action stays null and falls through to the stage-based branches further down.
        if(action != null) {
        action = action.trim();
        }

        try {
        aplusQSUtil = AplusQSUtil.getInstance();
        
        // Non-admins get a redirect and no JSON body.
        if(!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "SDAdmin")){
        	response.sendRedirect("/jsp/AuthError.jsp");
            return;
        }
        
        // Runs the flow screen task before the stage is read; currentAction is taken once here, so
        // stage-based branches use this value even if an action branch changes it.
        AplusQSUtil.invokeFlowScreenTask();
        String currentAction = aplusQSUtil.getString("currentAction");
        if("launchQsetupPopup".equals(action)) {
        	failedOperation = bnd.getString("qsetup.setup.failed");
        	String lastScreen = aplusQSUtil.getString("LastLoadedScreen");
    		// Resuming the popup fails on screen 1 when an OS-type error is stored, and on screen
    		// 4 when the input flag is the string "false"; every other screen reports success.
    		if("1".equals(lastScreen) && aplusQSUtil.getString("ostypeError") != null) {
        		message = aplusQSUtil.getString("ostypeError");
        	}
        	else if("4".equals(lastScreen) && "false".equals(aplusQSUtil.getString("PrechkStatus_Is_ZCreatorInputGot"))) {
        		message =  aplusQSUtil.getString("APLUS_GET_ZCREATOR_INPUT_MESSAGE") ; 
        	}
        	else {
        	   	isSuccess=true;
        	   	message = AplusQSUtil.successMessage;
        	}
		}
        else if("launchQSFromAdmin".equals(action)){
        	// Stored state is wiped and reset only when no setup is in progress, so a running
        	// setup resumes instead of restarting.
        	if(!aplusQSUtil.isQuickSetupInProcess()) {
        		aplusQSUtil.deleteAplusJson();
        		aplusQSUtil.setDefaultProps(); 
        		aplusQSUtil.setInstallType("same");		
        	}
            aplusQSUtil.addAplusAttribute("qsetupname", "qsetup.setupwizard.label");
        	isSuccess=true;
        	message = AplusQSUtil.successMessage;
        }
        else if("doItMyself".equals(action)) {
        	ZRLogger.log(Level.INFO, "[QSwizard] doItMyself invoked..");
        	// Preset to an error text so that, if cleanup throws and is only logged below, the
        	// failure response still carries a message; success replaces it.
        	message = bnd.getString("sdp.setup.cab.genException") + "<br>"+ AplusQSUtil.supportZipMsg;
        	try {
        		aplusQSUtil.setInstallType("");
        		aplusQSUtil.deleteAplusJson();
        		aplusQSUtil.setDefaultProps();
        		AplusQSUtil.removeMEAPlussDir();
        		message = AplusQSUtil.successMessage;
        		isSuccess = true;
        	}
        	catch (Exception e) {
        		ZRLogger.log(Level.INFO, "[QSwizard] Inside doItMyself:  "
    			+": ", e);
			}
        }
        else if("saveInstallType".equals(action))  {
        	
        	try{
        		failedOperation = bnd.getString("qsetup.setup.failed");
            	String installType = request.getParameter("type");
            	// The install type is stored before validation, so it stays set even when the
            	// "same" check below reports the OS-type error; any other type value succeeds
            	// straight away.
            	aplusQSUtil.setInstallType(installType);
            	boolean isErr = false;
            	if("same".equals(installType)) {
        		
	        		String ostypeErr  = aplusQSUtil.getString("ostypeError");
	        		if(ostypeErr != null) {
	            		message = aplusQSUtil.getString("ostypeError");
	            		isErr =true;
	            	}
	            	if(!isErr) {
                		isSuccess=true;
	                	message = AplusQSUtil.successMessage;
	               	}	
            	}
            	else {
            		isSuccess=true;
                	message = AplusQSUtil.successMessage;
            	}
        	}
        	catch(Exception e){
        		ZRLogger.log(Level.SEVERE,"[QSetupErr] Unable to save installation type due to :::", e);
        		// Rethrown to the outer handlers, which build the response text from
        		// failedOperation.
        		throw e;
        	}
        }
        else if("setLicenseChkValue".equals(action))  {
        		
        		 String licChkVal = request.getParameter("chkVal");
        		 // Records who accepted and from where, marks screen 2 and persists the state;
        		 // success is reported whatever chkVal holds.
        		 aplusQSUtil.addAplusAttribute("helpdeskid", MDHThreadLocal.getHelpdesk());
        		 aplusQSUtil.addAplusAttribute("user_id", ServiceDeskUtil.getInstance().getLoggedInUserID(request));
                 aplusQSUtil.addAplusAttribute("ip_address", request.getRemoteAddr());
                 aplusQSUtil.addAplusAttribute("user_agent", request.getHeader("USER-AGENT"));
        		 aplusQSUtil.addAplusAttribute("LastLoadedScreen", "2");
        		 aplusQSUtil.addAplusAttribute("isLicenseAgreed", licChkVal);
        		 aplusQSUtil.saveToJsonFile();
        		 isSuccess=true;
     			 message = AplusQSUtil.successMessage;
        }
        else if("configureInputs".equals(action)) {
        	 try {
        		 
        		 // Screen 3 is marked before the email is validated; a null or empty email throws,
        		 // while a valid one moves the stage to precheck with isPreChkStarted false.
        		 aplusQSUtil.addAplusAttribute("LastLoadedScreen", "3");
        		 failedOperation = bnd.getString("qsetup.config.save.failed");
                 String adminEmailAddress = request.getParameter("adminEmailAddress");
                 if ( adminEmailAddress != null && !"".equals(adminEmailAddress)) {
                	 aplusQSUtil.setAdminEmail(adminEmailAddress);
                	 isSuccess=true;
                 	 message = AplusQSUtil.successMessage;
                 	aplusQSUtil.addAplusAttribute("currentAction","precheck");	
                 	aplusQSUtil.addAplusAttribute("isPreChkStarted", false);
                 	
                 } else {
                 	throw new Exception("[QSetupError]adminEmailAddress is set as null");
                 }
        	 }
             catch (Exception e) {
                 ZRLogger.log(Level.SEVERE, "[QSetupErr]Unable to save emailid due to :::", e);
                 throw e;  
             }
         }
         else if("getZCInputs".equals(action))  {
        	 // Inputs are fetched only when the precheck has not started and the input is not yet
        	 // held; in that branch isSuccess is never set, so the response is a failure carrying
        	 // the generic text or the stored input message.
        	 if(!aplusQSUtil.getBoolean("isPreChkStarted") &&  !aplusQSUtil.getBoolean("PrechkStatus_Is_ZCreatorInputGot")) {
        		 failedOperation = bnd.getString("qsetup.preinstall.check.failed");
            		message = failedOperation +" " + bnd.getString("qsetup.failed.unknown.excep") +" "+ AplusQSUtil.supportZipMsg;
        		 aplusQSUtil.setZCreatorInputs();
        		 if("false".equals(aplusQSUtil.getString("PrechkStatus_Is_ZCreatorInputGot"))) {
        			 message =aplusQSUtil.getString("APLUS_GET_ZCREATOR_INPUT_MESSAGE") ; 
        		 } 
        	 }
        	 else {
        		 isSuccess=true;
              	 message = AplusQSUtil.successMessage;
        	 }
         }
        else if("getServerInfo".equals(action))  {
        	try{
        		failedOperation = bnd.getString("qsetup.preinstall.check.failed");
        		message = failedOperation +" " + bnd.getString("qsetup.failed.unknown.excep") +" "+ AplusQSUtil.supportZipMsg;
        		// isSuccess comes from checkServerDetails, while the message is a numbered list of
        		// every check whose stored text differs from the success text; for example,
        		// failing the internet and space checks gives entries "1." and "2.", and
        		// errMsgCount 2.
        		isSuccess = aplusQSUtil.checkServerDetails();
        		int errMsgCount = 0;
        		String netErrMsg = bnd.getString("qsetup.prechk.fail.reasons")+"<br><br>";
        		String succMsg = AplusQSUtil.successMessage;
        		String netAvailMsg = aplusQSUtil.getString("INTERNET_AVAIL_MESSAGE");
        		// A null stored message also counts as a failure here, because equals(null) is
        		// false.
        		if(!succMsg.equals(netAvailMsg)) {
        			errMsgCount++;
        			netErrMsg += "<br><b>" +errMsgCount +". "+netAvailMsg+"</b>";
        		}
        		// The write-permission check and configureInputs run only when the network flag is
        		// the string "true"; a false result from configureInputs adds an entry even when
        		// the permission text is the success text.
        		if("true".equals(aplusQSUtil.getString("isNetAvailable"))) {
        		 String writePermissionMsg = aplusQSUtil.getString("READ_WRITE_ALLOW_MESSAGE")!= null ? aplusQSUtil.getString("READ_WRITE_ALLOW_MESSAGE"):"";
        		 boolean isOverwritten = aplusQSUtil.configureInputs();
        		 if(!succMsg.equals(writePermissionMsg) || !isOverwritten) {
        			errMsgCount++; 
        			netErrMsg += "<br><b>" +errMsgCount+". "+writePermissionMsg +"</b>";
        		  }
        		}
        		String spaceAvailMsg = aplusQSUtil.getString("SPACE_AVAILABILITY_MESSAGE");
       			if(!succMsg.equals(spaceAvailMsg)) {
       				errMsgCount++;
       				netErrMsg += "<br><b>" +errMsgCount +". "+spaceAvailMsg+"</b>";
       			}
       			String inInstallFoundMsg = aplusQSUtil.getString("NO_INSTALLATION_FOUND_MESSAGE");
       			if(!succMsg.equals(inInstallFoundMsg)) {
       				errMsgCount++;
       				netErrMsg += "<br><b>" +errMsgCount +". "+inInstallFoundMsg+"</b>";
       			}
       			// The count is stored so a later poll with no action can start the download only
       			// when it is zero.
       			aplusQSUtil.addAplusAttribute("errMsgCount", errMsgCount);		
       			
	      		if(errMsgCount>0){
	      			netErrMsg += "<br><br>"+AplusQSUtil.supportZipMsg;
	    			aplusQSUtil.addAplusAttribute("APLUS_SERVER_CHECK_MESSAGE",netErrMsg);
	    			message = netErrMsg;
	    		}else {
	    			aplusQSUtil.addAplusAttribute("APLUS_SERVER_CHECK_MESSAGE",succMsg);	
	    			message = AplusQSUtil.successMessage;
	    		}
				// Screen 4 is recorded and saved whether or not any check failed.
				aplusQSUtil.addAplusAttribute("LastLoadedScreen", "4");
	   			aplusQSUtil.saveToJsonFile();	    		
        	}
            catch (Exception e) {
               	// This replacement survives only for a ConnectException, whose handler overwrites
               	// message only when it equals the success text; the other outer handlers replace
               	// it.
               	String isZcreatorInputGot = aplusQSUtil.getString("PrechkStatus_Is_ZCreatorInputGot");
            	if(isZcreatorInputGot != null && isZcreatorInputGot.equals("false")) {
            		message =  aplusQSUtil.getString("APLUS_GET_ZCREATOR_INPUT_MESSAGE");
            	}
                ZRLogger.log(Level.SEVERE, "[QSetupErr]Unable to getServerInfo due to :::", e);
                throw e;
            }
        }  
        else if("downloadAplus".equals(action))  {
        	
        	failedOperation = bnd.getString("qsetup.download.failed");
        	// startDownloadTime guards against starting a second download; repeated calls report
        	// success without doing anything.
        	if(aplusQSUtil.getString("startDownloadTime") == null) {
        	Downloader.getInstance().initiateDownload();
        	}
        	isSuccess = true;
            message = AplusQSUtil.successMessage;
        }
        else if("initDataSync".equals(action))  {
        
	        	failedOperation = bnd.getString("qsetup.integ.failed");
	        	// syncInitiatedAt acts as the same kind of guard, and integration is invoked only
	        	// if initiate leaves the integration marked as initiated.
	        	if(aplusQSUtil.getString("syncInitiatedAt") == null) {
	        		SyncInitiator syncInitiator= SyncInitiator.getInstance();
		        	syncInitiator.initiate(request);
		        	if(aplusQSUtil.isIsIntegInitiated()){
		        		syncInitiator.invokeIntegration(request);
		        	}
	        	}
	        	
	        	isSuccess = true;
	            message = AplusQSUtil.successMessage;
        	
         }
        else if("deleteAndReinitiateAction".equals(action)) {
        	
        	// The screen and the stage are read from the state held in memory before loadAplusJson
        	// reloads it, and those earlier values decide what is redone.
        	String lastLoadedScr = aplusQSUtil.getString("LastLoadedScreen") != null ? aplusQSUtil.getString("LastLoadedScreen") : "1";
        	try {
        		String currAction = aplusQSUtil.getString("currentAction");
        		aplusQSUtil.loadAplusJson();
        		// On screen 4 the attributes of the current stage are cleared and that stage is
        		// started again; on earlier screens only that screen's stored error or input is
        		// removed.
        		if("4".equals(lastLoadedScr)) {
					if("precheck".equals(currAction)) {
						aplusQSUtil.removePreChkAttributes();

		            	String pHost = request.getParameter("pHost");
						String pPort = request.getParameter("pPort");
						String pUname = request.getParameter("pUname");
						String pPwd = request.getParameter("pPwd");

						// Proxy host and port are stored only as a pair, and likewise user and
						// password; the password is AES-256 encrypted before it is stored.
						if(pHost != null && pPort != null) {
							aplusQSUtil.addAplusAttribute("network_proxy_host", pHost);
							aplusQSUtil.addAplusAttribute("network_proxy_port", pPort);
						}
						if(pUname != null && pPwd != null) {
							aplusQSUtil.addAplusAttribute("network_proxy_username", pUname);
							String enpwd = new EnDecryptAES256Impl().encrypt(pPwd);
							aplusQSUtil.addAplusAttribute("network_proxy_password", enpwd);
						}
					}	
					else if("download".equals(currAction)) {
						Downloader downloader= Downloader.getInstance();
						downloader.removeDownloadSpecificAttributes();
						aplusQSUtil.setZCreatorInputs();
						downloader.initiateDownload();
					}
					else if("install".equals(currAction)) {
						Installer installer= Installer.getInstance();
						// The first matching condition picks the install step to redo, in this
						// order: full reinstall, retry of download plus install, rerun of an
						// unexecuted install command, re-poll of progress, restart of the
						// application, then the final completion check.
						if(aplusQSUtil.getBoolean("removeAllInstallAttributes")) {
							installer.removeInstallSpecificAttributes();
							installer.install();
							
						}
						else if(!aplusQSUtil.getBoolean("isInstallCmdExecuted") && aplusQSUtil.getBoolean("tryDownloadAndInstallAgain")) {
							installer.removeInitAttributes();
							installer.tryDownloadAndInstallAgain();
						}
						else if(!aplusQSUtil.getBoolean("isInstallCmdExecuted")) {
							installer.removeInitAttributes();
							installer.install();
						}
						else if(!aplusQSUtil.getBoolean("install_progress_status")) {
							installer.removePrgAttributes();
							installer.getInstallationProgressStatus();
						}
						else if(!aplusQSUtil.getBoolean("isAplusStarted")) {
							installer.removeCompleteAttributes();
							installer.checkAndStartAplus();
						}
						else if(aplusQSUtil.getBoolean("isAplusStarted")){
							aplusQSUtil.addAplusAttribute("APLUS_INSTALL_MESSAGE", AplusQSUtil.successMessage);
							installer.checkInstallComplete();
						}
					}	
					else if("integ".equals(currAction)) {
						SyncInitiator.getInstance().removeIntegAttributes();
					}
					aplusQSUtil.saveToJsonFile();	
				}
				else {
					message = bnd.getString("qsetup.connect.internet.failed")+" "+AplusQSUtil.supportZipMsg;
					if("1".equals(lastLoadedScr)) {
						aplusQSUtil.removeAplusAttribute("ostypeError");
					}
					else if("3".equals(lastLoadedScr)) {
						aplusQSUtil.removeAplusAttribute("aplusAdminEmail");
					}
					isSuccess = true;
	            	message = AplusQSUtil.successMessage;
				}
        	}
			catch(Exception e) {
				ZRLogger.log(Level.SEVERE, "[QSetupErr] *** deleteAndReinitiateAction: ", e);
			}
        	// Reported as success whatever happened above; failures in the retry are only logged.
        	isSuccess = true;
        	message = AplusQSUtil.successMessage;
        	
        }
        else if ("precheck".equals(currentAction) &&  aplusQSUtil.getBoolean("PrechkStatus_Is_AllChecks_done") && "0".equals(aplusQSUtil.getString("errMsgCount"))) {
           	failedOperation = bnd.getString("qsetup.download.failed");
           	Downloader.getInstance().initiateDownload();
           	isSuccess = true;
           	message = AplusQSUtil.successMessage;

        }
        else if ("download".equals(currentAction)) {
        	failedOperation = bnd.getString("qsetup.download.failed");
        	// Preset to the generic download failure so it can be stored as the stage message when
        	// a timeout below throws.
        	message = failedOperation +" " + bnd.getString("qsetup.failed.unknown.excep") +" "+ AplusQSUtil.supportZipMsg;
        	
        	long currentTime = System.currentTimeMillis();
        	// A missing start time makes parseLong throw NumberFormatException, which the outer
        	// generic handler turns into the failure text.
        	long downloadStTime = Long.parseLong(aplusQSUtil.getString("startDownloadTime"));
        	long duration = currentTime - downloadStTime;
        	// 1000*120 is 120000 ms; if the download size still cannot be calculated two minutes
        	// after the start, the failure is stored and thrown.
        	if(duration > 1000*120 && !aplusQSUtil.isDownloadCanBeCalculated()) {
				aplusQSUtil.addAplusAttribute("APLUS_DOWNLOAD_MESSAGE", message);
    			throw new Exception("[QSetupError]problem in initiating download..");
    		}
        	if(aplusQSUtil.isDownloadCanBeCalculated()){
	            try {
	            	// 1000*1800 is 1800000 ms, or 30 minutes; this throw is caught just below,
	            	// where the failure message is stored.
	            	if(duration > 1000*1800) {
	        			throw new Exception("[QSetupError]download exceeds more than 30 mins..");
	            	}  	           
		            try {
			            int percentCompleted = Downloader.getInstance().getDownloadedFileSizeInPercent();
			            // Both ranges are exclusive: 3 or 30 percent saves the state, while 5, 25
			            // or 50 percent does not.
			            if((percentCompleted>1 && percentCompleted<5) || (percentCompleted>25 && percentCompleted<50)) {
			            	aplusQSUtil.saveToJsonFile();
			            }
		            }
		            catch(Exception e) {
		            	ZRLogger.log(Level.SEVERE, "[QSetupErr]Unable to get download percentage due to ::: ", e);
		            }
	            }

	            catch(Exception e) {
	            	aplusQSUtil.addAplusAttribute("APLUS_DOWNLOAD_MESSAGE", message);
	                ZRLogger.log(Level.SEVERE, "[QSetupErr] problem in downloading aplus due to :::", e);
	            }
	        }
	        
	     // The response follows the stored download message: null or the success text counts as
	     // success, while anything else is returned as the error, so a failure stored by an
	     // earlier poll keeps being reported.
	     if(aplusQSUtil.getString("APLUS_DOWNLOAD_MESSAGE") != null && !aplusQSUtil.getString("APLUS_DOWNLOAD_MESSAGE").equals(AplusQSUtil.successMessage)) {
	    		isSuccess = false;
        		message = aplusQSUtil.getString("APLUS_DOWNLOAD_MESSAGE");
        	}
        	else {
        		isSuccess = true;
        	}
        }
        else if ("install".equals(currentAction)) {
        	// Same rule as the download stage, applied to the stored install message.
        	if(aplusQSUtil.getString("APLUS_INSTALL_MESSAGE") != null && !aplusQSUtil.getString("APLUS_INSTALL_MESSAGE").equals(AplusQSUtil.successMessage)) {
        		isSuccess = false;
        		message = aplusQSUtil.getString("APLUS_INSTALL_MESSAGE");
        	}
        	else {
        		isSuccess = true;
        	}
        }
		else if ("integ".equals(currentAction)) {
			failedOperation = bnd.getString("qsetup.integ.failed");
			try {
				if(aplusQSUtil.getBoolean("IsDataSyncAPICalled")) {
				
					// The return value is not used; the call is made only when the sync API has
					// already been called.
					SyncInitiator.getInstance().isIntegrationEnabled();
					long syncInitAt = Long.parseLong(aplusQSUtil.getString("syncInitiatedAt"));
					// Fails once 1800000 ms (30 minutes) have passed since syncInitiatedAt.
					if((System.currentTimeMillis() - syncInitAt) > 1000*1800) {
						ZRLogger.log(Level.SEVERE, "[QSetupErr] *** sync is running for more than 20 mins");
		        	throw new Exception("[QSetupError]Sync took more than 30 mins..");
		        }

				}         	
        	}
        	 catch(Exception e) {
        		 ZRLogger.log(Level.SEVERE, "[QSetupErr] *** initDataSync failed due to...",e);
        		 message = failedOperation +" " + bnd.getString("qsetup.failed.unknown.excep") +" "+ AplusQSUtil.supportZipMsg;
                 // Stored so that this and later polls report the integration failure through the
                 // check below.
                 aplusQSUtil.addAplusAttribute("APLUS_INTEG_MESSAGE", message);
        	 }
			
			if(aplusQSUtil.getString("APLUS_INTEG_MESSAGE") != null && !aplusQSUtil.getString("APLUS_INTEG_MESSAGE").equals(AplusQSUtil.successMessage)) {
        		isSuccess = false;
        		message = aplusQSUtil.getString("APLUS_INTEG_MESSAGE");
        	}
        	else {
        		isSuccess = true;
        	}
		}
        else {
    	   	// No action given and no known stage, so there is nothing to check and success is
    	   	// reported.
    	   	isSuccess=true;
        	message = AplusQSUtil.successMessage;
        }  
            	
        } //try ends here 
        catch(UnknownHostException ue) {
            ZRLogger.log(Level.SEVERE, "[QSetupErr] WizardHandler UnknownHostException:::", ue);
        	// The plugin host name is placed into the internet-down text; isSuccess keeps whatever
        	// value the branch had set before the exception, and the same holds in the handlers
        	// below.
        	message = failedOperation +" " + bnd.getString("qsetup.failed.internet.down", new Object[]{AplusQSUtil.getPluginHostName()}) +" "+ AplusQSUtil.supportZipMsg;
        }
        catch (DataAccessException de) {
        	ZRLogger.log(Level.SEVERE, "[QSetupErr] WizardHandler PSQLException:::",de);
        	// Matching "onnection" together with "closed" covers both capitalizations of the word;
        	// such errors get the lost-connection text naming productName.
        	if(de.getMessage().contains("This connection has been closed") || (de.getMessage().contains("onnection") && de.getMessage().contains("closed"))) { 
            	message = bnd.getString("qsetup.dbconnection.lost", new Object[]{productName})+" "+ AplusQSUtil.supportZipMsg;
    		}
        	else {
        		message = failedOperation +" " + bnd.getString("qsetup.err.on.dboperation") +" "+ AplusQSUtil.supportZipMsg;
        	}
        }
        catch (ConnectException cx) {
        	 ZRLogger.log(Level.SEVERE, "[QSetupErr] WizardHandler ConnectException:::", cx);
        	 // Replaces message only while it still equals the success text, so a specific failure
        	 // text set earlier in the branch is kept.
        	 if(message.equals(AplusQSUtil.successMessage)) {
        		message = failedOperation +" " + bnd.getString("qsetup.failed.internal.error") +". "+AplusQSUtil.supportZipMsg;
        	 }
        }
		catch (Exception e) {
            ZRLogger.log(Level.SEVERE, "[QSetupErr] WizardHandler Unknown Exception1:::", e);
        	message = failedOperation +" " + bnd.getString("qsetup.failed.unknown.excep") +" "+ AplusQSUtil.supportZipMsg;
		}            
        // Runs after every branch and handler, so a response is written even when an exception was
        // caught.
        setResult(resultJSON, isSuccess, response);	
        
    }
	
	/**
	 * Builds the response from the shared message field and the given flag; on failure it also
	 * clears the proxy settings and stops the flow screen task, which the next doGet starts again.
	 */
	private void setResult(JSONObject resultJSON,boolean isSuccess,HttpServletResponse response) throws ServletException, IOException{
        try{
        	String status = isSuccess ? "success":"failure";
        	resultJSON.put("result",status);
        	resultJSON.put("message",message);
        	// The whole stored state goes to the page, which can then render the right screen and
        	// progress.
        	resultJSON.put("aplusJson", aplusQSUtil.getAplusJson());
        	if(!isSuccess){
        		aplusQSUtil.clearNetworkProxySettings();
        		AplusQSUtil.stopFlowScreenTask();
        	}
        } 
        catch (Exception e) {
            ZRLogger.log(Level.SEVERE, "[QSetupErr] WizardHandler Unknown Exception2:::", e);
            // Any error while building the result becomes a ServletException, and nothing is
            // written to the response.
            throw new ServletException("ServletException:::Unable to set the result!!!"+e.getMessage());
        }
        response.setContentType( "application/json");
		// Sent as an attachment named result.json, with a JSON content type.
		response.setHeader("Content-disposition", "attachment; filename=result.json");
		response.getWriter().println(resultJSON);
	}
	
	/**
	 * The empty override replaces HttpServlet's default rejection of POST, so a POST gets an empty
	 * response and none of the wizard logic runs.
	 */
	public void doPost(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException {

		
	}
}

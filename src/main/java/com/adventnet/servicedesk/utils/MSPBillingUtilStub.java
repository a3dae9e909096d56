/*
 * Declares the billing operations an implementation supplies for requests, contracts and accounts.
 * It also declares the hooks the API layer calls while building metadata, converting and updating
 * data objects, building reference criteria and checking authorization. The interface holds only
 * signatures, shared status constants and the ActionOnWorkOrder enum.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public interface MSPBillingUtilStub {

    /**
     * Fields of an interface are implicitly public, static and final, so these status strings and
     * codes are constants shared by every implementer.
     */
    public static String ACTIVE = "ACTIVE";
    public static String INACTIVE = "INACTIVE";
    public static String NOCONTRACT = "NOCONTRACT";
    public static String FUTURE_CONTRACT = "FUTURECONTRACT";
    /**
     * Integer status codes: VALID_STATUS is 0 and the problem codes run from 2 to 4.
     */
    public static int CONTRACT_INACTIVE = 2;
    public static int BILL_NOT_PAID = 3;
    public static int ALLOWANCE_COMPLETED =4;
    public static int VALID_STATUS = 0;
    public static int MARKREQAS = 500;
    public static int ASSOCIATE_CONTRACT = 501;
    /**
     * These are Long objects, so comparing them with other Long values needs equals rather than
     * ==.
     */
    public static Long BILLABLE = 1L;
    public static Long NONBILLABLE = 2L;
    public String getBillFileInfo(Long requestId) throws Exception;
    /**
     * actionName tells the implementation which operation on the request led to its consumed units
     * being removed.
     */
    public void removeConsumedUnitsForRequest(Long requestId,ActionOnWorkOrder actionName ) throws Exception;
    public boolean isRequestInContract(Long requestId) throws Exception;
    public boolean isAllowedToViewTotalCost();
    public String getContractNameFromContractId(Long contractId) throws Exception;
    public Long getDefaultContId(Long domainId) throws Exception;
    public HashMap<Long, String> getAllContractsForAccount(Long accountId) throws Exception;
    public String getBillingStatusString(Long requestID) throws Exception;
    public String getBillModeString(Long requestID) throws Exception;
    public boolean isArcRequestInContract(Long requestId)throws Exception;
    public boolean allowBillingContractChangeInRequest() throws Exception;
    public JSONObject handleMetaInfoForMSP(APIRequest apiRequest, JSONObject metaInfo) throws Exception;
    public void handleConvertToDOForMSP(APIRequest apiRequest, DataObject DataObject) throws Exception;
    public void handleUpdateDOForEditForMSP(APIRequest apiRequest, DataObject updateDO) throws Exception;
    public Criteria handleReferEntityCriteriaForMSP(Criteria criteria, Entity entity, Long rawValue, Field additionalData, Object selectModule, Object joinOptions, ArrayList<Join> joins, APIRequest apiRequest) throws Exception;
    public boolean handleIsAuthorizedForMSP(AuthInfo authInfo, JSONArray permissions, EntityBeanObject bean, APIRequest apiRequest) throws Exception;
    public boolean hasBillingFieldsPermissionForHistoryView(String queryModule, String field) throws Exception;
    /**
     * The request operations that removeConsumedUnitsForRequest receives as its action argument.
     */
    public enum ActionOnWorkOrder {
        MERGE,
        DELETE,
        CONVERT,
        REOPEN,
        RESTORE
    }
}

/*
 * Serves the custom_function API entity: access checks, the execute, get_associated_workflows,
 * enable and disable operations, list scoping, workflow-type filtering and audit history.
 * handleOperation calls isAuthorized before it dispatches anything, and throws 4002 when access is
 * denied. For list requests, isAuthorized copies the searched module.name and function_type values
 * into the request's transient values, and applyScopingRulesForSelectQuery reads them back from
 * the same APIRequest. So that method depends on isAuthorized having run first. The history
 * overrides work as a group: they write each audit row's MODULE, filter history by the input
 * "module", and keep the script and parameter contents out of stored and returned diffs.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.customfunction.CustomFunctionUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handler class for CustomFunction
 * 
 * <br><br>Custom Handler for CustomFunction describes
 * <ul>
 * <li>Authorization of User to operate the API On Entity</li>
 * <li>UI Convenience Operations on a custom_function such as execute, enable and disable</li>
 * <li>Handling Scope of Query select on CustomFunctionDetails Entity in UI</li>
 * <li>Retrieving Associated Workflows for a Custom Function</li>
 * <li>Customization of History operations.</li>
 * </ul>
 *
 */
public class CustomFunctionHandler extends CachedEntityHandler {

	private static Logger logger = Logger.getLogger(CustomFunctionHandler.class.getName());
	
	
	public CustomFunctionHandler(Entity entity) {
		super(entity);
	}
	
	/**
	 * This method implements the access rules for operations on CustomFunction
	 * <ul>
	 * 		<li>Access is denied on a remote server</li>
	 * 		<li>Operations other than execute are denied when the request is explicitly not from the web client</li>
	 * 		<li>History operations require permission on the requested module or function type</li>
	 * 		<li>Operations on an existing custom function require permission on its module and function type</li>
	 * </ul>
	 * 
	 * @param info - information about auth conditions
	 * @param definedRoles - User Defined Roles
	 * @param beanObj - Bean object of the custom function, if any
	 * @param apiRequest - APIRequest For the Current Operation
	 * @return boolean true if User is authorized to perform operation else false
	 */
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject beanObj, APIRequest apiRequest) throws Exception{
		// This check runs before every other rule, so no later branch can grant access on a remote
		// server.
		if(ServiceDeskUtil.getInstance().isRemoteServer()){
			return false;
		}
		
		// Only a transient fromWebClient value that is explicitly false denies access. If the
		// value is absent, the check passes. The cast expects the stored value to be a Boolean.
		if(!"execute".equals(apiRequest.convenienceOperationName)){
			if(apiRequest.getTransientValue("fromWebClient") !=null && !(Boolean)apiRequest.getTransientValue("fromWebClient")){
				return false;
			}
		}

		String operationName = apiRequest.convenienceOperationName;

		// For these three history operations, permission depends only on the "module" key of the
		// input JSON. The bean is not consulted, and super.isAuthorized is not reached.
		if(operationName != null && (operationName.equals("history") || operationName.equals("get_performed_by_for_history") || operationName.equals("get_records_for_history"))){
			
			String module = apiRequest.inputData.getInputJSON().optString("module");
			String functionType = null;
			
			// org.json's optString returns an empty string for a missing key, so a missing or
			// empty module both end in 4007.
			if(module == null || module.equals("")){
				throw new SDPAPIException(4007);
			}
			
			else if(module.equals("global")){
				// For the pseudo-modules global, schedule and callback, the same word is passed as
				// both module and functionType. For any other module, functionType stays null. For
				// example, "request" leads to isUserPermitted("request", null, apiRequest).
				functionType = "global";
			}
			
			else if(module.equals("schedule")){
				functionType = "schedule";
			}
			
			else if(module.equals("callback")){
				functionType = "callback";
			}
			
			return CustomFunctionUtil.isUserPermitted(module, functionType, apiRequest);
		}
		else if((operationName != null && operationName.equals("allowed_values")) && "module".equals(apiRequest.navigationInfo.getRefField().getName())){
			if("custom_module".equals(apiRequest.inputData.getContextParam()) && !apiRequest.isUserInRole("SDAdmin")){
				return false;
			} 
			return true;
		}
		else if(beanObj != null){
			// Permission is Required on Associated Module and Function Type for the Logged in User
			
			String module = beanObj.isNull("module")? null : beanObj.getEntityBeanObject("module").getString("name");
			String functionType = beanObj.isNull("function_type")? null : beanObj.optString("function_type") ;
			
			return CustomFunctionUtil.isUserPermitted(module, functionType, apiRequest);
			
			
		}
		else if(!info.isGetList){	// Non list operations are validated as convenience operations
			// Covers requests with no bean that are not list fetches, such as convenience
			// operations. The util's verdict is final here.
			return CustomFunctionUtil.validateConvenienceOperations(apiRequest);
		}
		else{	// Setting Transient values for Module and Function Type for Scope Application that depends on Criteria Filtering Rules
			//Scope to Retrieve list of Custom Functions for the Authorized User Module V/S Criteria
			
			if(apiRequest.inputData.getListInfo().getSearchRule() != null) {
			
				// search_criteria can be one JSON object or an array of them, so both shapes are
				// handled below.
				JSONObject listInfo = apiRequest.inputData.getListInfo().getListInfo();
				Object searchObj = listInfo.get("search_criteria");
				
				
				if(searchObj instanceof JSONArray){
					for(int i = 0; i < ((JSONArray)searchObj).length(); i++){
						JSONObject search = ((JSONArray)searchObj).optJSONObject(i);
						String fieldName = search.optString("field");
						
						// Only top-level entries are read. If several entries name the same field,
						// the last one wins, because each call overwrites the transient value.
						if("module.name".equals(fieldName)){
							apiRequest.setTransientValue("module", search.optString("value"));
						}
						if("function_type".equals(fieldName)){
							apiRequest.setTransientValue("function_type", search.optString("value"));
						}
					}
				}
				else if(searchObj instanceof JSONObject){
					String fieldName = ((JSONObject)searchObj).optString("field");
					
					if("module.name".equals(fieldName)){
						apiRequest.setTransientValue("module", ((JSONObject)searchObj).optString("value"));
					}
					if("function_type".equals(fieldName)){
						apiRequest.setTransientValue("function_type", ((JSONObject)searchObj).optString("value"));
					}
				}
			}
		}
		
		
		
		// Only list requests reach the parent check. The transient values set above stay on the
		// request for the scoping step.
		return super.isAuthorized(info, definedRoles, beanObj, apiRequest);
	}
	
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {

		String operationName = apiRequest.convenienceOperationName;
		EntityOperation operation = apiRequest.operation;
		
		// The AuthInfo is built with no bean. As a result, isAuthorized follows one of the
		// bean-less branches for these operations.
		AuthInfo authInfo = SDPAPIUtil.getAuthInfoForCustomOperation(this.entity, operation, null, operationName, false);
		
		
		
		// Any operation that fails this check falls through to the 4002 exception at the end.
		if(isAuthorized(authInfo,null, null ,apiRequest)){
			if("execute".equals(operationName)){
				InputData inputData = apiRequest.inputData;
				
				EntityOrRelationshipResponse executeResponse= new EntityOrRelationshipResponse("execute");
				
				// Executes a Custom Function Script against a Param Data of a Custom Function
				
				Long functionID = inputData.getEntityId();
				// param_details is optional. When it is absent, optJSONObject yields null, and
				// that null is passed straight to executeScript.
				EntityBeanObject executeCustomFunctionData = inputData.getBeanObjectInInput();
				JSONObject paramDetailsJson = executeCustomFunctionData.optJSONObject("param_details");
				
				JSONObject dreResponse = CustomFunctionUtil.executeScript(functionID,paramDetailsJson);
				
				EntityMessages em= new EntityMessages();
				// Only the exact string "success" counts as success. Either way, the raw result is
				// replaced by a localized string, so callers see only the localized text and the
				// 2000 or 4001 message.
				if("success".equals(dreResponse.opt("result"))){
					dreResponse.put("result", SDPAPIUtil.getI18NString("dre.success")); //NO I18N
					em.addMessageObject(MessageType.SUCCESS, 2000, dreResponse);
				}else{
					dreResponse.put("result", SDPAPIUtil.getI18NString("dre.failure")); //NO I18N
					em.addMessageObject(MessageType.FAILED, 4001, dreResponse);
				}
				
				executeResponse.addMessages(em);
				
				return new APIResult(executeResponse);
			}
			else if("get_associated_workflows".equals(operationName)){
				
				InputData inputData = apiRequest.inputData;
				
				Long functionID = inputData.getEntityId();
				
				// The workflows are listed per function, so a request with no entity ID is
				// rejected with 4001.
				if(functionID == null){
					throw new SDPAPIException(4001);
				}
				
				ListInfo listInfo = inputData.getListInfo(); // Building ListInfo if Not Available in Input Data for Get Associated Workflows...
				
				// When no ListInfo was sent, a default one is built. It is written back to
				// inputData so later processing of this request sees the same paging.
				if(listInfo == null){
					listInfo = new ListInfo(1, 100);
					apiRequest.inputData.listInfoObj = listInfo;
				}
				
				
				ListResponse response = CustomFunctionUtil.getAssociatedWorkflows(functionID, listInfo);
				// The response is stored on apiRequest.er as well as returned in the APIResult.
				apiRequest.er = response;
				
				return new APIResult(response);
				
			}
			
			else if("enable".equals(operationName) || "disable".equals(operationName)) {
				// The outer condition guarantees that one of the two branches runs, so is_active
				// and response are always set below.
				Boolean is_active = null;
				EntityOrRelationshipResponse response = null;
				EntityMessages message = new EntityMessages();
				if("enable".equals(operationName)) {
					is_active = true;
					response = new EntityOrRelationshipResponse("enable");
				} else if("disable".equals(operationName)) {
					is_active = false;
					response = new EntityOrRelationshipResponse("disable");
				}
				if(is_active != null) {
					Long[] entityIDs = null;
					// Bulk IDs are preferred. Otherwise the single entity ID is wrapped in a
					// one-element array, so entityIDs is non-null from here on.
					if(apiRequest.inputData.getEntityIDs() != null) {
						entityIDs = apiRequest.inputData.getEntityIDs();
					} else {
						entityIDs = new Long[1];
						entityIDs[0] = apiRequest.inputData.getEntityId();
					}

					if(entityIDs != null){
						try {
							JSONObject inputJSON = new JSONObject();
							inputJSON.put("is_active", is_active);
							// The isEnableDisableOperation flag reaches the bulk update through
							// this transient map. The only field updated is is_active.
							HashMap transientMap = new HashMap();
							transientMap.put("isEnableDisableOperation", true);
							APIRequest bulkUpdateRequest = SDPAPIUtil.invokeBulkUpdateAPI("custom_function", entityIDs, null, inputJSON, MDHThreadLocal.getUserId(),
									true, true, false, false, transientMap, false, false);
							// Success is reported only when the final status is SUCCESS. Any other
							// status becomes the matching localized failure message.
							if(bulkUpdateRequest.er.getFinalStatus() == MessageType.SUCCESS){
								if(is_active)
									message.addLocalizedMesasge(MessageType.SUCCESS, "dre.enable.success"); //NO I18N
								else
									message.addLocalizedMesasge(MessageType.SUCCESS, "dre.disable.success"); //NO I18N
							}
							else {
								if(is_active)
									message.addLocalizedMesasge(MessageType.FAILED, "dre.enable.failure"); //NO I18N
								else
									message.addLocalizedMesasge(MessageType.FAILED, "dre.disable.failure"); //NO I18N
							}
						} catch (Exception e) {
							// An exception from the bulk update is not rethrown. It becomes a
							// failed localized message in the same response.
							String msg = is_active ? "dre.enable.failure" : "dre.disable.failure";
							message.addLocalizedMesasge(MessageType.FAILED, msg);
						}
						response.addMessages(message);
						return new APIResult(response);
					}
				}
			}
			// Every operation not handled above goes to the parent handler.
			return super.handleOperation(apiRequest);
		}
		throw new SDPAPIException(4002);
	}
	
	/**
	 * <br>Applies The Scoping Rules for the Selected Entity.
	 * <br> If User Permission is not available for the searched Module/Function Type, Scope for CustomFunctionDetails is restricted to -1.
	 * <ul>
	 * <li>Without a searched Module/Function Type, modules and function types the user is not permitted on are excluded</li>
	 * <li>Custom modules are excluded unless authorized for the user</li>
	 * <li>For Function Types, the scope is applied based on the value of 'TYPE' in CustomFunctionDetails</li>
	 * </ul>
	 * 
	 * @param query - SelectQuery
	 * @param apiRequest - APIRequest
	 */
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		
		// These values come from the list branch of isAuthorized. They are null when the search
		// had no module.name or function_type entry.
		String module = apiRequest.getTransientValue("module") != null ? apiRequest.getTransientValue("module").toString() : null;
		String functionType = apiRequest.getTransientValue("function_type") != null ? apiRequest.getTransientValue("function_type").toString() : null;

		Criteria criteria = null;


		// A searched module or function type the user may not access yields a single
		// FUNCTIONID-versus-minus-one criteria. When the searched values are permitted, criteria
		// stays null and the query is left untouched.
		if((module != null || functionType != null) && !CustomFunctionUtil.isUserPermitted(module, functionType, apiRequest)){

			criteria = new Criteria(Column.getColumn("CustomFunctionDetails", "FUNCTIONID"), -1, 0) ;
			
		}
		else if(module == null && functionType == null){
			Criteria skipModuleCriteria = null;
			List<String> skipModules = new ArrayList<String>();
			List<String> skipFunctionType = new ArrayList<String>();
			
			// The skip criteria starts from API names matched against the "cm_" prefix with
			// comparator 10. It is non-null from here, so the sub-query block below always runs.
			skipModuleCriteria = new Criteria(Column.getColumn("EntityDefinition", "API_NAME"), "cm_", 10);
			
			// Users with custom_module permission get an extra condition, using comparator 9,
			// against the custom modules they are authorized for. It is ANDed onto the "cm_"
			// condition.
			if(CustomFunctionUtil.isUserPermitted("custom_module", null, apiRequest)){
				List<String> cmModuleList = CustomFunctionUtil.getAuthorizedCustomModules(apiRequest);
				skipModuleCriteria = skipModuleCriteria.and(new Criteria(Column.getColumn("EntityDefinition", "API_NAME"), cmModuleList.toArray(), 9));
			}		
			
			// Every fixed module the user is not permitted on is collected. For example, a user
			// without change permission adds "change" to skipModules.
			List<String> modulesList = Arrays.asList(new String[]{"request", "change", "task", "project", "problem", "problem_dummy", "release", "note", "notification", "approval_level", "approval", "zia"});
			List<String> functionTypes = Arrays.asList(new String[]{"global", "callback", "schedule"});
			
			for(int i = 0; i < modulesList.size(); i++){
				if(!CustomFunctionUtil.isUserPermitted(modulesList.get(i), null, apiRequest)){
					skipModules.add(modulesList.get(i));
				}
			}
			
			// Function types are checked with a null module, independently of module permission.
			for(int i = 0; i < functionTypes.size(); i++){
				if(!CustomFunctionUtil.isUserPermitted(null, functionTypes.get(i), apiRequest)){
					skipFunctionType.add(functionTypes.get(i));
				}	
			}
			
			if(!skipModules.isEmpty()){
				// The unpermitted fixed modules are ORed onto the custom-module condition with
				// comparator 8. The result is (cm condition) OR (skipped modules).
				skipModuleCriteria = skipModuleCriteria.or(new Criteria(Column.getColumn("EntityDefinition", "API_NAME"), skipModules.toArray(), 8));
			}
			
			if(skipModuleCriteria != null){
				// The sub-query yields the ENTITY_ID of every EntityDefinition matching the skip
				// criteria. It becomes a derived column for the MODULE_ID comparison.
				SelectQuery subQuery = new SelectQueryImpl(Table.getTable("EntityDefinition"));
				subQuery.addSelectColumn(Column.getColumn("EntityDefinition", "ENTITY_ID"));
				subQuery.setCriteria(skipModuleCriteria);
				
				DerivedColumn column = new DerivedColumn("MODULE_ID", subQuery);
				// MODULE_ID is compared with the sub-query using comparator 9. The null-MODULE_ID
				// alternative is then ORed in.
				criteria = new Criteria(Column.getColumn("CustomFunctionDetails","MODULE_ID"), column, 9);
				criteria = criteria.or(new Criteria(Column.getColumn("CustomFunctionDetails","MODULE_ID"), null, 0)); //To include Global Custom Functions.
			}
			
			if(!skipFunctionType.isEmpty()){
				// The type restriction is ANDed onto the module criteria, giving ((module
				// condition) OR MODULE_ID null) AND type condition. If the user lacks only
				// schedule permission, the type list is ["schedule"].
				Criteria typeCriteria = new Criteria(Column.getColumn("CustomFunctionDetails", "TYPE"), skipFunctionType.toArray(), 9);		
				criteria = criteria != null ? criteria.and(typeCriteria) : typeCriteria;
			}
		}
		// Nothing is set when both lists came out empty and no searched value was denied.
		if(criteria != null){
			query.setCriteria(criteria);
		}
	}
	
	/**
	 * Over ridden Method for Handling Filter on workflow type
	 * @param field - field object for current search
	 * @param val - value on which criteria to be applied on
	 * @param comparator - criteria comparator
	 * @return - returns the criteria object for specified field
	 */
	@Override
	protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception {
		
		// Only workflow_type is handled here. The comparator argument is not used for it, and val
		// is read through toString.
		if("workflow_type".equals(field.getName())){
			ArrayList<Long> customFunctionIDs = new ArrayList<Long>();
			// trigger_action gathers IDs from two sources, which all feed the same
			// customFunctionIDs list. The first is the rule-action query for type POST, through
			// RuleCFMapping. The second is the WF rule-action query for custom_trigger, through
			// WFRuleCFMapping and its alias. Conditional functions are added last.
			if("trigger_action".equals(val.toString())){
				String ruleType = "custom_trigger"; //NO I18N
				String type = "POST"; //NO I18N
				SelectQuery query = CustomFunctionUtil.getRuleActionQueryWithoutSelectColumns(null,null,type);

				query.addSelectColumn(Column.getColumn("RuleDefinition","RULEID"));
				query.addSelectColumn(Column.getColumn("Rule_ActionsMap","*"));
				query.addSelectColumn(Column.getColumn("RuleCFMapping","*"));

				DataObject workflowDO = DataAccessUtil.getInstance().get(query);
				// Rows are read only when the result contains the mapping table.
				if(workflowDO.containsTable("RuleCFMapping")){
					Iterator iter = workflowDO.getRows("RuleCFMapping");
					while(iter.hasNext()) {
						Row row = (Row)iter.next();
						customFunctionIDs.add((Long)row.get("CFDETAILID"));
					}
				}

				query = CustomFunctionUtil.getWFRuleActionQueryWithoutSelectColumns(null,null,ruleType,false);

				query.addSelectColumn(Column.getColumn("WFRule","RULEID"));
				query.addSelectColumn(Column.getColumn("WFRule_Action_Map","RULEID"));
				query.addSelectColumn(Column.getColumn("WFAction","ACTIONID"));
				query.addSelectColumn(Column.getColumn("WFRuleCFMapping","*"));
				// Both the mapping table and its alias are selected, so IDs reached through either
				// join are collected below.
				query.addSelectColumn(Column.getColumn("WFRULECFMAPPING_ALIAS","*"));
				workflowDO = DataAccessUtil.getInstance().get(query);
				if(workflowDO.containsTable("WFRuleCFMapping")){
					Iterator iter = workflowDO.getRows("WFRuleCFMapping");
					while(iter.hasNext()) {
						Row row = (Row)iter.next();
						customFunctionIDs.add((Long)row.get("CFDETAILID"));
					}
				}
				if(workflowDO.containsTable("WFRULECFMAPPING_ALIAS")){
					Iterator iter = workflowDO.getRows("WFRULECFMAPPING_ALIAS");
					while(iter.hasNext()) {
						Row row = (Row)iter.next();
						customFunctionIDs.add((Long)row.get("CFDETAILID"));
					}
				}
				//Conditional
				getConditionalFunctionIDs(customFunctionIDs,ruleType);
			}
			else if("br_action".equals(val.toString()) || "pre_rules".equals(val.toString()) || "post_rules".equals(val.toString())){
				// br_action is queried under the rule type business_rules. pre_rules and
				// post_rules are passed through unchanged.
				String type = "br_action".equals(val.toString())?"business_rules":val.toString();
				SelectQuery query = CustomFunctionUtil.getWFRuleActionQueryWithoutSelectColumns(null,null,type,false);

				query.addSelectColumn(Column.getColumn("WFRule","RULEID"));
				query.addSelectColumn(Column.getColumn("WFRule_Action_Map","RULEID"));
				query.addSelectColumn(Column.getColumn("WFAction","ACTIONID"));
				query.addSelectColumn(Column.getColumn("WFRuleCFMapping","*"));
				query.addSelectColumn(Column.getColumn("WFRULECFMAPPING_ALIAS","*"));
				DataObject workflowDO = DataAccessUtil.getInstance().get(query);
				if(workflowDO.containsTable("WFRuleCFMapping")){
					Iterator iter = workflowDO.getRows("WFRuleCFMapping");
					while(iter.hasNext()) {
						Row row = (Row)iter.next();
						customFunctionIDs.add((Long)row.get("CFDETAILID"));
					}
				}
				if(workflowDO.containsTable("WFRULECFMAPPING_ALIAS")){
					Iterator iter = workflowDO.getRows("WFRULECFMAPPING_ALIAS");
					while(iter.hasNext()) {
						Row row = (Row)iter.next();
						customFunctionIDs.add((Long)row.get("CFDETAILID"));
					}
				}
				//Conditional
				getConditionalFunctionIDs(customFunctionIDs,type);
			}
			else if("rlc".equals(val.toString())) {
				// Lifecycle functions come from two queries. The after-action mappings are
				// collected first, because the during-action query below is filtered using them.
				SelectQuery rlcAfterActionQuery = CustomFunctionUtil.getRlcAfterQueryWithoutSelectColumns(null,null);
				rlcAfterActionQuery.addSelectColumn(Column.getColumn("WFRuleCFMapping","*"));
				DataObject rlcAfterActionDO = DataAccessUtil.getInstance().get(rlcAfterActionQuery);
				if(rlcAfterActionDO.containsTable("WFRuleCFMapping")){
					Iterator iter = rlcAfterActionDO.getRows("WFRuleCFMapping");
					while(iter.hasNext()) {
						Row wfRuleRow = (Row)iter.next();
						customFunctionIDs.add((Long)wfRuleRow.get("CFDETAILID"));
					}
				}

				SelectQuery rlcDuringActionQuery = CustomFunctionUtil.getRlcDuringQueryWithoutSelectColumns(null,null);
				rlcDuringActionQuery.addSelectColumn(Column.getColumn("WFRuleCFMapping","*"));
				// The during-action query compares CFDETAILID with the IDs already collected from
				// the after-action query, using comparator 9.
				rlcDuringActionQuery.setCriteria(new Criteria(Column.getColumn("WFRuleCFMapping", "CFDETAILID"), customFunctionIDs.toArray(), 9));
				DataObject rlcDuringActionDO = DataAccessUtil.getInstance().get(rlcDuringActionQuery);
				if(rlcDuringActionDO.containsTable("WFRuleCFMapping")){
					Iterator iter = rlcDuringActionDO.getRows("WFRuleCFMapping");
					while(iter.hasNext()) {
						Row wfRuleRow = (Row)iter.next();
						customFunctionIDs.add((Long)wfRuleRow.get("CFDETAILID"));
					}
				}

			}else if("schedule".equals(val.toString())){
				// Schedule functions are read from every Custom_Schedule_CFMapping row, with no
				// criteria.
				SelectQuery custom_schedule_query = new SelectQueryImpl(Table.getTable("Custom_Schedule_CFMapping"));
				custom_schedule_query.addSelectColumn(Column.getColumn("Custom_Schedule_CFMapping", "*"));

				DataObject customScheduleDO = DataAccessUtil.getInstance().get(custom_schedule_query);
				if(customScheduleDO.containsTable("Custom_Schedule_CFMapping")) {
					Iterator iter = customScheduleDO.getRows("Custom_Schedule_CFMapping");
					while(iter.hasNext()) {
						Row customScheduleCFRow = (Row)iter.next();
						customFunctionIDs.add((Long)customScheduleCFRow.get("CFDETAILID"));
					}
				}
			}

			// IDs can repeat across sources and are passed on as collected. An unrecognised
			// workflow_type value leaves the list empty and takes the minus-one branch.
			if(customFunctionIDs.size() > 0){
				return new Criteria(Column.getColumn("CustomFunctionDetails", "FUNCTIONID"), customFunctionIDs.toArray(), 8);
			}
			else{
				// For example, "schedule" with no mapping rows yields FUNCTIONID compared with
				// -1L.
				return new Criteria(Column.getColumn("CustomFunctionDetails", "FUNCTIONID"), -1L, 0);
			}
		}

		else {
			return super.getCriteriaForField(field, val, comparator);
		}

	}
	
	//This method is used to find conditional function ids
	private void getConditionalFunctionIDs(ArrayList<Long> customFunctionIDs,String ruleType) throws Exception {
		SelectQuery conditionalQuery = CustomFunctionUtil.getWFConditionalFunctionQuery(null,null,ruleType,false);
		conditionalQuery.addSelectColumn(Column.getColumn("WFRule","RULEID"));
		conditionalQuery.addSelectColumn(Column.getColumn("WFRule","CFCONDACTIONID"));
		DataObject workflowDataObject = DataAccessUtil.getInstance().get(conditionalQuery);
		if(workflowDataObject.containsTable("WFRule")) {
			Iterator iter = workflowDataObject.getRows("WFRule");
			while(iter.hasNext()) {
				Row row = (Row)iter.next();
				customFunctionIDs.add((Long)row.get("CFCONDACTIONID"));
			}
		}
	}
	
	/**
	 * Overridden method that skips unchanged Custom Function Content diffs and blanks the stored content values
	 */
	@Override
	protected void fillHistoryDiffRow(Entity entityObj, List<FieldDiff> historyDiffValues, String hisDiff, DataObject newDO, DataObject oldDO, Row historyRow) throws Exception
	{
		List<FieldDiff> remainingDiffValues = null;
		if(historyDiffValues != null) {
			// Removals are made on a copy while the original list is iterated. A null list is
			// passed to the parent as null.
			remainingDiffValues = new ArrayList<FieldDiff>(historyDiffValues);
			for(FieldDiff funcContentDiff : historyDiffValues)
			{
				// A function_content diff is dropped only when its old value is a
				// ByteArrayInputStream whose decoded text equals the new value. Any other shape of
				// old value keeps the diff.
				if(funcContentDiff.getFieldOrColName().equals("function_content")) {
					Object script = funcContentDiff.getOldValue();
					if (script instanceof ByteArrayInputStream) {
						String scriptString = CustomFunctionUtil.byteToStringUTFSupport((ByteArrayInputStream)script);
						if(scriptString.equals(funcContentDiff.getNewValue())) {
							remainingDiffValues.remove(funcContentDiff);
						}
					}
				}
			}
		}
		super.fillHistoryDiffRow(entityObj, remainingDiffValues, hisDiff, newDO, oldDO, historyRow);
		// After the parent writes the diff rows, the first function_content row is blanked in
		// newDO, so the script text is not stored in audit history.
		Row diffRow = newDO.getRow("AdminAuditHistoryDiff",new Criteria(Column.getColumn("AdminAuditHistoryDiff","COLUMNNAME"),"function_content",0)); //NO I18N
		if(diffRow != null) {
			diffRow.set("PREV_VALUE","");
			diffRow.set("CURRENT_VALUE","");
			newDO.updateRow(diffRow);
		}
	}

	@Override
	protected void fillHistoryRow(Row historyRow, String operation, Long userId, String desc, DataObject currentOrChildEntityDO, EntityBeanObject partialChildObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		super.fillHistoryRow(historyRow, operation, userId, desc, currentOrChildEntityDO, partialChildObj, entityIDMap, additionalInfo);
		// For delete, the entity DO is reloaded by the current entity ID from the request context
		// instead of using the passed object.
		if(operation.equals("delete")){
			currentOrChildEntityDO = this.getEntityDO(APIContext.getAPIRequest().inputData.getCurrentEntityID());
		}
		// With a MODULE_ID, the module name is looked up and stored. Without one, the function's
		// TYPE value is stored. getCriteriaForHistoryRecords and getHistoryScopeCriteria filter on
		// this value.
		Object module = currentOrChildEntityDO.getFirstValue("CustomFunctionDetails", "MODULE_ID");
		if(module == null){
			module = currentOrChildEntityDO.getFirstValue("CustomFunctionDetails", "TYPE");
		}
		else{
			module = CustomModuleUtil.getModuleDetails(Long.parseLong(module.toString())).getName();
		}
		historyRow.set("MODULE", module); //NO I18N
	}

	@Override
	protected Criteria getCriteriaForHistoryRecords(){
		APIRequest apiRequest = APIContext.getAPIRequest();
		String functionType = null;
		String moduleName = null;

		// getString throws org.json's unchecked JSONException when "module" is missing.
		String module = apiRequest.inputData.getInputJSON().getString("module");
		
		// These modules, and any name starting with "cm_", filter by MODULE_ID. Modules such as
		// problem_dummy, release and zia are not in this list, so they get no criteria.
		if(module.equals("request")  || 
				module.equals("project") || 
				module.equals("change") || 
				module.equals("task") || 
				module.equals("problem") || 
				module.equals("note") || 
				module.equals("notification") || 
				module.equals("approval") || 
				module.equals("approval_level") || 
				module.startsWith("cm_")){ //NO I18N
			
			moduleName = module;
		}

		else if(module.equals("schedule")){
			functionType = "schedule";
		}
		else if(module.equals("callback")){
			functionType = "callback";
		}
		else if(module.equals("global")){
			functionType = "global";
		}
		
		Criteria crit = null;

		// Returns null when the module matched none of the known values.
		if(moduleName != null){
			// The module name is turned into its entity ID, which is compared with MODULE_ID using
			// comparator 0.
			crit = new Criteria(Column.getColumn("CustomFunctionDetails", "MODULE_ID"), CustomModuleUtil.getEntityID(moduleName), 0);
		}
		else if(functionType != null){
			crit = new Criteria(Column.getColumn("CustomFunctionDetails", "TYPE"), functionType, 0);
		}

		return crit;
	}
	
	
	@Override
	protected Criteria getHistoryScopeCriteria(NavigationInfo navigationInfo) throws Exception{
		
		//Build Base
		Criteria crit = super.getHistoryScopeCriteria(navigationInfo);
		JSONObject inputData = APIContext.getAPIRequest().inputData.getInputJSON();
		// Limits the parent's scope to audit rows whose MODULE equals the input module. This
		// matches the name or TYPE written by fillHistoryRow.
		Criteria categoryCrit = new Criteria(Column.getColumn("AdminAuditHistory", "MODULE"), inputData.getString("module"), 0);
		
		return SDPAPIUtil.mergeCriteria(crit, categoryCrit);
	}
	
	@Override
	protected Object transformHistoryDiffRow(Row historyDiffRowData, String operationName, String fieldOrColumnName, Object previousValue, Object currentValue, boolean isEncrypted) throws Exception{
		
		// Returning null for script and parameter fields keeps them out of the history output. All
		// other fields get the parent's transformation.
		if(fieldOrColumnName.equals("param_details") || fieldOrColumnName.equals("function_content")){ //NO I18N
			return null;
		}
		
		return super.transformHistoryDiffRow(historyDiffRowData, operationName, fieldOrColumnName, previousValue, currentValue, isEncrypted);
	}
	
	/**
	 * <br>Restricts allowed values to modules with pre/post hooks enabled
	 * @param baseCrit The basic Criteria
	 * @param referEnt - refering Entity for which allowed values are asked
	 * @param referringField - Refering field of Entity
	 * @param referEntData - Refer Entity data of the given referring field
	 * @param apiRequest - Current Api Request
	 * @return Criteria - Appended criteria Object
	 * @throws Exception
	 */
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		// Only allowed_values requests are narrowed. Other operations get baseCrit back unchanged.
		if(apiRequest.convenienceOperationName != null && apiRequest.convenienceOperationName.equals("allowed_values")){
			ArrayList<Long> moduleIDs = CustomModuleUtil.getModulesWithPrePostHooksEnabled();
			Criteria cmPrePostHookEnabledModulesCriteria;
			// With no hook-enabled modules, the criteria compares ENTITY_ID with null instead of
			// with an empty ID list.
			if(moduleIDs.isEmpty()){
				cmPrePostHookEnabledModulesCriteria = new Criteria(Column.getColumn("EntityDefinition","ENTITY_ID"),null,0);
			}else{
				cmPrePostHookEnabledModulesCriteria = new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"),moduleIDs.toArray(), 8);
			}
			baseCrit = SDPAPIUtil.mergeCriteria(baseCrit, cmPrePostHookEnabledModulesCriteria);
		}
		return baseCrit;
	}

}

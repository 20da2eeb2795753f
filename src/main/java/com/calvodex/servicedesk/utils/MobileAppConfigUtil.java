/*
 * Reads mobile-app settings stored as category, parameter and value rows in MOBILEAPPCONFIG and
 * serves them through two cache layers. getMobileAppConfigurationsDOFromCache caches all rows, and
 * getMobileAppConfigurationsAsDO narrows them to one category. getMobileAppConfigurationsAsJson
 * types those values by the mobile_app_config entity's fields, adds OAuth pre-auth details and a
 * redirect URI, and caches the JSON per category. The other getters read single values from the
 * SECURITY_SETTINGS JSON, and filterJson copies JSON without given keys.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.servicedesk.authentication.oauth.util.OauthUtil;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MobileAppConfigUtil {

    private static final Logger LOGGER = Logger.getLogger(MobileAppConfigUtil.class.getName());
    
    public static final String SECURITY_SETTINGS    = "SECURITY_SETTINGS";
    public static final String FCM_DETAILS          = "FCM_DETAILS";

    /**
     * Lower-case keys, matching the lower-cased PARAMETER values used as JSON keys.
     */
    public static final String ALLOW_PASTE_OPTION               = "allow_paste_option";
    public static final String ALLOW_ATTACHMENT_OPERATIONS      = "allow_attachment_operations";
    public static final String ALLOW_SCREEN_CAPTURES            = "allow_screen_captures";
    public static final String ALLOW_SESSION_TIMEOUT            = "allow_session_timeout";
    public static final String SESSION_TIMEOUT_IN_MINS          = "session_timeout_in_mins";
    public static final String PRE_AUTH_ENABLED                 = "pre_auth_enabled";
    public static final String PRE_AUTH_CRED_ID                 = "pre_auth_cred_id";
    public static final String PRE_AUTH_CLIENT_ID               = "pre_auth_client_id";
    public static final String PRE_AUTH_CLIENT_SECRET           = "pre_auth_client_secret";
    public static final String PRE_AUTH_AUTHORIZE_URL           = "pre_auth_authorize_url";
    public static final String PRE_AUTH_TOKEN_URL               = "pre_auth_token_url";
    public static final String PRE_AUTH_SCOPE                   = "pre_auth_scope";
    public static final String PRE_AUTH_REDIRECT_URL            = "pre_auth_redirect_url";
    
    public static final List<String> ENABLEDISABLE_PARAMS_LIST  = Arrays.asList(ALLOW_PASTE_OPTION, ALLOW_ATTACHMENT_OPERATIONS, ALLOW_SCREEN_CAPTURES, ALLOW_SESSION_TIMEOUT, PRE_AUTH_ENABLED);
    
    /**
     * Keys for the credential id, client secret and scope, in the shape filterJson takes as its
     * ignore list.
     */
    public static final List<String> RESPONSE_IGNORE_FIELDS  = Arrays.asList(PRE_AUTH_CRED_ID, PRE_AUTH_CLIENT_SECRET, PRE_AUTH_SCOPE);
    
    /**
     * A null or empty category leaves the criteria null, and that null is passed to getDataObject
     * as is. On any exception the unfiltered cached object is returned, because it was assigned
     * before the try.
     */
    public static DataObject getMobileAppConfigurationsAsDO(String category) {
        DataObject mobileAppConfigDO = getMobileAppConfigurationsDOFromCache();
        try {
            Criteria categoryCriteria = null;
            if (category != null && !category.isEmpty()) {
                categoryCriteria = new Criteria(Column.getColumn("MOBILEAPPCONFIG", "CATEGORY"), category, 0, false);
            }
            mobileAppConfigDO = mobileAppConfigDO.getDataObject("MOBILEAPPCONFIG", categoryCriteria);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return mobileAppConfigDO;
    }

    /**
     * On a cache miss, loads the four columns of every row and caches them registered with the
     * MOBILEAPPCONFIG table. Any failure returns a new empty WritableDataObject, which is not
     * cached.
     */
    public static DataObject getMobileAppConfigurationsDOFromCache() {
        try {
            DataObject configurationDO = (DataObject) CacheUtil.getFromCache("MOBILE_APP_SECURITY_CONFIG_DO");
            if (configurationDO == null) {
                SelectQuery sq = new SelectQueryImpl(Table.getTable("MOBILEAPPCONFIG"));
                sq.addSelectColumn(Column.getColumn("MOBILEAPPCONFIG", "ID"));
                sq.addSelectColumn(Column.getColumn("MOBILEAPPCONFIG", "CATEGORY"));
                sq.addSelectColumn(Column.getColumn("MOBILEAPPCONFIG", "PARAMETER"));
                sq.addSelectColumn(Column.getColumn("MOBILEAPPCONFIG", "PARAMVALUE"));
                configurationDO = DataAccessUtil.getInstance().get(sq);
                CacheUtil.addToCache("MOBILE_APP_SECURITY_CONFIG_DO", configurationDO, Arrays.asList("MOBILEAPPCONFIG"));
            }
            return configurationDO;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return new WritableDataObject();
    }
        
    /**
     * On a miss, each row's PARAMVALUE is parsed by its field type: parseBoolean for BOOLEAN,
     * parseLong for LONG, string otherwise. Example: row SESSION_TIMEOUT_IN_MINS=15 with a LONG
     * field gives session_timeout_in_mins 15. A failure after a cache miss leaves the returned
     * value null and caches nothing. A failure in the cache read itself returns an empty object.
     */
    public static JSONObject getMobileAppConfigurationsAsJson(String category) {
        JSONObject configJson = new JSONObject();
        try {
            // Each category has its own cache name, so their results stay apart.
            String cacheName = SECURITY_SETTINGS.equalsIgnoreCase(category) ? "MOBILE_APP_SECURITY_CONFIG" : "MOBILE_APP_CONFIG_" + category;
            configJson = (JSONObject) CacheUtil.getFromCache(cacheName);
            if (configJson == null) {
                JSONObject configurationJson = new JSONObject();
                // A null category yields the cache name MOBILE_APP_CONFIG_null and loads rows of
                // every category.
                DataObject mobileAppConfigDO = MobileAppConfigUtil.getMobileAppConfigurationsAsDO(category);
                Entity mobileAppConfigEntity = Entity.getByName("mobile_app_config");
                if (mobileAppConfigDO.containsTable("MOBILEAPPCONFIG")) {
                    Iterator configRows = mobileAppConfigDO.getRows("MOBILEAPPCONFIG");
                    while (configRows.hasNext()) {
                        Row configRow = (Row) configRows.next();
                        String field = configRow.getString("PARAMETER").toLowerCase();
                        Field apiField = EntityFields.getFieldByName(mobileAppConfigEntity, field);
                        FieldType type = apiField.getFieldType();
                        String value = configRow.getString("PARAMVALUE");
                        configurationJson.put(field, type == FieldType.BOOLEAN? Boolean.parseBoolean(value): type == FieldType.LONG? Long.parseLong(value): value);
                    }
                    // Client id, secret, URLs and scope are added only when the credential row
                    // named by pre_auth_cred_id is found.
                    Long credId = configurationJson.optLongObject(PRE_AUTH_CRED_ID, null);
                    Row row = OauthUtil.getInstance().getOauthCredentialRow(credId);
                    if(row !=null) {
                        configurationJson.put(PRE_AUTH_CLIENT_ID, row.getString("CLIENTID"));
                        configurationJson.put(PRE_AUTH_CLIENT_SECRET, row.getString("CLIENTSECRET"));
                        configurationJson.put(PRE_AUTH_AUTHORIZE_URL, row.getString("AUTHURL"));
                        configurationJson.put(PRE_AUTH_TOKEN_URL, row.getString("TOKENURL"));
                        configurationJson.put(PRE_AUTH_SCOPE, row.getString("SCOPE"));
                    }
                    // The redirect URI is added whenever the table is present, whatever the
                    // pre-auth flag says.
                    configurationJson.put(PRE_AUTH_REDIRECT_URL, AuthenticationUtil.getRedirectUri());
                }
                // Also reached when the table is absent, so an empty JSON is cached too. The entry
                // is registered with the config, OAuth credential and global config tables.
                CacheUtil.addToCache(cacheName, configurationJson, Arrays.asList("MOBILEAPPCONFIG","OauthCredential","GlobalConfig"));
                configJson = configurationJson;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return configJson;
    }

    /**
     * Starts true, but optBoolean gives false for a missing key. So true survives only when the
     * JSON is null after a failed build, as the resulting exception is caught.
     */
    public static boolean isMobileAppSessionTimeoutEnabled() {
        boolean enabled = true;
        try {
            JSONObject mobileAppConfigJson = MobileAppConfigUtil.getMobileAppConfigurationsAsJson(SECURITY_SETTINGS);
            enabled = mobileAppConfigJson.optBoolean(ALLOW_SESSION_TIMEOUT);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return enabled;
    }

    public static boolean isPreAuthEnabled() {
        // No stored flag, or no config, means pre-auth is disabled.
        JSONObject mobileAppConfigJson = MobileAppConfigUtil.getMobileAppConfigurationsAsJson(SECURITY_SETTINGS);
        return mobileAppConfigJson != null && mobileAppConfigJson.optBoolean(PRE_AUTH_ENABLED);
    }
    
    
    public static long mobileAppSessionTimeoutInMins() {
        // The 30-minute default is kept when the key is missing or on an exception.
        long minutes = 30; // Default 30 mins
        try {
            JSONObject mobileAppConfigJson = MobileAppConfigUtil.getMobileAppConfigurationsAsJson(SECURITY_SETTINGS);
            minutes = mobileAppConfigJson.optLong(SESSION_TIMEOUT_IN_MINS, minutes);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return minutes;
    }

    /**
     * Copies only the paste, attachment and screen-capture flags, each false when absent. Any
     * failure, including a null JSON, is rethrown as an SDPAPIException.
     */
    public static JSONObject getSecurityPropsForMobileApp() throws SDPAPIException {
        JSONObject securityProps = new JSONObject();
        try {
            JSONObject mobileAppConfigurationsAsJson = MobileAppConfigUtil.getMobileAppConfigurationsAsJson(SECURITY_SETTINGS);
            securityProps.put(ALLOW_PASTE_OPTION, mobileAppConfigurationsAsJson.optBoolean(ALLOW_PASTE_OPTION));
            securityProps.put(ALLOW_ATTACHMENT_OPERATIONS, mobileAppConfigurationsAsJson.optBoolean(ALLOW_ATTACHMENT_OPERATIONS));
            securityProps.put(ALLOW_SCREEN_CAPTURES, mobileAppConfigurationsAsJson.optBoolean(ALLOW_SCREEN_CAPTURES));
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new SDPAPIException(4004);
        }
        return securityProps;
    }
        
    /**
     * Copies by serializing and re-parsing, so removing keys never alters the caller's object.
     * Keys that are absent are simply skipped.
     */
    public static JSONObject filterJson(JSONObject data, List<String> ignoreList) {
        JSONObject outputJson = new JSONObject(data.toString());
        ignoreList.forEach(outputJson::remove);
        return outputJson;
    }
}

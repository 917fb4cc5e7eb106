/*
 * Holds string keys only and has no behavior. Many constants share one value under different
 * names, such as the many "callerid" names or the four "_ids" suffixes, so code that reads either
 * name gets the same key. Changing one constant's value splits it from its twins, which keep the
 * old text, so an edit must cover every name with that value that is meant to match.
 */
package ValviTec;

/**
 * Names shared by the CRM operations: the request inputs and outputs they read and write, the
 * connection properties, the CRM version names, the suffixes of lookup and party-list columns, and
 * the lower-case element paths of the responses they parse.
 */
public class CrmConstants
{
   // connection properties
   public static final String URL = "url";
   /**
    * USER and USER_NAME are the same "user" key. URL and SERVER_URL, AUTH_URL and STS_URL, and
    * VERBOSITY and LOG_LEVEL pair up in the same way.
    */
   public static final String USER = "user";
   public static final String USER_NAME = "user";
   public static final String PASSWORD = "password";
   public static final String AUTH_SCHEME = "authscheme";
   public static final String AUTH_URL = "stsurl";
   public static final String STS_URL = "stsurl";
   public static final String STS_VERSION = "stsversion";
   public static final String CHARSET = "charset";
   public static final String CRM_VERSION = "crmversion";
   public static final String ORGANIZATION_NAME = "organizationname";
   public static final String ORGANIZATION = "organization";
   public static final String LOG_FILE = "logfile";
   public static final String VERBOSITY = "verbosity";
   public static final String LOG_NAME = "logname";
   public static final String LOG_LEVEL = "verbosity";
   public static final String CONNECTION_LABEL = "connectionlabel";
   /**
    * AUTHENTICATION and SECURITY_TOKEN are one key, "securitydata". CREDENTIALS is "callerid", the
    * same text as the caller header inputs below.
    */
   public static final String AUTHENTICATION = "securitydata";
   public static final String CREDENTIALS = "callerid";
   public static final String CRM_TICKET = "crmticket";
   public static final String SECURITY_TOKEN = "securitydata";
   /**
    * BINARY_SECRET and SIGNING_KEY both hold "prooftoken", and TOKEN_ID and KEY_IDENTIFIER both
    * hold "assertionid", so a value stored under one name is found under the other.
    */
   public static final String BINARY_SECRET = "prooftoken";
   public static final String TOKEN_ID = "assertionid";
   public static final String SERVICE_ENDPOINT = "serviceendpoint";
   public static final String SIGNING_KEY = "prooftoken";
   public static final String KEY_IDENTIFIER = "assertionid";
   public static final String FALLBACK_DATA = "__httptestfile";
   public static final String DEVICE_CREDENTIALS_FILE = "devicecredentiallocation";
   public static final String DEVICE_CREDENTIALS_KEY = "devicecredentialpassword";
   public static final String PRICING_DECIMAL_PRECISION = "pricingdecimalprecision";
   public static final String SERVER_URL = "url";
   public static final String DISCOVERY_URL = "discoveryurl";
   public static final String SPLA_MODE = "splamode";

   // CRM versions as CrmConnection compares them
   public static final String CRM_4_0 = "CRM4.0";
   public static final String CRM_4_0_IFD = "CRM4.0IFD";
   public static final String CRM_2011 = "CRM2011";
   /**
    * Versions come in pairs with and without a space, such as CRM_2011 and CRM_2011_ALIAS; the two
    * strings are not equal, so a check meant to accept both has to name both.
    */
   public static final String CRM_2011_ALIAS = "CRM 2011";
   public static final String CRM_2011_IFD = "CRM2011IFD";
   public static final String CRM_2013 = "CRM2013";
   public static final String CRM_2013_ALIAS = "CRM 2013";
   public static final String CRM_ONLINE = "CRMOnline";
   public static final String CRM_ONLINE_ALIAS = "CRM Online";

   // deployment types as UrlUtils.resolveServiceType returns them (compared without spaces or case)
   public static final String OFFICE365 = "CRMOnline";
   /**
    * Some deployment values repeat the version values above: OFFICE365 equals CRM_ONLINE and
    * CRM2011 equals CRM_2011, so a value matching one also matches its twin.
    */
   public static final String CRM2011 = "CRM2011";
   /**
    * CRM4_IFD holds "CRM4.0" and CRM4_IFD_ALIAS holds "CRM4.0IFD", the same texts as CRM_4_0 and
    * CRM_4_0_IFD.
    */
   public static final String CRM4_IFD = "CRM4.0";
   public static final String CRM4_IFD_ALIAS = "CRM4.0IFD";
   public static final String CRM2011_IFD = "CRM2011IFD";
   public static final String CRM2013 = "CRM2013";
   public static final String CRM2015 = "CRM2015";
   public static final String CRM2016 = "CRM2016";
   public static final String DYNAMICS365 = "Dynamics365";
   /**
    * Even compared without spaces or case, "Dynamics365OnPremise" and "Dynamics365OnPrem" stay
    * different strings, which is why both are listed.
    */
   public static final String DYNAMICS365_ON_PREMISE = "Dynamics365OnPremise";
   public static final String DYNAMICS365_ON_PREMISE_ALIAS = "Dynamics365OnPrem";

   // operation inputs
   public static final String ENTITY_SET = "entityset";
   public static final String ENTITY_SET_ATTR = "entityset";
   public static final String ENTITY_SET_INPUT = "entityset";
   /**
    * These names, like CREDENTIALS above, all hold "callerid"; whichever one a caller uses, the
    * same input is read.
    */
   public static final String HEADER_INPUT = "callerid";
   public static final String HEADER_ATTRIBUTE = "callerid";
   public static final String REQUEST_HEADER = "callerid";
   public static final String SOAP_HEADER = "callerid";
   public static final String SOAP_HEADER_INPUT = "callerid";
   public static final String ID = "id";
   /**
    * ID, ID_INPUT, ID_OUTPUT and OUTPUT_ID share "id", so an operation's input id and output id
    * use one key. PRIMARY_KEY is a separate key.
    */
   public static final String ID_INPUT = "id";
   public static final String ID_OUTPUT = "id";
   public static final String OUTPUT_ID = "id";
   public static final String PRIMARY_KEY = "primarykey";
   public static final String ASSIGNEE_ID_INPUT = "assigneeid";
   public static final String ASSIGNEE_TYPE_INPUT = "assigneetype";
   public static final String PROPERTY_NAME = "propertyname";
   public static final String PROPERTY_TYPE = "propertytype";
   public static final String PROPERTY_VALUE = "propertyvalue";
   /**
    * Both multiple-request names hold "multiplerequestname". CONNECTOR_NAME and TARGET_NAME below
    * hold "requestname", so the two groups of keys are not interchangeable.
    */
   public static final String REQUEST_NAME_INPUT = "multiplerequestname";
   public static final String REQUEST_NAME_ATTR = "multiplerequestname";
   public static final String URL_ATTR = "url";
   public static final String CONNECTOR_NAME = "requestname";
   public static final String STATE_CODE = "statecode";
   public static final String STATUS_CODE = "statuscode";
   public static final String SUBJECT = "subject";
   public static final String FETCH_XML = "fetchxml";
   public static final String QUERY = "query";
   public static final String SELECT = "select";
   public static final String TOP = "top";
   public static final String ORDER_BY = "orderby";
   public static final String PAGE_SIZE = "pagesize";
   public static final String PAGE_COUNT = "pagecount";
   /**
    * MAX_ROWS and MAX_RESULTS are the same "top" key as TOP, so a row limit and a result limit
    * cannot be given separately.
    */
   public static final String MAX_ROWS = "top";
   public static final String MAX_RESULTS = "top";
   public static final String COOKIE_STRING = "cookiestring";
   public static final String RESULTS_RETURNED = "resultsreturned";
   public static final String RETURN_FORMATTED = "returnformattedvalues";
   public static final String LIST_ENTITY = "partyid"; // the key of each party in a party list's entity collection
   /**
    * VALUE is "propertyvalue", the same key as PROPERTY_VALUE, not a key of its own.
    */
   public static final String VALUE = "propertyvalue";
   public static final String EXTRA_QUERY = "criteria";
   public static final String HEADER = "callerid";
   public static final String HEADER_VALUE = "callerid";
   public static final String TARGET_NAME = "requestname";

   // metadata outputs
   public static final String KEY = "key";
   public static final String ENTITY_NAME = "entityname";
   public static final String DISPLAY_NAME = "displayname";
   public static final String LOGICAL_NAME = "logicalname";
   public static final String SCHEMA_NAME = "schemaname";
   public static final String TYPE = "type";
   public static final String DESCRIPTION = "description";
   public static final String READ_ONLY = "readonly";
   public static final String PRECISION = "precision";
   public static final String SCALE = "scale";
   public static final String SIZE = "size";
   public static final String VALUES = "values";

   // column suffixes of lookups, owners, customers and party lists
   public static final String ID_SUFFIX = "_id";
   /**
    * Single lookups use the singular suffixes (_id, _logicalname, _name, _type) and party lists
    * use the plural ones (_ids, _logicalnames, _names). The further suffix names below only repeat
    * these texts.
    */
   public static final String LOGICAL_NAME_SUFFIX = "_logicalname";
   public static final String NAME_SUFFIX = "_name";
   public static final String TYPE_SUFFIX = "_type";
   public static final String IDS_SUFFIX = "_ids";
   public static final String LOGICAL_NAMES_SUFFIX = "_logicalnames";
   public static final String PARTY_ID_SUFFIX = "_ids";
   public static final String PARTY_LOGICAL_NAME_SUFFIX = "_logicalnames";
   public static final String PARTY_NAME_SUFFIX = "_names";
   public static final String REFERENCE_SUFFIX = "_ids";
   public static final String ALTERNATE_REFERENCE_SUFFIX = "_logicalnames";
   public static final String EXTRA_REFERENCE_SUFFIX = "_names";
   public static final String LAST_REFERENCE_SUFFIX = "_name";
   public static final String LOOKUP_SUFFIX = "_id";
   /**
    * ALTERNATE_SUFFIX and SECONDARY_SUFFIX are both "_type", like TYPE_SUFFIX, while
    * LOOKUP_TYPE_SUFFIX is "_logicalname"; go by the value, not by the word "type" in a name.
    */
   public static final String ALTERNATE_SUFFIX = "_type";
   public static final String SECONDARY_SUFFIX = "_type";
   public static final String LINKED_IDS_SUFFIX = "_ids";
   public static final String LINKED_LOGICAL_NAMES_SUFFIX = "_logicalnames";
   public static final String LINKED_NAMES_SUFFIX = "_names";
   public static final String LOOKUP_ID_SUFFIX = "_id";
   public static final String LOOKUP_NAME_SUFFIX = "_name";
   public static final String LOOKUP_TYPE_SUFFIX = "_logicalname";
   public static final String PARTY_IDS_SUFFIX = "_ids";
   public static final String PARTY_TYPES_SUFFIX = "_logicalnames";
   public static final String PARTY_NAMES_SUFFIX = "_names";
   /**
    * All three separators are ";", so a list joined with one of them can be split with any of
    * them.
    */
   public static final String VALUE_SEPARATOR = ";";
   public static final String LIST_SEPARATOR = ";";
   public static final String SEPARATOR = ";";
   public static final String ACTIVITY_PARTY_KEY = "partyid";

   // response paths, compared in lower case
   public static final String RESPONSE_END_PATH = "/envelope";
   /**
    * Three names give "/envelope", the root element path; the fault path sits under its body.
    */
   public static final String FAILURE_PATH = "/envelope";
   public static final String ENVELOPE_END_PATH = "/envelope";
   public static final String FAULT_PATH = "/envelope/body/fault";
   /**
    * Descends through the Execute result's key-value value to the repeated entitymetadata element,
    * one per entity.
    */
   public static final String RESULT_PATH = "/envelope/body/executeresponse/executeresult/results/keyvaluepairofstringanytype/value/entitymetadata/entitymetadata";
   /**
    * RESULTS_TAG keeps a capital E, unlike the lower-case paths, so it never equals a lower-cased
    * element name.
    */
   public static final String RESULTS_TAG = "Entities";
}

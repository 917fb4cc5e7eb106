/*
 * Holds the English text of the CRM connector's error messages as public string constants, and
 * keeps a table that maps each of those texts to a Japanese version. The constructor fills the
 * table once, keyed by the English string value itself rather than by any constant name. The
 * shared INSTANCE is built when the class loads, so the table is ready before any static helper
 * runs. translate swaps in the Japanese text only when the requested language equals
 * MessageFormatter.JAPANESE and the table holds an entry for that exact English text. The static
 * format and formatTagged helpers pass INSTANCE, the pattern and the arguments to
 * MessageFormatter, which returns a string or a ConnectorException respectively.
 */
package ValviTec;

import java.util.Hashtable;

/**
 * Implements LocalizedMessageSource so that this object can be handed to MessageFormatter as the
 * source of localized text. The constructor is protected, so only this class, its package and
 * subclasses can build another table.
 */
public class CrmFaultFactory implements LocalizedMessageSource
{
    /**
     * Built once at class load, which runs the constructor and fills the table. format and
     * formatTagged read this field on every call, so whatever object it refers to decides which
     * translations they use.
     */
    public static CrmFaultFactory INSTANCE = new CrmFaultFactory();

    /**
     * Each constant's string value is also its lookup key in the translation table. Editing the
     * English text here changes the key too; the matching put in the constructor uses the constant
     * and stays in step. A caller that passes an identical literal instead of the constant stops
     * matching once the text here changes.
     */
    public static final String RelatedEntityCountMismatch        = "The number of inputs for RelatedEntityId and RelatedEntityLogicalName must match and must be greater than 0.";
    /**
     * Pairs with the count rule above; both texts carry no placeholders, so they format without
     * arguments.
     */
    public static final String RelatedEntityMultipleNotSupported = "Only one entity may be related at a time in the CRM 4.0 SDK.";

    public static final String InternalConfigEmpty = "Internal config name and value cannot be empty.";
    /**
     * The {0} slot is kept in the Japanese entry as well, so the same argument fits whichever
     * language translate returns.
     */
    public static final String TypeUnresolved      = "The type {0} could not be resolved.";

    /**
     * Takes two arguments: {0} for the value's name and {1} for the list of allowed values. The
     * Japanese text keeps both slots, with {1} likewise at the end.
     */
    public static final String ValueNotInList             = "The value of {0} must be one of the values present in the following list: {1}";
    public static final String IdRequiredForUpdate        = "The Id must be specified in an update.";
    public static final String AggregateWithJoin          = "Aggregate functions cannot be used with JOIN.";
    /**
     * The two CRM 4.0 aggregate limits: GROUP BY is refused outright, and a query may hold at most
     * one aggregate function.
     */
    public static final String GroupByUnsupported          = "GROUP BY in the query is not supported by CRM 4.0.";
    public static final String MultipleAggregatesUnsupported = "CRM 4.0 does not support more than one aggregate function.";
    public static final String ColumnNotInTable          = "The column {0} does not belong to the table {1}.";

    /**
     * JOIN rules: at most two tables, and AggregateWithJoin forbids aggregates once a JOIN is
     * present.
     */
    public static final String JoinTableLimit       = "The current version does not support more than two tables in a JOIN.";
    public static final String ParameterCountMustBeOne   = "The count of the parameters must be 1.";
    public static final String CountDistinctStarInvalid         = "* is invalid for the COUNT_DISTINCT function.";
    public static final String AggregateFunctionUnsupported       = "The aggregate function {0} used in the query is not supported by CRM 4.0.";
    public static final String ColumnNotInGroup         = "The column {0} must belong to the group and the aggregate functions.";
    public static final String AggregateRequiredForGroupBy       = "An aggregation function (COUNT, SUM, AVG etc.) is required when using the GROUP BY clause.";
    /**
     * Quotes {0} so the key name stands apart from the surrounding sentence; the Japanese entry
     * keeps the quotes.
     */
    public static final String CombinedPrimaryKeyComparison         = "'{0}' is a combined primary key and cannot be used with any other comparison except '='.";
    public static final String InvalidWhereFormat     = "{0} has an invalid format in the WHERE clause.";
    public static final String StatusCodeWhereUnsupported        = "Specifying the StatusCode field in the WHERE clause is not supported.";
    public static final String LookupIdRequired       = "An Id field must be used to submit the Lookup, Customer, and Owner columns.";
    public static final String DataTypeUnsupported    = "The data type {0} is not currently supported.";

    /**
     * Update and delete both need the Id, per this text and IdRequiredForUpdate, while
     * IdSpecifiedOnInsert forbids it on insert.
     */
    public static final String IdRequiredForDelete    = "The Id must be specified to delete an entity in Dynamics CRM.";

    public static final String BatchUpdateUnsupported              = "Batch UPDATE queries (UPDATE-SELECT) are not supported in CRM 4.0 and 2011.";
    public static final String TempTableNameUnknown            = "Unable to determine the name of the temporary table used to perform the bulk operation.";
    public static final String ListMemberUpdateUnsupported             = "The ListMember table does not support the update operation";
    public static final String CampaignItemUpdateUnsupported          = "The CampaignItem table does not support the update operation.";
    public static final String ColumnRequiredForUpdate = "The {0} column must be specified to update an entity in Dynamics CRM.";
    public static final String ReadOnlyColumnUpdate     = "Could not update the read-only column {0}.";
    /**
     * Updating StateCode and StatusCode has to be done on its own. StateCodeAndStatusCodeRequired
     * adds that both values must be supplied together.
     */
    public static final String StateStatusUpdateExclusive          = "You cannot include any other fields when updating StateCode and StatusCode.";

    public static final String NoTableInOperation          = "No table found in this operation.";
    public static final String ValuesColumnMismatch            = "The values do not match to the columns.";
    public static final String TableColumnsNotFound      = "The columns in the table {0} could not be found.";
    public static final String ReadOnlyColumnInsert  = "The insert/update could not be executed: The column {0} is read-only.";
    /**
     * Insert rules: Id, StatusCode and StateCode are all refused on insert, and the two state
     * texts tell the user to set those fields with a later update.
     */
    public static final String IdSpecifiedOnInsert   = "The Id cannot be specified when inserting an entity in Dynamics CRM.";
    public static final String StatusCodeOnInsert          = "The data could not be inserted: The StatusCode was specified. Update the StatusCode after the insert.";
    public static final String StateCodeOnInsert          = "The data could not be inserted: The StateCode was specified. Update the StateCode after the insert.";
    public static final String JoinCriteriaMismatch = "The table specified in the JOIN criteria does not match the tables in the JOIN.";
    public static final String JoinTypeUnsupported    = "{0} JOIN is not supported in the current version.";
    public static final String FetchXmlTableMismatch           = "The FetchXML specified does not correspond to the {0} table selected. Select data from the same table as the FetchXML is designed to return data from.";

    public static final String StateCodeAndStatusCodeRequired           = "Both the StateCode and StatusCode are required to update the object's state.";

    /**
     * Bulk counterparts of the two insert state messages, covering insert and update alike.
     */
    public static final String BulkStatusCodeOnInsert     = "The bulk operation could not be executed: The StatusCode was specified. Update the StatusCode after you insert/update the data.";
    public static final String BulkStateCodeOnInsert     = "The bulk operation could not be executed: The StatusCode was specified. Update the StateCode after you insert/update the data.";

    /**
     * Messages from here on describe missing or mismatched operation inputs, such as an Id count
     * that differs from the PrimaryKey count.
     */
    public static final String TableNameNotSpecified = "The table name was not specified.";
    public static final String IdPrimaryKeyCountMismatch            = "The number of inputs for Id and PrimaryKey must match.";
    public static final String UnknownOperation         = "Unknown operation {0}";
    public static final String BatchInsertUnsupported              = "Batch INSERT queries (INSERT-SELECT) aren't supported in CRM 4.0 and 2011.";

    /**
     * Null-or-empty checks on identifier attributes. The Japanese entries keep the words null and
     * empty in English.
     */
    public static final String CampaignIdEmpty         = "The CampaignId_Id is null or empty.";
    public static final String EntityIdEmpty              = "The EntityId is null or empty.";
    public static final String ListIdEmpty         = "The ListId_Id is null or empty";

    /**
     * Differs from SecurityResponseParseFailedNoPeriod only by the trailing period. Because keys
     * are compared as exact strings, the two are separate entries with separate Japanese texts.
     */
    public static final String SecurityResponseParseFailed = "The security response could not be parsed.";
    public static final String UrlAttributeEmpty            = "The URL attribute is null or empty.";
    public static final String UserAttributeEmpty          = "The user attribute is null or empty";
    public static final String PasswordAttributeEmpty      = "The password attribute is null or empty";
    /**
     * Lists the exact values the property accepts, so the Japanese text keeps those version names
     * in English.
     */
    public static final String ConnectionStringPropertyInvalid     = "Set the '{0}' connection string property to one of the following values: CRM 4.0, CRM 4.0 IFD, CRM 2011, CRM 2011IFD, CRM Online.";
    public static final String ExpiredTimeNull          = "Expired Time is null.";
    public static final String OrganizationNameAttributeEmpty   = "The OrganizationName attribute is null or empty.";
    public static final String CrmTicketEmpty        = "The CRMTicket is null or empty.";
    public static final String SpnegoInfoEmpty         = "Spnego authentication information is null or empty.";
    public static final String AuthenticationInfoInvalid        = "Invalid authentication information.";
    public static final String AssertionIdEmpty             = "AssertionId is null or empty.";
    public static final String UrnOrStsEndpointUnavailable   = "The urnAddress or stsEndpoint could not be obtained.";
    public static final String SpnegoResponseUnexpected     = "Failed to login CRM Server: unexpected SPNEGO response. This can be caused by invalid connection settings.";
    /**
     * {0} carries the failure detail after the fixed prefix, and the Japanese entry keeps it at
     * the end after the colon.
     */
    public static final String CrmLoginFailed = "Failed to login CRM Server: {0}";
    public static final String IfdOrganizationNameRequired             = "Specify the organization name for Dynamics CRM 4.0 with IFD authentication.";
    public static final String ConnectionStringInvalid            = "The connection string is invalid: Check the URL and the CRM Version properties.";
    /**
     * {0} is the URL whose organization name conflicts with the one specified.
     */
    public static final String OrganizationNameMismatch         = "The specified organization name does not match the organization name in the URL {0}";
    public static final String ClaimOrganizationNameRequired            = "Specify the organization name for Dynamics CRM Online or Dynamics CRM 2011 with claim-based authentication.";
    public static final String OrganizationIdUnavailable         = "Unable to obtain an id for the organization '{0}'";

    /**
     * At least one of SoapBody and RequestName has to be given.
     */
    public static final String SoapBodyOrRequestNameRequired    = "Either the SoapBody or RequestName must be specified.";

    public static final String GuidIllegal = "The new GUID {0} is illegal.";

    public static final String EntitySetAttributeEmpty     = "The EntitySet attribute is null or empty";
    public static final String StateCodeEmpty          = "The StateCode is null or empty.";
    public static final String IdAttributeEmpty              = "The Id attribute is null or empty";

    public static final String AssigneeIdAttributeEmpty      = "The assignee Id attribute is null or empty";
    public static final String AssigneeTypeAttributeEmpty   = "The assignee type attribute is null or empty";

    /**
     * Two separate ordering messages, one for the ordertype value and one for the order by string.
     */
    public static final String OrderTypeFormatInvalid          = "Invalid ordertype format.";
    public static final String OrderByInvalid            = "The order by string is invalid.";

    /**
     * The two fetch messages take the source address as {0}; StsUrlUnavailable takes no argument.
     */
    public static final String ValidUrlUnavailable = "A valid URL could not be obtained from {0}";
    public static final String ValidImportWsdlUnavailable = "A valid import wsdl could not be obtained from {0}";
    public static final String StsUrlUnavailable     = "The STSUrl could not be obtained.";

    /**
     * All three attribute lists must have equal length and must also be present.
     */
    public static final String PropertyCountMismatch      = "The number of PropertyName, PropertyType, and PropertyValue attributes are not equal or not specified.";
    public static final String PropertyNameOrTypeEmpty                  = "The PropertyName or PropertyType is null or empty";
    /**
     * Uses the single placeholder {0} three times, once for the field and once in each of its
     * suffixed attribute names.
     */
    public static final String LogicalNameAndIdRequired               = "The {0}_LogicalName and {0}_Id are both required to set {0}.";

    public static final String ProofTokenEmpty = "ProofToken is null or empty.";

    public static final String SecurityTokenSignatureFailed = "A security token signature could not be generated.";

    /**
     * Both token messages append the underlying cause as {0}.
     */
    public static final String DaTokenUnavailable = "A DAToken could not be obtained: {0}";
    public static final String WlidTokenUnavailable = "The security token for WLID could not be obtained: {0}";

    /**
     * Device credential messages. Saving refuses to overwrite an existing file, and
     * DeviceNameOrLocationRequired accepts either a name and password pair or a location.
     */
    public static final String DeviceCredentialsFileExists = "The device credentials could not be saved. The file already exists.";
    public static final String DeviceNameSaveFailed = "The device name and password could not be saved: {0}";
    public static final String DevicePasswordInvalid = "Invalid device password.";
    public static final String DeviceNameLoadFailed = "The Device Name and Password could not be loaded: {0}";
    public static final String DeviceNameOrLocationRequired = "Input the DeviceName and DevicePassword or specify a DeviceLocation.";
    /**
     * Same wording as SecurityResponseParseFailed but without the period, which makes it a
     * distinct key.
     */
    public static final String SecurityResponseParseFailedNoPeriod = "The security response could not be parsed";
    /**
     * Takes two arguments, printed one after the other with a space between them in both
     * languages.
     */
    public static final String DeviceRegistrationFailed = "The device could not be registered: {0} {1}";

    /**
     * The two credential texts tell the user to put the account name and password in the
     * connection string.
     */
    public static final String CredentialManagerNotFound = "Your credential was not found in Credential Manager: Add a Windows Credential in Credential Manager or specify your account name and password in the connection string.";
    public static final String ServerRequestsAuthentication = "The server requested authentication: Specify the account name and password in the connection string.";
    public static final String DataUnavailable = "Data could not be obtained from {0}";
    public static final String UrnAddressUnavailable = "The URN address could not be obtained from the Dynamics CRM URL.";

    public static final String DatetimeParseFailed = "{0} could not be parsed to a datetime.";

    /**
     * The English text fills both attribute names from {0} alone, so one argument names both
     * attributes.
     */
    public static final String AttributeCountMismatchIdsLogicalNames = "The same number of attributes for '{0}_ids' and '{0}_logicalnames' must be specified.";
    /**
     * Takes two arguments, the names of the two arrays whose lengths differ.
     */
    public static final String ArrayLengthMismatch = "The array lengths of '{0}' and '{1}' are not equal.";

    public static final String RequestCrm40OnlyWebService = "This request is only supported in the CRM 4.0 web service";

    public static final String PrimaryKeyMustBeSetCrm40 = "The primary key of the table should be set in MSCRM 4.0.";

    /**
     * Only User or Team are accepted as the assignee type.
     */
    public static final String AssigneeTypeUserOrTeamRequired = "Input a value of User or Team for the assignee type.";
    public static final String TargetOwnedTypeNotFound = "The TargetOwned type could not be found for the the entity set named {0}.";

    /**
     * XML handling messages. XmlParseFailed appends the cause as {0}, while the xpath variant has
     * no argument.
     */
    public static final String FetchXmlEmpty = "The fetchXML is null or empty.";
    public static final String XmlParseFailed = "The XML could not be parsed: {0}";
    public static final String XPathProcessingFailed = "The XML could not be parsed: The xpath could not be processed.";

    /**
     * Request signing failures, with separate texts for HTTP and HTTPS signatures and for the
     * digest.
     */
    public static final String NonceUnavailable = "The nonce value could not be obtained";
    public static final String HttpXmlSignatureFailed = "The HTTP XML signature could not be built.";
    public static final String HttpsXmlSignatureFailed = "The HTTPS XML Signature could not be built.";
    public static final String HttpXmlDigestFailed = "The HTTP XML Digest could not be built.";

    public static final String KeyedHashFailed = "The keyed hash could not be computed.";
    public static final String PricingDecimalPrecisionEmpty = "The PricingDecimalPrecision attribute is null or empty.";
    public static final String ResponseXmlParseError = "An error ocurred during response XML parsing: {0}";
    public static final String TypeScaleInvalid = "The scale for the type was invalid.";

    /**
     * Paired with Crm40RequestIncompatible, which swaps the two versions. Both use {0} twice, and
     * the Japanese entries do the same.
     */
    public static final String Crm2011RequestIncompatible = "Use CRM 2011 requests for {0}. CRM 4.0 requests are not compatible with {0} in this version.";

    public static final String Crm40RequestIncompatible = "Use CRM 4.0 requests for {0}. CRM 2011 requests are not compatible with {0} in this version.";
    public static final String GetStsUrlUnsupported = "The GetSTSUrl operation only works in Dynamics CRM 2011 claim-based authentication or Dynamics CRM Online.";

    /**
     * CRM 4.0 refuses more than one add or update per request.
     */
    public static final String MultipleAddsUnsupported = "Multiple adds are not supported in CRM 4.0.";
    public static final String MultipleUpdatesUnsupported = "Multiple updates are not supported in CRM 4.0";

    public static final String EntityIdIdEmpty = "The EntityId_Id is null or empty";

    public static final String ResultUnavailableFromXml = "The result could not be obtained from the response XML.";

    /**
     * {0} is the entity name, quoted in both languages.
     */
    public static final String SetStateEntityNameInvalid = "The entityname '{0}' cannot be used in a SetState operation.";

    /**
     * {0} is the verb for the operation that was skipped.
     */
    public static final String RecordPreviousErrorBlocked = "Dynamics CRM did not {0} this record due to a previous error.";

    public static final String BulkOperationUnsupported = "The table '{0}' does not support BULK operations.";

    /**
     * Maps English message text to Japanese text. It is filled only in the constructor and read
     * only by translate. Hashtable rejects null keys and values, so every put below needs a
     * non-null constant and text. A repeated key would make put replace the earlier translation.
     */
    private Hashtable<String, String> translations = null;

    /**
     * Runs once for INSTANCE at class load; each further construction, for example by a subclass,
     * builds its own fresh table.
     */
    protected CrmFaultFactory()
    {
        // The field starts as null, so the table must exist before the puts below.
        translations = new Hashtable<String, String>();
        
        // Each put pairs a constant with its Japanese text. translate finds an entry only for a
        // string equal to one of these English texts character for character.
        translations.put(RelatedEntityCountMismatch,"RelatedEntityIdおよびRelatedEntityLogicalNameに対して同数の入力（0以上）を行う必要があります。");
        translations.put(RelatedEntityMultipleNotSupported,"CRM 4.0 SDKには、同時に1つのみの関連エンティティが存在できます。");
        translations.put(InternalConfigEmpty,"内部構成名および値を空にすることはできません。");
        translations.put(TypeUnresolved,"型{0}を解決できませんでした。");
        // Keeps {0} and {1}, so the same two arguments fit the Japanese sentence.
        translations.put(ValueNotInList,"{0}の値は、以下の一覧に存在する値のいずれかである必要があります。{1}");
        translations.put(IdRequiredForUpdate,"IDを更新時に指定する必要があります。");
        translations.put(AggregateWithJoin,"JOINに集約関数を使用できません。");
        translations.put(GroupByUnsupported,"CRM 4.0は、クエリに含まれているGROUP BYをサポートしません。");
        translations.put(MultipleAggregatesUnsupported,"CRM 4.0は、1つ以上の集約関数をサポートしません。");
        translations.put(ColumnNotInTable,"列{0}はテーブル{1}に属していません。");
        translations.put(JoinTableLimit,"現バージョンは、JOIN内に2つ以上のテーブルをサポートしません。");
        translations.put(ParameterCountMustBeOne,"パラメータの数は1でなければなりません。");
        translations.put(CountDistinctStarInvalid,"「*」は、COUNT_DISTINCT関数に対して無効です。");
        translations.put(AggregateFunctionUnsupported,"CRM 4.0は、クエリに使用している集約関数{0}をサポートしません。");
        translations.put(ColumnNotInGroup,"集約関数を使用する場合、列{0}がグループに属する必要があります。");
        translations.put(AggregateRequiredForGroupBy,"GROUP BY句を使う場合は、集合関数(COUNT, SUM, AVGなど)が１つ必要です。");
        translations.put(CombinedPrimaryKeyComparison,"'{0}'は結合プライマリキーですが、'='以外の比較用に使用できません。");
        translations.put(InvalidWhereFormat,"WHERE句に指定されている{0}の形式は無効です。");
        translations.put(StatusCodeWhereUnsupported,"WHERE句にStatusCodeフィールドの指定はサポートされていません。");
        translations.put(LookupIdRequired,"Lookup、Customer、およびOwner列を提出するには、IDフィールドを使用する必要があります。");
        translations.put(DataTypeUnsupported,"現在、データ型{0}はサポートされていません。");
        translations.put(IdRequiredForDelete,"Dynamics CRMからエントリを削除するには、IDを指定する必要があります。");
        translations.put(BatchUpdateUnsupported,"CRM 4.0および2011では、バッチUPDATEクエリ(UPDATE-SELECT)はサポートされていません。");
        translations.put(TempTableNameUnknown,"バルク操作を実行するために使用される一時テーブルの名前を決定することができません。");
        translations.put(ListMemberUpdateUnsupported,"ListMemberテーブルは、更新操作をサポートしません。");
        translations.put(CampaignItemUpdateUnsupported,"CampaignItemテーブルは、更新操作をサポートしません。");
        translations.put(ColumnRequiredForUpdate,"Dynamics CRM内のエントリを更新するには、{0}列を指定する必要があります。");
        translations.put(ReadOnlyColumnUpdate,"読み取り専用の列{0}を更新できませんでした。");
        translations.put(StateStatusUpdateExclusive,"StateCodeおよびStatusCodeを更新するとき、他のフィールドを含むことはできません。");
        translations.put(NoTableInOperation,"この操作でテーブルが見つかりませんでした。");
        translations.put(ValuesColumnMismatch,"値が列に一致しません。");
        translations.put(TableColumnsNotFound,"テーブル{0}内の列が見つかりませんでした。");
        translations.put(ReadOnlyColumnInsert,"列{0}は読み取り専用であるため、挿入/更新が実行できませんでした。");
        translations.put(IdSpecifiedOnInsert,"Dynamics CRMにエントリを挿入するとき、IDは指定できません。");
        translations.put(StatusCodeOnInsert,"StatusCodeが指定済みであるため、データが挿入できませんでした。挿入操作が完了後にStatusCodeを更新してください。");
        translations.put(StateCodeOnInsert,"StateCodeが指定済みであるため、データが挿入できませんでした。挿入操作が完了後にStateCodeを更新してください。");
        translations.put(JoinCriteriaMismatch,"JOIN内のテーブルは、JOIN基準に指定したテーブルに一致しません。");
        translations.put(JoinTypeUnsupported,"現バージョンに{0} JOINがサポートされていません。");
        translations.put(FetchXmlTableMismatch,"指定したFetchXMLは、選択している{0}テーブルに対応しません。FetchXMLがデータを返すテーブルからデータを選択してください。");
        translations.put(StateCodeAndStatusCodeRequired,"オブジェクトの状態を更新するには、StateCodeおよびStatusCodeの両方が必要です。");
        translations.put(BulkStatusCodeOnInsert,"StatusCodeが指定済みであるため、バルク操作が実行できませんでした。データの挿入/更新が完了後にStatusCodeを更新してください。");
        translations.put(BulkStateCodeOnInsert,"StateCodeが指定済みであるため、バルク操作が実行できませんでした。データの挿入/更新が完了後にStateCodeを更新してください。");
        translations.put(TableNameNotSpecified,"テーブル名が指定されていません。");
        translations.put(IdPrimaryKeyCountMismatch,"IDおよびプライマリキーの入力数は一致する必要があります。");
        translations.put(UnknownOperation,"不明な操作{0}です。");
        translations.put(BatchInsertUnsupported,"CRM 4.0および2011では、バッチINSERTクエリ(INSERT-SELECT)はサポートされていません。");
        translations.put(CampaignIdEmpty,"CampaignId_Idはnullまたはemptyです。");
        translations.put(EntityIdEmpty,"EntityIdはnullまたはemptyです。");
        translations.put(ListIdEmpty,"ListId_Idはnullまたはemptyです。");
        translations.put(SecurityResponseParseFailed,"セキュリティ応答が解析できませんでした。");
        translations.put(UrlAttributeEmpty,"URL属性はnullまたはemptyです。");
        translations.put(UserAttributeEmpty,"ユーザー属性はnullまたはemptyです。");
        translations.put(PasswordAttributeEmpty,"パスワード属性はnullまたはemptyです。");
        // The allowed values stay in English because they are the literal property values the user
        // has to type.
        translations.put(ConnectionStringPropertyInvalid,"'{0}'接続文字列プロパティを以下の値のいずれかに設定します。CRM 4.0、CRM 4.0 IFD、CRM 2011、CRM 2011IFD、CRM Online");
        translations.put(ExpiredTimeNull,"Expired Timeはnullです。");
        translations.put(OrganizationNameAttributeEmpty,"OrganizationName属性はnullまたはemptyです。");
        translations.put(CrmTicketEmpty,"CRMTicketはnullまたはemptyです。");
        translations.put(SpnegoInfoEmpty,"Spnego認証情報はnullまたはemptyです。");
        translations.put(AuthenticationInfoInvalid,"無効な認証情報です。");
        translations.put(AssertionIdEmpty,"AssertionIdはnullまたはemptyです。");
        translations.put(UrnOrStsEndpointUnavailable,"URNアドレスまたはSTSエンドポイントを取得できませんでした。");
        translations.put(SpnegoResponseUnexpected,"CRMサーバーへのログインに失敗しました：予期しないSPNEGO応答がありました。無効な接続設定によって発生する可能性があります。");
        translations.put(CrmLoginFailed,"CRMサーバーへのログインに失敗しました：{0}");
        translations.put(IfdOrganizationNameRequired,"IFD認証でDynamics CRM 4.0用の会社名を指定してください。");
        translations.put(ConnectionStringInvalid,"接続文字列は無効です。URLおよびCRM Versionプロパティを確認してください。");
        translations.put(OrganizationNameMismatch,"指定した会社名がURL{0}内の会社名と違っています。");
        translations.put(ClaimOrganizationNameRequired,"Dynamics CRM OnlineまたはDynamics CRM 2011のためにクレームベース認証で会社名を指定する必要があります。");
        translations.put(OrganizationIdUnavailable,"会社'{0}'のためにIDを取得できません。");
        translations.put(SoapBodyOrRequestNameRequired,"SoapBodyまたはRequestNameのいずれかを指定する必要があります。");
        translations.put(GuidIllegal,"新しいGUID {0}は無効です。");
        translations.put(EntitySetAttributeEmpty,"EntitySet属性はnullまたはemptyです。");
        translations.put(StateCodeEmpty,"StateCodeはnullまたはemptyです。");
        translations.put(IdAttributeEmpty,"ID属性はnullまたはemptyです。");
        translations.put(AssigneeIdAttributeEmpty,"AssigneeID属性はnullまたはemptyです。");
        translations.put(AssigneeTypeAttributeEmpty,"AssigneeType属性はnullまたはemptyです。");
        translations.put(OrderTypeFormatInvalid,"ordertypeの形式は無効です。");
        translations.put(OrderByInvalid,"文字列の順序は無効です。");
        translations.put(ValidUrlUnavailable,"{0}から有効なURLを取得できませんでした。");
        translations.put(ValidImportWsdlUnavailable,"{0}から有効なImport WSDLを取得できませんでした。");
        translations.put(StsUrlUnavailable,"STSUrlを取得できませんでした。");
        // The Japanese text spells out the "not specified" case as a count of zero.
        translations.put(PropertyCountMismatch,"propertyname、propertytype、propertyvalue属性の数は等しくありません。または、数値は0です。");
        translations.put(PropertyNameOrTypeEmpty,"propertynameまたはpropertytypeはnullまたはemptyです。");
        translations.put(LogicalNameAndIdRequired,"{0}を設定するには、{0}_LogicalNameおよび{0}_Idの両方が必要です。");
        translations.put(ProofTokenEmpty,"ProofTokenはnullまたはemptyです。");
        translations.put(SecurityTokenSignatureFailed,"セキュリティトークンシグネチャが生成できませんでした。");
        translations.put(DaTokenUnavailable,"DATokenが取得できませんでした：{0}");
        translations.put(WlidTokenUnavailable,"WLIDのためのセキュリティトークンが取得できませんでした：{0}");
        translations.put(DeviceCredentialsFileExists,"デバイス情報を保存できませんでした。ファイルは既に存在しています。");
        translations.put(DeviceNameSaveFailed,"デバイス名およびパスワードを保存できませんでした：{0}");
        translations.put(DevicePasswordInvalid,"無効なデバイスパスワードです。");
        translations.put(DeviceNameLoadFailed,"デバイス名およびパスワードを読み込みませんでした：{0}");
        translations.put(DeviceNameOrLocationRequired,"DeviceNameおよびDevicePasswordを入力してください。または、DeviceLocationを指定してください。");
        translations.put(SecurityResponseParseFailedNoPeriod,"セキュリティ応答の解析に失敗しました。");
        translations.put(DeviceRegistrationFailed,"デバイスが登録できませんでした：{0} {1}");
        translations.put(CredentialManagerNotFound,"ご使用の資格情報が資格情報マネージャーに見つかりませんでした。資格情報マネージャーにWindows資格情報を追加し、または接続文字列にアカウント名とパスワードを指定してください。");
        translations.put(ServerRequestsAuthentication,"サーバーから認証のリクエストがありました。接続文字列にアカウント名とパスワードを指定してください。");
        translations.put(DataUnavailable,"{0}からデータを取得できませんでした。");
        translations.put(UrnAddressUnavailable,"Dynamics CRM URLからURNアドレスを取得できませんでした。");
        translations.put(DatetimeParseFailed,"{0}はdatetimeに解析できませんでした。");
        translations.put(AttributeCountMismatchIdsLogicalNames,"'{0}_ids'および'{1}_logicalnames'に対して同数の属性を指定する必要があります。");
        translations.put(ArrayLengthMismatch,"'{0}'と'{1}'の配列長さは等しいではありません。");
        translations.put(RequestCrm40OnlyWebService,"このリクエストはCRM 4.0 webサービスのみにサポートされています。");
        translations.put(PrimaryKeyMustBeSetCrm40,"MSCRM 4.0にテーブルのプライマリキーを指定する必要があります。");
        translations.put(AssigneeTypeUserOrTeamRequired,"AssigneeTypeにUserまたはTeamの値を入力してください。");
        translations.put(TargetOwnedTypeNotFound,"{0}というエンティティセットのTargetOwnedのタイプが見つかりませんでした。");
        translations.put(FetchXmlEmpty,"fetchXMLはnullまたはemptyです。");
        translations.put(XmlParseFailed,"XMLが解析できませんでした：{0}");
        translations.put(XPathProcessingFailed,"XMLが解析できませんでした。xpathが処理できませんでした。");
        translations.put(NonceUnavailable,"nonce値が取得できませんでした。");
        translations.put(HttpXmlSignatureFailed,"HTTP XMLシグネチャがビルドできませんでした。");
        translations.put(HttpsXmlSignatureFailed,"HTTPS XMLシグネチャがビルドできませんでした。");
        translations.put(HttpXmlDigestFailed,"HTTP XMLダイジェストがビルドできませんでした。");
        translations.put(KeyedHashFailed,"キー付きハッシュが計算できませんでした。");
        translations.put(PricingDecimalPrecisionEmpty,"PricingDecimalPrecision属性はnullまたはemptyです。");
        translations.put(ResponseXmlParseError,"応答XMLの解析でエラーがありました：{0}");
        translations.put(TypeScaleInvalid,"タイプ用のスケールは無効です。");
        // {0} appears twice here, matching the two uses in the English text, so the target is
        // named in both sentences.
        translations.put(Crm2011RequestIncompatible,"{0}のためにCRM 2011リクエストを使用してください。CRM 4.0リクエストは、このバージョンで{0}に対応しません。");
        translations.put(Crm40RequestIncompatible,"{0}のためにCRM 4.0リクエストを使用してください。CRM 2011リクエストは、このバージョンで{0}に対応しません。");
        translations.put(GetStsUrlUnsupported,"GetSTSUrl操作は、Dynamics CRM 2011のクレームベース認証、またはDynamics CRM Onlineのみで動作します。");
        translations.put(MultipleAddsUnsupported,"CRM 4.0では、複数の追加がサポートされていません。");
        translations.put(MultipleUpdatesUnsupported,"CRM 4.0では、複数の更新がサポートされていません。");
        translations.put(EntityIdIdEmpty,"EntityId_Idはnullまたはemptyです。");
        translations.put(ResultUnavailableFromXml,"結果が応答XMLから取得できませんでした。");
        translations.put(SetStateEntityNameInvalid,"entityname '{0}'はSetState操作に使用できません。");
        // The stored value equals the English text of RecordPreviousErrorBlocked, so a Japanese
        // request gets the English wording back.
        translations.put(RecordPreviousErrorBlocked,"Dynamics CRM did not {0} this record due to a previous error.");
        // As with the entry above, the value is the English text itself, so both languages read
        // the same.
        translations.put(BulkOperationUnsupported,"The table '{0}' does not support BULK operations.");
    }

    // Returns the Japanese text for the given message when the requested language is Japanese, otherwise the message itself.
    public String translate(String key, String defaultText)
    {
        // Starts from the caller's text, so any other language, and any Japanese request with no
        // table entry, returns it untouched.
        String result = defaultText;
        
        // key names the requested language, not the message. Calling equals on it means a null
        // language throws NullPointerException before any lookup. Example: with key equal to
        // MessageFormatter.JAPANESE and defaultText equal to IdRequiredForUpdate, the result is
        // the Japanese update message.
        if (key.equals(MessageFormatter.JAPANESE)) {
            // The lookup uses the whole English text as the key. Hashtable.get throws
            // NullPointerException on a null argument, so a null defaultText fails only on this
            // Japanese path. A text whose placeholders were already filled would match no key.
            String translated = translations.get(defaultText);    
            // A missing entry, such as a message string not declared in this class, falls back to
            // the English text instead of returning null.
            if (translated != null) {
                result = translated;
            }
        }
        
        return result;
    }

    /**
     * Formats a message with the shared INSTANCE as its localization source. format has to equal
     * one of the constant texts for a Japanese version to be found.
     */
    public static String format(String format, Object... args)
    {
        return MessageFormatter.format(INSTANCE, format, args);
    }

    /**
     * Works like format but builds a ConnectorException that also carries tag. The exception is
     * returned, not thrown, so callers write throw in front of the call.
     */
    public static ConnectorException formatTagged(String tag, String format, Object... args)
    {
        return MessageFormatter.createException(INSTANCE, tag, format, args);
    }

}

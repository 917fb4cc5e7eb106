/*
 * Keeps entity definitions in schema and records in store, seeded in the constructor with one
 * administrator user and one organisation record. Every POST goes through handle and answer, which
 * pick a reader for the envelope by request path. Each reader turns a 2011, 4.0 or FetchXML
 * request into calls on the synchronized store methods, or into a Query that run evaluates. The
 * reply is written back in that protocol's XML. Failures travel as Fault and become a SOAP fault
 * with status 500.
 */
package ValviTec;

/*
 * Stand-in for a CRM organisation server, for tests and local runs: the 2011 organisation service
 * (XRMServices/2011/Organization.svc and Discovery.svc, SOAP 1.2) and the 4.0 services
 * (mscrmservices/2007/CrmService.asmx, MetadataService.asmx and AD/CrmDiscoveryService.asmx,
 * SOAP 1.1 or 1.2), plus a token service that issues a token for any user. It listens on
 * 127.0.0.1 only and keeps an in-memory store of the entities it is asked to create; every reply is
 * computed from the request and that store. Run: java ValviTec.CrmOrganizationServer [port].
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CrmOrganizationServer
{
   static final String S12 = "http://www.w3.org/2003/05/soap-envelope";
   static final String S11 = "http://schemas.xmlsoap.org/soap/envelope/";
   static final String XSD = "http://www.w3.org/2001/XMLSchema";
   static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
   static final String CONTRACTS = "http://schemas.microsoft.com/xrm/2011/Contracts";
   static final String SERVICES = "http://schemas.microsoft.com/xrm/2011/Contracts/Services";
   static final String GENERIC = "http://schemas.datacontract.org/2004/07/System.Collections.Generic";
   static final String SERIAL = "http://schemas.microsoft.com/2003/10/Serialization/";
   static final String WEB40 = "http://schemas.microsoft.com/crm/2007/WebServices";
   static final String EMPTY_ID = "00000000-0000-0000-0000-000000000000";

   /** A fault the service reports: its error code and message. */
   static class Fault extends RuntimeException
   {
      final int code;

      Fault(int code, String message) {
         super(message);
         this.code = code;
      }
   }

   static class AttrDef
   {
      final String name;
      final String type;
      final String[] targets;
      final Map<Integer, String> options = new LinkedHashMap<Integer, String>();
      final Map<Integer, Integer> optionState = new LinkedHashMap<Integer, Integer>();

      AttrDef(String name, String type, String... targets) {
         this.name = name;
         this.type = type;
         this.targets = targets;
      }
   }

   static class EntityDef
   {
      final String name;
      final String primaryId;
      final String primaryName;
      final int typeCode;
      final Map<String, AttrDef> attrs = new LinkedHashMap<String, AttrDef>();

      EntityDef(String name, String primaryName, int typeCode) {
         this.name = name;
         this.primaryId = (name.endsWith("close") || name.equals("incidentresolution") ? "activity" : name) + "id";
         this.primaryName = primaryName;
         this.typeCode = typeCode;
         attr(primaryId, "Uniqueidentifier");
      }

      AttrDef attr(String attrName, String type, String... targets) {
         AttrDef def = new AttrDef(attrName, type, targets);
         attrs.put(attrName, def);
         return def;
      }

      EntityDef options(String attrName, Object... labelsAndValues) {
         AttrDef def = attrs.get(attrName);
         for (int i = 0; i < labelsAndValues.length; i += 2) {
            def.options.put((Integer) labelsAndValues[i], (String) labelsAndValues[i + 1]);
         }
         return this;
      }

      /** Status values: value, label, the state they belong to. */
      EntityDef statuses(Object... triples) {
         AttrDef def = attrs.get("statuscode");
         for (int i = 0; i < triples.length; i += 3) {
            def.options.put((Integer) triples[i], (String) triples[i + 1]);
            def.optionState.put((Integer) triples[i], (Integer) triples[i + 2]);
         }
         return this;
      }
   }

   /** A stored value: its kind, its text, and for references the entity and name. */
   static class Val
   {
      final String kind;
      final String text;
      final String entity;
      final List<Val> parties;

      Val(String kind, String text, String entity, List<Val> parties) {
         this.kind = kind;
         this.text = text;
         this.entity = entity;
         this.parties = parties;
      }

      static Val of(String kind, String text) {
         return new Val(kind, text, null, null);
      }

      static Val ref(String entity, String id) {
         return new Val("ref", id, entity, null);
      }
   }

   final Map<String, EntityDef> schema = new LinkedHashMap<String, EntityDef>();
   final Map<String, Map<String, Map<String, Val>>> store = new LinkedHashMap<String, Map<String, Map<String, Val>>>();
   final Set<String> associations = new HashSet<String>();
   final String organizationId = UUID.randomUUID().toString();
   final String organizationName;
   final String userId;
   HttpServer server;

   public CrmOrganizationServer(String organizationName) {
      this.organizationName = organizationName;
      defineSchema();
      for (String name : schema.keySet()) {
         store.put(name, new LinkedHashMap<String, Map<String, Val>>());
      }
      userId = insert("systemuser", attrs("fullname", Val.of("string", "Administrator"), "domainname", Val.of("string", "admin")));
      insert("organization", attrs("organizationid", Val.of("guid", organizationId), "name", Val.of("string", organizationName), "pricingdecimalprecision", Val.of("int", "2"), "languagecode", Val.of("int", "1033")), organizationId);
   }

   private static Map<String, Val> attrs(Object... pairs) {
      Map<String, Val> map = new LinkedHashMap<String, Val>();
      for (int i = 0; i < pairs.length; i += 2) {
         map.put((String) pairs[i], (Val) pairs[i + 1]);
      }
      return map;
   }

   private void defineSchema() {
      EntityDef e = entity("account", "name", 1);
      e.attr("accountnumber", "String");
      e.attr("telephone1", "String");
      e.attr("description", "Memo");
      e.attr("revenue", "Money");
      e.attr("creditlimit", "Money");
      e.attr("numberofemployees", "Integer");
      e.attr("donotemail", "Boolean");
      e.attr("industrycode", "Picklist");
      e.options("industrycode", 1, "Accounting", 2, "Agriculture", 3, "Consulting");
      e.attr("primarycontactid", "Lookup", "contact");
      e.attr("parentaccountid", "Lookup", "account");
      standard(e, 0, "Active", 1, "Inactive");
      e.statuses(1, "Active", 0, 2, "Inactive", 1);

      e = entity("contact", "fullname", 2);
      e.attr("firstname", "String");
      e.attr("lastname", "String");
      e.attr("emailaddress1", "String");
      e.attr("birthdate", "DateTime");
      e.attr("parentcustomerid", "Customer", "account", "contact");
      standard(e, 0, "Active", 1, "Inactive");
      e.statuses(1, "Active", 0, 2, "Inactive", 1);

      e = entity("lead", "fullname", 4);
      e.attr("subject", "String");
      e.attr("firstname", "String");
      e.attr("lastname", "String");
      e.attr("companyname", "String");
      standard(e, 0, "Open", 1, "Qualified", 2, "Disqualified");
      e.statuses(1, "New", 0, 3, "Qualified", 1, 4, "Lost", 2);

      e = entity("opportunity", "name", 3);
      e.attr("estimatedvalue", "Money");
      e.attr("customerid", "Customer", "account", "contact");
      standard(e, 0, "Open", 1, "Won", 2, "Lost");
      e.statuses(1, "In Progress", 0, 2, "On Hold", 0, 3, "Won", 1, 4, "Canceled", 2, 5, "Out-Sold", 2);

      e = entity("opportunityclose", "subject", 4208);
      e.attr("opportunityid", "Lookup", "opportunity");
      e.attr("actualrevenue", "Money");

      e = entity("incident", "title", 112);
      e.attr("customerid", "Customer", "account", "contact");
      standard(e, 0, "Active", 1, "Resolved", 2, "Canceled");
      e.statuses(1, "In Progress", 0, 5, "Problem Solved", 1, 6, "Canceled", 2);

      e = entity("incidentresolution", "subject", 4206);
      e.attr("incidentid", "Lookup", "incident");

      e = entity("quote", "name", 1084);
      e.attr("customerid", "Customer", "account", "contact");
      standard(e, 0, "Draft", 1, "Active", 2, "Won", 3, "Closed");
      e.statuses(1, "In Progress", 0, 2, "In Progress", 1, 4, "Won", 2, 5, "Lost", 3, 6, "Canceled", 3);

      e = entity("quoteclose", "subject", 4211);
      e.attr("quoteid", "Lookup", "quote");

      e = entity("list", "listname", 4300);
      e.attr("createdfromcode", "Picklist");
      e.options("createdfromcode", 1, "Account", 2, "Contact", 4, "Lead");
      e.attr("membercount", "Integer");

      e = entity("listmember", "", 4301);
      e.attr("listid", "Lookup", "list");
      e.attr("entityid", "Lookup", "account", "contact", "lead");

      e = entity("email", "subject", 4202);
      e.attr("to", "PartyList", "account", "contact", "systemuser");

      e = entity("campaign", "name", 4400);
      e = entity("campaignitem", "", 4404);
      e.attr("campaignid", "Lookup", "campaign");
      e.attr("entityid", "Uniqueidentifier");
      e.attr("entitytype", "String");

      e = entity("systemuser", "fullname", 8);
      e.attr("domainname", "String");
      e = entity("team", "name", 9);
      e = entity("organization", "name", 1019);
      e.attr("pricingdecimalprecision", "Integer");
      e.attr("languagecode", "Integer");
   }

   private EntityDef entity(String name, String primaryName, int typeCode) {
      EntityDef e = new EntityDef(name, primaryName, typeCode);
      if (!primaryName.isEmpty()) {
         e.attr(primaryName, "String");
      }
      e.attr("createdon", "DateTime");
      e.attr("modifiedon", "DateTime");
      if (!name.equals("organization") && !name.equals("systemuser") && !name.equals("team")) {
         e.attr("ownerid", "Owner", "systemuser", "team");
      }
      schema.put(name, e);
      return e;
   }

   private static void standard(EntityDef e, Object... states) {
      e.attr("statecode", "State");
      e.attr("statuscode", "Status");
      for (int i = 0; i < states.length; i += 2) {
         e.attrs.get("statecode").options.put((Integer) states[i], (String) states[i + 1]);
      }
   }

   // ---------------------------------------------------------------- the store

   EntityDef entityDef(String name) {
      EntityDef def = name == null ? null : schema.get(name.toLowerCase());
      if (def == null) {
         throw new Fault(-2147217150, "The entity with a name = '" + name + "' was not found in the MetadataCache.");
      }
      return def;
   }

   AttrDef attrDef(EntityDef def, String name) {
      AttrDef a = def.attrs.get(name.toLowerCase());
      if (a == null) {
         throw new Fault(-2147217149, "'" + def.name + "' entity doesn't contain attribute with Name = '" + name + "'.");
      }
      return a;
   }

   Map<String, Val> record(String entity, String id) {
      EntityDef def = entityDef(entity);
      Map<String, Val> rec = store.get(def.name).get(normId(id));
      if (rec == null) {
         throw new Fault(-2147220969, def.name + " With Id = " + id + " Does Not Exist");
      }
      return rec;
   }

   static String normId(String id) {
      if (id == null) {
         return null;
      }
      String s = id.trim().toLowerCase();
      if (s.startsWith("{") && s.endsWith("}")) {
         s = s.substring(1, s.length() - 1);
      }
      try {
         return UUID.fromString(s).toString();
      }
      catch (IllegalArgumentException ex) {
         throw new Fault(-2147220989, "Guid should contain 32 digits with 4 dashes (xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx): " + id);
      }
   }

   /** A reference (a lookup, or a party of a party list) to an existing record of an entity the attribute targets, under its normalised id. */
   private Val checkedRef(AttrDef a, Val v) {
      if (a.targets.length == 0) {
         throw new Fault(-2147220989, "Incorrect type of attribute value System.EntityReference for " + a.name);
      }
      String target = v.entity == null ? a.targets[0] : v.entity.toLowerCase();
      boolean allowed = false;
      for (String t : a.targets) {
         allowed |= t.equals(target);
      }
      if (!allowed) {
         throw new Fault(-2147220989, "The entity " + target + " cannot be set in " + a.name);
      }
      record(target, v.text);
      return Val.ref(target, normId(v.text));
   }

   /** Checks each value against the attribute's type and the store, then returns it ready to keep. */
   private Map<String, Val> checked(EntityDef def, Map<String, Val> values) {
      Map<String, Val> out = new LinkedHashMap<String, Val>();
      for (Map.Entry<String, Val> en : values.entrySet()) {
         AttrDef a = attrDef(def, en.getKey());
         Val v = en.getValue();
         if (v != null && v.kind.equals("ref")) {
            v = checkedRef(a, v);
         }
         else if (v != null && v.kind.equals("partylist")) {
            List<Val> parties = new ArrayList<Val>();
            for (Val party : v.parties) {
               parties.add(checkedRef(a, party));
            }
            v = new Val("partylist", "", null, parties);
         }
         else if (v != null && a.type.equals("Picklist") && !a.options.isEmpty() && !a.options.containsKey(Integer.valueOf(v.text.trim()))) {
            throw new Fault(-2147204326, "A validation error occurred. The value " + v.text + " of '" + a.name + "' is outside the valid range.");
         }
         else if (v != null && (a.type.equals("Integer") || a.type.equals("Money") || a.type.equals("Decimal"))) {
            try {
               new BigDecimal(v.text.trim());
            }
            catch (NumberFormatException ex) {
               throw new Fault(-2147220989, "The value '" + v.text + "' is not valid for " + a.name);
            }
         }
         out.put(a.name, v);
      }
      return out;
   }

   String insert(String entity, Map<String, Val> values) {
      return insert(entity, values, null);
   }

   synchronized String insert(String entity, Map<String, Val> values, String id) {
      EntityDef def = entityDef(entity);
      Map<String, Val> rec = checked(def, values);
      Val given = rec.remove(def.primaryId);
      if (id == null || normId(id).equals(EMPTY_ID)) {
         id = given != null && !normId(given.text).equals(EMPTY_ID) ? given.text : UUID.randomUUID().toString();
      }
      id = normId(id);
      if (store.get(def.name).containsKey(id)) {
         throw new Fault(-2147220937, "Cannot insert duplicate key.");
      }
      Map<String, Val> full = new LinkedHashMap<String, Val>();
      full.put(def.primaryId, Val.of("guid", id));
      full.putAll(rec);
      // Only createdon and modifiedon are stamped. The real service also sets createdby and
      // modifiedby, which this schema does not define at all.
      String now = OffsetDateTime.now(ZoneOffset.UTC).withNano(0).toString();
      full.put("createdon", Val.of("datetime", now));
      full.put("modifiedon", Val.of("datetime", now));
      // With no owner given, the record always goes to the administrator user made in the
      // constructor, whoever sent the request. The real service gives it to the calling or
      // impersonated user.
      if (def.attrs.containsKey("ownerid") && !full.containsKey("ownerid") && userId != null) {
         full.put("ownerid", Val.ref("systemuser", userId));
      }
      if (def.attrs.containsKey("statecode")) {
         full.put("statecode", Val.of("optionset", "0"));
         if (!full.containsKey("statuscode")) {
            full.put("statuscode", Val.of("optionset", String.valueOf(firstStatus(def, 0))));
         }
      }
      if (def.name.equals("contact") || def.name.equals("lead")) {
         fullName(full);
      }
      store.get(def.name).put(id, full);
      return id;
   }

   private static void fullName(Map<String, Val> rec) {
      String first = rec.get("firstname") == null ? "" : rec.get("firstname").text;
      String last = rec.get("lastname") == null ? "" : rec.get("lastname").text;
      rec.put("fullname", Val.of("string", (first + " " + last).trim()));
   }

   private static int firstStatus(EntityDef def, int state) {
      for (Map.Entry<Integer, Integer> en : def.attrs.get("statuscode").optionState.entrySet()) {
         if (en.getValue() == state) {
            return en.getKey();
         }
      }
      throw new Fault(-2147220989, "No status for state " + state);
   }

   synchronized void update(String entity, String id, Map<String, Val> values) {
      EntityDef def = entityDef(entity);
      if (id == null || id.trim().isEmpty() || normId(id).equals(EMPTY_ID)) {
         throw new Fault(-2147220989, "Entity Id must be specified for Update");
      }
      Map<String, Val> rec = record(def.name, id);
      Map<String, Val> changes = checked(def, values);
      changes.remove(def.primaryId);
      if (changes.containsKey("statecode") || changes.containsKey("statuscode")) {
         throw new Fault(-2147220989, "statecode and statuscode are set through SetState, not Update");
      }
      for (Map.Entry<String, Val> en : changes.entrySet()) {
         if (en.getValue() == null) {
            rec.remove(en.getKey());
         }
         else {
            rec.put(en.getKey(), en.getValue());
         }
      }
      if (def.name.equals("contact") || def.name.equals("lead")) {
         fullName(rec);
      }
      rec.put("modifiedon", Val.of("datetime", OffsetDateTime.now(ZoneOffset.UTC).withNano(0).toString()));
   }

   synchronized void delete(String entity, String id) {
      EntityDef def = entityDef(entity);
      record(def.name, id);
      // Only this one record is removed. List members, campaign items and association keys that
      // name it stay in the store. The real service deletes or detaches such related records along
      // with it.
      store.get(def.name).remove(normId(id));
   }

   synchronized void setState(String entity, String id, int state, int status) {
      EntityDef def = entityDef(entity);
      if (!def.attrs.containsKey("statecode")) {
         throw new Fault(-2147220989, "The entity " + def.name + " has no state.");
      }
      Map<String, Val> rec = record(def.name, id);
      if (!def.attrs.get("statecode").options.containsKey(state)) {
         throw new Fault(-2147204326, state + " is not a valid state code on " + def.name + ".");
      }
      if (status == -1) {
         status = firstStatus(def, state);
      }
      Integer owner = def.attrs.get("statuscode").optionState.get(status);
      if (owner == null || owner != state) {
         throw new Fault(-2147204326, status + " is not a valid status code for state code " + def.name + "State." + state + ".");
      }
      rec.put("statecode", Val.of("optionset", String.valueOf(state)));
      rec.put("statuscode", Val.of("optionset", String.valueOf(status)));
   }

   /** Closes a record through its close activity (opportunityclose, incidentresolution, quoteclose). */
   synchronized void close(String activity, Map<String, Val> values, String target, int state, int status) {
      Val ref = values.get(target + "id");
      if (ref == null) {
         throw new Fault(-2147220989, "The " + activity + " must refer to the " + target + ".");
      }
      setState(target, ref.text, state, status);
      insert(activity, values);
   }

   synchronized void assign(String entity, String id, String assigneeType, String assigneeId) {
      EntityDef def = entityDef(entity);
      Map<String, Val> rec = record(def.name, id);
      if (!def.attrs.containsKey("ownerid")) {
         throw new Fault(-2147220989, "The entity " + def.name + " is not user or team owned.");
      }
      record(assigneeType, assigneeId);
      rec.put("ownerid", Val.ref(assigneeType.toLowerCase(), normId(assigneeId)));
   }

   synchronized void addListMember(String listId, String entityId) {
      Map<String, Val> list = record("list", listId);
      String memberType = "account";
      Val from = list.get("createdfromcode");
      if (from != null) {
         memberType = from.text.equals("2") ? "contact" : from.text.equals("4") ? "lead" : "account";
      }
      record(memberType, entityId);
      if (member("listmember", "listid", listId, entityId) == null) {
         insert("listmember", attrs("listid", Val.ref("list", listId), "entityid", Val.ref(memberType, entityId)));
      }
   }

   /** Adds an item (a list, product or sales literature) to a campaign; returns the campaign item's id. */
   synchronized String addCampaignItem(String campaignId, String entityId, String entityName) {
      record("campaign", campaignId);
      String found = member("campaignitem", "campaignid", campaignId, entityId);
      return found != null ? found : insert("campaignitem", attrs("campaignid", Val.ref("campaign", campaignId), "entityid", Val.of("guid", normId(entityId)), "entitytype", Val.of("string", entityName.toLowerCase())));
   }

   /** The id of the record of a link entity (listmember, campaignitem) joining the owner to the entity, or null. */
   private String member(String link, String ownerAttr, String ownerId, String entityId) {
      for (Map.Entry<String, Map<String, Val>> en : store.get(link).entrySet()) {
         Map<String, Val> m = en.getValue();
         if (m.get(ownerAttr).text.equals(normId(ownerId)) && m.get("entityid").text.equals(normId(entityId))) {
            return en.getKey();
         }
      }
      return null;
   }

   /** Removes the record of a link entity (listmember from a list, campaignitem from a campaign). */
   synchronized void removeMember(String link, String ownerEntity, String ownerId, String entityId) {
      record(ownerEntity, ownerId);
      String found = member(link, ownerEntity + "id", ownerId, entityId);
      if (found == null) {
         throw new Fault(-2147220969, link + " With " + ownerEntity + " Id = " + ownerId + " and Entity Id = " + entityId + " Does Not Exist");
      }
      store.get(link).remove(found);
   }

   synchronized void associate(String relationship, String entity, String id, List<Val> related, boolean add) {
      record(entity, id);
      for (Val r : related) {
         record(r.entity, r.text);
         // The relationship name is never checked against any definition, so any name is accepted
         // and stored. The real service rejects a relationship it does not know.
         String key = relationship.toLowerCase() + "|" + normId(id) + "|" + normId(r.text);
         if (add) {
            associations.add(key);
         }
         else if (!associations.remove(key)) {
            throw new Fault(-2147220969, "The association " + relationship + " between " + id + " and " + r.text + " Does Not Exist");
         }
      }
   }

   // ---------------------------------------------------------------- queries

   /** A query on one entity: columns, filter, orders, links, paging and aggregates. */
   static class Query
   {
      String entity;
      List<String> columns;
      Filter filter = new Filter(true);
      final List<String[]> orders = new ArrayList<String[]>();
      final List<Link> links = new ArrayList<Link>();
      final List<String[]> aggregates = new ArrayList<String[]>();
      int count = -1;
      int page = 1;
      String cookie = "";
      int top = -1;
      boolean distinct;
   }

   static class Link
   {
      String name;
      String from;
      String to;
      String alias;
      boolean outer;
      List<String> columns = new ArrayList<String>();
      Filter filter = new Filter(true);
   }

   static class Filter
   {
      final boolean and;
      final List<String[]> conditions = new ArrayList<String[]>();
      final List<List<String>> values = new ArrayList<List<String>>();
      final List<Filter> filters = new ArrayList<Filter>();

      Filter(boolean and) {
         this.and = and;
      }
   }

   static class Result
   {
      final List<Map<String, Val>> rows = new ArrayList<Map<String, Val>>();
      boolean more;
      int total;
   }

   private static int compare(Val v, String value) {
      if (v.kind.equals("int") || v.kind.equals("money") || v.kind.equals("decimal") || v.kind.equals("optionset") || v.kind.equals("double") || v.kind.equals("long")) {
         return new BigDecimal(v.text.trim()).compareTo(new BigDecimal(value.trim()));
      }
      if (v.kind.equals("datetime")) {
         return instant(v.text).compareTo(instant(value));
      }
      if (v.kind.equals("ref") || v.kind.equals("guid")) {
         return v.text.compareTo(normId(value));
      }
      if (v.kind.equals("boolean")) {
         return Boolean.valueOf(v.text.equals("1") || v.text.equalsIgnoreCase("true")).compareTo(value.equals("1") || value.equalsIgnoreCase("true"));
      }
      return v.text.compareToIgnoreCase(value);
   }

   static Instant instant(String text) {
      String t = text.trim();
      try {
         return OffsetDateTime.parse(t).toInstant();
      }
      catch (Exception e) {
         if (t.length() == 10) {
            t += "T00:00:00";
         }
         return java.time.LocalDateTime.parse(t.replace(' ', 'T')).toInstant(ZoneOffset.UTC);
      }
   }

   private static boolean like(String text, String pattern) {
      StringBuilder regex = new StringBuilder();
      for (char c : pattern.toLowerCase().toCharArray()) {
         regex.append(c == '%' ? ".*" : c == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
      }
      return text.toLowerCase().matches(regex.toString());
   }

   private boolean test(EntityDef def, Map<String, Val> rec, String attr, String op, List<String> values) {
      attrDef(def, attr);
      Val v = rec.get(attr.toLowerCase());
      String o = op.toLowerCase().replace("-", "");
      if (o.equals("null")) {
         return v == null;
      }
      if (o.equals("notnull")) {
         return v != null;
      }
      if (v == null) {
         return o.equals("ne") || o.equals("notequal") || o.equals("notin") || o.equals("notlike");
      }
      String first = values.isEmpty() ? "" : values.get(0);
      switch (o) {
         case "eq": case "equal": return compare(v, first) == 0;
         case "ne": case "notequal": case "neq": return compare(v, first) != 0;
         case "gt": case "greaterthan": return compare(v, first) > 0;
         case "ge": case "greaterequal": return compare(v, first) >= 0;
         case "lt": case "lessthan": return compare(v, first) < 0;
         case "le": case "lessequal": return compare(v, first) <= 0;
         case "like": return like(v.text, first);
         case "notlike": return !like(v.text, first);
         case "beginswith": return v.text.toLowerCase().startsWith(first.toLowerCase());
         case "endswith": return v.text.toLowerCase().endsWith(first.toLowerCase());
         case "in": case "notin":
            boolean in = false;
            for (String s : values) {
               in |= compare(v, s) == 0;
            }
            return o.equals("in") == in;
         case "between": return compare(v, values.get(0)) >= 0 && compare(v, values.get(1)) <= 0;
         default: throw new Fault(-2147220989, "The condition operator " + op + " is not valid.");
      }
   }

   private boolean matches(EntityDef def, Map<String, Val> rec, Filter f) {
      if (f.conditions.isEmpty() && f.filters.isEmpty()) {
         return true;
      }
      boolean result = f.and;
      for (int i = 0; i < f.conditions.size(); i++) {
         boolean r = test(def, rec, f.conditions.get(i)[0], f.conditions.get(i)[1], f.values.get(i));
         result = f.and ? result && r : result || r;
      }
      for (Filter sub : f.filters) {
         boolean r = matches(def, rec, sub);
         result = f.and ? result && r : result || r;
      }
      return result;
   }

   synchronized Result run(Query q) {
      final EntityDef def = entityDef(q.entity);
      if (q.columns != null) {
         for (String c : q.columns) {
            attrDef(def, c);
         }
      }
      List<Map<String, Val>> rows = new ArrayList<Map<String, Val>>();
      for (Map<String, Val> rec : store.get(def.name).values()) {
         if (!matches(def, rec, q.filter)) {
            continue;
         }
         List<Map<String, Val>> joined = new ArrayList<Map<String, Val>>();
         joined.add(project(rec, q.columns));
         for (Link link : q.links) {
            EntityDef ldef = entityDef(link.name);
            List<Map<String, Val>> next = new ArrayList<Map<String, Val>>();
            for (Map<String, Val> row : joined) {
               Val key = rec.get(link.to.toLowerCase());
               boolean any = false;
               for (Map<String, Val> other : store.get(ldef.name).values()) {
                  Val fk = other.get(link.from.toLowerCase());
                  if (key != null && fk != null && key.text.equals(fk.text) && matches(ldef, other, link.filter)) {
                     Map<String, Val> r = new LinkedHashMap<String, Val>(row);
                     for (String c : link.columns.isEmpty() ? new ArrayList<String>(other.keySet()) : link.columns) {
                        Val lv = other.get(c.toLowerCase());
                        if (lv != null) {
                           r.put((link.alias == null ? link.name : link.alias) + "." + c, lv);
                        }
                     }
                     next.add(r);
                     any = true;
                  }
               }
               if (!any && link.outer) {
                  next.add(row);
               }
            }
            joined = next;
         }
         rows.addAll(joined);
      }
      for (int i = q.orders.size() - 1; i >= 0; i--) {
         final String attr = q.orders.get(i)[0].toLowerCase();
         final boolean desc = q.orders.get(i)[1].equals("desc");
         attrDef(def, attr);
         Collections.sort(rows, new Comparator<Map<String, Val>>() {
            public int compare(Map<String, Val> a, Map<String, Val> b) {
               Val va = value(a, attr);
               Val vb = value(b, attr);
               int c = va == null ? (vb == null ? 0 : -1) : vb == null ? 1 : CrmOrganizationServer.compare(va, vb.text);
               return desc ? -c : c;
            }
         });
      }
      if (!q.aggregates.isEmpty()) {
         rows = aggregate(rows, q.aggregates);
      }
      if (q.distinct) {
         List<Map<String, Val>> unique = new ArrayList<Map<String, Val>>();
         Set<String> seen = new HashSet<String>();
         for (Map<String, Val> r : rows) {
            StringBuilder key = new StringBuilder();
            for (Map.Entry<String, Val> en : r.entrySet()) {
               if (!en.getKey().equals(def.primaryId)) {
                  key.append(en.getKey()).append('=').append(en.getValue() == null ? "" : en.getValue().text).append('|');
               }
            }
            if (seen.add(key.toString())) {
               unique.add(r);
            }
         }
         rows = unique;
      }
      if (q.top >= 0 && rows.size() > q.top) {
         rows = rows.subList(0, q.top);
      }
      Result result = new Result();
      result.total = rows.size();
      int count = q.count > 0 ? q.count : 5000;
      int from = Math.max(0, (q.page - 1) * count);
      // the page after the paging cookie's continues after the record the cookie names
      if (q.cookie != null && !q.cookie.isEmpty()) {
         Element c = parseText(q.cookie).getDocumentElement();
         Element id = child(c, def.primaryId);
         if (id != null && String.valueOf(q.page - 1).equals(c.getAttribute("page"))) {
            String last = id.getAttribute("last").replace("{", "").replace("}", "");
            for (int i = 0; i < rows.size(); i++) {
               Val v = rows.get(i).containsKey(def.primaryId) ? rows.get(i).get(def.primaryId) : rows.get(i).get("#" + def.primaryId);
               if (v != null && v.text.equalsIgnoreCase(last)) {
                  from = i + 1;
               }
            }
         }
      }
      for (int i = from; i < rows.size() && i < from + count; i++) {
         result.rows.add(rows.get(i));
      }
      result.more = rows.size() > from + count;
      return result;
   }

   private Map<String, Val> project(Map<String, Val> rec, List<String> columns) {
      Map<String, Val> out = new LinkedHashMap<String, Val>();
      for (Map.Entry<String, Val> en : rec.entrySet()) {
         if (columns == null || columns.contains(en.getKey()) || en.getValue().kind.equals("guid") && out.isEmpty()) {
            out.put(en.getKey(), en.getValue());
         }
      }
      // keep every stored value for filters on joins; hidden ones are dropped when written
      for (Map.Entry<String, Val> en : rec.entrySet()) {
         if (!out.containsKey(en.getKey())) {
            out.put("#" + en.getKey(), en.getValue());
         }
      }
      return out;
   }

   /** Aggregates: {alias, function, attribute} with function groupby, count, countcolumn, sum, avg, min or max. */
   private static List<Map<String, Val>> aggregate(List<Map<String, Val>> rows, List<String[]> aggregates) {
      Map<String, List<Map<String, Val>>> groups = new LinkedHashMap<String, List<Map<String, Val>>>();
      for (Map<String, Val> r : rows) {
         StringBuilder key = new StringBuilder();
         for (String[] a : aggregates) {
            if (a[1].equals("groupby")) {
               Val v = value(r, a[2]);
               key.append(v == null ? "" : v.text).append('|');
            }
         }
         List<Map<String, Val>> g = groups.get(key.toString());
         if (g == null) {
            g = new ArrayList<Map<String, Val>>();
            groups.put(key.toString(), g);
         }
         g.add(r);
      }
      if (groups.isEmpty()) {
         groups.put("", new ArrayList<Map<String, Val>>());
      }
      List<Map<String, Val>> out = new ArrayList<Map<String, Val>>();
      for (List<Map<String, Val>> g : groups.values()) {
         Map<String, Val> row = new LinkedHashMap<String, Val>();
         for (String[] a : aggregates) {
            String fn = a[1];
            if (fn.equals("groupby")) {
               row.put(a[0], g.isEmpty() ? null : value(g.get(0), a[2]));
               continue;
            }
            if (fn.equals("count")) {
               row.put(a[0], Val.of("int", String.valueOf(g.size())));
               continue;
            }
            BigDecimal sum = BigDecimal.ZERO;
            Val best = null;
            int n = 0;
            for (Map<String, Val> r : g) {
               Val v = value(r, a[2]);
               if (v == null) {
                  continue;
               }
               n++;
               if (fn.equals("sum") || fn.equals("avg")) {
                  sum = sum.add(new BigDecimal(v.text.trim()));
               }
               if (fn.equals("min") && (best == null || compare(v, best.text) < 0) || fn.equals("max") && (best == null || compare(v, best.text) > 0)) {
                  best = v;
               }
            }
            if (fn.equals("countcolumn")) {
               row.put(a[0], Val.of("int", String.valueOf(n)));
            }
            else if (fn.equals("sum")) {
               row.put(a[0], Val.of("decimal", sum.toPlainString()));
            }
            else if (fn.equals("avg")) {
               row.put(a[0], n == 0 ? null : Val.of("decimal", sum.divide(BigDecimal.valueOf(n), 10, java.math.RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()));
            }
            else if (fn.equals("min") || fn.equals("max")) {
               row.put(a[0], best);
            }
            else {
               throw new Fault(-2147220989, "The aggregate " + fn + " is not valid.");
            }
         }
         out.add(row);
      }
      return out;
   }

   private static Val value(Map<String, Val> r, String attr) {
      Val v = r.get(attr.toLowerCase());
      return v != null ? v : r.get("#" + attr.toLowerCase());
   }

   // ---------------------------------------------------------------- HTTP

   public int start(int port) throws java.io.IOException {
      server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
      server.createContext("/", this::handle);
      server.start();
      return server.getAddress().getPort();
   }

   public void stop() {
      if (server != null) {
         server.stop(0);
      }
   }

   public static void main(String[] args) throws Exception {
      int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("crm.stub.port", 8085);
      CrmOrganizationServer s = new CrmOrganizationServer(System.getProperty("crm.stub.organization", "testorg"));
      System.out.println("CRM stand-in listening on http://127.0.0.1:" + s.start(port) + "/");
   }

   void handle(HttpExchange ex) throws java.io.IOException {
      String path = ex.getRequestURI().getPath().toLowerCase();
      byte[] in = ex.getRequestBody().readAllBytes();
      if (ex.getRequestMethod().equals("GET")) {
         // A GET to an .asmx path, even with ?WSDL, gets an empty 200 reply. The real 4.0 services
         // publish their WSDL there.
         respond(ex, 200, "text/xml; charset=utf-8", path.endsWith(".svc") ? wsdl(ex) : "");
         return;
      }
      Object[] answer = answer(path, in, String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).startsWith("text/xml"));
      if (answer == null) {
         respond(ex, 404, "text/plain", "No service at " + path);
         return;
      }
      boolean soap11 = (Boolean) answer[1];
      String envelope = "<s:Envelope xmlns:s=\"" + (soap11 ? S11 : S12) + "\"><s:Body>" + answer[2] + "</s:Body></s:Envelope>";
      respond(ex, (Integer) answer[0], (soap11 ? "text/xml" : "application/soap+xml") + "; charset=utf-8", envelope);
   }

   /** The reply to a posted envelope: HTTP status, whether SOAP 1.1, the body's content; null when no service is at the path. */
   Object[] answer(String path, byte[] in, boolean soap11) {
      String reply;
      int status = 200;
      try {
         Document doc = parse(in);
         Element env = doc.getDocumentElement();
         soap11 = S11.equals(env.getNamespaceURI());
         for (Node n = env.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.TEXT_NODE && !n.getTextContent().trim().isEmpty()) {
               throw new Fault(-2147220989, "The SOAP envelope holds text outside its header and body: " + n.getTextContent().trim());
            }
         }
         callerId(child(env, "Header"));
         // the 2011 services refuse a security header holding stray text; the 4.0 services a token for another organisation
         Element security = child(child(env, "Header"), "Security");
         for (Node n = security == null ? null : security.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (path.endsWith(".svc") && n.getNodeType() == Node.TEXT_NODE && !n.getTextContent().trim().isEmpty()) {
               throw new Fault(-2147220989, "An error occurred when verifying security for the message.");
            }
         }
         // Apart from the stray-text check above, the token in the security header is never
         // validated. For the 4.0 services only the organisation name of the authentication token
         // is compared, never its ticket. The real services reject a missing, expired or unsigned
         // token.
         String tokenOrganization = text(child(child(child(env, "Header"), "CrmAuthenticationToken"), "OrganizationName"));
         if ((path.endsWith("/crmservice.asmx") || path.endsWith("/metadataservice.asmx")) && !organizationName.equalsIgnoreCase(String.valueOf(tokenOrganization))) {
            throw new Fault(-2147220970, "Invalid organization name: " + tokenOrganization);
         }
         Element body = child(env, "Body");
         Element op = body == null ? null : firstChild(body);
         if (op == null) {
            throw new Fault(-2147220989, "The request has no body.");
         }
         if (path.endsWith("/xrmservices/2011/organization.svc")) {
            reply = organization2011(op);
         }
         else if (path.endsWith("/xrmservices/2011/discovery.svc")) {
            reply = discovery2011(op);
         }
         else if (path.endsWith("/crmservice.asmx")) {
            reply = crmService40(op);
         }
         else if (path.endsWith("/metadataservice.asmx")) {
            reply = metadata40(op);
         }
         else if (path.endsWith("/crmdiscoveryservice.asmx")) {
            reply = discovery40(op);
         }
         else if (path.endsWith(".srf") || path.contains("/adfs/") || path.contains("/sts")) {
            reply = token(env);
         }
         else {
            return null;
         }
      }
      catch (Fault f) {
         status = 500;
         reply = fault(f, soap11);
      }
      catch (Exception e) {
         status = 500;
         reply = fault(new Fault(-2147220970, String.valueOf(e.getMessage())), soap11);
      }
      return new Object[] { status, soap11, reply };
   }

   /** A caller id in the header must name an existing user (an empty id means the caller itself). */
   private void callerId(Element header) {
      // The caller id is only checked to name an existing user and changes nothing after that. New
      // records still default to the administrator owner, and WhoAmI still names that user. The
      // real service acts as the impersonated caller.
      for (Element h : children(header, null)) {
         Element caller = local(h).equals("CallerId") ? h : child(h, "CallerId");
         String id = text(caller);
         if (id != null && !id.isEmpty() && !normId(id).equals(EMPTY_ID)) {
            record("systemuser", id);
         }
      }
   }

   static void respond(HttpExchange ex, int status, String type, String text) throws java.io.IOException {
      respond(ex, status, type, text.getBytes(StandardCharsets.UTF_8));
   }

   static void respond(HttpExchange ex, int status, String type, byte[] out) throws java.io.IOException {
      ex.getResponseHeaders().set("Content-Type", type);
      ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
      if (out.length > 0) {
         OutputStream os = ex.getResponseBody();
         os.write(out);
         os.close();
      }
      ex.close();
   }

   private String wsdl(HttpExchange ex) {
      // The reply holds only an import and, for wsdl0, a policy pointing at this server's
      // token-service mex address. The real organisation service returns its full WSDL with types,
      // messages and bindings, so a client that builds proxies from metadata finds none here.
      String base = "http://127.0.0.1:" + server.getAddress().getPort();
      if (ex.getRequestURI().getQuery() != null && ex.getRequestURI().getQuery().contains("wsdl0")) {
         return "<wsdl:definitions xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:wsp=\"http://schemas.xmlsoap.org/ws/2004/09/policy\" xmlns:sp=\"http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702\" xmlns:wsx=\"http://schemas.xmlsoap.org/ws/2004/09/mex\" xmlns:wsa10=\"http://www.w3.org/2005/08/addressing\">"
            + "<wsp:Policy><wsp:ExactlyOne><wsp:All><sp:EndorsingSupportingTokens><wsp:Policy><sp:IssuedToken><sp:Issuer><wsa10:Metadata><wsx:Metadata><wsx:MetadataSection><wsx:MetadataReference><wsa10:Address>"
            + base + "/adfs/services/trust/mex</wsa10:Address></wsx:MetadataReference></wsx:MetadataSection></wsx:Metadata></wsa10:Metadata></sp:Issuer></sp:IssuedToken></wsp:Policy></sp:EndorsingSupportingTokens></wsp:All></wsp:ExactlyOne></wsp:Policy></wsdl:definitions>";
      }
      return "<wsdl:definitions xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\"><wsdl:import namespace=\"" + CONTRACTS + "/Services\" location=\"" + base + ex.getRequestURI().getPath() + "?wsdl=wsdl0\"/></wsdl:definitions>";
   }

   private static Document parse(byte[] in) throws Exception {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setNamespaceAware(true);
      f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      return f.newDocumentBuilder().parse(new ByteArrayInputStream(in));
   }

   static Document parseText(String text) {
      try {
         return parse(text.getBytes(StandardCharsets.UTF_8));
      }
      catch (Exception e) {
         throw new Fault(-2147220989, "The XML is not valid: " + e.getMessage());
      }
   }

   static String local(Node n) {
      return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
   }

   static Element firstChild(Element e) {
      for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
         if (n instanceof Element) {
            return (Element) n;
         }
      }
      return null;
   }

   static List<Element> children(Element e, String name) {
      List<Element> out = new ArrayList<Element>();
      if (e == null) {
         return out;
      }
      for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
         if (n instanceof Element && (name == null || local(n).equalsIgnoreCase(name))) {
            out.add((Element) n);
         }
      }
      return out;
   }

   static Element child(Element e, String name) {
      List<Element> list = children(e, name);
      return list.isEmpty() ? null : list.get(0);
   }

   static String text(Element e) {
      return e == null ? null : e.getTextContent().trim();
   }

   static boolean nil(Element e) {
      return "true".equals(e.getAttributeNS(XSI, "nil")) || "true".equals(e.getAttribute("nil"));
   }

   static String xsiType(Element e) {
      String t = e.getAttributeNS(XSI, "type");
      return t.substring(t.indexOf(':') + 1);
   }

   static String esc(String s) {
      return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
   }

   private static String fault(Fault f, boolean soap11) {
      if (soap11) {
         return "<s:Fault><faultcode>s:Client</faultcode><faultstring>" + esc(f.getMessage()) + "</faultstring><detail><error><code>0x" + Integer.toHexString(f.code) + "</code><description>" + esc(f.getMessage()) + "</description></error></detail></s:Fault>";
      }
      return "<s:Fault><s:Code><s:Value>s:Sender</s:Value></s:Code><s:Reason><s:Text xml:lang=\"en-US\">" + esc(f.getMessage()) + "</s:Text></s:Reason>"
         + "<s:Detail><OrganizationServiceFault xmlns=\"" + CONTRACTS + "\"><ErrorCode>" + f.code + "</ErrorCode><Message>" + esc(f.getMessage()) + "</Message></OrganizationServiceFault></s:Detail></s:Fault>";
   }

   // ---------------------------------------------------------------- 2011 organisation service

   /** Reads a 2011 attribute value element (c:value with its i:type). */
   Val value2011(Element v) {
      if (v == null || nil(v)) {
         return null;
      }
      String type = xsiType(v).toLowerCase();
      switch (type) {
         case "money": case "optionsetvalue":
            return Val.of(type.equals("money") ? "money" : "optionset", text(child(v, "Value")));
         case "entityreference":
            return Val.ref(text(child(v, "LogicalName")), text(child(v, "Id")));
         case "entitycollection":
            List<Val> parties = new ArrayList<Val>();
            for (Element ent : children(child(v, "Entities"), "Entity")) {
               for (Element kv : children(child(ent, "Attributes"), null)) {
                  Val p = value2011(child(kv, "value"));
                  if (p != null && p.kind.equals("ref")) {
                     parties.add(p);
                  }
               }
            }
            return new Val("partylist", "", null, parties);
         case "datetime":
            return Val.of("datetime", text(v));
         case "int": case "long": case "decimal": case "double": case "boolean": case "guid": case "string":
            return Val.of(type.equals("long") ? "int" : type, text(v));
         default:
            throw new Fault(-2147220989, "The value type " + type + " is not supported.");
      }
   }

   Map<String, Val> attributes2011(Element attributes) {
      Map<String, Val> out = new LinkedHashMap<String, Val>();
      for (Element kv : children(attributes, null)) {
         out.put(text(child(kv, "key")), value2011(child(kv, "value")));
      }
      return out;
   }

   Map<String, Element> parameters(Element request) {
      Map<String, Element> out = new LinkedHashMap<String, Element>();
      for (Element kv : children(child(request, "Parameters"), null)) {
         out.put(text(child(kv, "key")).toLowerCase(), child(kv, "value"));
      }
      return out;
   }

   private String organization2011(Element op) {
      String name = local(op);
      switch (name) {
         case "Create": {
            Element entity = child(op, "entity");
            String id = insert(text(child(entity, "LogicalName")), attributes2011(child(entity, "Attributes")), text(child(entity, "Id")));
            return "<CreateResponse xmlns=\"" + SERVICES + "\"><CreateResult>" + id + "</CreateResult></CreateResponse>";
         }
         case "Update": {
            Element entity = child(op, "entity");
            update(text(child(entity, "LogicalName")), text(child(entity, "Id")), attributes2011(child(entity, "Attributes")));
            return "<UpdateResponse xmlns=\"" + SERVICES + "\"/>";
         }
         case "Delete":
            delete(text(child(op, "entityName")), text(child(op, "id")));
            return "<DeleteResponse xmlns=\"" + SERVICES + "\"/>";
         case "Retrieve": {
            EntityDef def = entityDef(text(child(op, "entityName")));
            // Unlike RetrieveMultiple, which goes through run, the column set here is not checked
            // against the schema. An unknown column is simply left out of the reply, where the
            // real service returns a fault.
            Map<String, Val> rec = record(def.name, text(child(op, "id")));
            return "<RetrieveResponse xmlns=\"" + SERVICES + "\"><RetrieveResult xmlns:a=\"" + CONTRACTS + "\" xmlns:i=\"" + XSI + "\">"
               + entityBody2011(def, project(rec, columnSet2011(child(op, "columnSet")))) + "</RetrieveResult></RetrieveResponse>";
         }
         case "RetrieveMultiple":
            return "<RetrieveMultipleResponse xmlns=\"" + SERVICES + "\"><RetrieveMultipleResult xmlns:a=\"" + CONTRACTS + "\" xmlns:i=\"" + XSI + "\">"
               + retrieveMultiple2011(child(op, "query")) + "</RetrieveMultipleResult></RetrieveMultipleResponse>";
         case "Execute": {
            Element request = child(op, "request");
            String requestName = text(child(request, "RequestName"));
            return "<ExecuteResponse xmlns=\"" + SERVICES + "\"><ExecuteResult i:type=\"a:" + requestName + "Response\" xmlns:a=\"" + CONTRACTS + "\" xmlns:i=\"" + XSI + "\">"
               + "<a:ResponseName>" + requestName + "</a:ResponseName><a:Results xmlns:b=\"" + GENERIC + "\">" + execute2011(requestName, parameters(request)) + "</a:Results></ExecuteResult></ExecuteResponse>";
         }
         default:
            throw new Fault(-2147220989, "The operation " + name + " is not supported.");
      }
   }

   private static List<String> columnSet2011(Element columnSet) {
      if (columnSet == null || "true".equalsIgnoreCase(text(child(columnSet, "AllColumns")))) {
         return null;
      }
      List<String> cols = new ArrayList<String>();
      for (Element s : children(child(columnSet, "Columns"), null)) {
         cols.add(text(s).toLowerCase());
      }
      return cols;
   }

   private String retrieveMultiple2011(Element query) {
      String type = xsiType(query);
      Query q;
      if (type.equals("FetchExpression")) {
         q = fetch(text(child(query, "Query")));
      }
      else if (type.equals("QueryExpression")) {
         q = queryExpression(query, columnSet2011(child(query, "ColumnSet")));
         String topCount = text(child(query, "TopCount"));
         if (topCount != null && !topCount.isEmpty()) {
            q.top = Integer.parseInt(topCount);
         }
         q.distinct = "true".equalsIgnoreCase(text(child(query, "Distinct")));
      }
      else {
         throw new Fault(-2147220989, "The query type " + type + " is not supported.");
      }
      EntityDef def = entityDef(q.entity);
      Result r = run(q);
      StringBuilder sb = new StringBuilder("<a:Entities>");
      for (Map<String, Val> row : r.rows) {
         sb.append("<a:Entity>").append(entityBody2011(def, row)).append("</a:Entity>");
      }
      sb.append("</a:Entities><a:EntityName>").append(def.name).append("</a:EntityName><a:MinActiveRowVersion>-1</a:MinActiveRowVersion>");
      sb.append("<a:MoreRecords>").append(r.more).append("</a:MoreRecords>");
      sb.append("<a:PagingCookie>").append(esc(cookie(def, r, q.page))).append("</a:PagingCookie>");
      // The count is always sent: it is the number of matching rows after top and distinct,
      // whether or not the query asked for it. The limit flag is always false. The real service
      // sends -1 unless the PageInfo asks for a total record count.
      sb.append("<a:TotalRecordCount>").append(r.total).append("</a:TotalRecordCount><a:TotalRecordCountLimitExceeded>false</a:TotalRecordCountLimitExceeded>");
      return sb.toString();
   }

   /** A QueryExpression's entity, criteria, orders and paging (both endpoints write them alike), with its columns. */
   private Query queryExpression(Element query, List<String> columns) {
      Query q = new Query();
      q.entity = text(child(query, "EntityName"));
      q.columns = columns;
      Element criteria = child(query, "Criteria");
      if (criteria != null) {
         q.filter = filter2011(criteria);
      }
      for (Element o : children(child(query, "Orders"), null)) {
         q.orders.add(new String[] { text(child(o, "AttributeName")), "Descending".equalsIgnoreCase(text(child(o, "OrderType"))) ? "desc" : "asc" });
      }
      Element pageInfo = child(query, "PageInfo");
      if (pageInfo != null) {
         q.count = Integer.parseInt(text(child(pageInfo, "Count")));
         q.page = Math.max(1, Integer.parseInt(text(child(pageInfo, "PageNumber"))));
         q.cookie = text(child(pageInfo, "PagingCookie"));
      }
      return q;
   }

   private static String cookie(EntityDef def, Result r, int page) {
      if (r.rows.isEmpty()) {
         return "";
      }
      Val first = r.rows.get(0).get(def.primaryId);
      Val last = r.rows.get(r.rows.size() - 1).get(def.primaryId);
      return "<cookie page=\"" + page + "\"><" + def.primaryId + " last=\"{" + (last == null ? "" : last.text.toUpperCase()) + "}\" first=\"{" + (first == null ? "" : first.text.toUpperCase()) + "}\" /></cookie>";
   }

   private static final Map<String, String> OPERATORS_2011 = new LinkedHashMap<String, String>();

   static {
      String[] pairs = { "Equal", "eq", "NotEqual", "ne", "GreaterThan", "gt", "GreaterEqual", "ge", "LessThan", "lt", "LessEqual", "le", "Like", "like", "NotLike", "notlike", "In", "in", "NotIn", "notin", "Null", "null", "NotNull", "notnull", "BeginsWith", "beginswith", "EndsWith", "endswith", "Between", "between" };
      for (int i = 0; i < pairs.length; i += 2) {
         OPERATORS_2011.put(pairs[i].toLowerCase(), pairs[i + 1]);
      }
   }

   private Filter filter2011(Element e) {
      Filter f = new Filter(!"Or".equalsIgnoreCase(text(child(e, "FilterOperator"))));
      for (Element c : children(child(e, "Conditions"), null)) {
         String op = OPERATORS_2011.get(text(child(c, "Operator")).toLowerCase());
         if (op == null) {
            throw new Fault(-2147220989, "The condition operator " + text(child(c, "Operator")) + " is not valid.");
         }
         f.conditions.add(new String[] { text(child(c, "AttributeName")), op });
         List<String> values = new ArrayList<String>();
         for (Element v : children(child(c, "Values"), null)) {
            values.add(text(v));
         }
         f.values.add(values);
      }
      for (Element sub : children(child(e, "Filters"), null)) {
         f.filters.add(filter2011(sub));
      }
      return f;
   }

   private String value2011Xml(Val v) {
      switch (v.kind) {
         case "money":
            return "<b:value i:type=\"a:Money\"><a:Value>" + v.text + "</a:Value></b:value>";
         case "optionset":
            return "<b:value i:type=\"a:OptionSetValue\"><a:Value>" + v.text + "</a:Value></b:value>";
         case "ref":
            return "<b:value i:type=\"a:EntityReference\"><a:Id>" + v.text + "</a:Id><a:LogicalName>" + v.entity + "</a:LogicalName><a:Name>" + esc(primaryName(v)) + "</a:Name></b:value>";
         case "guid":
            return "<b:value i:type=\"c:guid\" xmlns:c=\"" + SERIAL + "\">" + v.text + "</b:value>";
         case "datetime":
            return "<b:value i:type=\"c:dateTime\" xmlns:c=\"" + XSD + "\">" + instant(v.text) + "</b:value>";
         case "partylist":
            StringBuilder sb = new StringBuilder("<b:value i:type=\"a:EntityCollection\"><a:Entities>");
            for (Val p : v.parties) {
               sb.append("<a:Entity><a:Attributes><a:KeyValuePairOfstringanyType><b:key>partyid</b:key>").append(value2011Xml(p)).append("</a:KeyValuePairOfstringanyType></a:Attributes><a:LogicalName>activityparty</a:LogicalName></a:Entity>");
            }
            return sb.append("</a:Entities><a:EntityName>activityparty</a:EntityName></b:value>").toString();
         default:
            return "<b:value i:type=\"c:" + v.kind + "\" xmlns:c=\"" + XSD + "\">" + esc(v.text) + "</b:value>";
      }
   }

   private String primaryName(Val ref) {
      EntityDef def = schema.get(ref.entity);
      Map<String, Val> rec = def == null ? null : store.get(def.name).get(ref.text);
      Val name = rec == null || def.primaryName.isEmpty() ? null : rec.get(def.primaryName);
      return name == null ? "" : name.text;
   }

   private String formatted(EntityDef def, String attr, Val v) {
      AttrDef a = def.attrs.get(attr);
      if (v.kind.equals("optionset") && a != null) {
         String label = a.options.get(Integer.valueOf(v.text));
         return label == null ? v.text : label;
      }
      if (v.kind.equals("ref")) {
         return primaryName(v);
      }
      return null;
   }

   private String entityBody2011(EntityDef def, Map<String, Val> row) {
      StringBuilder sb = new StringBuilder("<a:Attributes xmlns:b=\"" + GENERIC + "\">");
      StringBuilder fmt = new StringBuilder("<a:FormattedValues xmlns:b=\"" + GENERIC + "\">");
      for (Map.Entry<String, Val> en : row.entrySet()) {
         if (en.getKey().startsWith("#") || en.getValue() == null) {
            continue;
         }
         String key = en.getKey();
         Val v = en.getValue();
         int dot = key.indexOf('.');
         sb.append("<a:KeyValuePairOfstringanyType><b:key>").append(esc(key)).append("</b:key>");
         if (dot > 0) {
            sb.append("<b:value i:type=\"a:AliasedValue\"><a:AttributeLogicalName>").append(key.substring(dot + 1)).append("</a:AttributeLogicalName><a:EntityLogicalName>")
               .append(key.substring(0, dot)).append("</a:EntityLogicalName>").append(value2011Xml(v).replace("<b:value", "<a:Value").replace("</b:value>", "</a:Value>")).append("</b:value>");
         }
         else {
            sb.append(value2011Xml(v));
         }
         sb.append("</a:KeyValuePairOfstringanyType>");
         String f = formatted(def, key, v);
         if (f != null) {
            fmt.append("<a:KeyValuePairOfstringstring><b:key>").append(esc(key)).append("</b:key><b:value>").append(esc(f)).append("</b:value></a:KeyValuePairOfstringstring>");
         }
      }
      Val id = row.get(def.primaryId);
      if (id == null) {
         id = row.get("#" + def.primaryId);
      }
      return sb.append("</a:Attributes><a:EntityState i:nil=\"true\"/>").append(fmt).append("</a:FormattedValues><a:Id>").append(id == null ? EMPTY_ID : id.text)
         .append("</a:Id><a:LogicalName>").append(def.name).append("</a:LogicalName><a:RelatedEntities/>").toString();
   }

   private static String result(String key, String valueXml) {
      return "<a:KeyValuePairOfstringanyType><b:key>" + key + "</b:key>" + valueXml + "</a:KeyValuePairOfstringanyType>";
   }

   private String execute2011(String requestName, Map<String, Element> p) {
      switch (requestName) {
         case "Create": {
            Element target = p.get("target");
            String id = insert(text(child(target, "LogicalName")), attributes2011(child(target, "Attributes")), text(child(target, "Id")));
            return result("id", "<b:value i:type=\"c:guid\" xmlns:c=\"" + SERIAL + "\">" + id + "</b:value>");
         }
         case "Update": {
            Element target = p.get("target");
            update(text(child(target, "LogicalName")), text(child(target, "Id")), attributes2011(child(target, "Attributes")));
            return "";
         }
         case "Delete": {
            Element target = p.get("target");
            delete(text(child(target, "LogicalName")), text(child(target, "Id")));
            return "";
         }
         case "ExecuteMultiple":
            return executeMultiple(p);
         case "SetState": {
            Element moniker = p.get("entitymoniker");
            setState(text(child(moniker, "LogicalName")), text(child(moniker, "Id")), Integer.parseInt(text(child(p.get("state"), "Value"))), Integer.parseInt(text(child(p.get("status"), "Value"))));
            return "";
         }
         case "Assign": {
            Element target = p.get("target");
            Element assignee = p.get("assignee");
            assign(text(child(target, "LogicalName")), text(child(target, "Id")), text(child(assignee, "LogicalName")), text(child(assignee, "Id")));
            return "";
         }
         case "AddMemberList":
            addListMember(text(p.get("listid")), text(p.get("entityid")));
            return "";
         case "RemoveItemCampaign":
            removeMember("campaignitem", "campaign", text(p.get("campaignid")), text(p.get("entityid")));
            return "";
         case "AddItemCampaign":
            return result("CampaignItemId", "<b:value i:type=\"c:guid\" xmlns:c=\"" + SERIAL + "\">" + addCampaignItem(text(p.get("campaignid")), text(p.get("entityid")), text(p.get("entityname"))) + "</b:value>");
         case "RemoveMemberList":
            removeMember("listmember", "list", text(p.get("listid")), text(p.get("entityid")));
            return "";
         case "Associate": case "Disassociate": {
            Element target = p.get("target");
            List<Val> related = new ArrayList<Val>();
            for (Element ref : children(p.get("relatedentities"), null)) {
               related.add(Val.ref(text(child(ref, "LogicalName")), text(child(ref, "Id"))));
            }
            associate(text(child(p.get("relationship"), "SchemaName")), text(child(target, "LogicalName")), text(child(target, "Id")), related, requestName.equals("Associate"));
            return "";
         }
         case "WinOpportunity": case "LoseOpportunity":
            close("opportunityclose", attributes2011(child(p.get("opportunityclose"), "Attributes")), "opportunity", requestName.equals("WinOpportunity") ? 1 : 2, Integer.parseInt(text(child(p.get("status"), "Value"))));
            return "";
         case "CloseIncident":
            close("incidentresolution", attributes2011(child(p.get("incidentresolution"), "Attributes")), "incident", 1, Integer.parseInt(text(child(p.get("status"), "Value"))));
            return "";
         case "CloseQuote":
            close("quoteclose", attributes2011(child(p.get("quoteclose"), "Attributes")), "quote", 3, Integer.parseInt(text(child(p.get("status"), "Value"))));
            return "";
         case "ExecuteFetch":
            return result("FetchXmlResult", "<b:value i:type=\"c:string\" xmlns:c=\"" + XSD + "\">" + esc(fetchResult(text(p.get("fetchxml")))) + "</b:value>");
         case "RetrieveMultiple":
            return result("EntityCollection", "<b:value i:type=\"a:EntityCollection\">" + retrieveMultiple2011(p.get("query")) + "</b:value>");
         case "RetrieveAllEntities": {
            StringBuilder sb = new StringBuilder("<b:value i:type=\"c:ArrayOfEntityMetadata\" xmlns:c=\"http://schemas.microsoft.com/xrm/2011/Metadata\">");
            for (EntityDef def : schema.values()) {
               sb.append(entityMetadata2011(def, false));
            }
            return result("EntityMetadata", sb.append("</b:value>").toString());
         }
         case "RetrieveEntity": {
            EntityDef def = entityDef(text(p.get("logicalname")));
            return result("EntityMetadata", "<b:value i:type=\"c:EntityMetadata\" xmlns:c=\"http://schemas.microsoft.com/xrm/2011/Metadata\">" + entityMetadata2011(def, true).replaceFirst("^<c:EntityMetadata>", "").replaceFirst("</c:EntityMetadata>$", "") + "</b:value>");
         }
         case "WhoAmI":
            // Always the administrator user made in the constructor, whatever token or caller id
            // came with the request. The real service returns the calling user.
            return result("UserId", "<b:value i:type=\"c:guid\" xmlns:c=\"" + SERIAL + "\">" + userId + "</b:value>")
               + result("OrganizationId", "<b:value i:type=\"c:guid\" xmlns:c=\"" + SERIAL + "\">" + organizationId + "</b:value>");
         default:
            throw new Fault(-2147220989, "The request " + requestName + " is not supported.");
      }
   }

   private String executeMultiple(Map<String, Element> p) {
      StringBuilder items = new StringBuilder();
      boolean faulted = false;
      Element settings = p.get("settings");
      // Every request gets a response item, including those that succeed, and the ReturnResponses
      // setting is never read. When that setting is false, the real service leaves out the items
      // of successful requests.
      boolean continueOnError = settings != null && "true".equalsIgnoreCase(text(child(settings, "ContinueOnError")));
      int index = 0;
      for (Element request : children(p.get("requests"), null)) {
         String name = text(child(request, "RequestName"));
         items.append("<c:ExecuteMultipleResponseItem>");
         try {
            String results = execute2011(name, parameters(request));
            items.append("<c:Fault i:nil=\"true\"/><c:RequestIndex>").append(index).append("</c:RequestIndex><c:Response i:type=\"a:").append(name)
               .append("Response\"><a:ResponseName>").append(name).append("</a:ResponseName><a:Results>").append(results).append("</a:Results></c:Response>");
         }
         catch (Fault f) {
            faulted = true;
            items.append("<c:Fault><a:ErrorCode>").append(f.code).append("</a:ErrorCode><a:ErrorDetails/><a:Message>").append(esc(f.getMessage()))
               .append("</a:Message><a:Timestamp>").append(Instant.now()).append("</a:Timestamp><a:InnerFault i:nil=\"true\"/><a:TraceText i:nil=\"true\"/></c:Fault><c:RequestIndex>")
               .append(index).append("</c:RequestIndex><c:Response i:nil=\"true\"/>");
         }
         items.append("</c:ExecuteMultipleResponseItem>");
         index++;
         if (faulted && !continueOnError) {
            break;
         }
      }
      String c = " xmlns:c=\"http://schemas.microsoft.com/xrm/2012/Contracts\"";
      return result("IsFaulted", "<b:value i:type=\"d:boolean\" xmlns:d=\"" + XSD + "\">" + faulted + "</b:value>")
         + result("Responses", "<b:value i:type=\"c:ExecuteMultipleResponseItemCollection\"" + c + ">" + items + "</b:value>");
   }

   private static String label2011(String text) {
      return "<c:UserLocalizedLabel><a:Label>" + esc(text) + "</a:Label><a:LanguageCode>1033</a:LanguageCode></c:UserLocalizedLabel>";
   }

   private String entityMetadata2011(EntityDef def, boolean withAttributes) {
      StringBuilder sb = new StringBuilder("<c:EntityMetadata>");
      if (withAttributes) {
         sb.append("<c:Attributes>");
         for (AttrDef a : def.attrs.values()) {
            sb.append("<c:AttributeMetadata i:type=\"c:").append(a.type).append("AttributeMetadata\">");
            sb.append("<c:AttributeOf i:nil=\"true\"/><c:AttributeType>").append(a.type).append("</c:AttributeType>");
            // Description and display name both carry the attribute's logical name, where the real
            // metadata holds the attribute's own labels.
            sb.append("<c:Description>").append(label2011(a.name)).append("</c:Description><c:DisplayName>").append(label2011(a.name)).append("</c:DisplayName>");
            sb.append("<c:EntityLogicalName>").append(def.name).append("</c:EntityLogicalName>");
            boolean system = a.name.equals("createdon") || a.name.equals("modifiedon") || a.type.equals("Uniqueidentifier") && !a.name.equals(def.primaryId);
            sb.append("<c:IsValidForCreate>").append(!system && !a.type.equals("State")).append("</c:IsValidForCreate><c:IsValidForRead>true</c:IsValidForRead><c:IsValidForUpdate>")
               .append(!system && !a.type.equals("Uniqueidentifier") && !a.type.equals("State") && !a.type.equals("Status")).append("</c:IsValidForUpdate>");
            sb.append("<c:LogicalName>").append(a.name).append("</c:LogicalName><c:SchemaName>").append(a.name).append("</c:SchemaName>");
            if (a.type.equals("String") || a.type.equals("Memo")) {
               // Every string reports a length of 100 and every memo 2000, and neither limit is
               // enforced when values are stored. The real metadata gives each attribute its own
               // maximum length, and the real service rejects longer text.
               sb.append("<c:MaxLength>").append(a.type.equals("Memo") ? 2000 : 100).append("</c:MaxLength>");
            }
            if (a.type.equals("Money")) {
               sb.append("<c:MaxValue>1000000000000</c:MaxValue><c:MinValue>-1000000000000</c:MinValue><c:Precision>2</c:Precision><c:PrecisionSource>2</c:PrecisionSource>");
            }
            for (String t : a.targets) {
               sb.append("<c:Targets><d:string xmlns:d=\"http://schemas.microsoft.com/2003/10/Serialization/Arrays\">").append(t).append("</d:string></c:Targets>");
            }
            if (!a.options.isEmpty()) {
               sb.append("<c:OptionSet><c:Options>");
               for (Map.Entry<Integer, String> o : a.options.entrySet()) {
                  sb.append("<c:OptionMetadata><c:Label>").append(label2011(o.getValue())).append("</c:Label><c:Value>").append(o.getKey()).append("</c:Value>");
                  if (a.optionState.containsKey(o.getKey())) {
                     sb.append("<c:State>").append(a.optionState.get(o.getKey())).append("</c:State>");
                  }
                  sb.append("</c:OptionMetadata>");
               }
               sb.append("</c:Options></c:OptionSet>");
            }
            sb.append("</c:AttributeMetadata>");
         }
         sb.append("</c:Attributes>");
      }
      sb.append("<c:DisplayName>").append(label2011(def.name)).append("</c:DisplayName>");
      sb.append("<c:IsIntersect>").append(def.name.equals("listmember")).append("</c:IsIntersect>");
      sb.append("<c:LogicalName>").append(def.name).append("</c:LogicalName><c:ObjectTypeCode>").append(def.typeCode).append("</c:ObjectTypeCode>");
      sb.append("<c:PrimaryIdAttribute>").append(def.primaryId).append("</c:PrimaryIdAttribute><c:PrimaryNameAttribute>").append(def.primaryName).append("</c:PrimaryNameAttribute>");
      sb.append("<c:SchemaName>").append(def.name).append("</c:SchemaName>");
      return sb.append("</c:EntityMetadata>").toString();
   }

   private String discovery2011(Element op) {
      Element request = child(op, "request");
      String name = text(child(request, "RequestName"));
      if (name == null) {
         name = xsiType(request).replace("Request", "");
      }
      if (!name.equals("RetrieveOrganizations")) {
         throw new Fault(-2147220989, "The request " + name + " is not supported.");
      }
      String d = "http://schemas.microsoft.com/xrm/2011/Contracts/Discovery";
      // The organisation detail has no Endpoints list. A client that reads the organisation
      // service address from discovery therefore gets none, unlike the real discovery service,
      // which lists its service URLs.
      return "<ExecuteResponse xmlns=\"" + d + "\"><ExecuteResult i:type=\"a:RetrieveOrganizationsResponse\" xmlns:a=\"" + d + "\" xmlns:i=\"" + XSI + "\"><a:Details><a:OrganizationDetail>"
         + "<a:FriendlyName>" + esc(organizationName) + "</a:FriendlyName><a:OrganizationId>" + organizationId + "</a:OrganizationId><a:OrganizationVersion>5.0</a:OrganizationVersion><a:State>Enabled</a:State>"
         + "<a:UniqueName>" + esc(organizationName) + "</a:UniqueName><a:UrlName>" + esc(organizationName) + "</a:UrlName></a:OrganizationDetail></a:Details></ExecuteResult></ExecuteResponse>";
   }

   // ---------------------------------------------------------------- FetchXML

   Query fetch(String xml) {
      Element f = parseText(xml).getDocumentElement();
      Query q = new Query();
      Element e = child(f, "entity");
      q.entity = e.getAttribute("name");
      if (!f.getAttribute("count").isEmpty()) {
         q.count = Integer.parseInt(f.getAttribute("count"));
      }
      if (!f.getAttribute("page").isEmpty()) {
         q.page = Integer.parseInt(f.getAttribute("page"));
      }
      q.cookie = f.getAttribute("paging-cookie");
      if (!f.getAttribute("top").isEmpty()) {
         q.top = Integer.parseInt(f.getAttribute("top"));
      }
      q.distinct = "true".equals(f.getAttribute("distinct"));
      boolean aggregate = "true".equals(f.getAttribute("aggregate"));
      if (child(e, "all-attributes") == null) {
         q.columns = new ArrayList<String>();
      }
      for (Element a : children(e, "attribute")) {
         String name = a.getAttribute("name").toLowerCase();
         if (aggregate) {
            aggregate(q, a, name, name);
         }
         else if (q.columns != null) {
            q.columns.add(name);
         }
      }
      for (Element o : children(e, "order")) {
         q.orders.add(new String[] { o.getAttribute("attribute"), "true".equals(o.getAttribute("descending")) ? "desc" : "asc" });
      }
      for (Element filter : children(e, "filter")) {
         q.filter.filters.add(fetchFilter(filter));
      }
      for (Element l : children(e, "link-entity")) {
         Link link = new Link();
         link.name = l.getAttribute("name");
         link.from = l.getAttribute("from");
         link.to = l.getAttribute("to");
         link.alias = l.getAttribute("alias").isEmpty() ? null : l.getAttribute("alias");
         link.outer = "outer".equals(l.getAttribute("link-type"));
         for (Element a : children(l, "attribute")) {
            link.columns.add(a.getAttribute("name").toLowerCase());
            if (aggregate) {
               // grouped or aggregated on the linked entity's value, which the joined row holds as link.attribute
               aggregate(q, a, a.getAttribute("name").toLowerCase(), (link.alias == null ? link.name : link.alias) + "." + a.getAttribute("name").toLowerCase());
            }
         }
         for (Element filter : children(l, "filter")) {
            link.filter.filters.add(fetchFilter(filter));
         }
         q.links.add(link);
      }
      if (aggregate && q.columns != null && q.columns.isEmpty()) {
         q.columns = null;
      }
      return q;
   }

   /** Adds a FetchXML attribute of an aggregate query: {alias, groupby or the function, the row key of its value}. */
   private static void aggregate(Query q, Element a, String name, String key) {
      String fn = "true".equals(a.getAttribute("groupby")) ? "groupby" : a.getAttribute("aggregate").toLowerCase();
      q.aggregates.add(new String[] { a.getAttribute("alias").isEmpty() ? name : a.getAttribute("alias"), fn, key });
   }

   private Filter fetchFilter(Element e) {
      Filter f = new Filter(!"or".equals(e.getAttribute("type")));
      for (Element c : children(e, "condition")) {
         f.conditions.add(new String[] { c.getAttribute("attribute"), c.getAttribute("operator") });
         List<String> values = new ArrayList<String>();
         if (c.hasAttribute("value")) {
            values.add(c.getAttribute("value"));
         }
         for (Element v : children(c, "value")) {
            values.add(text(v));
         }
         f.values.add(values);
      }
      for (Element sub : children(e, "filter")) {
         f.filters.add(fetchFilter(sub));
      }
      return f;
   }

   /** The FetchXML result document of the 4.0 Fetch call: resultset with one result per row. */
   private String fetchResult(String fetchXml) {
      Query q = fetch(fetchXml);
      EntityDef def = entityDef(q.entity);
      Result r = run(q);
      StringBuilder sb = new StringBuilder("<resultset morerecords=\"").append(r.more ? 1 : 0).append("\" paging-cookie=\"").append(esc(cookie(def, r, q.page))).append("\">");
      for (Map<String, Val> row : r.rows) {
         sb.append("<result>");
         for (Map.Entry<String, Val> en : row.entrySet()) {
            if (en.getKey().startsWith("#") || en.getValue() == null) {
               continue;
            }
            sb.append(value40(def, en.getKey(), en.getValue()));
         }
         sb.append("</result>");
      }
      return sb.append("</resultset>").toString();
   }

   // ---------------------------------------------------------------- 4.0 services

   private String value40(EntityDef def, String key, Val v) {
      String name = esc(key);
      switch (v.kind) {
         case "ref":
            return "<" + name + " type=\"" + v.entity + "\" name=\"" + esc(primaryName(v)) + "\">{" + v.text.toUpperCase() + "}</" + name + ">";
         case "guid":
            return "<" + name + ">{" + v.text.toUpperCase() + "}</" + name + ">";
         case "optionset":
            return "<" + name + " name=\"" + esc(formatted(def, key, v)) + "\">" + v.text + "</" + name + ">";
         case "datetime":
            return "<" + name + " date=\"" + instant(v.text).toString().substring(0, 10) + "\">" + instant(v.text) + "</" + name + ">";
         case "partylist":
            StringBuilder sb = new StringBuilder("<" + name + ">");
            for (Val p : v.parties) {
               sb.append("<activityparty><partyid type=\"").append(p.entity).append("\" name=\"").append(esc(primaryName(p))).append("\">").append(p.text).append("</partyid></activityparty>");
            }
            return sb.append("</").append(name).append(">").toString();
         default:
            return "<" + name + ">" + esc(v.text) + "</" + name + ">";
      }
   }

   /** Reads the properties of a 4.0 business entity: one child element per attribute. */
   private Map<String, Val> properties40(EntityDef def, Element entity) {
      Map<String, Val> out = new LinkedHashMap<String, Val>();
      for (Element p : children(entity, null)) {
         String name = local(p).toLowerCase();
         AttrDef a = attrDef(def, name);
         if (nil(p)) {
            out.put(name, null);
            continue;
         }
         String t = a.type;
         String text = text(p);
         if (t.equals("Lookup") || t.equals("Owner") || t.equals("Customer")) {
            out.put(name, Val.ref(p.getAttribute("type").isEmpty() ? null : p.getAttribute("type"), text));
         }
         else if (t.equals("PartyList")) {
            List<Val> parties = new ArrayList<Val>();
            for (Element party : children(p, "activityparty")) {
               Element id = child(party, "partyid");
               parties.add(Val.ref(id.getAttribute("type"), text(id)));
            }
            out.put(name, new Val("partylist", "", null, parties));
         }
         else {
            out.put(name, Val.of(kind(t), text));
         }
      }
      return out;
   }

   private static String kind(String attributeType) {
      switch (attributeType) {
         case "Integer": return "int";
         case "Money": return "money";
         case "Decimal": return "decimal";
         case "Boolean": return "boolean";
         case "DateTime": return "datetime";
         case "Picklist": case "State": case "Status": return "optionset";
         case "Uniqueidentifier": return "guid";
         default: return "string";
      }
   }

   private static String wrap40(String name, String inner) {
      return "<" + name + "Response xmlns=\"" + WEB40 + "\">" + inner + "</" + name + "Response>";
   }

   private String crmService40(Element op) {
      String name = local(op);
      switch (name) {
         case "Create": {
            Element entity = child(op, "entity");
            EntityDef def = entityDef(xsiType(entity));
            return wrap40("Create", "<CreateResult>" + insert(def.name, properties40(def, entity)) + "</CreateResult>");
         }
         case "Update": {
            Element entity = child(op, "entity");
            EntityDef def = entityDef(xsiType(entity));
            Map<String, Val> values = properties40(def, entity);
            Val id = values.remove(def.primaryId);
            update(def.name, id == null ? null : id.text, values);
            return wrap40("Update", "");
         }
         case "Delete":
            delete(text(child(op, "entityName")), text(child(op, "id")));
            return wrap40("Delete", "");
         case "Retrieve": {
            EntityDef def = entityDef(text(child(op, "entityName")));
            Map<String, Val> rec = record(def.name, text(child(op, "id")));
            return wrap40("Retrieve", "<RetrieveResult xmlns:xsi=\"" + XSI + "\" xsi:type=\"" + def.name + "\">" + entity40(def, project(rec, columnSet40(child(op, "columnSet")))) + "</RetrieveResult>");
         }
         case "Fetch":
            return wrap40("Fetch", "<FetchResult>" + esc(fetchResult(text(child(op, "fetchXml")))) + "</FetchResult>");
         case "RetrieveMultiple":
            return wrap40("RetrieveMultiple", retrieveMultiple40(child(op, "query")));
         case "Execute":
            return wrap40("Execute", execute40(child(op, "Request")));
         default:
            throw new Fault(-2147220989, "The operation " + name + " is not supported.");
      }
   }

   private static List<String> columnSet40(Element columnSet) {
      if (columnSet == null || xsiType(columnSet).equals("AllColumns")) {
         return null;
      }
      List<String> cols = new ArrayList<String>();
      for (Element a : children(child(columnSet, "Attributes"), null)) {
         cols.add(text(a).toLowerCase());
      }
      return cols;
   }

   private String entity40(EntityDef def, Map<String, Val> row) {
      StringBuilder sb = new StringBuilder();
      for (Map.Entry<String, Val> en : row.entrySet()) {
         if (!en.getKey().startsWith("#") && en.getValue() != null) {
            sb.append(value40(def, en.getKey(), en.getValue()));
         }
      }
      return sb.toString();
   }

   private String retrieveMultiple40(Element query) {
      Query q = queryExpression(query, columnSet40(child(query, "ColumnSet")));
      EntityDef def = entityDef(q.entity);
      Result r = run(q);
      StringBuilder sb = new StringBuilder("<RetrieveMultipleResult EntityName=\"").append(def.name).append("\" MoreRecords=\"").append(r.more ? 1 : 0)
         .append("\" PagingCookie=\"").append(esc(cookie(def, r, q.page))).append("\"><BusinessEntities>");
      for (Map<String, Val> row : r.rows) {
         sb.append("<BusinessEntity xmlns:q1=\"").append(WEB40).append("\" xsi:type=\"q1:").append(def.name).append("\" xmlns:xsi=\"").append(XSI).append("\">").append(entity40(def, row)).append("</BusinessEntity>");
      }
      return sb.append("</BusinessEntities></RetrieveMultipleResult>").toString();
   }

   private String execute40(Element request) {
      String type = xsiType(request);
      switch (type) {
         case "AddMemberListRequest":
            addListMember(text(child(request, "ListId")), text(child(request, "EntityId")));
            return "<Response xmlns:xsi=\"" + XSI + "\" xsi:type=\"AddMemberListResponse\"/>";
         case "RemoveItemCampaignRequest":
            removeMember("campaignitem", "campaign", text(child(request, "CampaignId")), text(child(request, "EntityId")));
            return "<Response xmlns:xsi=\"" + XSI + "\" xsi:type=\"RemoveItemCampaignResponse\"/>";
         case "AddItemCampaignRequest":
            return "<Response xmlns:xsi=\"" + XSI + "\" xsi:type=\"AddItemCampaignResponse\"><CampaignItemId>"
               + addCampaignItem(text(child(request, "CampaignId")), text(child(request, "EntityId")), text(child(request, "EntityName"))) + "</CampaignItemId></Response>";
         case "RemoveMemberListRequest":
            removeMember("listmember", "list", text(child(request, "ListId")), text(child(request, "EntityId")));
            return "<Response xmlns:xsi=\"" + XSI + "\" xsi:type=\"RemoveMemberListResponse\"/>";
         case "AssociateEntitiesRequest": case "DisassociateEntitiesRequest": {
            Element one = child(request, "Moniker1");
            Element two = child(request, "Moniker2");
            associate(text(child(request, "RelationshipName")), text(child(one, "Name")), text(child(one, "Id")),
               Collections.singletonList(Val.ref(text(child(two, "Name")), text(child(two, "Id")))), type.startsWith("Associate"));
            return "<Response xmlns:xsi=\"" + XSI + "\" xsi:type=\"" + type.replace("Request", "Response") + "\"/>";
         }
         case "AssignRequest": {
            Element target = child(request, "Target");
            String owned = xsiType(target);
            String entity = owned.startsWith("TargetOwned") ? owned.substring("TargetOwned".length()).toLowerCase() : owned.toLowerCase();
            Element assignee = child(request, "Assignee");
            assign(entity, text(child(target, "EntityId")), "Team".equalsIgnoreCase(text(child(assignee, "Type"))) ? "team" : "systemuser", text(child(assignee, "PrincipalId")));
            return "<Response xmlns:xsi=\"" + XSI + "\" xsi:type=\"AssignResponse\"/>";
         }
         case "RetrieveRequest": {
            Element target = child(request, "Target");
            String t = xsiType(target);
            String entity = t.startsWith("TargetRetrieve") ? t.substring("TargetRetrieve".length()).toLowerCase() : t.toLowerCase();
            EntityDef def = entityDef(entity);
            Map<String, Val> rec = record(def.name, text(child(target, "EntityId")));
            StringBuilder props = new StringBuilder();
            for (Map.Entry<String, Val> en : rec.entrySet()) {
               // Every stored value goes out as a StringProperty holding its raw text, with
               // lookups as a bare id, and the request's ColumnSet is never read. The real 4.0
               // service types each property as a lookup, picklist, date and so on, and returns
               // only the requested columns.
               props.append("<Property xsi:type=\"StringProperty\" Name=\"").append(en.getKey()).append("\"><Value>").append(esc(en.getValue().text)).append("</Value></Property>");
            }
            return "<Response xmlns:xsi=\"" + XSI + "\" xsi:type=\"RetrieveResponse\"><BusinessEntity xsi:type=\"DynamicEntity\" Name=\"" + def.name + "\"><Properties>" + props + "</Properties></BusinessEntity></Response>";
         }
         default:
            if (type.startsWith("SetState") && type.endsWith("Request")) {
               String entity = type.substring("SetState".length(), type.length() - "Request".length()).toLowerCase();
               EntityDef def = entityDef(entity);
               String stateName = text(child(request, def.name.substring(0, 1).toUpperCase() + def.name.substring(1) + "State"));
               int state = -1;
               for (Map.Entry<Integer, String> o : def.attrs.get("statecode").options.entrySet()) {
                  if (o.getValue().equalsIgnoreCase(stateName) || String.valueOf(o.getKey()).equals(stateName)) {
                     state = o.getKey();
                  }
               }
               setState(entity, text(child(request, "EntityId")), state, Integer.parseInt(text(child(request, def.name.substring(0, 1).toUpperCase() + def.name.substring(1) + "Status"))));
               return "<Response xmlns:xsi=\"" + XSI + "\" xsi:type=\"" + type.replace("Request", "Response") + "\"/>";
            }
            throw new Fault(-2147220989, "The request " + type + " is not supported.");
      }
   }

   private String metadata40(Element op) {
      Element request = child(op, "Request");
      String type = xsiType(request);
      StringBuilder sb = new StringBuilder();
      if (type.equals("RetrieveAllEntitiesRequest")) {
         sb.append("<Response xmlns:xsi=\"" + XSI + "\" xsi:type=\"RetrieveAllEntitiesResponse\"><CrmMetadata>");
         for (EntityDef def : schema.values()) {
            sb.append(entityMetadata40(def, false));
         }
         return wrap40("Execute", sb.append("</CrmMetadata></Response>").toString());
      }
      if (type.equals("RetrieveEntityRequest")) {
         EntityDef def = entityDef(text(child(request, "LogicalName")));
         return wrap40("Execute", "<Response xmlns:xsi=\"" + XSI + "\" xsi:type=\"RetrieveEntityResponse\">" + entityMetadata40(def, true).replace("<CrmMetadata ", "<EntityMetadata ").replace("</CrmMetadata>", "</EntityMetadata>") + "</Response>");
      }
      throw new Fault(-2147220989, "The request " + type + " is not supported.");
   }

   private static String label40(String text) {
      return "<UserLocLabel><Label>" + esc(text) + "</Label><LanguageCode>1033</LanguageCode></UserLocLabel>";
   }

   private String entityMetadata40(EntityDef def, boolean withAttributes) {
      // the key comes before the attributes: the client marks it when </Attributes> closes
      StringBuilder sb = new StringBuilder("<CrmMetadata xsi:type=\"EntityMetadata\"><PrimaryKey>").append(def.primaryId).append("</PrimaryKey>");
      if (withAttributes) {
         sb.append("<Attributes>");
         for (AttrDef a : def.attrs.values()) {
            String t = a.type.equals("Uniqueidentifier") ? (a.name.equals(def.primaryId) ? "PrimaryKey" : "UniqueIdentifier") : a.type;
            sb.append("<Attribute xsi:type=\"AttributeMetadata\"><AttributeType><Value>").append(t).append("</Value></AttributeType>");
            sb.append("<Description>").append(label40(a.name)).append("</Description><DisplayName>").append(label40(a.name)).append("</DisplayName>");
            sb.append("<EntityLogicalName>").append(def.name).append("</EntityLogicalName><LogicalName>").append(a.name).append("</LogicalName><SchemaName>").append(a.name).append("</SchemaName>");
            boolean system = a.name.equals("createdon") || a.name.equals("modifiedon");
            sb.append("<ValidForCreate>").append(!system).append("</ValidForCreate><ValidForRead>true</ValidForRead><ValidForUpdate>").append(!system && !a.name.equals(def.primaryId)).append("</ValidForUpdate>");
            if (a.type.equals("String") || a.type.equals("Memo")) {
               sb.append("<MaxLength>").append(a.type.equals("Memo") ? 2000 : 100).append("</MaxLength>");
            }
            if (a.type.equals("Money")) {
               sb.append("<MaxValue>1000000000000</MaxValue><MinValue>-1000000000000</MinValue><Precision>2</Precision>");
            }
            for (String target : a.targets) {
               sb.append("<Target>").append(target).append("</Target>");
            }
            if (!a.options.isEmpty()) {
               String el = a.type.equals("Status") ? "StatusOption" : a.type.equals("State") ? "StateOption" : "Option";
               sb.append("<Options>");
               for (Map.Entry<Integer, String> o : a.options.entrySet()) {
                  sb.append("<").append(el).append("><Value>").append(o.getKey()).append("</Value><Label>").append(label40(o.getValue())).append("</Label>");
                  if (a.optionState.containsKey(o.getKey())) {
                     sb.append("<State>").append(a.optionState.get(o.getKey())).append("</State>");
                  }
                  sb.append("</").append(el).append(">");
               }
               sb.append("</Options>");
            }
            sb.append("</Attribute>");
         }
         sb.append("</Attributes>");
      }
      sb.append("<DisplayName>").append(label40(def.name)).append("</DisplayName><IsIntersect>").append(def.name.equals("listmember")).append("</IsIntersect>");
      sb.append("<LogicalName>").append(def.name).append("</LogicalName><ObjectTypeCode>").append(def.typeCode).append("</ObjectTypeCode>");
      sb.append("<PrimaryField>").append(def.primaryName).append("</PrimaryField><SchemaName>").append(def.name).append("</SchemaName>");
      return sb.append("</CrmMetadata>").toString();
   }

   private String discovery40(Element op) {
      Element request = child(op, "Request");
      String type = xsiType(request);
      if (type.equals("RetrieveOrganizationsRequest")) {
         // The detail names no service URLs, unlike the real 4.0 discovery service, which gives
         // the CrmService and metadata service addresses here.
         return "<ExecuteResponse xmlns=\"http://schemas.microsoft.com/crm/2007/CrmDiscoveryService\"><Response xmlns:xsi=\"" + XSI + "\" xsi:type=\"RetrieveOrganizationsResponse\"><OrganizationDetails><OrganizationDetail>"
            + "<OrganizationId>" + organizationId + "</OrganizationId><OrganizationName>" + esc(organizationName) + "</OrganizationName><FriendlyName>" + esc(organizationName) + "</FriendlyName>"
            + "</OrganizationDetail></OrganizationDetails></Response></ExecuteResponse>";
      }
      if (type.equals("RetrieveCrmTicketRequest")) {
         // The ticket is a random id issued without looking at any credentials, and no other
         // request ever checks it, whereas the real discovery service authenticates the caller
         // first.
         String ticket = UUID.randomUUID().toString();
         return "<ExecuteResponse xmlns=\"http://schemas.microsoft.com/crm/2007/CrmDiscoveryService\"><Response xmlns:xsi=\"" + XSI + "\" xsi:type=\"RetrieveCrmTicketResponse\"><CrmTicket>" + ticket + "</CrmTicket><ExpirationDate>"
            + Instant.now().plusSeconds(3600) + "</ExpirationDate></Response></ExecuteResponse>";
      }
      throw new Fault(-2147220989, "The request " + type + " is not supported.");
   }

   /**
    * Token service: issues a token for the user named in the request's UsernameToken, as a WS-Trust
    * 2005 response (online sign-in) or a WS-Trust 1.3 response collection (ADFS), after the request.
    */
   private String token(Element env) {
      String user = "";
      org.w3c.dom.NodeList names = env.getElementsByTagNameNS("*", "Username");
      if (names.getLength() > 0) {
         user = names.item(0).getTextContent();
      }
      if (user.isEmpty()) {
         throw new Fault(-2147220989, "The token request names no user.");
      }
      // The CipherValue is only the user name and this id in Base64, with no encryption or
      // signature, and the request's password is never read. A real token service returns an
      // encrypted, signed assertion here.
      String id = "_" + UUID.randomUUID();
      byte[] secret = new byte[32];
      new java.security.SecureRandom().nextBytes(secret);
      Element rst = firstChild(child(env, "Body"));
      boolean trust2005 = "http://schemas.xmlsoap.org/ws/2005/02/trust".equals(rst.getNamespaceURI());
      String response = trust2005 ? "<trust:RequestSecurityTokenResponse xmlns:trust=\"http://schemas.xmlsoap.org/ws/2005/02/trust\">"
         : "<trust:RequestSecurityTokenResponseCollection xmlns:trust=\"http://docs.oasis-open.org/ws-sx/ws-trust/200512\"><trust:RequestSecurityTokenResponse>";
      return response
         + "<trust:RequestedSecurityToken><EncryptedData xmlns=\"http://www.w3.org/2001/04/xmlenc#\" Id=\"" + id + "\"><CipherData><CipherValue>"
         + java.util.Base64.getEncoder().encodeToString((user + "|" + id).getBytes(StandardCharsets.UTF_8)) + "</CipherValue></CipherData></EncryptedData></trust:RequestedSecurityToken>"
         + "<trust:RequestedProofToken><trust:BinarySecret>" + java.util.Base64.getEncoder().encodeToString(secret) + "</trust:BinarySecret></trust:RequestedProofToken>"
         + "<trust:RequestedAttachedReference><o:SecurityTokenReference xmlns:o=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\"><o:KeyIdentifier>" + id + "</o:KeyIdentifier></o:SecurityTokenReference></trust:RequestedAttachedReference>"
         + "</trust:RequestSecurityTokenResponse>" + (trust2005 ? "" : "</trust:RequestSecurityTokenResponseCollection>");
   }

   /** Test access: the stored values of one record, as text, or null when it does not exist. */
   public synchronized Map<String, String> get(String entity, String id) {
      Map<String, Val> rec = store.get(entity).get(normId(id));
      if (rec == null) {
         return null;
      }
      Map<String, String> out = new LinkedHashMap<String, String>();
      for (Map.Entry<String, Val> en : rec.entrySet()) {
         out.put(en.getKey(), en.getValue() == null ? null : en.getValue().text);
      }
      return out;
   }

   /** Test access: the ids of the records of an entity. */
   public synchronized List<String> ids(String entity) {
      return new ArrayList<String>(store.get(entity).keySet());
   }
}

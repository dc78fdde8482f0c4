package unity.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import unity.annotation.AnnotatedSourceTable;
import unity.annotation.SourceDatabase;
import unity.annotation.SourceField;
import unity.mapping.DatabaseMapping;
import unity.util.StringFunc;

/**
 * A table as referenced by a global query: its annotated source table, the alias it carries, its
 * parent database and the field references the query uses from it.
 */
public class GQTableRef implements Serializable
{
   private static final long serialVersionUID = 1L;

   // Annotated source table that this global table maps to
   private AnnotatedSourceTable sourceTable;

   // Name of this table as used by the global query (can be a temp table name?)
   // Is this necessary? this can be checked from the table annotation?
   private String name;

   // Can specify the name by which to refer to this table in the query (with alias)
   private String aliasName;

   // Parent database to which this table belongs
   private GQDatabaseRef dbReference;

   // Reference to the node in the logical query tree for this table (if applicable)
   private LQNode node;

   // The field references for this table that are relevant in the query
   private ArrayList<GQFieldRef> fieldRefs;

   // Reference to the node in the hypergraph structure for this table
   private HGNode hgNode;

   // Position in the query from which this table was used during parsing (denotes FROM clause usage)
   private int position;

   // Reference to the subquery or new table instance that represents the table
   private Object reference;

   // For local tables; contains the global table from which this table is derived
   private SubQuery definingSubquery;

   // For query package support; indicates how many component tables this table comprises
   // (if there is alignment, it will be more than one)
   private int numComponents;

   /**
    * Field references start empty; the node, hypergraph node, reference, defining subquery and
    * component count stay unset until their setters run.
    */
   public GQTableRef(AnnotatedSourceTable sourceTable, String name, String aliasName,
      GQDatabaseRef dbReference)
   {
      this.sourceTable = sourceTable;
      this.name = name;
      this.aliasName = aliasName;
      this.dbReference = dbReference;
      fieldRefs = new ArrayList<GQFieldRef>();
   }

   /**
    * Creates a GQTableRef backed by an empty AnnotatedSourceTable (usually this is related to a temp table)
    */
   public static GQTableRef createTemporaryTableRef(String tableName, String aliasName)
   {
      // The temporary table has no database, schema or fields. Its parent database is null, so
      // name rendering falls back to a double-quote delimiter and always writes the alias.
      AnnotatedSourceTable newTable = new AnnotatedSourceTable(null, null, tableName, null,
         new HashMap<String, SourceField>(), null);
      return new GQTableRef(newTable, tableName, aliasName, null);
   }

   public Object getReference()
   {
      return reference;
   }

   public void setReference(Object reference)
   {
      this.reference = reference;
   }

   public boolean isSubquery()
   {
      // True only for a SubQuery reference; a null reference or any other object counts as a plain
      // table.
      if (reference == null) {
         return false;
      }
      else if (reference instanceof SubQuery) {
         return true;
      }

      return false;
   }

   public ArrayList<GQFieldRef> getFieldRefs()
   {
      return fieldRefs;
   }

   public void addFieldRef(GQFieldRef fieldRef)
   {
      fieldRefs.add(fieldRef);
   }

   public GQFieldRef getFieldRef(SourceField field)
   {
      for (GQFieldRef fieldRef : fieldRefs) {
         // Matches by identity, so the caller must pass the same SourceField instance the field
         // reference holds; an equal copy is not found.
         if (field == fieldRef.getField()) {
            return fieldRef;
         }
      }
      return null;
   }

   public String getName()
   {
      return name;
   }

   public void setNode(LQNode node)
   {
      this.node = node;
   }

   public LQNode getNode()
   {
      return node;
   }

   public GQDatabaseRef getParentDB()
   {
      return dbReference;
   }

   public AnnotatedSourceTable getTable()
   {
      return sourceTable;
   }

   public String getTableNameOptionalSchema()
   {
      SourceDatabase sdb;

      if (dbReference != null) {
         sdb = dbReference.getDatabase();
         if (sdb != null) {
            Object useschema = sdb.getProperty("useschema");
            if (useschema != null) {
               // Only a property equal to the string "false" drops the schema. Unlike
               // "usetablealias", this test is case-sensitive, and a missing property keeps the
               // schema.
               if (useschema.equals("false")) {
                  return sourceTable.getSQLTableName();
               }
            }
         }
      }

      return sourceTable.getSQLTableNameWithSchema();
   }

   /**
    * Builds the FROM-clause form, the table name followed by its alias, or only the table name
    * when there is no alias or aliases are turned off.
    */
   public String getLocalName()
   {
      if (aliasName != null) {
         String alias = DatabaseMapping.getMappingText("#AS#", dbReference, null);
         // An empty "#AS#" mapping still needs a separator, so a table "emp" with alias "e"
         // renders as "emp e".
         if (alias.equals("")) {
            alias = " ";
         }

         char delim = '"';
         SourceDatabase sdb = null;
         if (dbReference != null && dbReference.getDatabase() != null) {
            sdb = dbReference.getDatabase();
         }
         if (sdb != null) {
            delim = sdb.getDelimitChar();
         }

         // The delimited alias is written back into the field, so later calls to getAliasName and
         // getLocalFieldName see the delimited form.
         aliasName = StringFunc.delimitName(aliasName, delim);
         boolean useAlias = true;
         if (sdb != null) {
            Object useAliasObj = sdb.getProperty("usetablealias");
            // Compared case-insensitively, so "FALSE" also turns aliases off.
            if (useAliasObj != null && useAliasObj.toString().equalsIgnoreCase("false")) {
               useAlias = false;
            }
         }
         if (useAlias) {
            return getTableNameOptionalSchema() + alias + aliasName;
         } else {
            return getTableNameOptionalSchema();
         }
      }

      return getTableNameOptionalSchema();
   }

   /**
    * Gives the qualifier for column names: the alias if there is one, otherwise the table name. An
    * alias quoted with double quotes is re-delimited with the database's own delimiter; an
    * unquoted alias is returned unchanged.
    */
   public String getLocalFieldName()
   {
      if (aliasName != null) {
         boolean delimQuotes = StringFunc.isDelimited(aliasName, '"');

         if (delimQuotes) {
            char delim = '"';
            if (dbReference != null && dbReference.getDatabase() != null) {
               delim = dbReference.getDatabase().getDelimitChar();
            }

            return StringFunc.delimitName(aliasName, delim);
         }

         return aliasName;
      }

      return getTableNameOptionalSchema();
   }

   public String getAliasName()
   {
      return aliasName;
   }

   public void setAliasName(String aliasName)
   {
      this.aliasName = aliasName;
   }

   public void setHGNode(HGNode hgNode)
   {
      this.hgNode = hgNode;
   }

   public HGNode getHGNode()
   {
      return hgNode;
   }

   public void setPosition(int position)
   {
      this.position = position;
   }

   public int getPosition()
   {
      return position;
   }

   public SubQuery getDefiningSubquery()
   {
      return definingSubquery;
   }

   public void setDefiningSubquery(SubQuery subquery)
   {
      definingSubquery = subquery;
   }

   public int getNumComponents()
   {
      return numComponents;
   }

   public void setNumComponents(int components)
   {
      this.numComponents = components;
   }
}

/*
 * Answers JDBC metadata queries by walking the global schema of the owning connection instead of
 * querying the server. The catalog methods share one path: findTables collects tables from every
 * source database whose catalog, schema and table name pass the filters. row prefixes each row
 * with catalog, schema and table name. result turns the rows into an in-memory LocalResultSet
 * whose column types come from the first row. Names are undelimited before they are matched or
 * returned, and the capability queries give fixed answers for a read-only, forward-only source
 * without transactions.
 */
package unity.generic.jdbc;

import java.sql.*;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import unity.annotation.SourceDatabase;
import unity.annotation.SourceField;
import unity.annotation.SourceKey;
import unity.annotation.SourceTable;
import unity.engine.Attribute;
import unity.engine.IServerConnection;
import unity.engine.Relation;
import unity.jdbc.LocalResultSet;
import unity.jdbc.UnityDriver;
import unity.util.StringFunc;

/**
 * Metadata of a connection: its tables, columns and keys come from the connection's global
 * schema. A table's catalog is CATALOG when set, else its database's name; a subclass sets its
 * own CATALOG for each object.
 */
public class DatabaseMetaDataImpl implements DatabaseMetaData {
    /**
     * Null by default; when a subclass fills it, every table reports this one catalog and
     * getCatalogs collapses to a single row.
     */
    protected String CATALOG = null;
    /**
     * Source of the global schema, URL and client info used below.
     */
    protected ConnectionImpl connection;
    /**
     * May be null, in which case getUserName falls back to the connection's client info.
     */
    protected IServerConnection serverConnection;
    /**
     * Only its version numbers are read, by the driver version methods.
     */
    protected Driver driver;

    public DatabaseMetaDataImpl(ConnectionImpl conn, IServerConnection iConn, Driver driver) {
        this.connection = conn;
        this.serverConnection = iConn;
        this.driver = driver;
    }

    public ResultSet getTables(String catalog, String schemaPattern, String tablePattern, String[] types) throws SQLException {
        ArrayList<ArrayList<Object>> rows = new ArrayList<ArrayList<Object>>();
        // Only the TABLE type is produced. A null array means no filter, while an array without
        // it, for example {"VIEW"}, gives zero rows under the same five column names. The lookup
        // is exact and case-sensitive, so {"table"} also gives nothing.
        if (types == null || Arrays.asList(types).contains("TABLE")) {
            for (SourceTable t : findTables(catalog, schemaPattern, tablePattern)) {
                // REMARKS is always the empty string.
                rows.add(row(t, "TABLE", ""));
            }
        }
        return result(rows, "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE", "REMARKS");
    }

    /**
     * The column pattern is matched against the undelimited column name, which is also the name
     * returned. Rows follow table order and then each table's field iterator order; they are not
     * sorted by ORDINAL_POSITION.
     */
    public ResultSet getColumns(String catalog, String schemaPattern, String tablePattern, String columnPattern) throws SQLException {
        ArrayList<ArrayList<Object>> rows = new ArrayList<ArrayList<Object>>();
        for (SourceTable t : findTables(catalog, schemaPattern, tablePattern)) {
            for (Iterator<SourceField> it = t.fieldIterator(); it.hasNext();) {
                SourceField f = it.next();
                String name = undelimit(f.getColumnName());
                if (matches(columnPattern, name)) {
                    // Values line up one for one with the names passed to result below, so adding
                    // a value means adding its name at the same place.
                    rows.add(row(t, name, f.getDataType(), f.getDataTypeName(), f.getColumnSize(), f.getOrdinalPosition()));
                }
            }
        }
        return result(rows, "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE", "ORDINAL_POSITION");
    }

    public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
        ArrayList<ArrayList<Object>> rows = new ArrayList<ArrayList<Object>>();
        // The table argument goes through the same pattern match as in getTables, so % or _ in it
        // widen the search.
        for (SourceTable t : findTables(catalog, schema, table)) {
            SourceKey key = t.getPrimaryKey();
            // Tables without a primary key add no rows. KEY_SEQ counts from 1 in key field order,
            // so a two-column key gives rows with 1 and 2. Because i + 1 is an Integer, the column
            // is typed INTEGER.
            for (int i = 0; key != null && i < key.getFields().size(); i++) {
                rows.add(row(t, undelimit(key.getFields().get(i).getColumnName()), i + 1));
            }
        }
        return result(rows, "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "KEY_SEQ");
    }

    public ResultSet getCatalogs() throws SQLException {
        ArrayList<ArrayList<Object>> rows = new ArrayList<ArrayList<Object>>();
        for (SourceDatabase db : connection.getGlobalSchema().getDatabases()) {
            // With no fixed catalog, each source database adds its own name, and duplicates are
            // kept, so two databases with one name give two rows. With CATALOG set, only the first
            // database adds a row holding CATALOG. For example, three databases and CATALOG X give
            // the single row X, and no databases gives an empty result either way.
            if (CATALOG == null || rows.isEmpty()) {
                rows.add(new ArrayList<Object>(Arrays.asList(CATALOG != null ? CATALOG : db.getDatabaseName())));
            }
        }
        return result(rows, "TABLE_CAT");
    }

    public ResultSet getSchemas() throws SQLException {
        ArrayList<ArrayList<Object>> rows = new ArrayList<ArrayList<Object>>();
        // Scans every table of every catalog, since no filters are passed.
        for (SourceTable t : findTables(null, null, null)) {
            ArrayList<Object> row = new ArrayList<Object>(Arrays.asList(undelimit(t.getSchemaName()), catalog(t)));
            // Tables without a schema name add nothing. rows.contains compares lists element by
            // element, so repeated schema and catalog pairs are dropped; tables s.a and s.b in
            // database d give the single row (s, d).
            if (row.get(0) != null && !rows.contains(row)) {
                rows.add(row);
            }
        }
        return result(rows, "TABLE_SCHEM", "TABLE_CATALOG");
    }

    public ResultSet getTableTypes() throws SQLException {
        ArrayList<ArrayList<Object>> rows = new ArrayList<ArrayList<Object>>();
        // A single fixed row, matching the one type getTables produces.
        rows.add(new ArrayList<Object>(Arrays.asList("TABLE")));
        return result(rows, "TABLE_TYPE");
    }

    private ArrayList<SourceTable> findTables(String catalog, String schemaPattern, String tablePattern) throws SQLException {
        ArrayList<SourceTable> tables = new ArrayList<SourceTable>();
        for (SourceDatabase db : connection.getGlobalSchema().getDatabases()) {
            for (SourceTable t : db.getSourceTables().values()) {
                // The catalog is compared whole and without case, not as a pattern, while schema
                // and table names are patterns. Null for any of them means no filter. Each call
                // reads the global schema anew through the connection.
                if ((catalog == null || catalog.equalsIgnoreCase(catalog(t))) && matches(schemaPattern, undelimit(t.getSchemaName()))
                        && matches(tablePattern, undelimit(t.getTableName()))) {
                    tables.add(t);
                }
            }
        }
        return tables;
    }

    private String catalog(SourceTable t) {
        // Without a fixed catalog, tables from different databases report different catalogs, each
        // its own database's name.
        return CATALOG != null ? CATALOG : t.getParentDatabase().getDatabaseName();
    }

    private static String undelimit(String name) {
        // Strips double-quote delimiters; null passes through, so a table without a schema keeps a
        // null schema.
        return name == null ? null : StringFunc.undelimitName(name, '"');
    }

    /**
     * A JDBC search pattern (% any text, _ one character), without case.
     */
    private static boolean matches(String pattern, String s) {
        // A null pattern matches everything, including null names.
        if (pattern == null) {
            return true;
        }
        // Each literal run is wrapped in \Q and \E so other regex characters stay literal, while %
        // becomes .* and _ becomes a single dot. For example, EMP% turns into \QEMP\E.*\Q\E, and
        // A_C into \QA\E.\QC\E. There is no escape character, which agrees with
        // getSearchStringEscape returning an empty string.
        String regex = "\\Q" + pattern.replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q") + "\\E";
        // The i flag drops case, so EMP% matches employees; the s flag lets the dot match line
        // breaks. A null name is matched as the empty string, so % accepts it but a% does not.
        return (s == null ? "" : s).matches("(?is)" + regex);
    }

    /**
     * A row of the table's catalog, schema and name followed by the values.
     */
    private ArrayList<Object> row(SourceTable t, Object... values) {
        // Catalog, schema and table always come first, so callers of row must pass those three
        // column names first to result.
        ArrayList<Object> row = new ArrayList<Object>(Arrays.asList(catalog(t), undelimit(t.getSchemaName()), undelimit(t.getTableName())));
        row.addAll(Arrays.asList(values));
        return row;
    }

    /**
     * A result set over the rows; a column's type is taken from its first value.
     */
    private static ResultSet result(ArrayList<ArrayList<Object>> rows, String... names) {
        Relation r = new Relation();
        for (int i = 0; i < names.length; i++) {
            // Typing depends only on the first row. An Integer there makes the column INTEGER with
            // size 10; anything else, including null, makes it VARCHAR with size 128; with no
            // rows, every column is VARCHAR. Later rows are not checked against that choice. For
            // example, getPrimaryKeys yields KEY_SEQ as INTEGER and the three name columns as
            // VARCHAR.
            boolean number = !rows.isEmpty() && rows.get(0).get(i) instanceof Integer;
            r.addAttribute(new Attribute(names[i], number ? Types.INTEGER : Types.VARCHAR, number ? 10 : 128));
        }
        return new LocalResultSet(rows, r);
    }

    /**
     * Product name and version come from the driver class's constants, not from the server.
     */
    public String getDatabaseProductName() throws SQLException { return UnityDriver.DRIVER_NAME; }
    public String getDatabaseProductVersion() throws SQLException { return UnityDriver.getVersion(); }
    public int getDatabaseMajorVersion() throws SQLException { return UnityDriver._MAJORVERSION; }
    public int getDatabaseMinorVersion() throws SQLException { return UnityDriver._MINORVERSION; }
    public String getDriverName() throws SQLException { return UnityDriver.DRIVER_NAME + " JDBC"; }
    /**
     * Formed as major.minor from the driver passed in, so 2 and 1 give 2.1.
     */
    public String getDriverVersion() throws SQLException { return driver.getMajorVersion() + "." + driver.getMinorVersion(); }
    public int getDriverMajorVersion() { return driver.getMajorVersion(); }
    public int getDriverMinorVersion() { return driver.getMinorVersion(); }
    /**
     * Together with getJDBCMinorVersion returning 0, this reports JDBC 4.0.
     */
    public int getJDBCMajorVersion() throws SQLException { return 4; }
    public String getURL() throws SQLException { return connection.url; }
    /**
     * Prefers the server connection's user; without one, reads the user entry of the connection's
     * client info.
     */
    public String getUserName() throws SQLException { return serverConnection != null ? serverConnection.getUserName() : connection.clientInfo.getProperty("user"); }
    public Connection getConnection() throws SQLException { return connection; }
    /**
     * The same double quote that undelimit strips from names.
     */
    public String getIdentifierQuoteString() throws SQLException { return "\""; }
    public String getCatalogSeparator() throws SQLException { return "."; }
    public String getCatalogTerm() throws SQLException { return "database"; }
    public String getSchemaTerm() throws SQLException { return "schema"; }
    /**
     * Catalog names lead qualified names and are joined to them by the dot separator above.
     */
    public boolean isCatalogAtStart() throws SQLException { return true; }
    /**
     * Only forward-only is reported, matching the defaults ConnectionImpl uses when it creates
     * statements.
     */
    public boolean supportsResultSetType(int type) throws SQLException { return type == ResultSet.TYPE_FORWARD_ONLY; }
    public int getDefaultTransactionIsolation() throws SQLException { return Connection.TRANSACTION_NONE; }
    public int getResultSetHoldability() throws SQLException { return ResultSet.HOLD_CURSORS_OVER_COMMIT; }
    public RowIdLifetime getRowIdLifetime() throws SQLException { return RowIdLifetime.ROWID_UNSUPPORTED; }
    public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this); }
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (!iface.isInstance(this)) {
            throw new SQLException("Not a wrapper for " + iface);
        }
        return iface.cast(this);
    }
    /**
     * From here on, the capability flags answer false and the limits answer 0, which JDBC reads as
     * no limit or unknown; none of them consult the schema.
     */
    public boolean allProceduresAreCallable() throws SQLException { return false; }
    public boolean allTablesAreSelectable() throws SQLException { return false; }
    public boolean isReadOnly() throws SQLException { return false; }
    public boolean nullsAreSortedHigh() throws SQLException { return false; }
    public boolean nullsAreSortedLow() throws SQLException { return false; }
    public boolean nullsAreSortedAtStart() throws SQLException { return false; }
    public boolean nullsAreSortedAtEnd() throws SQLException { return false; }
    public boolean usesLocalFiles() throws SQLException { return false; }
    public boolean usesLocalFilePerTable() throws SQLException { return false; }
    public boolean supportsMixedCaseIdentifiers() throws SQLException { return false; }
    public boolean storesUpperCaseIdentifiers() throws SQLException { return false; }
    public boolean storesLowerCaseIdentifiers() throws SQLException { return false; }
    public boolean storesMixedCaseIdentifiers() throws SQLException { return false; }
    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException { return false; }
    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException { return false; }
    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException { return false; }
    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException { return false; }
    public String getSQLKeywords() throws SQLException { return ""; }
    public String getNumericFunctions() throws SQLException { return ""; }
    public String getStringFunctions() throws SQLException { return ""; }
    public String getSystemFunctions() throws SQLException { return ""; }
    public String getTimeDateFunctions() throws SQLException { return ""; }
    public String getSearchStringEscape() throws SQLException { return ""; }
    public String getExtraNameCharacters() throws SQLException { return ""; }
    public boolean supportsAlterTableWithAddColumn() throws SQLException { return false; }
    public boolean supportsAlterTableWithDropColumn() throws SQLException { return false; }
    public boolean supportsColumnAliasing() throws SQLException { return false; }
    public boolean nullPlusNonNullIsNull() throws SQLException { return false; }
    public boolean supportsConvert() throws SQLException { return false; }
    public boolean supportsConvert(int a, int b) throws SQLException { return false; }
    public boolean supportsTableCorrelationNames() throws SQLException { return false; }
    public boolean supportsDifferentTableCorrelationNames() throws SQLException { return false; }
    public boolean supportsExpressionsInOrderBy() throws SQLException { return false; }
    public boolean supportsOrderByUnrelated() throws SQLException { return false; }
    public boolean supportsGroupBy() throws SQLException { return false; }
    public boolean supportsGroupByUnrelated() throws SQLException { return false; }
    public boolean supportsGroupByBeyondSelect() throws SQLException { return false; }
    public boolean supportsLikeEscapeClause() throws SQLException { return false; }
    public boolean supportsMultipleResultSets() throws SQLException { return false; }
    public boolean supportsMultipleTransactions() throws SQLException { return false; }
    public boolean supportsNonNullableColumns() throws SQLException { return false; }
    public boolean supportsMinimumSQLGrammar() throws SQLException { return false; }
    public boolean supportsCoreSQLGrammar() throws SQLException { return false; }
    public boolean supportsExtendedSQLGrammar() throws SQLException { return false; }
    public boolean supportsANSI92EntryLevelSQL() throws SQLException { return false; }
    public boolean supportsANSI92IntermediateSQL() throws SQLException { return false; }
    public boolean supportsANSI92FullSQL() throws SQLException { return false; }
    public boolean supportsIntegrityEnhancementFacility() throws SQLException { return false; }
    public boolean supportsOuterJoins() throws SQLException { return false; }
    public boolean supportsFullOuterJoins() throws SQLException { return false; }
    public boolean supportsLimitedOuterJoins() throws SQLException { return false; }
    public String getProcedureTerm() throws SQLException { return ""; }
    public boolean supportsSchemasInDataManipulation() throws SQLException { return false; }
    public boolean supportsSchemasInProcedureCalls() throws SQLException { return false; }
    public boolean supportsSchemasInTableDefinitions() throws SQLException { return false; }
    public boolean supportsSchemasInIndexDefinitions() throws SQLException { return false; }
    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException { return false; }
    public boolean supportsCatalogsInDataManipulation() throws SQLException { return false; }
    public boolean supportsCatalogsInProcedureCalls() throws SQLException { return false; }
    public boolean supportsCatalogsInTableDefinitions() throws SQLException { return false; }
    public boolean supportsCatalogsInIndexDefinitions() throws SQLException { return false; }
    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException { return false; }
    public boolean supportsPositionedDelete() throws SQLException { return false; }
    public boolean supportsPositionedUpdate() throws SQLException { return false; }
    public boolean supportsSelectForUpdate() throws SQLException { return false; }
    public boolean supportsStoredProcedures() throws SQLException { return false; }
    public boolean supportsSubqueriesInComparisons() throws SQLException { return false; }
    public boolean supportsSubqueriesInExists() throws SQLException { return false; }
    public boolean supportsSubqueriesInIns() throws SQLException { return false; }
    public boolean supportsSubqueriesInQuantifieds() throws SQLException { return false; }
    public boolean supportsCorrelatedSubqueries() throws SQLException { return false; }
    public boolean supportsUnion() throws SQLException { return false; }
    public boolean supportsUnionAll() throws SQLException { return false; }
    public boolean supportsOpenCursorsAcrossCommit() throws SQLException { return false; }
    public boolean supportsOpenCursorsAcrossRollback() throws SQLException { return false; }
    public boolean supportsOpenStatementsAcrossCommit() throws SQLException { return false; }
    public boolean supportsOpenStatementsAcrossRollback() throws SQLException { return false; }
    public int getMaxBinaryLiteralLength() throws SQLException { return 0; }
    public int getMaxCharLiteralLength() throws SQLException { return 0; }
    public int getMaxColumnNameLength() throws SQLException { return 0; }
    public int getMaxColumnsInGroupBy() throws SQLException { return 0; }
    public int getMaxColumnsInIndex() throws SQLException { return 0; }
    public int getMaxColumnsInOrderBy() throws SQLException { return 0; }
    public int getMaxColumnsInSelect() throws SQLException { return 0; }
    public int getMaxColumnsInTable() throws SQLException { return 0; }
    public int getMaxConnections() throws SQLException { return 0; }
    public int getMaxCursorNameLength() throws SQLException { return 0; }
    public int getMaxIndexLength() throws SQLException { return 0; }
    public int getMaxSchemaNameLength() throws SQLException { return 0; }
    public int getMaxProcedureNameLength() throws SQLException { return 0; }
    public int getMaxCatalogNameLength() throws SQLException { return 0; }
    public int getMaxRowSize() throws SQLException { return 0; }
    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException { return false; }
    public int getMaxStatementLength() throws SQLException { return 0; }
    public int getMaxStatements() throws SQLException { return 0; }
    public int getMaxTableNameLength() throws SQLException { return 0; }
    public int getMaxTablesInSelect() throws SQLException { return 0; }
    public int getMaxUserNameLength() throws SQLException { return 0; }
    public boolean supportsTransactions() throws SQLException { return false; }
    public boolean supportsTransactionIsolationLevel(int a) throws SQLException { return false; }
    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException { return false; }
    public boolean supportsDataManipulationTransactionsOnly() throws SQLException { return false; }
    public boolean dataDefinitionCausesTransactionCommit() throws SQLException { return false; }
    public boolean dataDefinitionIgnoredInTransactions() throws SQLException { return false; }
    /**
     * Procedures, privileges, row identifiers, foreign keys, type and index information, and
     * user-defined types are not exposed and throw SQLFeatureNotSupportedException.
     */
    public ResultSet getProcedures(String a, String b, String c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getProcedureColumns(String a, String b, String c, String d) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getColumnPrivileges(String a, String b, String c, String d) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getTablePrivileges(String a, String b, String c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getBestRowIdentifier(String a, String b, String c, int d, boolean e) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getVersionColumns(String a, String b, String c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getImportedKeys(String a, String b, String c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getExportedKeys(String a, String b, String c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getCrossReference(String a, String b, String c, String d, String e, String f) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getTypeInfo() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getIndexInfo(String a, String b, String c, boolean d, boolean e) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsResultSetConcurrency(int a, int b) throws SQLException { return false; }
    public boolean ownUpdatesAreVisible(int a) throws SQLException { return false; }
    public boolean ownDeletesAreVisible(int a) throws SQLException { return false; }
    public boolean ownInsertsAreVisible(int a) throws SQLException { return false; }
    public boolean othersUpdatesAreVisible(int a) throws SQLException { return false; }
    public boolean othersDeletesAreVisible(int a) throws SQLException { return false; }
    public boolean othersInsertsAreVisible(int a) throws SQLException { return false; }
    public boolean updatesAreDetected(int a) throws SQLException { return false; }
    public boolean deletesAreDetected(int a) throws SQLException { return false; }
    public boolean insertsAreDetected(int a) throws SQLException { return false; }
    public boolean supportsBatchUpdates() throws SQLException { return false; }
    public ResultSet getUDTs(String a, String b, String c, int[] d) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsSavepoints() throws SQLException { return false; }
    public boolean supportsNamedParameters() throws SQLException { return false; }
    public boolean supportsMultipleOpenResults() throws SQLException { return false; }
    public boolean supportsGetGeneratedKeys() throws SQLException { return false; }
    public ResultSet getSuperTypes(String a, String b, String c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getSuperTables(String a, String b, String c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getAttributes(String a, String b, String c, String d) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsResultSetHoldability(int a) throws SQLException { return false; }
    public int getJDBCMinorVersion() throws SQLException { return 0; }
    public int getSQLStateType() throws SQLException { return 0; }
    public boolean locatorsUpdateCopy() throws SQLException { return false; }
    public boolean supportsStatementPooling() throws SQLException { return false; }
    /**
     * Both arguments are ignored, so every schema of every catalog is returned.
     */
    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException { return getSchemas(); }
    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException { return false; }
    public boolean autoCommitFailureClosesAllResultSets() throws SQLException { return false; }
    /**
     * Descriptions of client info properties are not available either.
     */
    public ResultSet getClientInfoProperties() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getFunctions(String a, String b, String c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getFunctionColumns(String a, String b, String c, String d) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getPseudoColumns(String a, String b, String c, String d) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean generatedKeyAlwaysReturned() throws SQLException { return false; }
}

package unity.parser;

import java.io.StringReader;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

import unity.annotation.AnnotatedSourceDatabase;
import unity.annotation.AnnotatedSourceField;
import unity.annotation.AnnotatedSourceTable;
import unity.annotation.GlobalSchema;
import unity.annotation.SourceField;
import unity.annotation.SourceView;
import unity.jdbc.UnityDriver;
import unity.mapping.DatabaseMapping;
import unity.mapping.GlobalFunction;
import unity.query.GQDatabaseRef;
import unity.query.GQFieldRef;
import unity.query.GQTableRef;
import unity.query.GlobalQuery;
import unity.query.GlobalUpdate;
import unity.query.LQCondNode;
import unity.query.LQCreateIndexNode;
import unity.query.LQCreateViewNode;
import unity.query.LQDeleteNode;
import unity.query.LQDropIndexNode;
import unity.query.LQDropNode;
import unity.query.LQExceptNode;
import unity.query.LQExprNode;
import unity.query.LQInsertNode;
import unity.query.LQIntersectNode;
import unity.query.LQLimitNode;
import unity.query.LQNPNode;
import unity.query.LQNode;
import unity.query.LQTree;
import unity.query.LQUnionNode;
import unity.query.LQUpdateNode;
import unity.query.LQUpsertNode;
import unity.query.Optimizer;
import unity.query.SubQuery;
import unity.util.StringFunc;

/**
 * Turns SQL text into a parse tree, checks it against the GlobalSchema and builds the logical
 * query trees that GlobalQuery and GlobalUpdate carry. With schemaValidation off, no schema
 * lookups are made and tables and fields are made up from the names as written.
 */
public class PTreeBuilderValidater {
    
    // Parse tree we are going to build logical query tree from
    private ASTStart parseTreeRoot;
    
    // The global schema
    private GlobalSchema gs;
    
    //Indicates that the logical query tree builder is running as a subquery processor
    private boolean processAsSubquery = false;
    
    //True if a GlobalSchema exists and schema validation should be done.
    private boolean schemaValidation = true;
    
    //The database that this query is supposed to operate on
    //  (referenced if schemaValidation is false)
    private AnnotatedSourceDatabase database;
    /**
     * Running count used to name statement parameters "?1", "?2", ... in the order getIdentifiers
     * meets them. ValidateFields resets it to zero on every call.
     */
    private int numParameters;
    
    public PTreeBuilderValidater(GlobalSchema gs, boolean schemaValidation) {
        this.gs = gs;
        this.schemaValidation = schemaValidation;
    }
    
    public PTreeBuilderValidater(GlobalSchema gs, boolean schemaValidation, AnnotatedSourceDatabase database) {
        this.gs = gs;
        this.schemaValidation = schemaValidation;
        this.database = database;
    }
    
    public void setProcessAsSubquery(boolean bool) {
        processAsSubquery = bool;
    }
    
    /**
     * The tree is also kept in parseTreeRoot. Every parse failure, including a TokenMgrError,
     * comes back as an SQLException that carries the input text.
     */
    public SimpleNode buildPTree(String sql) throws SQLException {
        try {
            StringReader reader=new StringReader(sql);
            uql parser = new uql(reader);
            parser.parseString();

            parseTreeRoot = parser.gettree();
             
            return parseTreeRoot;
        }
        catch (Exception e) {
            throw new SQLException(UnityDriver.i18n.getString("PTreeBuilderValidater.ParseError") + e +
            " Input query: " + sql);
        }
        catch (TokenMgrError e ) {
            throw new SQLException(UnityDriver.i18n.getString("PTreeBuilderValidater.ParseError") + e +
            " Input query: " + sql);
        }
    }
    
    /**
     * Given a new update/insert, this will verify that the update/insert
     * is sound according to the GlobalSchema.
     * Then it builds up a LQTree.
     * Any errors found will result in a SQLException.
     */
    public GlobalUpdate validateUpdate(SimpleNode ptNode) throws SQLException {
        // The statement is the root's first child. Any statement type not listed below is rejected
        // with an SQLException.
        GlobalUpdate ret = new GlobalUpdate();
        SimpleNode statement = (SimpleNode)ptNode.jjtGetChild(0);
        if (statement instanceof ASTInsert) { processInsert( statement, ret ); }
        else if (statement instanceof ASTUpdate) { processUpdate( statement, ret ); }
        else if (statement instanceof ASTDelete) { processDelete( statement, ret ); }
        else if (statement instanceof ASTUpsert) { processUpsert( statement, ret ); }
        else if (statement instanceof ASTCreate) { processCreate( statement, ret ); }
        else if (statement instanceof ASTDrop) { processDrop( statement, ret ); }
        else throw new SQLException("Invalid SQL statement entered.");
        
        // Every process method sets a plan on ret before returning, so getPlan() is set here. The
        // root's database reference is set only after the whole tree exists.
        ret.getPlan().getLogicalQueryTree().getRoot().setDatabase(null, false);
        return ret;
    }
    
    
    /**
     * Handle the parsing / error checking of a delete call.
     */
    private void processDelete(SimpleNode update, GlobalUpdate ret) throws SQLException {
        LQDeleteNode deleteNode = new LQDeleteNode();
        SubQuery subquery = new SubQuery();
        
        //Process the table references.
        processTableReferences((SimpleNode)update.jjtGetChild(0), subquery);
        if (subquery.getNumTableRef() > 1)
            throw new SQLException( UnityDriver.i18n.getString( "PTreeBuilderValidater.ErrorOnlyOneFromTable" ) );
        // Only one table may be named. Its fields are registered before ValidateFields so that
        // WHERE identifiers resolve through the field hash.
        subquery.getFirstTableRef();
        
        //Add all of the fields for each table we are deleting from
        addAllFieldsForTables(subquery.getTableRefs(), subquery);
        ValidateFields(update, subquery);
        
        //Parse out the where clause if there is one.
        if (update.jjtGetNumChildren() > 1) {
            SimpleNode where = (SimpleNode)update.jjtGetChild(1);
            // The WHERE condition is built with the same code (20) that processDelete later gives
            // the statement type.
            LQCondNode condition = new LQTreeBuilder(subquery, gs ).buildConditionNode( (SimpleNode) where.jjtGetChild(0) , 20, null, subquery.getFieldRefs());
            deleteNode.setCondition(condition);
            
            //Set the database reference on this condition node.
            GQDatabaseRef dbRef = condition.setDatabase(null, false);
            
            //If the database is from Unity Driver it may be a subquery,   We need to determine if we actually have
            // a delete subquery
            if (dbRef == GQDatabaseRef.PELVELIN_DBREF) {
                // A condition that needs the driver itself (spans databases) is accepted in one
                // shape only: condition type 114 whose second child has type 17. That child's
                // content is the nested SubQuery, which is wrapped into its own GlobalQuery.
                if (condition.getType() != 114 || condition.getChild(1).getType() != 17)
                    throw new SQLException( UnityDriver.i18n.getString( "PTreeBuilderValidater.ErrorDeleteSubquery" ) );
                
                SubQuery nestedQuery = (SubQuery)condition.getChild(1).getContent();
                GlobalQuery gq = new GlobalQuery();
                gq.addSubQuery(nestedQuery);
                gq.setLogicalQueryTree(nestedQuery.getLogicalQueryTree());
                deleteNode.setNestedQuery(gq);
                ret.setHasGlobalSubQuery(true);
                ret.addSubQuery(gq);
            }
        }
        
        //Set the table (and subqueries) on the delete node
        GQTableRef sourceTable = subquery.getFirstTableRef();
        deleteNode.setSourceTable( sourceTable ); 

        //Now set this as the logical query tree for this subquery
        subquery.setLogicalQueryTree( new LQTree(deleteNode) );
        ret.setPlan( subquery );

        //Set the appropriate database reference
        ret.setDatabase(sourceTable.getParentDB().getDatabase());
    	ret.setType(20);

        return;
    }
    
    
    /**
     * Handle the parsing / error checking of an insert statement.
     */
    private void processInsert(SimpleNode insert, GlobalUpdate ret) throws SQLException {
        LQInsertNode insertNode = new LQInsertNode();
        SubQuery subquery = new SubQuery();
        // Child 0 is the target table. Child 1 is either a column list or the VALUES/SELECT part;
        // with a column list, that part moves to child 2.
        processTableReferences((SimpleNode)insert.jjtGetChild(0), subquery);
        
        //Process the field list
        int numFieldRef = 0, numValRef = 0;
        SimpleNode vals_sel = (SimpleNode)insert.jjtGetChild(1);
        if ( vals_sel instanceof ASTInsertFields ) {
            for (int i = 0; i < vals_sel.jjtGetNumChildren(); i++) {
                SimpleNode field = (SimpleNode)vals_sel.jjtGetChild(i);
                String fieldName = field.toString();
                // Only children printed as "Identifier: name" count as columns. The 12-character
                // prefix is cut off, so "Identifier: salary" gives "salary".
                if (fieldName.startsWith("Identifier: ")) {
                    insertNode.addField(validateField(fieldName.substring(12, fieldName.length()), subquery, null, field));
                    numFieldRef++;
                }
            }
            vals_sel = (SimpleNode)insert.jjtGetChild(2);
        }
        //If they specified no fields, assume all
        if (numFieldRef == 0) {
            addAllFieldsForTables(subquery.getTableRefs(), subquery);
            insertNode.addFields(subquery.getFirstTableRef(), subquery.getFieldRefs());
            numFieldRef = subquery.getNumFieldRef();
        }
        
        if ( vals_sel instanceof ASTValues ) {   //They inserted with values
            int parameterCount = 0;
            LQTreeBuilder qtBuilder = new LQTreeBuilder(subquery, gs );
            for (int i = 0; i < vals_sel.jjtGetNumChildren(); i++) {
                SimpleNode val = (SimpleNode)vals_sel.jjtGetChild(i);

                // check for parameter
                if (val instanceof ASTParam) {
                    // Parameters are numbered per statement in order of appearance: the first "?"
                    // is "?1", the second "?2". Each gets a placeholder field reference under that
                    // name before the expression is built, so BuildExpressionNode can resolve it.
                    ++parameterCount;
                    String parameterName = "?" + parameterCount;
				   GQFieldRef field = new GQFieldRef(null, parameterName, null);

                    subquery.addFieldRef( StringFunc.idHashKey(new String[] { parameterName }), field );
                    ((ASTParam) val).setReference(field);
                }

                insertNode.addValue( qtBuilder.BuildExpressionNode(22, val, null, subquery.getFieldRefs()));
                numValRef++;
            }
            // The count check runs only with schema validation. Without it, the field list comes
            // from made-up tables and may not match what the values supply.
            if (numFieldRef != numValRef && schemaValidation)
                throw new SQLException( UnityDriver.i18n.getString( "PTreeBuilderValidater.ErrorInsertFieldListValuesDoNotMatch" ) );
        }
        else {      //They didn't insert with values
            // An INSERT ... SELECT is built by a fresh builder that is not in subquery mode, and
            // is attached as a nested global query.
            PTreeBuilderValidater builder = new PTreeBuilderValidater(gs, schemaValidation );
            
            SimpleNode selectNode = vals_sel;
            GlobalQuery gq = builder.buildLQTree (selectNode, false);
            insertNode.setNestedQuery(gq);
            ret.addSubQuery(gq);
            ret.checkGlobalQuery();
        }
        
        //Now set this as the logical query tree for this statement
        GQTableRef table = subquery.getFirstTableRef();
        insertNode.setSourceTable( table );
        subquery.setLogicalQueryTree( new LQTree(insertNode) );
        ret.setPlan( subquery );
        
        //Set the appropriate database reference
        ret.setDatabase(insertNode.getSourceTable().getTable().getParentDatabase());
    	ret.setType(22);

        return;
    }
    
    /**
     * Handle the parsing / error checking of an upsert statement.
     */
    private void processUpsert(SimpleNode insert, GlobalUpdate ret) throws SQLException {
        LQUpsertNode upsertNode = new LQUpsertNode();
        SubQuery subquery = new SubQuery();
        // Child 0 is the target table; child 1 is an optional column list, in which case the
        // values are child 2.
        processTableReferences((SimpleNode)insert.jjtGetChild(0), subquery);
        
        //Process the field list
        int numFieldRef = 0, numValRef = 0;
        SimpleNode vals_sel = (SimpleNode)insert.jjtGetChild(1);
        if ( vals_sel instanceof ASTInsertFields ) {
            for (int i = 0; i < vals_sel.jjtGetNumChildren(); i++) {
                SimpleNode field = (SimpleNode)vals_sel.jjtGetChild(i);
                String fieldName = field.toString();
                if (fieldName.startsWith("Identifier: ")) {
                    upsertNode.addField(validateField(fieldName.substring(12, fieldName.length()), subquery, null, field));
                    numFieldRef++;
                }
            }
            vals_sel = (SimpleNode)insert.jjtGetChild(2);
        }
        //If they specified no fields, assume all
        if (numFieldRef == 0) {
            addAllFieldsForTables(subquery.getTableRefs(), subquery);
            upsertNode.addFields(subquery.getFirstTableRef(), subquery.getFieldRefs());
            numFieldRef = subquery.getNumFieldRef();
        }
        
        if ( vals_sel instanceof ASTValues ) {   //They inserted with values
            int parameterCount = 0;
            LQTreeBuilder qtBuilder = new LQTreeBuilder(subquery, gs );
            for (int i = 0; i < vals_sel.jjtGetNumChildren(); i++) {
                SimpleNode val = (SimpleNode)vals_sel.jjtGetChild(i);

                // check for parameter
                if (val instanceof ASTParam) {
                    ++parameterCount;
                    String parameterName = "?" + parameterCount;
				   GQFieldRef field = new GQFieldRef(null, parameterName, null);

                    subquery.addFieldRef( StringFunc.idHashKey(new String[] { parameterName }), field );
                    ((ASTParam) val).setReference(field);
                }

                upsertNode.addValue( qtBuilder.BuildExpressionNode(22, val, null, subquery.getFieldRefs()));
                numValRef++;
            }
            // As for inserts, a mismatch between columns and values is only an error when schema
            // validation is on.
            if (numFieldRef != numValRef && schemaValidation)
                throw new SQLException( UnityDriver.i18n.getString( "PTreeBuilderValidater.ErrorInsertFieldListValuesDoNotMatch" ) );
        }
        
        //Now set this as the logical query tree for this statement
        GQTableRef table = subquery.getFirstTableRef();
        upsertNode.setSourceTable( table );
        subquery.setLogicalQueryTree( new LQTree(upsertNode) );
        ret.setPlan( subquery );
        
        //Set the appropriate database reference
        ret.setDatabase(upsertNode.getSourceTable().getTable().getParentDatabase());
    	ret.setType(25);

        return;
    }
    
    /**
     * Handle the parsing / error checking of an update statement.
     */
    private void processUpdate(SimpleNode update, GlobalUpdate ret) throws SQLException {
        LQUpdateNode updateNode = new LQUpdateNode();
        SubQuery subquery = new SubQuery();
        
        //Process the table references in the update clause
        processTableReferences((SimpleNode)update.jjtGetChild(0), subquery);
        
        //Make sure only a single table is set for update
        if (subquery.getNumTableRef() > 1)
            throw new SQLException( UnityDriver.i18n.getString( "PTreeBuilderValidater.ErrorOnlyOneFromTable" ) );
        
        
        subquery.getFirstTableRef();
        LQTreeBuilder qtBuilder = new LQTreeBuilder(subquery, gs);
        
        //Process the where and from clauses
        boolean hasFields = false;
        if (update.jjtGetNumChildren() > 2) {
            for (int i = 2; i < update.jjtGetNumChildren(); i++) {
                SimpleNode clause = (SimpleNode)update.jjtGetChild(i);
                // Tables from a FROM clause are added to the same subquery. Once more than one
                // database is referenced, the update needs a global subquery.
                if (clause instanceof ASTFrom) {
                    processTableReferences(clause, subquery);
                    if (subquery.getNumDBRef() > 1)
                        ret.setHasGlobalSubQuery(true);
                }
                else {
                    //Populate the references for the fields / tables
                    addAllFieldsForTables(subquery.getTableRefs(), subquery);
                    ValidateFields(update, subquery);
                    hasFields = true;
                    LQCondNode condition = qtBuilder.buildConditionNode( (SimpleNode) clause.jjtGetChild(0), 20, null, subquery.getFieldRefs());
                    updateNode.setCondition( condition );
                    
                    //Set the database reference for this condition node.
                    GQDatabaseRef dbRef = condition.setDatabase(null, false);
                    //If the database is from Unity Driver, this is a global subquery.
                    if (dbRef == GQDatabaseRef.PELVELIN_DBREF)
                        ret.setHasGlobalSubQuery(true);
                }
            }
        }
        // Ensures field references exist for the SET expressions even when there is no WHERE
        // clause.
        if (!hasFields) {
            //Populate the references for the fields / tables
            addAllFieldsForTables(subquery.getTableRefs(), subquery);
            ValidateFields(update, subquery);
        }
        
        //Now process the set fields
        SimpleNode set = (SimpleNode)update.jjtGetChild(1);
        for (int i = 0; i < set.jjtGetNumChildren(); i++) {
            SimpleNode field = (SimpleNode)set.jjtGetChild(i);
            // Each SET entry must be an "=" comparison whose left child is the target column and
            // right child the new value.
            if (!field.toString().equals("Comparison_Op: =")) {
                throw new SQLException( UnityDriver.i18n.getString( "PTreeBuilderValidater.ErrorInsertSetClauseSyntax" ) );
            }
            updateNode.addSet( qtBuilder.BuildExpressionNode(21, (SimpleNode)field.jjtGetChild(0), null, subquery.getFieldRefs()),
                               qtBuilder.BuildExpressionNode(21, (SimpleNode)field.jjtGetChild(1), null, subquery.getFieldRefs()) );
		}
        
        GQTableRef sourceTable = subquery.getFirstTableRef();
        updateNode.setTable( sourceTable );
        subquery.setLogicalQueryTree( new LQTree(updateNode) );
        ret.setPlan( subquery );
        
        //Set the appropriate database reference
        ret.setDatabase(sourceTable.getParentDB().getDatabase());
    	ret.setType(21);

        //Build the sql string for subqueries
        if (ret.hasGlobalSubQuery() && schemaValidation) {
            updateNode.buildSQ(ret);
            
            //Now set the global query.
            GlobalParser parser = new GlobalParser(false, schemaValidation);
            ret.addSubQuery(parser.parse(updateNode.getSubqueryString(), gs));
        }
        
        return;
    }
    
    /**
     * This method processes an index or view creation.
     */
    private void processCreate(SimpleNode create, GlobalUpdate ret) throws SQLException {
        // An index node as the first child means CREATE INDEX; anything else is treated as CREATE
        // VIEW.
        if (create.jjtGetChild(0) instanceof ASTIndex)
            processCreateIndex(create, ret);
        else
            processCreateView(create, ret);
        return;
    }
    
    /**
     * This processes the creation of a new index.
     */
    private void processCreateIndex(SimpleNode create, GlobalUpdate ret) throws SQLException {
        LQCreateIndexNode indexNode = new LQCreateIndexNode();
        SubQuery subquery = new SubQuery();
        
        SimpleNode index = (SimpleNode)create.jjtGetChild(0);
        
        //Check to see if it is a unique index.
        if (index instanceof ASTIndex && ((ASTIndex)index).getType().equals("UNIQUE")) {
            indexNode.setUnique(true);
        }
        
        //The index name is the first child node.
        indexNode.setIndexName(index.jjtGetChild(0).toString().substring(12));
        
        //The table name is the second child node.
        indexNode.setTableName(index.jjtGetChild(1).toString().substring(12));
        
        //The final child is the attribute list specification.
        SimpleNode fieldList = (SimpleNode)index.jjtGetChild(2);
        for (int i = 0; i < fieldList.jjtGetNumChildren(); i++) {
            LQExprNode expression = new LQExprNode();
            expression.setContent(fieldList.jjtGetChild(i).toString().substring(12));
            expression.setType(101);
            
            //Check to see if there is an order (ascending/descending) supplied
            // for this field index.
            String order = "ASC"; //Assume ascending if none is specified.
            // A column may be followed by an ASC or DESC token node. That token is consumed here,
            // so children [a, DESC, b] give (a, DESC) and (b, ASC).
            if (i < fieldList.jjtGetNumChildren() - 1 &&
                    (fieldList.jjtGetChild(i+1) instanceof ASTDscToken || fieldList.jjtGetChild(i+1) instanceof ASTAscToken)) {
                //Get the order out and increment the counter
                order = fieldList.jjtGetChild(i+1).jjtGetChild(0).toString().substring(12);
                i++;
            }
            
            indexNode.addField(expression, order);
        }
        
        //Check to see if a index type was specified.
        if (index.jjtGetNumChildren() > 3) {
            indexNode.setIndexType(index.jjtGetChild(3).toString().substring(12));
        }
        
        subquery.setLogicalQueryTree( new LQTree(indexNode) );
        ret.setPlan( subquery );
        ret.setType(51);
        
        return;
    }
    
    /**
     * This processes the creation of a new view.
     */
    private void processCreateView(SimpleNode create, GlobalUpdate ret) throws SQLException {
        LQCreateViewNode viewNode = new LQCreateViewNode();
        SubQuery subquery = new SubQuery();
        
        SimpleNode view = (SimpleNode)create.jjtGetChild(0);
        
        //The view name is the first child node.
        String viewName = view.jjtGetChild(0).toString().substring(12);
        viewNode.setViewName(viewName);
        //Check to make sure a table / view doesn't already exist in the GlobalSchema
        //   with this name.
        if (gs.tableExists("unity", viewName)) {
            throw new SQLException( UnityDriver.i18n.getString( "Evaluator.ViewExists" ) + viewName);
        }
        
        //The subquery is specified by the second child of the viewstatement
        SimpleNode fieldListNode = (SimpleNode)view.jjtGetChild(1);
        SimpleNode subqueryNode = fieldListNode;
        boolean fieldList = false;
        
        //If a field list is specified we need to handle it differently because
        //  the subquery will be the third child.
        if (fieldListNode instanceof ASTInsertFields) {
            fieldList = true;
            subqueryNode = (SimpleNode)view.jjtGetChild(2);
        }
        
        //Build the logical query tree for this subquery
        PTreeBuilderValidater builder = new PTreeBuilderValidater(gs, schemaValidation);
        
        //Important!  Make sure the builder knows to process this as a subquery
        builder.setProcessAsSubquery(true);
        
        // The subquery flag set above matters: buildLQTree passes processAsSubquery to ParseQuery
        // as its buildOutputs argument. Without it ParseQuery computes no output fields, and the
        // column-count check below would compare against fewer outputs.
        GlobalQuery nestedQuery = builder.buildLQTree(subqueryNode, false);
        
        // Optimizing happens before the output fields are read, so the view's columns come from
        // the optimized query.
        Optimizer optimizer = new Optimizer(nestedQuery, false, null);
        nestedQuery = optimizer.optimize();
        
        //Set our nested subquery.
        viewNode.setNestedQuery(nestedQuery);
        ret.addSubQuery(nestedQuery);
        ret.setHasGlobalSubQuery(true);
        
        //Retrieve the output fields for this subquery (the first one is used).
        ArrayList subqueries = nestedQuery.getSubQueries();
        // The view's columns are the outputs of the first subquery of the nested query.
        SubQuery ours = (SubQuery)subqueries.get(0);
        ArrayList outputs = ours.getOutputFieldReferences();
        
        if (fieldList) {
            // A column list must name exactly as many columns as the query outputs. Each output is
            // copied and renamed by position.
            if (outputs.size() != fieldListNode.jjtGetNumChildren()) {
                throw new SQLException (UnityDriver.i18n.getString( "PTreeBuilderValidater.ErrorCreateViewFieldList" ) +
                        outputs.size() + UnityDriver.i18n.getString( "PTreeBuilderValidater.ErrorCreateViewFieldList2" ) + fieldListNode.jjtGetNumChildren());
            }
            for (int i = 0; i < fieldListNode.jjtGetNumChildren(); i++) {
                String name = fieldListNode.jjtGetChild(i).toString().substring(12).toUpperCase();
                GQFieldRef field = new GQFieldRef(((GQFieldRef)outputs.get(i)));
                field.setReferenceName(name);
                viewNode.addField(field);
                System.out.println("Added field name: " + name + " field: " + field);
            }
        }
        else
        viewNode.setFields(outputs);
        
        subquery.setLogicalQueryTree( new LQTree(viewNode) );
        ret.setPlan( subquery );
        ret.setType(50);
        
        return;
    }
    
    /**
     *  This method processes an index or view deletion.
     */
    private void processDrop(SimpleNode viewOrIndex, GlobalUpdate ret) throws SQLException {
        // An index node as the first child means DROP INDEX; anything else drops a table or view
        // by name.
        if (viewOrIndex.jjtGetChild(0) instanceof ASTIndex)
            processDropIndex(viewOrIndex, ret);
        else
            processDropTable(viewOrIndex, ret);
        return;
    }
    
    /**
     * This drops the specified view
     */
    private void processDropTable(SimpleNode drop, GlobalUpdate ret) throws SQLException {
        LQDropNode dropNode = new LQDropNode();
        SubQuery subquery = new SubQuery();
        
        // The name is the first child of the statement's first child, after the "Identifier: "
        // prefix.
        String name = drop.jjtGetChild(0).jjtGetChild(0).toString().substring(12);
        dropNode.setName(name);
        
        subquery.setLogicalQueryTree( new LQTree(dropNode) );
        ret.setPlan( subquery );
        ret.setType(60);
        
        return;
    }
    
    /**
     * This drops the specified index.
     */
    private void processDropIndex(SimpleNode drop, GlobalUpdate ret) throws SQLException {
        LQDropIndexNode dropNode = new LQDropIndexNode();
        SubQuery subquery = new SubQuery();
        
        SimpleNode index = (SimpleNode)drop.jjtGetChild(0);
       
        //The index name is the first child node.
        dropNode.setIndexName(index.jjtGetChild(0).toString().substring(12));
        
        //The table name is the second child node.
        dropNode.setTableName(index.jjtGetChild(1).toString().substring(12));
        
        subquery.setLogicalQueryTree( new LQTree(dropNode) );
        ret.setPlan( subquery );
        ret.setType(61);
        
        return;
    }
    
    /**
     * This parses the root of a query and builds the logical query tree for the entire
     * query.  It's called recursively to build SubQueries in Exists, IN, etc. 
     */
    public GlobalQuery buildLQTree(SimpleNode root, boolean buildOutputs) throws SQLException {
        // Children are handled left to right. prevNode always holds the root of the tree built so
        // far, and each set operator joins it, as the left input, with the next query.
        GlobalQuery nestedQuery = new GlobalQuery();
        
        LQNode prevNode = null;
        LQTree tree = null;
        
        SubQuery subquery = null;
		
        for (int i = 0; i < root.jjtGetNumChildren(); ++i) {
            if (root.jjtGetChild(i) instanceof ASTNP) {
                // An NP node forms its own subquery whose tree is just the NP node.
                tree = new LQTree( processNPNode( (SimpleNode) root.jjtGetChild(i)) );
                subquery = new SubQuery();
                subquery.setLogicalQueryTree(tree);
                nestedQuery.addSubQuery(subquery);
                prevNode = tree.getRoot();
            }
            // LIMIT
            else if (root.jjtGetChild(i) instanceof ASTLimit) {
                // A LIMIT child must come after a query child, since subquery is read without a
                // check. The count is its first child and the optional offset its second. The new
                // limit node wraps the tree built so far.
                LQExprNode offsetExpr = null;
                LQExprNode countExpr = null;

                Node childNode = root.jjtGetChild(i).jjtGetChild(0);

                int numParameters = subquery.getNumParameters();

                if (childNode instanceof ASTParam) {
                    GQFieldRef field = (GQFieldRef) ((ASTParam) childNode).getReference();

                    // A parameter count starts as -1 and is linked both ways with the parameter's
                    // field reference.
                    countExpr = LQExprNode.buildIntExprNode(-1);
                    countExpr.setReference(field);
                    field.setReference(countExpr);
                }
                else {
                    String countStr = childNode.toString();
                    int index = countStr.indexOf(":");

                    // A literal count is the text after the first ':' parsed as an int, so "X: 10"
                    // gives 10. Text that is not an int raises NumberFormatException, not
                    // SQLException.
                    countExpr = LQExprNode.buildIntExprNode(Integer.parseInt(countStr.substring(index + 1).trim()));
                }

                if (root.jjtGetChild(i).jjtGetNumChildren() > 1) {
                    childNode = root.jjtGetChild(i).jjtGetChild(1);

                    if (childNode instanceof ASTParam) {
                        GQFieldRef field = (GQFieldRef) ((ASTParam) childNode).getReference();

                        offsetExpr = LQExprNode.buildIntExprNode(-1);
                        offsetExpr.setReference(field);
                        field.setReference(offsetExpr);
                    }
                    else {
                        String offsetStr = childNode.toString();
                        int index = offsetStr.indexOf(":");

                        offsetExpr = LQExprNode.buildIntExprNode(Integer.parseInt(offsetStr.substring(index + 1).trim()));
                    }
                }

                subquery.setNumParameters(numParameters);

                LQNode limitNode = new LQLimitNode(offsetExpr, countExpr);

                limitNode.addChild(prevNode);
                prevNode = limitNode;

                if (tree != null) {
                    tree.setRoot(limitNode);
                }
            }
            else if (root.jjtGetChild(i) instanceof ASTSelect ||
                     root.jjtGetChild(i) instanceof ASTUnion ||
                     root.jjtGetChild(i) instanceof ASTIntersect ||
                     root.jjtGetChild(i) instanceof ASTExcept) {
                subquery = new SubQuery();
                LQTreeBuilder treeBuilder = new LQTreeBuilder();
                
                SimpleNode parseNode = ( (SimpleNode) root.jjtGetChild(i));
                
                //Process the parse tree for this subquery, but don't build the tree.
                SimpleNode orig = null;
                if (parseNode instanceof ASTSelect) {
                    // For a SELECT the parent node is handed on, so ParseQuery sees the FROM,
                    // WHERE and other clauses that sit beside the SELECT node. A set operator node
                    // is handed on as is.
                    orig = (SimpleNode)((SimpleNode) root.jjtGetChild(i)).parent;
                }
                else
                    orig = (SimpleNode) root.jjtGetChild(i);
                
                SimpleNode newRoot = ParseQuery(orig, subquery, processAsSubquery);
                
                //Build the logical query tree
                if (newRoot instanceof ASTNP) {
                    tree = new LQTree(processNPNode(newRoot));
                }
                else
                    tree = treeBuilder.BuildLQTree(subquery, orig, gs, buildOutputs);
                subquery.setLogicalQueryTree(tree);
                nestedQuery.addSubQuery(subquery);
                
                //Add the tree to our main tree if it is a select
                if (parseNode instanceof ASTSelect || parseNode instanceof ASTNP)
                    prevNode = tree.getRoot();
                else if (parseNode instanceof ASTUnion || parseNode instanceof ASTIntersect || parseNode instanceof ASTExcept) {
                    LQNode unionNode = null;
                    String optype = "";
                    
                    if (parseNode instanceof ASTUnion) {
                        boolean all = ((ASTUnion)parseNode).getType().equals("ALL");
                        unionNode = new LQUnionNode(all);
                        optype = "UNION";
                    }
                    else if (parseNode instanceof ASTIntersect) {
                        unionNode = new LQIntersectNode();
                        optype = "INTERSECT";
                    }
                    else if (parseNode instanceof ASTExcept) {
                        unionNode = new LQExceptNode();
                        optype = "EXCEPT";
                    }
                    // The query built so far is the left input and the query just built is the
                    // right.
                    unionNode.addChild(prevNode);
                    unionNode.addChild(tree.getRoot());
                   
                    //Next determine whether or not we have to do a global subquery.
                    unionNode.setDatabase(null, false);
    				GQDatabaseRef ref = unionNode.getDatabase();
    				// If both inputs resolve to one database other than the driver itself, and
    				// DatabaseMapping reports the operator as supported (1), the two subqueries
    				// are merged so the source runs the whole set operation. Otherwise they stay
    				// separate and are combined globally.
    				if (ref != GQDatabaseRef.PELVELIN_DBREF)
    				    if (DatabaseMapping.isSupported(optype, ref, null) == 1) {
                            //The driver supports the optype, so the two subqueries
                            // are merged into one.
                            ArrayList queries = nestedQuery.getSubQueries();
                            // Drops the subquery just added. At least one earlier subquery must
                            // exist, which holds when the set operator follows a query.
                            queries.remove(queries.size() - 1);
                            
                            //The last subquery should be the former root.
                            SubQuery subqueryRoot = (SubQuery)queries.get(queries.size() - 1);
                            subqueryRoot.merge(subquery);
                            subqueryRoot.setParseNodeRoot(parseNode);
                            tree = subqueryRoot.getLogicalQueryTree();
                            
                            tree.setRoot(unionNode);
    				    }
                    prevNode = unionNode;
                }
            }
        }
        //Set the root of the logical query tree to the last built union / select.
        nestedQuery.setLogicalQueryTree(new LQTree(prevNode));
        return nestedQuery;
    }
    
    private LQNPNode processNPNode(SimpleNode npNode) throws SQLException {
        // An NP node must have exactly three children: database name, table, and number of
        // sources.
        if (npNode.jjtGetNumChildren() != 3)
            throw new SQLException (UnityDriver.i18n.getString("PTreeBuilderValidater.ErrorNPSyntax"));
        
        //Retrieve the database names.
        String database = npNode.jjtGetChild(0).toString();
        database = database.substring(9, database.length() - 1);
        
        //Retrieve the table name
        String table = npNode.jjtGetChild(1).toString();
        table = table.substring(9, table.length() - 1);
        
        //Retrieve the number of sources
        String sources = npNode.jjtGetChild(2).toString();
        int numSources = Integer.parseInt(sources.substring(9, sources.length()));
        
        //Create a new db reference.
        AnnotatedSourceDatabase asdb = gs.getDB(database.toLowerCase());
        if (asdb == null) {
            throw new SQLException(UnityDriver.i18n.getString ("PTreeBuilderValidater.ErrorNonExistingDB") + database);
        }
        GQDatabaseRef dbRef = new GQDatabaseRef(asdb, database);
        return new LQNPNode(database, table, numSources, dbRef);
    }
    
    /**
     * Given a SELECT subquery, this processes the parse tree for this
     * root.  It adds the tables referenced in the FROM clause to the logical
     * query root and populates the query node fields for this subquery
     * node.
     * The SELECT subquery's parse node is returned.
     */
    public SimpleNode ParseQuery(SimpleNode root, SubQuery query, boolean buildOutputs) throws SQLException
    {
        // Only children before the first FROM are scanned, so the SELECT node must come before
        // FROM to be found. An NP child ends the scan and is returned as is, with nothing else
        // processed.
        boolean from = false;
        int i = 0;
        SimpleNode select = null;
        for (; i < root.jjtGetNumChildren(); i++) {
            //Grab reference to the select token
            if (root.jjtGetChild(i) instanceof ASTSelect) {
                select = (SimpleNode)root.jjtGetChild(i);
            }
            else if (root.jjtGetChild(i) instanceof ASTNP) {
                return (SimpleNode)root.jjtGetChild(i);
            }
                
            //Process the FROM clause first.
            if (root.jjtGetChild(i) instanceof ASTFrom) {
                from = true;
                break;
            }
        }
        // FROM is handled before any field is checked, since field lookups need the table and
        // database references.
        if (from) {
            //Process the table references for this subquery.
            processTableReferences((SimpleNode)root.jjtGetChild(i), query);
        }
        
        //Now that we have all the references we can build the logical query tree
        ValidateFields(root, query);
       
        //Now we can compute the output fields for this subquery
        //If it is not a subquery, there is no need to do the following
        if (buildOutputs)
        	computeOutputFields(select, query);
        
        //If the query was "select *", populate the fields.
        if (select != null && ((ASTSelect)select).getAll()) {
            if (schemaValidation) {
                addAllFieldsForTables(query.getTableRefs(), query);
            } else {
                //We will have a single "table" (it will actually be the fields)
                //We are going to populate all fields with this table
                GQTableRef table = query.getFirstTableRef();
                String columnName = "*";
                
                //We will need a sourcefield for it
                AnnotatedSourceField field = new AnnotatedSourceField();
                field.setColumnName(columnName);
                
                //We need to set the ordinal position...
                field.setOrdinalPosition(1);
                table.getTable().addField(field);
                GQFieldRef fieldRef = new GQFieldRef(field, columnName, table);
                
                //Now map this field to the SubQuery
                query.addFieldRef(StringFunc.idHashKey((new String[] {columnName})), fieldRef);
            }
        }

        // May be null when no SELECT node comes before FROM.
        return select;
    }
    
    
    /**
     * Determines whether the parse node for this identifier is followed by an AS.
     * If it is, the node is moved under the AS node and the alias is returned.
     * If not, null is returned.
     */
    private String[] processAsRenaming(SimpleNode node) {
		SimpleNode parent = (SimpleNode)node.parent;
		// A node with no parent cannot be followed by AS, so it has no alias.
		if (parent == null)
		    return null;
		
		int index = parent.findChild(node);
		
		if (index < parent.jjtGetNumChildren() - 1&&
				parent.jjtGetChild(index + 1).toString().equals("As")) {
			//If table name as aliasname
			SimpleNode as = (SimpleNode)parent.jjtGetChild(index + 1);
			Node outerChild = parent.jjtGetChild(index);
			outerChild.jjtSetParent(as);
			
			// Removing the identifier lets the AS node slide into its slot. A caller looping over
			// the parent's children by index then moves past the AS node instead of visiting it as
			// a separate entry.
			parent.jjtRemoveChild(index);
			as.InsertChild(0, outerChild);
			
			// The alias was the AS node's first child. Inserting the identifier at position 0
			// shifted it to position 1, so AS(e) becomes AS(emp, e). The 12-character "Identifier:
			// " prefix is then cut off.
			String alias = as.jjtGetChild(1).toString();
			
			alias = alias.substring(12, alias.length());
			
			String[] ret =  new String[2];
			ret[0] = alias;
			ret[1] = alias;
			return ret;
		}
		else {
			return null;
		}
	}
    
    /**
     * Processes an IDENTIFIER, which is assumed to be a table in the FROM
     * clause.  The table reference is retrieved and put into the SubQuery.
     */
    private void processTableRef(SimpleNode identNode, SubQuery query) throws SQLException {
        //Retrieve the actual source table node
        AnnotatedSourceTable table = parseTableIdentifier(identNode);
        // A view stored in the "unity" database is expanded. Its stored SQL is parsed and then
        // processed as a FROM subquery on this builder, and its alias, else the view name, serves
        // as the subquery's alias.
        AnnotatedSourceDatabase db = table.getParentDatabase();
        if (db.getDatabaseName().equals("unity") && table instanceof SourceView) {
            //Then we have a view defined on the Global Schema.  We must process
            //this a subquery
        	SourceView view = (SourceView)table;
            String sqlQuery = view.getQuery();
            
            PTreeBuilderValidater parser = new PTreeBuilderValidater(gs, schemaValidation);
            
            //Build the parse tree for the query.
            SimpleNode viewParseNode = parser.buildPTree(sqlQuery);
            // The view's column names alias the outputs of its query, as AS would.
            SimpleNode select = (SimpleNode) viewParseNode.jjtGetChild(0);
            Iterator columns = view.fieldIterator();
            for (int i = 0; i < select.jjtGetNumChildren() && columns.hasNext(); i++) {
                ASTMyID name = new ASTMyID(23);
                name.setName(((SourceField) columns.next()).getColumnName());
                if (!(i + 1 < select.jjtGetNumChildren() && select.jjtGetChild(i + 1) instanceof ASTAs))
                    select.InsertChild(i + 1, new ASTAs(18));
                select.jjtGetChild(++i).jjtAddChild(name, 0);
            }
            String[] viewAlias = processAsRenaming(identNode);
            GQTableRef ref = processSubqueryRef( viewParseNode, query, viewAlias != null ? viewAlias[0] : table.getTableName(), table );

            identNode.setReference(ref);
            return;
        }
        String databaseName = table.getParentDatabase().getDatabaseName();
        String hashdb = StringFunc.idHashKey(new String[] { databaseName });

        // check for "AS"
        String[] aliases = processAsRenaming(identNode);
        String name, alias;
        // Without AS, the table is known by its full SQL name and has no alias.
        if (aliases == null) {
            name = table.getFullSQLTableName();
            alias = null;

            aliases = new String[2];
            aliases[0] = name;
            aliases[1] = alias;
        }
        else {
            name = aliases[0];
            alias = aliases[1];
        }

        //Now see if we already have a db reference for this table
        GQDatabaseRef ref = query.getDBRef(hashdb);
        if (ref == null) {
            //First time we've seen this database
            ref = new GQDatabaseRef(db, databaseName);
            query.addDatabaseRef(hashdb, ref);
        }
        GQTableRef tableRef = new GQTableRef(table, aliases[0], aliases[1], ref);

        //Update our table reference hash to include this table
        String key;
        // An unaliased case-sensitive table is keyed by database plus delimited table name.
        // Otherwise the key is the alias, or the full SQL name when there is no alias.
        if (aliases[1] == null && table.isCaseSensitive()) {
            key = StringFunc.idHashKey(new String[] { databaseName, StringFunc.delimitName(table.getTableName()) });
        }
        else {
            key = StringFunc.idHashKey(new String[] { aliases[0] });
        }
        query.addTableRef(key, tableRef);
        identNode.setReference(tableRef);
    }
    
    /**
     * This is called in _lieu_ of processTableRef in the case that the
     * user entered an NP function in the FROM of the query.
     */
    private void processNPFunc(SimpleNode function, SubQuery query) throws SQLException {
    		String func = function.toString();
    		// Only a function whose text contains "np" or "NP" is allowed in FROM.
    		if (!func.contains("np") && !func.contains("NP"))
    			throw new SQLException(UnityDriver.i18n.getString ("PTreeBuilderValidater.ErrorOnlyNPInFrom") + func);
    		
    		String[] aliases = processAsRenaming(function);
    		String name, alias;
    		if (aliases == null) {
    		    //We must set the alias to something, otherwise it'll get confused with a key
    		    name = "T" + (query.getNumTableRef() + 1);
    		    alias = null;
    		    
    		    aliases = new String[2];
    		    aliases[0] = name;
    		    aliases[1] = alias;
    		}
    		else {
    		    name = aliases[0];
    		    alias = aliases[1];
    		}
    		
    		//Build the expression node
    		LQTreeBuilder builder = new LQTreeBuilder(query, gs);
			// The function's arguments are, in order: database, table or SQL text, and a
			// comma-separated attribute list. Each missing one is an SQLException.
			LQExprNode fun = builder.BuildExpressionNode(1, function, null, null);
			
			//The first child should be the database
	    	LQExprNode child = (LQExprNode)fun.getChild(0);
	    	if (child == null)
	    		throw new SQLException(UnityDriver.i18n.getString ("PTreeBuilderValidater.ErrorNPDBFirstParam"));
	    	
	    	String database =  child.generateSQL();
	    	// Surrounding quotes are removed before the database name is hashed and looked up in
	    	// the schema.
	    	String hashdb = StringFunc.idHashKey(new String[] { StringFunc.removeQuotes(database) });
	    	AnnotatedSourceDatabase asdb = gs.getDB(hashdb);
	    	if (asdb == null)
                throw new SQLException(UnityDriver.i18n.getString ("PTreeBuilderValidater.ErrorNPDBNotDefined") + hashdb);
	    	
	    	
	    	//The second field should be the table name.
	    	child = (LQExprNode)fun.getChild(1);
	    	if (child == null)
	    		throw new SQLException(UnityDriver.i18n.getString ("PTreeBuilderValidater.ErrorNPSQLSecondParam"));
	    	
	    	String table =  StringFunc.removeQuotes(child.getContent().toString());
				// A single quote inside the second argument is written as '~', so "x = ~a~"
				// becomes "x = 'a'".
				table = table.replaceAll("~", "'");
	    	AnnotatedSourceTable tab = new AnnotatedSourceTable(null, null, table, null,
	    	        new HashMap<String, SourceField>(), null);

	    	//The third field should be the attribute list.
	    	child = (LQExprNode)fun.getChild(2);
	    	if (child == null)
	    		throw new SQLException (UnityDriver.i18n.getString ("PTreeBuilderValidater.ErrorNPAttrListThirdParam"));
	    	
	    	//Parse the attributes
	    	String atts = child.getContent().toString();
	    	// Each attribute becomes a VARCHAR(50) field numbered from 1 in list order, so "a,b"
	    	// gives a at 1 and b at 2. StringTokenizer skips empty tokens, so "a,,b" gives two
	    	// fields.
	    	StringTokenizer tokenizer = new StringTokenizer(StringFunc.removeQuotes(atts), ",");
	    	int sqlType = Types.VARCHAR;
	    	int column = 0;
	    	while (tokenizer.hasMoreTokens()) {
	    		String nextToken = tokenizer.nextToken();
	    		AnnotatedSourceField field = new AnnotatedSourceField(null, null, aliases[0], 
	    		        nextToken, sqlType, "VARCHAR", 50, 0, 0, 0, null, null,
	    		        0, ++column, null);
	    		tab.addField(field);
	    	}
	    	
	    	//now checking for database reference
	    	GQDatabaseRef ref = query.getDBRef(hashdb);
	        if (ref == null) {
	            //First time we've seen this database
	            ref = new GQDatabaseRef(asdb, hashdb);
	            query.addDatabaseRef(hashdb, ref);
	        }
	        //Insert this table reference
	        GQTableRef tableRef = new GQTableRef(tab, aliases[0], aliases[1], ref);
	        // The table is keyed by its alias or generated name only, with no database part.
	        query.addTableRef( StringFunc.idHashKey(new String[] { aliases[0] }), tableRef);
	        
	        function.setReference(tableRef);
    }
    
    /**
     * This handles creating a new subquery root node.  It processes the parse
     * tree for this top-level subquery node.
     */
    private GQTableRef processSubqueryRef(SimpleNode node, SubQuery query, String nestedName, AnnotatedSourceTable nestedTableSource) throws SQLException {
        //First change to mode to show that we are processing as a subquery
        processAsSubquery = true;
        
        // The flag set above stays set on this builder after this method returns, so later
        // ParseQuery calls on it also compute output fields.
        GlobalQuery gq = buildLQTree(node, false);
        // The first subquery is used
        ArrayList gqsubq = gq.getSubQueries();

        // The nested query's columns are those of its first subquery.
        SubQuery first = (SubQuery)gqsubq.get(0);
        SubQuery querySub = new SubQuery();
        
        //Set the output fields and our nested query
        querySub.setOutputFieldReferences(first.getOutputFieldReferences());
        querySub.setLogicalQueryTree(gq.getLogicalQueryTree());
        querySub.setParent(query);
        
        querySub.setParseNodeRoot(node);

        //Create a new reference name for this table from this subquery
        String[] aliases = processAsRenaming(node);
        String name, alias;
        // Name choice: an AS alias first, then the given view name (used as both name and alias),
        // else a generated "T" plus the next table count.
        if (aliases == null) {
            if(nestedName==null){
                name  = "T" + (query.getNumTableRef() + 1);
                alias =null;
               
                aliases =new String[2];
                aliases[0]= name;
                aliases[1]= alias;
            }
            else{
               name=nestedName;
               alias=nestedName;
               
               aliases =new String[2];
               aliases[0] = name;
               aliases[1] = alias;
            }
            
            
        }
        else {
            name = aliases[0];
            alias = aliases[1];
        }
        //Stick this subquery into a table reference, since an edge is going to be added from
        //the previous to the current subquery, and that edge is represented by a table reference.
        GQTableRef tableRef = GQTableRef.createTemporaryTableRef(aliases[0], aliases[1]);
        AnnotatedSourceTable table = tableRef.getTable();
        
        //Set the subquery for this table reference
        tableRef.setReference(querySub);
      
        //Now create field nodes for the parent query based on the output field references.
        //These are put into the query fields hash.
        ArrayList subqueryFields = querySub.getOutputFieldReferences();
        
        // Used to reject two outputs of the same name.
        HashSet nameset = new HashSet();
        
        //Get a iterator over the fields in the nested table source
        Iterator iterator = null;
        if(nestedTableSource!=null)
         iterator = nestedTableSource.fieldIterator();
         
        for (int fieldcount = 0; fieldcount < subqueryFields.size(); fieldcount++) {
            GQFieldRef oldfield = (GQFieldRef)subqueryFields.get(fieldcount);
            
            //Get the name of the field ref, check for cases where "AS" was used
            String colname = oldfield.getName();
            String prevColName = colname;
            // For a view, output fields are paired by position with the view definition's fields.
            // The view's field iterator must yield at least as many fields, in the same order;
            // otherwise Iterator.next throws.
            if(nestedTableSource!=null && iterator != null){
             SourceField fieldSrc = (SourceField)iterator.next();
             prevColName = fieldSrc.getColumnName();
            }
            oldfield.setReferenceName(colname);
            
            //Create a new field for the table
            AnnotatedSourceField field = new AnnotatedSourceField();
            // Each output becomes a field of the temporary table, with ordinals from 1 in output
            // order.
            field.setOrdinalPosition(fieldcount + 1);
            field.setColumnName(colname);
	        field.setParentTable(table);
            table.addFieldWithIndex(field);
            
            //Create a new reference for this field
            GQFieldRef fieldRef = new GQFieldRef(field, prevColName, tableRef);
            colname = prevColName; // a view's field is found by the view's column name
            
            // The output list entry is replaced in place by the reference to the temporary table's
            // field.
            subqueryFields.set(fieldcount, fieldRef);
            
            //Now map the field name to a field reference for it.
            String key = StringFunc.idHashKey(new String[] { colname });
            
            //Make sure two subfields don't have the same name
            if (!nameset.add(key))
            	throw new SQLException(UnityDriver.i18n.getString("PTreeBuilderValidater.ErrorFieldSubqueryMultipleTimes") +
            	        colname + ' ' + aliases[0]);
            
            query.addFieldRef(key, fieldRef);
            if (UnityDriver.DEBUG)
                System.out.println("\tAdded field reference: " + colname + " to parent query.");
            
            //Check if the field (if we will be lowercasing it) is a reserved word.  
            // If it is not, then we will also add the reference without quotes.
            boolean delimitedIdentifier = true;
            String fieldName = colname;
            // A delimited name is also registered in lower-case undelimited form when
            // StringFunc.delimitedIdentifier reports false for it. With alias T1, the output
            // "Name" in double quotes is then reachable as the quoted name, name, T1 plus the
            // quoted name, and T1.name.
            if (StringFunc.isDelimited(colname,'"')) {
                colname = StringFunc.undelimitName(colname, '"').toLowerCase();
                delimitedIdentifier = StringFunc.delimitedIdentifier(colname);
                if (!delimitedIdentifier) {
                    colname = StringFunc.undelimitName(fieldName, '"').toLowerCase();
                    key = StringFunc.idHashKey(new String[] { colname });
                    query.addFieldRef(key, fieldRef);
                    if (UnityDriver.DEBUG)
                        System.out.println("\tAdded field reference: " + colname + " to parent query.");
                }
            }
            key = StringFunc.idHashKey(new String[] { aliases[0] + '.' + fieldName });
            query.addFieldRef(key, fieldRef);
            if (UnityDriver.DEBUG)
                System.out.println("\tAdded field reference: " + aliases[0] + '.' + fieldName + " to parent query.");
            if (!delimitedIdentifier) {
            	key = StringFunc.idHashKey(new String[] { aliases[0] + '.' + colname });
            	query.addFieldRef(key, fieldRef);
            	if (UnityDriver.DEBUG)
            		System.out.println("\tAdded field reference: " + aliases[0] + '.' + colname + " to parent query.");
            }
            
        }

        // The temporary table is keyed by its alias or generated name.
        query.addTableRef( StringFunc.idHashKey(new String[] { aliases[0] }), tableRef);
     
        //Add the database references from the subquery
        query.addDatabaseRefs(querySub.getDBRefs());
        
        node.setReference(tableRef);
        return tableRef;
    }
    
    /**
     * Goes through each child of the from clause and determines their type.
     * Each table reference is extracted and an entry is made in query.
     * A table reference is used for each table in SQL query so multiple identifier
     * names can exist.  
     */
    private void processTableReferences(SimpleNode fromNode, SubQuery query) throws SQLException {
        // Each FROM child is a plain table, an NP function, a subquery, or a join whose own
        // children are handled recursively.
        for (int i = 0; i < fromNode.jjtGetNumChildren(); i++) {
            SimpleNode child = (SimpleNode) fromNode.jjtGetChild(i);
            
            
            if (child instanceof ASTMyID) {
                processTableRef(child, query);
            }
            else if (child instanceof ASTFunction) {
            	processNPFunc(child, query);
            }
            else if (child instanceof ASTSubquery) {
                processSubqueryRef( child, query, null, null );
            }
            else if (child instanceof ASTJoinExpr) {
                String data = child.toString();
                int index = data.toUpperCase().indexOf("OUTER");
                // Any join whose text contains OUTER sets 2. An inner join sets 1 only while
                // nothing is recorded yet, so an outer join is never downgraded.
                if (index >= 0) {
                    query.setOuterJoins(2);
                }
                //Otherwise mark it as an inner join, only if it wasn't joined already
                else if (query.getOuterJoins() == 0) {
                    query.setOuterJoins(1);
                }
                processTableReferences(child, query);
            }
        }
        
        // The debug dump runs only at the top FROM, not for each nested join.
        if (UnityDriver.DEBUG && fromNode instanceof ASTFrom) {
            HashMap tables = query.getTableRefs();
            Set keys = tables.keySet();
            Iterator tableit = keys.iterator();
            while (tableit.hasNext()) {
                String name = (String)tableit.next();
                GQTableRef tableRef = (GQTableRef)tables.get(name);
                if (tableRef.getParentDB() != null)
                    System.out.println(name + " maps to " + tableRef.getParentDB().getName() + '.' + tableRef.getTable().getFullName());
                else
                    System.out.println(name + " maps to subquery table: " + tableRef.getName());
            }
        }
    }
    
    /**
     * With form tableref.* there are two possible scenarios...
     * either tableref is in the from clause or it refers to a global database.
     * This method takes care of getting all of the appropriate fields and
     * "converting" the identifier to a new non-star identifier.
     */
    private void validateStarIdentifier(SimpleNode node, String[] name, String orig, SubQuery query) throws SQLException {
        //Attempt to retrieve a database with that identifier.
        if (name.length == 2) {
            GQDatabaseRef dbref = query.getDBRef(StringFunc.idHashKey(new String[] { name[0] }));
            if (dbref != null) {
                //Then we have a table ref that succeeded
                HashMap tablerefs = query.filterTableRefsByDB(dbref);
                addAllFieldsForTables(tablerefs, query);
                
                String key = StringFunc.idHashKey(name);
                GQFieldRef fieldRef = new GQFieldRef(null, key, null);
                fieldRef.setReference(tablerefs);
                query.addFieldRef(key, fieldRef);
                node.setReference(fieldRef);
                return;
            }
        }
        
        //They must have specified something like tableref.*
        GQTableRef tablereference = query.getTableRef(StringFunc.idHashKey(new String[] { name[name.length - 2] }));
        if (tablereference == null)
            tablereference = query.getTableRef(StringFunc.idHashKey(name, 0, name.length - 1));
        if (tablereference == null) {
            throw new SQLException(UnityDriver.i18n.getString ("PTreeBuilderValidater.IdentifierAmbiguous") + orig + ' ' +
                    UnityDriver.i18n.getString ("PTreeBuilderValidater.ErrorNoTableFound"));
        }
        
        HashMap tablerefs = new HashMap();
        tablerefs.put(tablereference.getName(), tablereference);
        addAllFieldsForTables(tablerefs, query);
        
        String key = StringFunc.idHashKey(new String[] { orig });
        GQFieldRef field = new GQFieldRef(null, key, null);
        field.setReference(tablerefs);
        query.addFieldRef(key, field);
        node.setReference(field);
    }
    
    /**
     * Returns the first field found among the delimited forms StringFunc.generateDelimitedNames
     * produces for the components, or null.
     */
    private GQFieldRef findFieldDelimited( SubQuery subqueryRef, String[] original, int offset, int numComponents ) {
        // First, get all possible delimited fields names
        String[] names = StringFunc.generateDelimitedNames( original, offset, numComponents );
        GQFieldRef field = null;
        for ( int i = 0; i < names.length; i++ ) {
            field = subqueryRef.getFieldRef( names[i] );
            if ( field != null )
                return field;
        }
        return null;
    }
    
    /**
     * This checks the GlobalSchema to see if the field name exists.
     * If it does, this method links the fieldreference with it's table
     * reference.
     * @return the field reference for field.  If no field exists, null is
     * returned.
     */
    private GQFieldRef searchSchemaForField(SubQuery query, String name, String[] original, SimpleNode parseNode, String aliasName) throws SQLException {
        //Search through the field names in the global schema
    	String origName = name;
        // findFieldWithTableRefs returns [match count, table reference, source field]. Lookups try
        // the name as written, then delimited, then with quotes removed, and more than one match
        // at any of these steps is an SQLException.
        ArrayList match = query.findFieldWithTableRefs(gs.findField(name));
        int numFound = ((Integer)match.get(0)).intValue();
        if (numFound > 1)
            throw new SQLException (UnityDriver.i18n.getString ("PTreeBuilderValidater.ErrorFieldAmbiguous") + origName );
        
        //If we didn't find anything, check to see if this identifier is a delimited identifier
        if (numFound == 0) {
            match = query.findFieldWithTableRefs( gs.findField( StringFunc.delimitName(name) ) );
            numFound = ((Integer)match.get(0)).intValue();
            if (numFound > 1)
                throw new SQLException (UnityDriver.i18n.getString ("PTreeBuilderValidater.ErrorFieldAmbiguous") + origName );
        }
        
        //If we found something with the delimited search, we're done
        if (numFound == 0) {
            //Finally check if it is a delimited identifier and strip the quotes
            match = query.findFieldWithTableRefs( gs.findField( StringFunc.undelimitName(name, '"') ) );
            numFound = ((Integer)match.get(0)).intValue();
            if (numFound > 1)
                throw new SQLException (UnityDriver.i18n.getString ("PTreeBuilderValidater.ErrorFieldAmbiguous") + origName );
        }
        
        //If we still haven't found it, check one more option.  This is to see if the field is actually
        //a concatenated delimited identifier.
        GQFieldRef field = null;
        if (numFound == 0) {
            // Last try: each delimited form of the components in turn, stopping at the first with
            // exactly one match. No match on every form means the field is not in the schema.
            String[] attempt = StringFunc.generateDelimitedNames(original, 0, original.length);
            int i = 0;
            for (i = 0; i < attempt.length; i++) {
                name = attempt[i];
                match = query.findFieldWithTableRefs( gs.findField( name ) );
                numFound = ((Integer)match.get(0)).intValue();
                if (numFound == 1)
                    break;
            }
            if (numFound == 0)
                return null;
        }
        
            //First retrieve the field node
            GQTableRef tf = (GQTableRef)match.get(1);
            AnnotatedSourceField sourceField = (AnnotatedSourceField)match.get(2);
            
            //Since we found something we create new field references.
            field = new GQFieldRef(sourceField, origName, tf);
            
            //Now update our hash maps to contain the field reference
            query.addFieldRef( StringFunc.idHashKey(new String[] { origName }), field);
            query.addFieldRef( StringFunc.idHashKey(new String[] { tf.getName(), sourceField.getColumnName() }), field);
            if (aliasName != null) {
                field.setReferenceName(aliasName);
                query.addFieldRef(aliasName, field);
            }
            
        return field;
    }
    
    /**
     * Checks to see if the identifier matches a table reference.  If it
     * does, this is returned.  If no table reference is found, the search
     * extends to the global schema.
     * @return a GQTableRef that matches this identifier or null 
     */
    private GQTableRef findTable(SubQuery query, String check, String parsedname) throws SQLException {
    	// Tables already referenced by the query come first. Only with schema validation is the
    	// schema searched as well.
    	GQTableRef table = query.getTableRef(check);
        if (table != null) {
        	return table;
        }
        if (schemaValidation) {
            ArrayList matches = gs.findTable(check);
            //If we never found a table, continue
            if (matches == null)
                return null;
            
            // A single schema match only counts if the query has that table under its full SQL
            // name, so this may still return null. Several matches make the name ambiguous.
            if (matches.size() == 1) {
                String[] components = StringFunc.divideId(((AnnotatedSourceTable)matches.get(0)).getFullSQLTableName());
                String key = StringFunc.idHashKey(components);
                table = query.getTableRef(key);
                
                return table;
            }
            else
                throw new SQLException(UnityDriver.i18n.getString ("PTreeBuilderValidater.ErrorFieldAmbiguousMultipleTable") + parsedname);
        }
        
        return null;
    }
    
    /**
     * There are several functions like sysdate or COT() with no paramters that can be
     * passed to the database that which are not identified as functions automatically
     * at the parser level.  This is just a simple check at the parse tree level that
     * looks for a function with no parameters and handles it appropriately.
     */
    private boolean checkFunction(String parsedname, SimpleNode parseNode, SubQuery query) {
        //Lookup the function name and if it is a function with a 0-paramater count, create the appropriate parse node
        GlobalFunction fun = DatabaseMapping.getFunction(parsedname, null);
        // Only known functions with no parameters qualify. The identifier node is replaced in its
        // parent by a function node with the same id, and the caller then makes no field reference
        // for it.
        if (fun != null && parseNode != null && fun.getNumParameters() == 0) {
            //Then create a function parse node for this function
            ASTFunction function = new ASTFunction(parseNode.id);
            function.setName(parsedname);
            
            SimpleNode parent = (SimpleNode)parseNode.jjtGetParent();
            function.jjtSetParent( parent );
            
            //Replace this child node.
            if (parent != null)
                parent.replaceChild(parseNode, function);
            return true;
        }
        
        return false;
    }
    
    /**
     * This function handles the case where the field exists in a parent subquery.
     * This searches each parent until it found the field or in all of the from clauses up
     * to the root of this query.  In the case the field is found, this creates an
     * appropriate pair of field references that can then be added to the current
     * subquery and the parent query.
     * @return the actual field reference found at the parent.  This method will have already created
     *  a new field reference and put it into the child query.
     */
    private GQFieldRef findSubqueryRef(SubQuery subqueryRef, String parsedname, String[] original, int offset,
   			 int numComponents, SimpleNode parseNode) throws SQLException {
    	//Walk up the subquery tree looking to see if this field reference
   		// matches anything at that level.
   		SubQuery parent = subqueryRef.getParent();
   		GQFieldRef field = null;
   		// Walks outward one enclosing query at a time. The first level that resolves the name
   		// wins, and any match makes this subquery correlated.
   		for (; parent != null; parent = parent.getParent()) {
   		    
   		    //First check to see if the subquery has this fieldref.
   		    field = findFieldDelimited( parent, original, offset, numComponents );
   		    
            //Then check if it is an outer reference by checking for a "table.field"
            // format in the name.
            if (field == null && original.length > 1) {
                GQTableRef outerTable = findTableRef(parent, parsedname, original);
                
                if (outerTable != null) {
                    String fieldname = StringFunc.idHashKey(original, outerTable.getNumComponents (), original.length);
                    
                    AnnotatedSourceField asf = (AnnotatedSourceField)outerTable.getTable().getField(fieldname);
                    if (asf == null) {
                        String quoted = StringFunc.undelimitName(fieldname, '"');
                        asf = (AnnotatedSourceField)outerTable.getTable().getField(StringFunc.idHashKey(new String[] { quoted }));
                    }
                    String[] forms = StringFunc.generateDelimitedNames(original, outerTable.getNumComponents(), original.length);
                    for (int f = 0; asf == null && f < forms.length; f++)
                        asf = (AnnotatedSourceField)outerTable.getTable().getField(forms[f]);
                    
                    if (asf != null) {
                        field = new GQFieldRef(asf, fieldname, outerTable);
                        String fullname = StringFunc.idHashKey(original);
                        
                        subqueryRef.addFieldRef(fullname, field);
                        subqueryRef.addFieldRef(fieldname, field);
                        
                        //Now add the fields to the parent query as well
                        parent.addFieldRef(fullname, field);
                        parent.addFieldRef(fieldname, field);
                    }
                }
            }
            
            if (field != null) {
                //Let them know, because this is a co-related subquery.
                subqueryRef.setCorrelated(true);
                
                parseNode.setReference(field);
                subqueryRef.addFieldRef(StringFunc.idHashKey(StringFunc.divideId(field.getFullName ())), field);
                
                return field;
   	       }
   		}
   		return field;
    }
    
    /**
     * This searches for a table that matches an identifier.
     * This is *only* used for co-related subqueries.
     * This searches "backwards" through the identifier 
     */
    private GQTableRef findTableRef(SubQuery query, String parsedname, String[] original) throws SQLException {
        //Try to match as many fields as possible
        GQTableRef outerTable = null;
        // Tries the longest prefix first, always leaving out the last component: for "a.b.c" it
        // tries "a.b", then "a". A single-component name returns null at once.
        for (int i = original.length - 2; i >= 0; i--) {
	    	//Just match one or more components.
	   		//NOTE:  we remove the last field which _should_ be the non table name.
	   		String identifier = StringFunc.idHashKey(original, 0, i + 1);
	   		outerTable = findTable(query, identifier, parsedname);
	   		if (outerTable != null) {
                // The number of components taken by the table is stored on the table reference.
                // Callers read it to split off the column part.
                outerTable.setNumComponents(i + 1);
                return outerTable;
	   		}
	   		
            //If this wasn't found we may be dealing with a delimited name
            String[] valididents = StringFunc.generateDelimitedNames(original, 0, i + 1);
            outerTable = null;
            int r = 0;
            while (r < valididents.length && outerTable == null) {
                outerTable = findTable(query, valididents[r], parsedname);
                r++;
            }
            if (outerTable != null) {
                outerTable.setNumComponents(i + 1);
                return outerTable;
            }
        }
        return outerTable;
    }
    
    /**
     * In the case that we do not perform schema validation, there will only be one
     * table to reference any field via the table name or an unknown field.  This is because
     * each producer either retrieves the entire table or only a single source field. 
     * @return  A new field reference for this identifier
     */
    private GQFieldRef checkFieldNoValidation(SubQuery query, String parsedname, String[] original, String aliasName, SimpleNode identifier)
            throws SQLException {
        //First check to see if the field is a function with no parameters.
        if (checkFunction(parsedname, identifier, query))
            return null;
        
        String mycolumn = null;
        GQTableRef table = null;
        String tabref = null;
        if (original.length == 1) {
            //In this case, this field identifier is not prepended with a table reference
            //However, for Unity we simply select it from _the_ table
            mycolumn = original[0];
            table = query.getFirstTableRef();
            tabref = table.getName();
        }
        else {
            String dbName = null;
            if (query.getFirstDatabaseRef() != null)
                dbName = query.getFirstDatabaseRef().getName();
            //To save time, just use the first qualifier, and assume it is the table.
            tabref = original[0];
            // The first component is tried as a table key, then as database plus delimited name.
            // Only when it matches is it removed from the column name. "t.a.b" with t matched
            // gives column "a.b"; with no match the column is "t.a.b" and the table is null.
            table = query.getTableRef(StringFunc.idHashKey(new String[] { tabref }));
            if (table == null) {
                table = query.getTableRef(StringFunc.idHashKey(new String[] { dbName, StringFunc.delimitName(tabref) }));
            }
            
            //If we matched a table, strip the first component out...
            int i = 0;
            if (table != null) {
                i = 1;
                tabref = table.getName();
            }
            StringBuilder sb = new StringBuilder(50);
            sb.append(original[i]);
            for (++i; i < original.length; i++) {
                sb.append('.').append(original[i]);
            }
            //And set the identifier to the new concatenated version
            mycolumn = sb.toString();
        }
        
        AnnotatedSourceField field = new AnnotatedSourceField();
        field.setColumnName(mycolumn);
        GQFieldRef fref = new GQFieldRef(field, mycolumn, table);
        if (tabref != null)
            query.addFieldRef(StringFunc.idHashKey(new String[] { tabref, mycolumn }), fref);
        // Registered under table.column when a table name is known, and under the bare column
        // either way.
        query.addFieldRef(StringFunc.idHashKey(new String[] { mycolumn }), fref);

        identifier.setReference(fref);

        return fref;
    }
    
    /**
     * This method takes an already processed identifier (using the parse tree)
     *  and substitutes the table / field reference.
     * This is done for fields in the SELECT/WHERE/HAVING clauses.  It will throw
     *  an exception if any of these references are not valid.
     * If no schema validation is switched on which case we just do our best. 
     * @return A new field reference
     */
    private GQFieldRef validateField(String parsedname, SubQuery query, String aliasName, SimpleNode identifier)
            throws SQLException {
        GQFieldRef field = null;
        String[] original = StringFunc.divideId(parsedname);
        
        // A name ending in "*" is expanded to field references and has no single field to return.
        if (original[original.length - 1].equals("*")) {
            validateStarIdentifier(identifier, original, parsedname, query);
            return null;
        }
        
          
        //First see if this is in completed hash map of fields and their references
        field = query.getFieldRef(StringFunc.idHashKey(original));
        if (field != null) {
            identifier.setReference(field);
            return field;
        }
        
        //If no schema validation is taking place, then do our best guess.
        if (!schemaValidation)
            return checkFieldNoValidation(query, parsedname, original, aliasName, identifier);
        
        //Check to see if this identifier contains multiple possible names after being converted to their delimited forms
        field = findFieldDelimited( query, original, 0, original.length );
        if (field != null) {
            identifier.setReference(field);
            return field;
        }
        
        //The field was not in our hash map.  This means one of two things.
        //  It was either related to a field in this subquery,  or to something
        //  in an outer subquery
        GQTableRef tf = findTableRef(query, parsedname, original);
        GQFieldRef found = null;
        if (tf == null) {
            //Make sure this isn't a special function that needs to be handled
            //specially, like sysdate
            if (checkFunction(parsedname, identifier, query))
                return null;
            
			found = searchSchemaForField(query, parsedname, original, identifier, aliasName);
            
            if (found == null) {
                //If the field is not related to any in this subquery, who's to say it's
               	// not related to a field in one of the parent subqueries?
                found = findSubqueryRef(query, parsedname, original, 0, original.length, identifier);
            }
            
            //If one of the fields was still not found, than this is not valid.
            if (found == null) {
                throw new SQLException(UnityDriver.i18n.getString ("PTreeBuilderValidater.ErrorFieldNotValid") + parsedname);
            }
            field = found;
        }
        else {
            //Get the fieldname minus the table name for the moment
            String fn = StringFunc.idHashKey(original, tf.getNumComponents(), original.length);
            
            //First use this fieldreference to get a source field reference
            AnnotatedSourceField asf = (AnnotatedSourceField)tf.getTable().getField(fn);
            if (asf == null) {
                //Maybe a delimited identifer?
                fn = StringFunc.delimitName(fn);
                asf = (AnnotatedSourceField)tf.getTable().getField(fn);
            }
            if (asf == null) {
              //Try the various possibilities from converting to delimited names
              String[] valididents = StringFunc.generateDelimitedNames(original, tf.getNumComponents(), original.length);
              int i = 0;
              for (i = 0; i < valididents.length; i++) {
                  asf = (AnnotatedSourceField)tf.getTable().getField(valididents[i]);
                  if (asf != null)
                      break;
              }
              if (asf == null)
                  throw new SQLException(UnityDriver.i18n.getString("Field") + parsedname + ' ' +
                          UnityDriver.i18n.getString("PTreeBuilderValidater.ErrorFieldNotInTable") + tf.getName());
            }
            
            String name = asf.getColumnName();
            if (aliasName != null)
                name = aliasName;
            
            //Since we found something we create new field references.
            field = new GQFieldRef(asf, name, tf);
            
            //Now update our hash maps to contain the field reference
            query.addFieldRef(StringFunc.idHashKey(new String[] { name }), field);
            query.addFieldRef(StringFunc.idHashKey(original, 0, original.length), field);
            query.addFieldRef( StringFunc.idHashKey(new String[] { tf.getName(), name }), field);
        }
   	    
        identifier.setReference(field);

        //If this is an aliased field, then we must add a reference to this alias
        //so it may be reused elsewhere.
        if (aliasName != null) {
            // With an alias, the parse node keeps the resolved field, but the caller gets a new
            // alias-only reference.
            field = new GQFieldRef(null, aliasName, null);
            query.addFieldRef(aliasName, field);
        }
        
        return field;
    }
    
    /**
     * This is called when the user specifies an "*" for the projection.  In this case,
     * we simply go through each field in the from clause and create field references
     * for it.
     */
    public void addAllFieldsForTables(HashMap<String, GQTableRef> tables, SubQuery query) {
        // Tables come in HashMap key order, so their order in the output is not fixed. Each call
        // appends the fields again to the output list, even when their references already exist.
        Set keys = tables.keySet();
        Iterator tableit = keys.iterator();
        while (tableit.hasNext()) {
            //Get the table reference for this table
            GQTableRef table = (GQTableRef)tables.get(tableit.next());
            
            //Get the name of the table
            String tabref = table.getName();
            
            //Get a iterator over the fields in the table
            Iterator fieldsit = table.getTable().fieldIterator();
            
            //Now get each field name out and create a field reference.
            while (fieldsit.hasNext()) {
                AnnotatedSourceField field = (AnnotatedSourceField)fieldsit.next();

                // check for output property
                String outputProperty = (String) field.getProperty("output");
                // A field whose "output" property is "false" (any case) is left out of the
                // projection.
                if (outputProperty != null && outputProperty.equalsIgnoreCase("false")) {
                    // skip we don't want to display this column in our projection
                    continue;
                }
                
                //Get the field name
                String colname = field.getColumnName();
                
                //Get the hash key for the new reference
                String key = StringFunc.idHashKey(new String[] { tabref, colname });

                //Check if the reference already exists
                GQFieldRef field_ref = query.getFieldRef(key);
                if ( field_ref == null ) {
                    //Create a new field reference
                    field_ref = new GQFieldRef(field, colname, table);
                    
                    query.addFieldRef(key,field_ref);
                }
                
                query.addOutputFieldRef(field_ref);
                                
            }
        }
    }
    
    /**
     * After the processTableReferences method has been
     * called for a subquery we can be assured that each subquery
     * contains a hash of database references and table referernces.
     * From this point we can verify that each field reference from the
     * SELECT, WHERE, or HAVING clause is valid.
     */
    public void ValidateFields(SimpleNode parentnode, SubQuery query)
            throws SQLException {
        ArrayList identifiers = new ArrayList();
        GQFieldRef ret = null;
        // Parameters are numbered from "?1" afresh for each call.
        numParameters = 0;
        
        // go through each child
        for (int i = 0; i < parentnode.jjtGetNumChildren(); i++) {
            SimpleNode currentnode = (SimpleNode) parentnode.jjtGetChild(i);
            
            // don't consider into, union, except or intersect
            if (currentnode instanceof ASTInto || currentnode instanceof ASTUnion ||
                    currentnode instanceof ASTExcept || currentnode instanceof ASTIntersect) {
                continue;
            }
            
            identifiers.clear();
            
            // Get all identifiers that need to be validated for this node
            getIdentifiers(currentnode, identifiers);
            
            // now we can validate them accordingly
            //
            for (int a = 0; a < identifiers.size(); ++a) {
                ParsedIdentifier ident = (ParsedIdentifier)identifiers.get(a);
                
                // If this node represents an "as" (which signifies an alias) we
                // will handle it differently.
                if (ident.parseNode instanceof ASTAs) {
                    //Create a reference that can be used.  We carry along the
                    // previous reference in the getReference method.
                	GQFieldRef prev = ret;
                    ret = new GQFieldRef(null, ident.name, null);
                    ret.setReference(prev);
                    //Add this new field to the queries fields ref hash.
                    query.addFieldRef( StringFunc.idHashKey(new String[] { ident.aliasName }), ret );
                } else if (ident.parseNode instanceof ASTParam) {
                    // A parameter gets a placeholder field registered under its "?n" name.
                    ret = new GQFieldRef(null, ident.name, null);
                    
                    query.addFieldRef( StringFunc.idHashKey(new String[] { ident.name }), ret );
                    ident.parseNode.setReference(ret);
                } else {
                    ret = validateField(ident.name, query, ident.aliasName, ident.parseNode);
                }
            }
        }
        
        // The parameter count for the query is the one from the last getIdentifiers pass in this
        // call.
        query.setNumParameters( numParameters );
    }
    
    
    // Adds an output field reference for each projection of the given select node.
    // Projections without a reference get a name (from a following AS node, or a
    // generated "colN" name for which an AS node is inserted).
    private void computeOutputFields(SimpleNode parentnode, SubQuery query) {
        
        SimpleNode node = null;
        
        // go through each of the children
        for (int i = 0; i < parentnode.jjtGetNumChildren(); i++) {
            node = (SimpleNode) parentnode.jjtGetChild(i);
            
            // looking for identifiers, which represent possible
            // fields.  Currently ignores aliasing (except when used
            // with the 'as' keyword).
            if (node instanceof ASTAs)
                continue;
            
            //If the reference for this parse node was set, then use it
            // to create its output.
            if (node.getReference() != null)
                query.addOutputFieldRef((GQFieldRef) node.getReference());
            else    //Otherwise, guess at what this projection is
            {
                // the idea here is to look at i+1, see if there is an as associated with
                // node i (this one)
                String fieldname = "col"+(i+1);
                if ( ( i + 1) < parentnode.jjtGetNumChildren() && parentnode.jjtGetChild(i + 1) instanceof ASTAs) {
                    // An existing AS gives the name, after the 12-character "Identifier: " prefix.
                    fieldname = parentnode.jjtGetChild(i + 1).jjtGetChild(0).toString().substring(12);
                }
                // otherwise, insert a new node, i.e., as(colx) for later reference
                else {
                    ASTAs newAsChild = new ASTAs(18);
                    ASTMyID newAliasedChld = new ASTMyID(23);
                    newAliasedChld.setName(fieldname);
                    newAsChild.jjtAddChild(newAliasedChld,0);
                    // Insert the new node after existing node
                    parentnode.InsertChild(i+1,newAsChild);
                }
                
                query.addOutputFieldRef( new GQFieldRef(null, fieldname, null) );
            }
        }
    }
    
    
    // Iterates thru the given parse node and finds all of the potential field references.
    // The ArrayList of ParsedIdentifiers will contain the
    // field names, along with information about their original parse nodes
    private void getIdentifiers(SimpleNode parseNode, ArrayList identifiers) {
        if (parseNode == null)
            return;
        
        String parseStr = parseNode.toString();
        String lowerParseStr = parseStr.toLowerCase();
        SimpleNode parentNode = (SimpleNode)parseNode.jjtGetParent();
        
        // Table names in FROM and joins, aliases on FROM items, sort direction tokens and subquery
        // nodes are not field references and are not collected.
        if (parentNode instanceof ASTFrom ||
                parentNode instanceof ASTJoinExpr ||
                (parentNode.jjtGetParent() instanceof ASTFrom && parentNode instanceof ASTAs) ||
                parentNode instanceof ASTAscToken ||
                parentNode instanceof ASTDscToken || parentNode instanceof ASTSubquery) {
        } else if (parseNode instanceof ASTParam) {
            ParsedIdentifier ident = new ParsedIdentifier();
            // Numbering continues the running count, so parameters are named in tree order.
            ident.name = ("?" + (++numParameters));
            ident.parseNode = parseNode;
            
            identifiers.add(ident);
        } else if (lowerParseStr.startsWith("identifier: ") || lowerParseStr.startsWith("string: \"")) {
            String identifier;
            
            if (lowerParseStr.startsWith("ident")) {
                identifier = parseStr.substring(12, parseStr.length());
            }
            else {
                // "String: " is 8 characters, so the opening quote is kept and the name stays
                // delimited: String: "Col" gives "Col" with its quotes.
                identifier = parseStr.substring(8, parseStr.length());
            }
            ParsedIdentifier ident = new ParsedIdentifier();
            ident.name = identifier;
            ident.parseNode = parseNode;
            identifiers.add(ident);
        }
        
        // Recurse into the children, except below AS nodes
        if ((parseNode.jjtGetNumChildren() > 0) && (!lowerParseStr.startsWith("as"))) {
            for (int i = 0; i < parseNode.jjtGetNumChildren(); i++) {
                if (parseNode instanceof ASTSubquery) {
                    continue;
                }
                
                SimpleNode childNode = (SimpleNode) parseNode.jjtGetChild(i);
                
                if ((childNode instanceof ASTAs) && !(parseNode instanceof ASTFrom) &&
                        !(parseNode instanceof ASTJoinExpr)) {
                	String ident = childNode.jjtGetChild(0).toString();
                    if (ident.toLowerCase().startsWith("identifier: ")) {
                        ident = ident.substring(12, ident.length());
			    
                        // lets check and see if the previous identifier was dropped
                        String prevIdentifier = parseNode.jjtGetChild(i - 1).toString();
			    
                        if (!prevIdentifier.toLowerCase().contains("identifier:")) {
                            ParsedIdentifier parsedIdent = new ParsedIdentifier();
                            parsedIdent.name = ident;
                            parsedIdent.parseNode = childNode;
                            parsedIdent.aliasName = ident;
			
                            identifiers.add(parsedIdent);
                        }
                        else {
                            // we need to set the previous identifiers alias name accordingly
                            if (identifiers.size() > 0) {
                                ParsedIdentifier parsedIdent = (ParsedIdentifier) identifiers.get(identifiers.size() - 1);
                                parsedIdent.aliasName = ident;
                            }
                        }
		
                    }
                } else {
                    getIdentifiers((SimpleNode)parseNode.jjtGetChild(i), identifiers);
                }
            }
        }
  }
  
  /**
   * This looks up a database identifier and finds the appropriate
   * table matching this identifier.
   * The identifier may consist of several strings divided by the period (.) operator.
   */
  public AnnotatedSourceTable parseTableIdentifier(SimpleNode node) throws SQLException {
      // The table name follows the 12-character "Identifier: " prefix and may have several
      // dot-separated parts.
      String name = node.toString().substring(12);
      String[] components = StringFunc.divideId(name);
      
      AnnotatedSourceTable returnedTable;
      if (schemaValidation) {
          ArrayList tables = gs.findTable(components);
          // With validation the schema must hold exactly one match. None or several is an
          // SQLException.
          if (tables == null || tables.size() == 0)
              throw new SQLException( UnityDriver.i18n.getString( "PTreeBuilderValidater.ErrorNonExistingTable" ) + name);
          if (tables.size() > 1)
              throw new SQLException( UnityDriver.i18n.getString( "PTreeBuilderValidater.ErrorAmbiguousTable" ) + name);
          returnedTable = (AnnotatedSourceTable) tables.get(0);
      } else {
          //We must fake a table, in this case pass through to the database
          //If the database specified is null, then create a default database and
          // pass it along.
          AnnotatedSourceDatabase mySrcDb = database;
          // Without a database given, each call makes its own default database object.
          if (database == null)
              mySrcDb = new AnnotatedSourceDatabase("\"DB\"", "", "", "", "", "", '\"');
          
          //Now create the new table
          returnedTable = new AnnotatedSourceTable(null, null, name, null, new HashMap<String, SourceField>(), null);
          // The made-up table is case-sensitive and has no fields of its own, so the name is
          // passed to the database as written.
          returnedTable.setCaseSensitive(true);
          returnedTable.setParentDatabase(mySrcDb);
      }

      return returnedTable;
  }
}

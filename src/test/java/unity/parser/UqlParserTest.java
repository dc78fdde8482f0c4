package unity.parser;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.SQLException;

import org.junit.jupiter.api.Test;

/** Parse trees that PTreeBuilderValidater.buildPTree gets from uql.jjt, in the shapes the validater and LQTreeBuilder read. */
public class UqlParserTest {

    static SimpleNode root(String sql) throws SQLException {
        return new PTreeBuilderValidater(null, false).buildPTree(sql);
    }

    // The tree as "Node(child, child)", identifiers as #name
    static String tree(Node n) {
        StringBuilder sb = new StringBuilder(n.toString().replace("Identifier: ", "#"));
        for (int i = 0; i < n.jjtGetNumChildren(); i++) {
            assertSame(n, n.jjtGetChild(i).jjtGetParent());
            sb.append(i == 0 ? "(" : ", ").append(tree(n.jjtGetChild(i)));
        }
        return n.jjtGetNumChildren() > 0 ? sb.append(')').toString() : sb.toString();
    }

    static String parse(String sql) throws SQLException {
        return tree(root(sql));
    }

    @Test
    public void selectClauses() throws SQLException {
        SimpleNode r = root("select DISTINCT a, b AS x, t.c y, t.*, COUNT(*), count(distinct d) FROM sales.orders t, "
                + "hr.\"EMP\" e WHERE a = 1 GROUP BY a, b HAVING COUNT(*) > 2 ORDER BY a DESC, b ASC LIMIT ? OFFSET 5;");
        assertEquals("Start(Select(#a, #b, As(#x), #t.c, As(#y), #t.*, Function: COUNT(Star), Function: count(#d)), "
                + "From(#sales.orders, As(#t), #hr.\"EMP\", As(#e)), Where(Comparison_Op: =(#a, Integer: 1)), GroupBy(#a, #b), "
                + "Having(Comparison_Op: >(Function: COUNT(Star), Integer: 2)), "
                + "OrderBy(#a, DscToken(#DESC), #b, AscToken(#ASC)), Limit(Param, Integer: 5))", tree(r));
        ASTSelect select = (ASTSelect) r.jjtGetChild(0);
        assertTrue(select.getDistinct() && !select.getAll());
        assertTrue(((ASTFunction) select.jjtGetChild(7)).getDistinct());
        assertTrue(((ASTSelect) root("SELECT * FROM t").jjtGetChild(0)).getAll());
    }

    @Test
    public void joinsAndSubqueriesInFrom() throws SQLException {
        assertEquals("Start(Select, From(JoinExpr: CROSS JOIN(JoinExpr: INNER JOIN(JoinExpr: LEFT OUTER JOIN(#a, #b, "
                + "On(Comparison_Op: =(#a.x, #b.y))), #c, On(#c.ok)), #d)))",
                parse("select * from a left join b on a.x = b.y join c on c.ok cross join d"));
        assertEquals("Start(Select, From(JoinExpr: FULL OUTER JOIN(Function: NP(String: 'db', String: 'select a from x', "
                + "String: 'a'), As(#n), Subquery(Select(#x), From(#y)), As(#s), On(Comparison_Op: =(#n.a, #s.x)))))",
                parse("select * from NP('db', 'select a from x', 'a') as n full join (select x from y) s on n.a = s.x"));
    }

    @Test
    public void expressionsAndLiterals() throws SQLException {
        assertEquals("Start(Select(Arithmetic: ||(Arithmetic: +(Integer: 1, Arithmetic: *(Integer: 2, "
                + "Nested(Arithmetic: -(Decimal: 3.5, Integer: -4)))), String: 'it''s'), Arithmetic: -(#x), Param, Null, "
                + "Boolean: TRUE, Date: '2020-01-02', Time: '10:00:00', Timestamp: '2020-01-02 10:00:00', Interval: '3' DAY, "
                + "#date, #\"Col\"))",
                parse("select 1 + 2 * (3.5 - -4) || 'it''s', -x, ?, null, true, DATE '2020-01-02', time '10:00:00', "
                        + "TIMESTAMP '2020-01-02 10:00:00', INTERVAL '3' day, date, \"Col\""));
    }

    @Test
    public void conditions() throws SQLException {
        assertEquals("Where(Or(And(Comparison_Op: IN(#x, Integer: 1, Integer: 2), Not(Comparison_Op: <>(#y, #z))), "
                + "Xor(Comparison_Op: IS NOT NULL(#a), Not(Comparison_Op: LIKE(#b, String: 'a%')))))",
                tree(root("select a from t where x in (1, 2) and not y != z or a is not null xor b not like 'a%'").jjtGetChild(2)));
        assertEquals("Where(And(And(Not(Comparison_Op: IN(#y, Subquery(Select(#z), From(#u)))), "
                + "Comparison_Op: BETWEEN(#w, Integer: 1, Integer: 5)), Not(Comparison_Op: EXISTS(Subquery(Select(Integer: 1), "
                + "Where(Comparison_Op: =(#q, Subquery(Select(Function: max(#a)), From(#u)))))))))",
                tree(root("select a from t where y not in (select z from u) and w between 1 and 5 and "
                        + "not exists (select 1 where q = (select max(a) from u))").jjtGetChild(2)));
    }

    @Test
    public void setOperationsAndNP() throws SQLException {
        SimpleNode r = root("select a from t union all select b from u intersect select c from v except select d from w limit 3");
        assertEquals("Start(Select(#a), From(#t), Union(Select(#b), From(#u)), Intersect(Select(#c), From(#v)), "
                + "Except(Select(#d), From(#w)), Limit(Integer: 3))", tree(r));
        assertEquals("ALL", ((ASTUnion) r.jjtGetChild(2)).getType());
        assertEquals("", ((ASTUnion) root("select a union select b").jjtGetChild(1)).getType());
        assertEquals("Start(NP(String: 'db', String: 'orders', Integer: 2))", parse("np('db', 'orders', 2)"));
    }

    @Test
    public void updates() throws SQLException {
        assertEquals("Start(Insert(From(#s.t), InsertFields(#a, #b), Values(Param, String: 'x')))",
                parse("INSERT INTO s.t (a, b) VALUES (?, 'x')"));
        assertEquals("Start(Insert(From(#t), Subquery(Select(#a), From(#u))))", parse("insert t select a from u"));
        assertEquals("Start(Upsert(From(#t), Values(Integer: 3)))", parse("upsert into t values (3)"));
        assertEquals("Start(Update(From(#t), Set(Comparison_Op: =(#a, Integer: 1), Comparison_Op: =(#b, "
                + "Arithmetic: +(#b, Integer: 1))), From(#u), Where(Comparison_Op: =(#t.x, #u.x))))",
                parse("update t set a = 1, b = b + 1 from u where t.x = u.x"));
        assertEquals("Start(Delete(From(#t), Where(Comparison_Op: <(#a, Integer: 0))))", parse("delete from t where a < 0"));
    }

    @Test
    public void indexesAndViews() throws SQLException {
        SimpleNode r = root("create unique index i on t (a desc, b)");
        assertEquals("Start(Create(Index(#i, #t, IndexFields(#a, DscToken(#DESC), #b))))", tree(r));
        assertEquals("UNIQUE", ((ASTIndex) r.jjtGetChild(0).jjtGetChild(0)).getType());
        assertEquals("Start(Create(View(#v, InsertFields(#x), Subquery(Select(#a), From(#t)))))",
                parse("create view v (x) as select a from t"));
        assertEquals("Start(Drop(View(#v)))", parse("drop view v"));
        assertEquals("Start(Drop(Index(#i, #t)))", parse("drop index i on t"));
    }

    @Test
    public void syntaxErrorShowsInput() {
        for (String sql : new String[] { "select a from t where", "select 'open" }) {
            SQLException e = assertThrows(SQLException.class, () -> root(sql));
            assertTrue(e.getMessage().endsWith(" Input query: " + sql), e.getMessage());
        }
    }
}

/*
 * Rebuilds the creation statement of one non-table Informix object. Views, routines and triggers
 * are reassembled through join from text fragments the catalog stores in seqno order, then passed
 * to stripOwner with the export owner. Synonyms, sequences and types are composed from catalog
 * columns. Each branch throws SQLException when the object is missing, so callers get either a
 * statement or an error.
 */
package com.hh.frame.dbobj2.informix;

import com.hh.frame.common.util.db.SqlQueryUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import static com.hh.frame.dbobj2.informix.InformixObjSqlUtil.literal;
import static com.hh.frame.dbobj2.informix.InformixObjSqlUtil.stripOwner;

/**
 * Informix非表对象(视图、同义词、序列、函数、过程、触发器、类型)的创建语句,不带导出所有者的限定
 */
public class InformixSessionObj {
    private final Connection conn;
    private final String schema;
    private final InformixSessionEnum objType;
    private final String name;

    /**
     * @param name 对象名;函数与过程为sysprocedures.procid
     */
    public InformixSessionObj(Connection conn, String schema, InformixSessionEnum objType, String name) {
        this.conn = conn;
        this.schema = schema;
        this.objType = objType;
        this.name = name;
    }

    public String getCreateSql() throws SQLException {
        switch (objType) {
            case view:
                // sysviews保存完整的create view语句,按64字符分段
                return stripOwner(join("select v.viewtext from sysviews v join systables t on t.tabid = v.tabid where t.tabname = "
                        + literal(name) + " and t.owner = " + literal(schema) + " order by v.seqno", ""), schema);
            case function:
            case procedure:
                // name must hold a numeric procid here; a routine name instead throws
                // NumberFormatException.
                return stripOwner(join("select data from sysprocbody where procid = " + Integer.parseInt(name.trim())
                        + " and datakey = 'T' order by seqno", ""), schema);
            case trigger:
                // Looks up the trigid by name and owner; only the first match is used.
                List<String> ids = SqlQueryUtil.selectOneColumn(conn, "select trigid from systriggers where trigname = " + literal(name)
                        + " and owner = " + literal(schema));
                if (ids.isEmpty()) {
                    throw new SQLException("触发器不存在:" + name);
                }
                // A newline separates the two body parts, and each join throws if its part has no
                // rows.
                String trigId = ids.get(0).trim();
                // D为触发器头部,A为触发动作
                return stripOwner(join("select data from systrigbody where trigid = " + trigId + " and datakey = 'D' order by seqno", "")
                        + "\n" + join("select data from systrigbody where trigid = " + trigId + " and datakey = 'A' order by seqno", ""), schema);
            case synonym:
                return getSynonymSql();
            case sequence:
                return getSequenceSql();
            case type:
                return getTypeSql();
            default:
                throw new SQLException("不支持的对象类型:" + objType);
        }
    }

    private String getSynonymSql() throws SQLException {
        List<Map<String, String>> rows = SqlQueryUtil.selectStrMapList(conn, "select t.tabtype, s.servername, s.dbname, s.owner, s.tabname, "
                + "b.owner as bowner, b.tabname as btabname from systables t join syssyntable s on s.tabid = t.tabid "
                + "left join systables b on b.tabid = s.btabid where t.tabname = " + literal(name) + " and t.owner = " + literal(schema));
        if (rows.isEmpty()) {
            throw new SQLException("同义词不存在:" + name);
        }
        Map<String, String> syn = rows.get(0);
        String target;
        // btabname is set only when the left join finds a local base table; otherwise the remote
        // form is built, e.g. dbname sales, servername srv1, owner u1 and tabname t give
        // sales@srv1:"u1".t, and a null servername drops the @ part.
        if (syn.get("btabname") != null) {
            String owner = syn.get("bowner").trim();
            // The owner is omitted when it equals the export schema after trimming, else
            // double-quoted, e.g. owner u1 and table orders give "u1".orders.
            target = (owner.equals(schema.trim()) ? "" : "\"" + owner + "\".") + syn.get("btabname").trim();
        } else {
            // 其它库或服务器上的对象:库名[@服务器名]:"所有者".对象名
            target = syn.get("dbname").trim() + (syn.get("servername") == null ? "" : "@" + syn.get("servername").trim())
                    + ":\"" + syn.get("owner").trim() + "\"." + syn.get("tabname").trim();
        }
        // tabtype P gives PRIVATE and any other value PUBLIC; the synonym name is written
        // unquoted.
        return "CREATE " + ("P".equals(syn.get("tabtype").trim()) ? "PRIVATE" : "PUBLIC") + " SYNONYM " + name + " FOR " + target;
    }

    /**
     * 序列:syssequences中的属性,数据字典中没有当前值,从原起始值开始
     */
    private String getSequenceSql() throws SQLException {
        List<Map<String, String>> rows = SqlQueryUtil.selectStrMapList(conn, "select s.* from syssequences s join systables t on t.tabid = s.tabid "
                + "where t.tabname = " + literal(name) + " and t.owner = " + literal(schema));
        if (rows.isEmpty()) {
            throw new SQLException("序列不存在:" + name);
        }
        Map<String, String> seq = rows.get(0);
        String cache = seq.get("cache").trim();
        // e.g. inc_val 1, start_val 1, max_val 1000, min_val 1, cycle 0, cache 20 and order 0 give
        // INCREMENT BY 1 START WITH 1 MAXVALUE 1000 MINVALUE 1 NOCYCLE CACHE 20 NOORDER.
        return "CREATE SEQUENCE " + name + " INCREMENT BY " + seq.get("inc_val").trim() + " START WITH " + seq.get("start_val").trim()
                + " MAXVALUE " + seq.get("max_val").trim() + " MINVALUE " + seq.get("min_val").trim()
                + ("1".equals(seq.get("cycle").trim()) ? " CYCLE" : " NOCYCLE")
                + ("0".equals(cache) ? " NOCACHE" : " CACHE " + cache)
                + ("1".equals(seq.get("order").trim()) ? " ORDER" : " NOORDER");
    }

    /**
     * 用户定义类型:命名行类型、distinct类型、不透明类型
     */
    private String getTypeSql() throws SQLException {
        List<Map<String, String>> rows = SqlQueryUtil.selectStrMapList(conn, "select extended_id, mode, type, source, length, maxlen, align "
                + "from sysxtdtypes where name = " + literal(name) + " and owner = " + literal(schema));
        if (rows.isEmpty()) {
            throw new SQLException("类型不存在:" + name);
        }
        Map<String, String> t = rows.get(0);
        // The extended_id is passed to InformixObjSqlUtil.members for a row type's member list.
        int extendedId = Integer.parseInt(t.get("extended_id").trim());
        switch (t.get("mode").trim()) {
            case "R":
                return "CREATE ROW TYPE " + name + " (" + String.join(", ", InformixObjSqlUtil.members(conn, extendedId, true)) + ")";
            case "D":
                // The source type text comes from typeText with type code, length and source,
                // where a null source is passed as 0.
                return "CREATE DISTINCT TYPE " + name + " AS " + InformixObjSqlUtil.typeText(conn, Integer.parseInt(t.get("type").trim()),
                        Integer.parseInt(t.get("length").trim()), t.get("source") == null ? 0 : Integer.parseInt(t.get("source").trim()));
            case "B":
                int length = Integer.parseInt(t.get("length").trim());
                // A positive length gives a fixed size, e.g. length 8 and align 4 give
                // (INTERNALLENGTH = 8, ALIGNMENT = 4); zero or less gives VARIABLE with MAXLEN.
                return "CREATE OPAQUE TYPE " + name + " (INTERNALLENGTH = " + (length > 0 ? String.valueOf(length)
                        : "VARIABLE, MAXLEN = " + t.get("maxlen").trim()) + ", ALIGNMENT = " + t.get("align").trim() + ")";
            default:
                throw new SQLException("不支持的类型:" + name + ",mode=" + t.get("mode"));
        }
    }

    private String join(String sql, String sep) throws SQLException {
        // No rows means the object is absent, reported with the kind's description; null fragments
        // count as empty text.
        List<String> parts = SqlQueryUtil.selectOneColumn(conn, sql);
        if (parts.isEmpty()) {
            throw new SQLException(objType.getDesc() + "不存在:" + name);
        }
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            // The separator is added only once the builder holds text, so leading empty or null
            // parts add none.
            sb.append(sb.length() == 0 ? "" : sep).append(p == null ? "" : p);
        }
        return sb.toString();
    }
}

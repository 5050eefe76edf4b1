package com.hh.frame.test;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.util.DriverUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 测试工具:从系统属性读取测试数据库的连接信息,不在代码中保存连接信息,属性名与README相同:
 * 连接串 dbmg.pg.url(pgsql)、dbmg.mysql.url,其它类型为 dbmg.xxx.url(xxx为DBTypeEnum名);
 * 用户名和密码 dbmg.user、dbmg.password;模式 dbmg.xxx.schema;
 * 默认测试库的类型取 dbmg.dbtype,没有时为oracle。
 */
public class FrameTestUtil {

    /**
     * 默认测试库的连接信息
     */
    public static JdbcBean getJdbcBean() throws Exception {
        String type = System.getProperty("dbmg.dbtype");
        // Must equal a DBTypeEnum name after trimming, such as "pgsql". Anything else makes
        // valueOf throw IllegalArgumentException.
        return getJdbcBean(StringUtils.isBlank(type) ? DBTypeEnum.oracle : DBTypeEnum.valueOf(type.trim()));
    }

    /**
     * 指定类型测试库的连接信息
     */
    public static JdbcBean getJdbcBean(DBTypeEnum type) throws Exception {
        // pgsql uses the prefix "dbmg.pg."; every other type uses its enum name, such as
        // "dbmg.oracle.".
        String propPrefix = "dbmg." + (type == DBTypeEnum.pgsql ? "pg" : type.name()) + ".";
        String url = System.getProperty(propPrefix + "url");
        if (StringUtils.isBlank(url)) {
            throw new Exception("未配置" + type.name() + "测试库的连接串,请设置系统属性" + propPrefix + "url");
        }
        JdbcBean bean = new JdbcBean();
        bean.setClazz(DriverUtil.getDriverClass(type.name()));
        bean.setDbUrl(url);
        // User and password are shared by all types. An unset property gives null.
        bean.setUser(System.getProperty("dbmg.user"));
        bean.setPassword(System.getProperty("dbmg.password"));
        bean.setSchema(System.getProperty(propPrefix + "schema"));
        return bean;
    }
}

package com.hh.frame.test;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.util.DriverUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 测试工具:从系统属性或环境变量读取测试数据库的连接信息,不在代码中保存连接信息。
 * 类型为xxx(DBTypeEnum名)的数据库读取系统属性 dbmg.xxx.url/user/password/schema,
 * 没有时读取环境变量 DBMG_XXX_URL/_USER/_PASSWORD/_SCHEMA;
 * 默认测试库的类型取系统属性 dbmg.dbtype 或环境变量 DBMG_DBTYPE,都没有时为oracle。
 */
public final class FrameTestUtil {

    private FrameTestUtil() {
    }

    /**
     * 默认测试库的连接信息
     */
    public static JdbcBean getJdbcBean() throws Exception {
        String type = getConf("dbmg.dbtype", "DBMG_DBTYPE");
        return getJdbcBean(StringUtils.isBlank(type) ? DBTypeEnum.oracle : DBTypeEnum.valueOf(type.trim()));
    }

    /**
     * 指定类型测试库的连接信息
     */
    public static JdbcBean getJdbcBean(DBTypeEnum type) throws Exception {
        String prop = "dbmg." + type.name() + ".";
        String env = "DBMG_" + type.name().toUpperCase() + "_";
        String url = getConf(prop + "url", env + "URL");
        if (StringUtils.isBlank(url)) {
            throw new Exception("未配置" + type.name() + "测试库的连接串,请设置系统属性" + prop + "url或环境变量" + env + "URL");
        }
        JdbcBean bean = new JdbcBean();
        bean.setClazz(DriverUtil.getDriverClass(type.name()));
        bean.setDbUrl(url);
        bean.setUser(getConf(prop + "user", env + "USER"));
        bean.setPassword(getConf(prop + "password", env + "PASSWORD"));
        bean.setSchema(getConf(prop + "schema", env + "SCHEMA"));
        return bean;
    }

    private static String getConf(String propName, String envName) {
        String value = System.getProperty(propName);
        return value != null ? value : System.getenv(envName);
    }
}

/*
 * Loads InfluxDB connection settings into the BaseConfig store, either from the classpath file
 * ipu-spring-influxdb.xml or from a map supplied by a configuration center. The lazily created
 * singleton parses the file once in its constructor. The static getters then map connName through
 * getFixedName and read the stored connection map. Each environment becomes a map holding
 * environment_id, environment_type and environment_attr, where environment_attr maps property
 * names to values.
 */
package com.ai.ipu.influxdb.config;

import com.ai.ipu.basic.config.BaseConfig;
import com.ai.ipu.basic.doc.NonJavaDoc;
import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.common.xml.Dom4jHelper;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 解析时序数据库配置信息类
 */
@NonJavaDoc
public class IpuInfluxDBConfig extends BaseConfig {
    private static final transient ILogger LOGGER = IpuLoggerFactory.createLogger(IpuInfluxDBConfig.class);

    // 配置文件名称
    private static final String TS_CONFIG_FILE = "ipu-spring-influxdb.xml";

    // 配置文件中，根目录的路径
    private static final String ROOT_PATH = "environments";

    // 配置文件中，配置项的路径（环境）
    private static final String CONFIG_PATH = "environment";

    // 配置文件中的环境级别的参数
    private static final String CONFIG_PATH_ATTR = "environment_attr";

    // 数据源的配置节点
    private static final String CONFIG_ATTR = "dataSource";

    // 连接池的属性配置节点
    private static final String PROPERTY_ATTR = "property_attr";

    // 连接池的名称
    private static final String CONNECTION_NAME = "environment_id";

    // 连接池的类型
    private static final String CONNECTION_TYPE = "environment_type";

    /**
     * The same "environment_attr" key is used twice: to read an environment's own id/type map from
     * the raw data, and to store the collected property map in the output.
     */
    private static final String CONNECTION_ATTR = CONFIG_PATH_ATTR;
    // 配置项的属性
    private static final String ATTR_ID = "id";

    private static final String ATTR_TYPE = "type";

    private static final String ATTR_NAME = "name";

    private static final String ATTR_VALUE = "value";

    private static IpuInfluxDBConfig config;

    private IpuInfluxDBConfig() throws Exception {
        try {
            // Any exception here is logged rather than thrown, so the singleton is still created,
            // possibly with no connections. FileNotFoundException is logged as a warning and
            // anything else as an error. setDataSource is reached only when parsing succeeds.
            Dom4jHelper dh = new Dom4jHelper(this.getClass().getClassLoader().getResourceAsStream(TS_CONFIG_FILE));
            LOGGER.debug("parseIpuConfig result:" + parseIpuConfig(dh.getAll()));
            super.setDataSource(TS_CONFIG_FILE, "localFile");
        } catch (Exception e) {
            if (e instanceof FileNotFoundException) {
                LOGGER.warn("配置文件：" + TS_CONFIG_FILE + "不存在");
            } else {
                LOGGER.error(e.toString());
            }
        }
    }

    /**
     * synchronized, so concurrent first calls construct and parse only one instance.
     */
    public static synchronized IpuInfluxDBConfig getInstance() throws Exception {
        if (config == null) {
            config = new IpuInfluxDBConfig();
        }
        return config;
    }

    /**
     * 获取某连接名称下的所有配置信息
     *
     * @param connName
     * @return Map<configName,Hashmap<name,value>>
     */
    public static Map<String, Object> getConnectionEntity(String connName) throws Exception {
        // Returns the map that parseIpuConfig stored under the fixed name, or null if the
        // connection is unknown.
        return (Map) getInstance().getConfs().get(getInstance().getFixedName(connName));
    }

    /**
     * 获取某连接名称下的属性值
     *
     * @param connName
     * @param name
     * @return 属性值
     */
    public static String getConnectionAttr(String connName, String name) throws Exception {
        // Reads the connection's environment_attr map, then the named property. A missing property
        // yields null, which getConnectionDefaultAttr replaces with its default.
        return (String) ((Map) ((Map) getInstance().getConfs(getInstance().getFixedName(connName)))
                .get(CONNECTION_ATTR)).get(name);
    }

    /**
     * 获取某连接名称下的属性值
     *
     * @param connName
     * @param name
     * @param defaultValue 默认值
     * @return 属性值，不存在时返回默认值
     * @throws Exception
     */
    public static String getConnectionDefaultAttr(String connName, String name, String defaultValue) throws Exception {
        String value = getConnectionAttr(connName, name);
        return value == null ? defaultValue : value;
    }

    /**
     * 云平台加载配置中心时的解析配置
     *
     * @param data
     * @param source 加载渠道
     * @return
     * @throws Exception
     */
    public static Map<String, Object> parseIpuConfig(HashMap<String, ?> data, String source) throws Exception {
        if (data == null || data.isEmpty()) {
            IpuUtility.error("报文为空，请检查配置中心" + source + "是否有配置数据！");
        }
        Map<String, Object> map = getInstance().parseIpuConfig(data);
        LOGGER.debug("parseIpuConfig result:" + map);
        // Records the given source after parsing, in place of the "localFile" set by the
        // constructor.
        getInstance().setDataSource(TS_CONFIG_FILE, source);
        return map;
    }

    /**
     * 配置中的配置项信息转换为内部结构
     *
     * @param data 配置文件生成的map
     * @return
     * @throws Exception
     */
    public Map<String, Object> parseIpuConfig(Map<String, ?> data) throws Exception {
        if (data == null || data.isEmpty()) {
            IpuUtility.error("报文为空，请检查配置文件" + TS_CONFIG_FILE);
        }
        Map<String, Object> ipuInfluxdb = new HashMap<String, Object>();
        // Expects data.environments to be a list of environment maps. An environment lacking
        // environment_attr or environment entries causes a NullPointerException below.
        List<Map<String, Object>> configs = (List<Map<String, Object>>) data.get(ROOT_PATH);
        for (Map<String, Object> config : configs) {
            // 配置中的所有环境
            Map<String, Object> connectionMap = new HashMap<String, Object>();// 最小单位的connName对应的配置
            Map<String, String> configAttr = new HashMap<String, String>();// 最小单位connName的环境配置属性
            Map<String, String> connectionAttrMap = (Map<String, String>) config.get(CONNECTION_ATTR);// 获取当前环境的属性配置
            List<Map<String, Object>> connectionList = (List<Map<String, Object>>) config.get(CONFIG_PATH);// 获取当前环境下，配置节点列表

            for (Map<String, Object> map : connectionList) {// 遍历当前环境下，配置节点列表
                // Only entries holding dataSource contribute, and within them only property_attr
                // entries, as name to value. All dataSource nodes of one environment merge into
                // one map, and a repeated name keeps its last value.
                if (map.get(CONFIG_ATTR) != null) {// 从遍历到的当前节点中，查找到数据源，然后根据数据源下的包含的属性，封装成map
                    List<Map<String, Object>> configValue = (List<Map<String, Object>>) map.get(CONFIG_ATTR);
                    for (Map<String, Object> property : configValue) {
                        if (property.get(PROPERTY_ATTR) != null) {
                            Map<String, String> attr = (Map<String, String>) property.get(PROPERTY_ATTR);
                            configAttr.put(attr.get(ATTR_NAME), attr.get(ATTR_VALUE));
                        }
                    }
                }
            }

            // 当前环境下所有配置的封装
            connectionMap.put(CONNECTION_NAME, connectionAttrMap.get(ATTR_ID));
            connectionMap.put(CONNECTION_TYPE, connectionAttrMap.get(ATTR_TYPE));
            connectionMap.put(CONNECTION_ATTR, configAttr);
            // The fixed name is derived from the id and the "version" property, "0.0" when absent.
            // It must be set first, because tenantId, confs and the returned map are all stored
            // under getFixedName of that id.
            super.setFixedName(connectionAttrMap.get(ATTR_ID), configAttr.getOrDefault("version", "0.0"));
            super.setTenantId(super.getFixedName(connectionAttrMap.get(ATTR_ID)), configAttr.get("tenantId"));
            super.setConfs(super.getFixedName(connectionAttrMap.get(ATTR_ID)), connectionMap);

            ipuInfluxdb.put(super.getFixedName(connectionAttrMap.get(ATTR_ID)), connectionMap);
        }
        return ipuInfluxdb;
    }

    /**
     * 根据资源获取租户标识符
     */
    public static String getTenantID(String connName) throws Exception {
        return getInstance().getTenantId(getInstance().getFixedName(connName));
    }

    /**
     * 获取连接别名 。
     */
    public static String getFixedConnectionName(String connName) throws Exception {
        return getInstance().getFixedName(connName);
    }

    /**
     * 获取连接类型 。
     */
    public static String getConnectType(String connName) throws Exception {
        getInstance();
        Map<String, Object> result = getConnectionEntity(connName);
        // An unknown connection, or one without a type, defaults to "influxdb".
        return result == null || result.get(CONNECTION_TYPE) == null ? "influxdb" : (String) result.get(CONNECTION_TYPE);
    }
}

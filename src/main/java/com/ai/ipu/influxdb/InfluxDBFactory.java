/*
 * Hands out InfluxDB clients that are cached per thread and per connection name, and builds the
 * read/write and admin wrappers around them. On a cache miss, the client methods read the URL,
 * credentials and target through IpuInfluxdbUtil, from the caller's parameter map or from
 * configuration. They then call the matching InfluxDBClientFactory or
 * InfluxDBClientReactiveFactory overload and store the client, so later calls on the same thread
 * reuse it. Each thread sees only its own maps, so clients must be released with close or closeAll
 * on the thread that created them.
 */
package com.ai.ipu.influxdb;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.util.IpuException;
import com.ai.ipu.data.JMap;
import com.ai.ipu.data.impl.JsonMap;
import com.ai.ipu.influxdb.config.IpuInfluxDBConfig;
import com.ai.ipu.influxdb.impl.IpuInfluxDB;
import com.ai.ipu.influxdb.impl.IpuInfluxDBAdmin;
import com.ai.ipu.influxdb.util.IpuInfluxdbUtil;
import com.influxdb.client.InfluxDBClient;
import com.influxdb.client.InfluxDBClientFactory;
import com.influxdb.client.reactive.InfluxDBClientReactive;
import com.influxdb.client.reactive.InfluxDBClientReactiveFactory;

import java.util.HashMap;
import java.util.Map;

import org.jsoup.helper.StringUtil;

/**
 * 获取influxDB连接的工厂类
 */
public class InfluxDBFactory {
    private static final ILogger LOGGER = IpuLoggerFactory.createLogger(InfluxDBFactory.class);
    /**
     * Per-thread cache of synchronous clients keyed by connection name. initialValue gives every
     * thread its own empty HashMap, so no locking is needed and a client built on one thread is
     * never returned to another.
     */
    private static ThreadLocal<Map<String, InfluxDBClient>> influxDBClients = new ThreadLocal<Map<String, InfluxDBClient>>() {
        protected Map<String, InfluxDBClient> initialValue() {
            return new HashMap<>();
        }
    };
    /**
     * Separate per-thread cache for reactive clients. It uses the same keying as the synchronous
     * cache, so one connName can hold one entry in each map.
     */
    private static ThreadLocal<Map<String, InfluxDBClientReactive>> influxDBReactives = new ThreadLocal<Map<String, InfluxDBClientReactive>>() {
        protected Map<String, InfluxDBClientReactive> initialValue() {
            return new HashMap<>();
        }
    };

    /**
     * A null or empty parameter map falls back to the configured type for connName. Otherwise only
     * the map's "connectType" is read, with no fallback to configuration. A blank result becomes
     * "influxdb", for example {connectType: ""} gives "influxdb".
     */
    public static String getInfluxDBConnectType(String connName, JMap influxDBParam) throws Exception {
        String influxDBConnectType = null;
        if (influxDBParam == null || influxDBParam.isEmpty()) {
            influxDBConnectType = IpuInfluxDBConfig.getConnectType(connName);
        } else {
            influxDBConnectType = influxDBParam.getString("connectType");
        }
        return StringUtil.isBlank(influxDBConnectType) ? "influxdb" : influxDBConnectType;
    }

    /**
     * Uses the same precedence as the connection type: configuration only when the map is null or
     * empty, otherwise the map alone. When couldNull is false, a blank value raises IpuException
     * naming the attribute.
     */
    public static String getInfluxDBConfigAttr(String attrName, boolean couldNull, String connName, JMap influxDBParam)
            throws Exception {
        String influxDBConfigAttr = null;
        if (influxDBParam == null || influxDBParam.isEmpty()) {
            influxDBConfigAttr = IpuInfluxDBConfig.getConnectionAttr(connName, attrName);
        } else {
            influxDBConfigAttr = influxDBParam.getString(attrName);
        }
        if (!couldNull && StringUtil.isBlank(influxDBConfigAttr)) {
            throw new IpuException("没有设置InfluxDB的数据库连接参数：" + attrName);
        }
        return influxDBConfigAttr;
    }

    /**
     * 根据连接名获取数据库连接--从client池中
     * 
     * @param connName
     * @return
     * @throws Exception
     */
    public static InfluxDBClient takeInfluxDBClient(String connName) throws Exception {
        // Passes an empty map, so the settings lookups receive no caller-supplied values.
        return takeInfluxDBClient(connName, new JsonMap());
    }

    /**
     * 根据连接名获取数据库连接--从client池中
     * 
     * @param connectType
     * @param connName
     * @return
     * @throws Exception
     */
    public static InfluxDBClient takeInfluxDBClient(String connName, String connectType) throws Exception {
        // The map holds only connectType. How the remaining settings are found is decided by
        // IpuInfluxdbUtil with this map.
        JMap param = new JsonMap();
        param.put("connectType", connectType);
        return takeInfluxDBClient(connName, param);
    }

    /**
     * 从client池或新建数据库连接
     * 
     * @param connName
     * @param influxDBParam influxdb相关的配置参数
     * @return
     * @throws Exception
     */
    public static InfluxDBClient takeInfluxDBClient(String connName, JMap influxDBParam) throws Exception {
        // The type is resolved before the cache check but only used when a new client has to be
        // built.
        String connectType = IpuInfluxdbUtil.getConnectType(connName, influxDBParam);
        // The cache key is connName alone. Once a client exists for it on this thread, later calls
        // return it whatever connectType or influxDBParam they pass.
        if (!influxDBClients.get().containsKey(connName)) {
            try {
                String influxDBUrls = IpuInfluxdbUtil.getUrls(connName, influxDBParam);
                // "influxdbV1" (any letter case) selects the 1.x-compatible client built from
                // username, password, db and retention policy. Every other value, including the
                // default "influxdb", takes the token path.
                if ("influxdbV1".equalsIgnoreCase(connectType)) {
                    String influxDBUserName = IpuInfluxdbUtil.getUsername(connName, influxDBParam);
                    String influxDBPassword = IpuInfluxdbUtil.getPassword(connName, influxDBParam);
                    String influxDBDb = IpuInfluxdbUtil.getDb(connName, influxDBParam);
                    String influxDBRp = IpuInfluxdbUtil.getRp(connName, influxDBParam);

                    // A null password throws NullPointerException at toCharArray, and nothing is
                    // cached.
                    influxDBClients.get().put(connName, InfluxDBClientFactory.createV1(influxDBUrls, influxDBUserName,
                            influxDBPassword.toCharArray(), influxDBDb, influxDBRp));
                } else {
                    String influxDBToken = IpuInfluxdbUtil.getToken(connName, influxDBParam);
                    String influxDBOrg = IpuInfluxdbUtil.getOrg(connName, influxDBParam);
                    String influxDBBucket = IpuInfluxdbUtil.getBucket(connName, influxDBParam);
                    // The overload is chosen by which values are present: no org gives url and
                    // token; org without bucket adds org; org and bucket adds both. A bucket given
                    // without an org is not passed on.
                    if (StringUtil.isBlank(influxDBOrg)) {
                        influxDBClients.get()
                                .put(connName, InfluxDBClientFactory.create(influxDBUrls, influxDBToken.toCharArray()));
                    } else {
                        if (StringUtil.isBlank(influxDBBucket)) {
                            influxDBClients.get().put(connName, InfluxDBClientFactory.create(influxDBUrls,
                                    influxDBToken.toCharArray(), influxDBOrg));
                        } else {
                            influxDBClients.get()
                                    .put(connName, InfluxDBClientFactory.create(influxDBUrls, influxDBToken.toCharArray(),
                                            influxDBOrg, influxDBBucket));
                        }
                    }
                }
                LOGGER.debug("建立InfluxDB连接" + influxDBUrls + "成功！");
            } catch (Throwable e) {
                // Rethrows unchanged. Because nothing was put into the map, the next call for this
                // connName tries to connect again.
                throw e;
            }
        }
        return influxDBClients.get().get(connName);
    }

    /**
     * 根据连接名获取数据库连接
     * 
     * @param connName
     * @return
     * @throws Exception
     */
    private static InfluxDBClientReactive takeIpuInfluxDBReactive(String connName) throws Exception {
        // Hands null to IpuInfluxdbUtil as the parameter map.
        return takeIpuInfluxDBReactive(connName, null);
    }

    /**
     * 根据连接名获取数据库连接
     * 
     * @param connName
     * @param influxDBParam influxdb相关的配置参数
     * @return
     * @throws Exception
     */
    private static InfluxDBClientReactive takeIpuInfluxDBReactive(String connName, JMap influxDBParam)
            throws Exception {
        // Reactive clients have no v1 branch: they are always built from url and token, with the
        // same org and bucket selection as the synchronous path.
        if (!influxDBReactives.get().containsKey(connName)) {
            try {
                String influxDBUrls = IpuInfluxdbUtil.getUrls(connName, influxDBParam);
                String influxDBToken = IpuInfluxdbUtil.getToken(connName, influxDBParam);
                String influxDBOrg = IpuInfluxdbUtil.getOrg(connName, influxDBParam);
                String influxDBBucket = IpuInfluxdbUtil.getBucket(connName, influxDBParam);
                if (StringUtil.isBlank(influxDBOrg)) {
                    influxDBReactives.get().put(connName,
                            InfluxDBClientReactiveFactory.create(influxDBUrls, influxDBToken.toCharArray()));
                } else {
                    if (StringUtil.isBlank(influxDBBucket)) {
                        influxDBReactives.get().put(connName, InfluxDBClientReactiveFactory.create(influxDBUrls,
                                influxDBToken.toCharArray(), influxDBOrg));
                    } else {
                        influxDBReactives.get()
                                .put(connName, InfluxDBClientReactiveFactory.create(influxDBUrls,
                                        influxDBToken.toCharArray(), influxDBOrg, influxDBBucket));
                    }
                }
                LOGGER.debug("建立InfluxDB连接" + influxDBUrls + "成功！");
            } catch (Throwable e) {
                throw e;
            }
        }
        return influxDBReactives.get().get(connName);
    }

    /**
     * 根据连接名获取数据库中的point的读写操作类
     * 
     * @param connName
     * @return
     * @throws Exception
     */
    public static IInfluxDbRW takeIInfluxDBClient(String connName) throws Exception {
        // Passes an empty map, so no caller-supplied settings reach the lookups.
        return takeIInfluxDBClient(connName, new JsonMap());
    }

    /**
     * 根据连接名获取数据库中的point的读写操作类
     * 
     * @param connectType
     * @param connName
     * @return
     * @throws Exception
     */
    public static IInfluxDbRW takeIInfluxDBClient(String connName, String connectType) throws Exception {
        // The map carries only connectType.
        JMap param = new JsonMap();
        param.put("connectType", connectType);
        return takeIInfluxDBClient(connName, param);
    }

    /**
     * 根据连接名获取数据库中的point的读写操作类
     * 
     * @param connName
     * @param influxDBParam influxdb相关的配置参数
     * @return
     * @throws Exception
     */
    public static IInfluxDbRW takeIInfluxDBClient(String connName, JMap influxDBParam) throws Exception {
        // No client is cached here: every call creates a new IpuInfluxDB.
        String connectType = IpuInfluxdbUtil.getConnectType(connName, influxDBParam);
        if ("influxdbV1".equalsIgnoreCase(connectType)) {
            // For v1, the third argument joins db and rp with "/". For example, db "telegraf" and
            // rp "autogen" give "telegraf/autogen". A null db or rp throws NullPointerException at
            // concat.
            return new IpuInfluxDB(connName, null,
                    IpuInfluxdbUtil.getDb(connName, influxDBParam).concat("/").concat(IpuInfluxdbUtil.getRp(connName, influxDBParam)));
        } else {
            return new IpuInfluxDB(connName, influxDBParam);
        }
    }

    /**
     * 获取数据库连接的管理类
     * 
     * @return
     * @throws Exception
     */
    public static IInfluxDbAdmin takeIInfluxDBAdmin() throws Exception {
        return takeIInfluxDBAdmin(new JsonMap());
    }

    /**
     * 获取数据库连接的管理类
     * 
     * @return
     * @throws Exception
     */
    public static IInfluxDbAdmin takeIInfluxDBAdmin(JMap influxDBParam) throws Exception {
        // Builds a new admin object on every call; nothing is cached.
        return new IpuInfluxDBAdmin(influxDBParam);
    }

    /**
     * 关闭ThreadLocal变量中所有的连接
     */
    public static void closeAll() {
        try {
            // Closes only the current thread's clients, synchronous first and then reactive. If
            // one close throws, the rest of that loop is skipped, but finally still empties and
            // detaches both maps.
            influxDBClients.get().forEach((connName, influxDBClient) -> influxDBClient.close());
            influxDBReactives.get().forEach((connName, influxDBReactive) -> influxDBReactive.close());
        } finally {
            influxDBClients.get().clear();
            influxDBReactives.get().clear();
            // remove detaches the maps from this thread, so pooled threads do not keep them. The
            // next get creates fresh empty maps through initialValue.
            influxDBClients.remove();
            influxDBReactives.remove();
        }
    }

    /**
     * 根据连接名，在ThreadLocal中清除对应的连接
     * 
     * @param connName
     * @throws Exception
     */
    public static void close(String connName) throws Exception {
        try {
            // The reactive client is closed before the synchronous one. Finally removes both
            // entries even if a close throws, so a later take builds new clients.
            if (influxDBReactives.get().get(connName) != null) {
                influxDBReactives.get().get(connName).close();
            }
            if (influxDBClients.get().get(connName) != null) {
                influxDBClients.get().get(connName).close();
            }
        } finally {
            influxDBReactives.get().remove(connName);
            influxDBClients.get().remove(connName);
        }
    }

}

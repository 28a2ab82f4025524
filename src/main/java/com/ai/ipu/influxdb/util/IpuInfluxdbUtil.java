/*
 * Resolves each connection attribute in two steps. A value from the Spring-bound settings is used
 * only when connName is the connection those settings name; otherwise the lookup falls to
 * InfluxDBFactory with the parameter map. Spring builds this component with every IpuInfluxdbBase
 * bean, and the constructor stores that list in a static field. The static getters therefore see
 * settings only after a context has been built; before that the list is empty and every lookup
 * goes to InfluxDBFactory.
 */
package com.ai.ipu.influxdb.util;

import com.ai.ipu.data.JMap;
import com.ai.ipu.influxdb.InfluxDBFactory;
import com.ai.ipu.influxdb.config.IpuInfluxdbBase;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.jsoup.helper.StringUtil;
import org.springframework.stereotype.Component;

/**
 * Keeps the ipu.influxdb.* settings that Spring read, and looks up the connection attributes: a
 * setting serves the connection that ipu.influxdb.connName names; all else goes to InfluxDBFactory.
 */
@Component
public class IpuInfluxdbUtil {
    /**
     * Static so that the getters need no instance. Each construction replaces the list, so the
     * context built last wins.
     */
    private static List<IpuInfluxdbBase> settings = new ArrayList<>();

    public IpuInfluxdbUtil(List<IpuInfluxdbBase> settings) {
        IpuInfluxdbUtil.settings = settings;
    }

    /**
     * The first non-blank value among the settings, or null.
     */
    private static String setting(Function<IpuInfluxdbBase, String> getter) {
        return settings.stream().map(getter).filter(value -> !StringUtil.isBlank(value)).findFirst().orElse(null);
    }

    private static String setting(Function<IpuInfluxdbBase, String> getter, String connName) {
        // Settings serve one connection only. For any other name, or a null one, this returns null
        // so the caller looks elsewhere.
        return connName != null && connName.equals(getConnName()) ? setting(getter) : null;
    }

    private static String attr(Function<IpuInfluxdbBase, String> getter, String attrName, boolean couldNull,
            String connName, JMap influxDBParam) throws Exception {
        String value = setting(getter, connName);
        // A missing setting is never an error here. Whether absence fails is left to
        // InfluxDBFactory, through couldNull.
        return value != null ? value : InfluxDBFactory.getInfluxDBConfigAttr(attrName, couldNull, connName, influxDBParam);
    }

    /**
     * Null when no bean gives a connection name. Then no connName matches, and every attribute
     * comes from InfluxDBFactory.
     */
    public static String getConnName() {
        return setting(IpuInfluxdbBase::getConnName);
    }

    public static String getConnectType(String connName, JMap influxDBParam) throws Exception {
        String connectType = setting(IpuInfluxdbBase::getConnectType, connName);
        // Unlike the other attributes, a non-empty parameter map outranks the setting here. The
        // configured type is used only when the map is null or empty.
        if ((influxDBParam == null || influxDBParam.isEmpty()) && connectType != null) {
            return connectType;
        }
        return InfluxDBFactory.getInfluxDBConnectType(connName, influxDBParam);
    }

    public static String getUrls(String connName, JMap influxDBParam) throws Exception {
        // urls and token are requested with couldNull false; every other attribute uses true.
        return attr(IpuInfluxdbBase::getUrls, "urls", false, connName, influxDBParam);
    }

    public static String getToken(String connName, JMap influxDBParam) throws Exception {
        return attr(IpuInfluxdbBase::getToken, "token", false, connName, influxDBParam);
    }

    public static String getOrg(String connName, JMap influxDBParam) throws Exception {
        return attr(IpuInfluxdbBase::getOrg, "org", true, connName, influxDBParam);
    }

    public static String getBucket(String connName, JMap influxDBParam) throws Exception {
        return attr(IpuInfluxdbBase::getBucket, "bucket", true, connName, influxDBParam);
    }

    public static String getUsername(String connName, JMap influxDBParam) throws Exception {
        return attr(IpuInfluxdbBase::getUsername, "username", true, connName, influxDBParam);
    }

    public static String getPassword(String connName, JMap influxDBParam) throws Exception {
        return attr(IpuInfluxdbBase::getPassword, "password", true, connName, influxDBParam);
    }

    public static String getDb(String connName, JMap influxDBParam) throws Exception {
        return attr(IpuInfluxdbBase::getDb, "db", true, connName, influxDBParam);
    }

    public static String getRp(String connName, JMap influxDBParam) throws Exception {
        return attr(IpuInfluxdbBase::getRp, "rp", true, connName, influxDBParam);
    }
}

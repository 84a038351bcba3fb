package com.netease.sloth.flink.sql.config;

import com.netease.sloth.common.domain.SlothConnectorConfigs;

/**
 * Looks up the configs of a named connector; the shown code holds no implementation, so null or
 * unknown names follow whatever class supplies it.
 */
public interface ConnectorConfigManager {

    /**
     * 根据connector name,返回集群结构化处理的所有配置
     *
     * @param connectorName connectorName
     * @return SlothConnectorConfigs 所有配置
     */
    SlothConnectorConfigs getConfigs(String connectorName);

}

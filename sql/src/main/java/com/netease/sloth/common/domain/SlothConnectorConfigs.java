package com.netease.sloth.common.domain;

/**
 * The configurations of a connector, as ConnectorConfigManager hands them out.
 */
public class SlothConnectorConfigs {
}

/*
 * Lets an implementer receive the Flink Configuration through a setter.
 */
package com.netease.sloth.flink.sql.context;

import org.apache.flink.configuration.Configuration;

public interface InjectConfiguration {

    void setConfiguration(Configuration configuration);

}

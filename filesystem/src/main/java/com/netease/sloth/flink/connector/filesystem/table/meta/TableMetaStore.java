/*
 * Carries a table's Hadoop settings as plain strings so the object can be serialized, and rebuilds
 * the Hadoop objects lazily wherever it is used. The builder collects site file paths,
 * compression, and either a simple user or Kerberos keytab data. getConfiguration turns the paths
 * into a Hadoop Configuration. getUGI uses that configuration for a Kerberos login, or makes a
 * remote user for simple auth. doAs runs work as that user. Both cached objects are transient and
 * built under the object lock, so each deserialized copy builds its own on first call.
 */
package com.netease.sloth.flink.connector.filesystem.table.meta;

import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.security.PrivilegedExceptionAction;
import java.util.concurrent.Callable;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.security.UserGroupInformation;

/**
 * Holds a table's Hadoop site files and login settings; the Hadoop configuration and the UGI are
 * built on first use on each side of serialization.
 */
public class TableMetaStore implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String hdfsSitePath;
    private final String coreSitePath;
    private final String metaStoreSitePath;
    private final String compression;
    private final boolean kerberos;
    private final String simpleUser;
    private final String keytabPath;
    private final String krb5ConfPath;
    private final String principal;

    /**
     * Transient, so both are null after deserialization, which makes getConfiguration and getUGI
     * rebuild them. They are set only inside those two methods.
     */
    private transient Configuration configuration;
    private transient UserGroupInformation ugi;

    private TableMetaStore(Builder builder) {
        this.hdfsSitePath = builder.hdfsSitePath;
        this.coreSitePath = builder.coreSitePath;
        this.metaStoreSitePath = builder.metaStoreSitePath;
        this.compression = builder.compression;
        this.kerberos = builder.kerberos;
        this.simpleUser = builder.simpleUser;
        this.keytabPath = builder.keytabPath;
        this.krb5ConfPath = builder.krb5ConfPath;
        this.principal = builder.principal;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The site files given to the builder, each added as a local file resource; a Kerberos store
     * also sets hadoop.security.authentication to kerberos.
     */
    public synchronized Configuration getConfiguration() {
        if (configuration == null) {
            Configuration conf = new Configuration();
            // Order matters for keys set in more than one file: Hadoop lets later resources
            // override earlier non-final values, so hdfs-site and metastore-site win over
            // core-site.
            for (String path : new String[]{coreSitePath, hdfsSitePath, metaStoreSitePath}) {
                if (path != null) {
                    conf.addResource(new Path(path));
                }
            }
            // This is set after the files are added, so a Kerberos store uses kerberos
            // authentication even if a site file says simple.
            if (kerberos) {
                conf.set("hadoop.security.authentication", "kerberos");
            }
            configuration = conf;
        }
        return configuration;
    }

    public boolean isAuthMethodKerberos() {
        return kerberos;
    }

    /**
     * The simple user as a remote user, or the principal logged in from its keytab with the given
     * krb5.conf.
     */
    public synchronized UserGroupInformation getUGI() {
        if (ugi == null) {
            if (kerberos) {
                // The krb5.conf property and UserGroupInformation's configuration are both
                // JVM-wide, so this login changes state that other stores in the process see.
                // HdfsTest's simple-after-Kerberos case exercises that leftover state.
                System.setProperty("java.security.krb5.conf", krb5ConfPath);
                UserGroupInformation.setConfiguration(getConfiguration());
                try {
                    ugi = UserGroupInformation.loginUserFromKeytabAndReturnUGI(principal, keytabPath);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            } else {
                // Simple auth performs no login: the name is only attached as the remote user, so
                // no keytab or krb5.conf is read.
                ugi = UserGroupInformation.createRemoteUser(simpleUser);
            }
        }
        return ugi;
    }

    /**
     * Runs the call as {@link #getUGI()}; an IOException comes back as UncheckedIOException and
     * other checked exceptions as RuntimeException.
     */
    public <T> T doAs(Callable<T> callable) {
        try {
            // The cast adapts the Callable to the PrivilegedExceptionAction form that doAs takes.
            // Unchecked exceptions thrown by the call pass through unchanged.
            return getUGI().doAs((PrivilegedExceptionAction<T>) callable::call);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping, so callers further up can still see the
            // interrupt.
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }

    /** Builder of {@link TableMetaStore}. */
    public static class Builder {
        private String hdfsSitePath;
        private String coreSitePath;
        private String metaStoreSitePath;
        private String compression;
        private boolean kerberos;
        private String simpleUser;
        private String keytabPath;
        private String krb5ConfPath;
        private String principal;

        public Builder withHdfsSitePath(String hdfsSitePath) {
            this.hdfsSitePath = hdfsSitePath;
            return this;
        }

        public Builder withCoreSitePath(String coreSitePath) {
            this.coreSitePath = coreSitePath;
            return this;
        }

        public Builder withCompression(String compression) {
            this.compression = compression;
            return this;
        }

        /**
         * Whichever of withSimpleAuth and withKrbAuth is called last picks the mode. The other
         * mode's fields keep their values but go unused.
         */
        public Builder withSimpleAuth(String user) {
            this.kerberos = false;
            this.simpleUser = user;
            return this;
        }

        public Builder withKrbAuth(String keytabPath, String krb5ConfPath, String principal) {
            this.kerberos = true;
            this.keytabPath = keytabPath;
            this.krb5ConfPath = krb5ConfPath;
            this.principal = principal;
            return this;
        }

        public Builder withMetaStoreSitePath(String metaStoreSitePath) {
            this.metaStoreSitePath = metaStoreSitePath;
            return this;
        }

        public TableMetaStore build() {
            return new TableMetaStore(this);
        }
    }
}

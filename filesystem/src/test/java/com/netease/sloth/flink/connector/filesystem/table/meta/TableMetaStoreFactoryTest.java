/*
 * Tests TableMetaStoreFactory.createTableMetaStore on a props map built by props(). With auth
 * method simple, the store is expected to expose the test's site keys, not use Kerberos, and run
 * doAs code as the named user. An unknown auth method and an unreadable site file must both fail
 * with a telling message.
 */
package com.netease.sloth.flink.connector.filesystem.table.meta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.netease.sloth.kernel.common.util.CommonUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.security.UserGroupInformation;
import org.junit.Test;

public class TableMetaStoreFactoryTest {

    private static Map<String, String> props(String authMethod) {
        Map<String, String> props = new HashMap<>();
        props.put("auth.method", authMethod);
        props.put("simple.user.name", "alice");
        return props;
    }

    /**
     * Passes only if creation throws. fail() throws AssertionError, an Error, so the catch below
     * does not swallow it. String.valueOf turns a null message into "null", so contains never
     * throws.
     */
    private static void assertFails(Map<String, String> props, String text) {
        try {
            new TableMetaStoreFactory().createTableMetaStore(props, false);
            fail();
        } catch (Exception e) {
            assertTrue(e.toString(), String.valueOf(e.getMessage()).contains(text));
        }
    }

    @Test
    public void testSimpleStore() throws Exception {
        TableMetaStore store = new TableMetaStoreFactory().createTableMetaStore(props("simple"), false);
        assertEquals("hdfs-site", store.getConfiguration().get("sloth.test.site"));
        assertEquals("core-site", store.getConfiguration().get("sloth.test.core"));
        assertFalse(store.isAuthMethodKerberos());
        assertEquals("alice", store.getUGI().getUserName());
        // The test expects doAs to run the lambda as the store's UGI, so the current user inside
        // it is alice.
        assertEquals("alice", store.doAs(() -> UserGroupInformation.getCurrentUser().getShortUserName()));
    }

    @Test
    public void testUnknownAuthMethod() {
        assertFails(props("digest"), "digest");
    }

    @Test
    public void testMissingSiteFile() {
        Map<String, String> props = props("simple");
        props.put("hdfs-site", "missing-site.xml");
        // The error is expected to name the file by the MD5 of its name, as CommonUtil.getMD5
        // gives it.
        assertFails(props, CommonUtil.getMD5("missing-site.xml"));
    }
}

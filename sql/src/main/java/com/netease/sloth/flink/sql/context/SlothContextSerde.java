package com.netease.sloth.flink.sql.context;

import com.netease.sloth.flink.sql.shim.FlinkShim;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.SerializationUtils;

/**
 * Turns an execution context into a string argument (Java serialization in Base64) and back.
 */
public class SlothContextSerde {

    public static String getSerializedString(Serializable object) {
        return Base64.getEncoder().encodeToString(SerializationUtils.serialize(object));
    }

    /**
     * The type is whatever was serialized, and callers cast it. Text that is not valid Base64
     * throws IllegalArgumentException before deserialization starts.
     */
    public static Object getDeserializedString(String serialized) {
        return SerializationUtils.deserialize(Base64.getDecoder().decode(serialized));
    }

    /**
     * Prints the serialized context of a SQL file, for FlinkSqlEntryPoint: args are the file and
     * then user conf entries as key=value.
     */
    public static void main(String[] args) throws Exception {
        String sqlText = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        Map<String, String> userConf = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            // Splits at the first '=' only, so values may contain '='. An argument without '='
            // throws ArrayIndexOutOfBoundsException. A repeated key keeps its last value.
            String[] entry = args[i].split("=", 2);
            userConf.put(entry[0], entry[1]);
        }
        // The job name is the file name including its extension, e.g. job.sql.
        String jobName = Paths.get(args[0]).getFileName().toString();
        System.out.println(getSerializedString(
                new SlothExecutionContext(jobName, sqlText, null, userConf, FlinkShim.getTableEnvBuilder())));
    }
}

/*
 * Writes each Flink Row as one line of JSON: the given schema serializes the row to bytes, and a
 * UTF-8 newline follows, so the output stream holds newline-delimited JSON records.
 */
package com.netease.sloth.flink.connector.filesystem.table.encoder;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.flink.api.common.serialization.Encoder;
import org.apache.flink.formats.json.JsonRowSerializationSchema;
import org.apache.flink.types.Row;

public class JsonRowEncoder implements Encoder<Row> {

	private JsonRowSerializationSchema serializationSchema;

	private static final String DEFAULT_LINE_DELIMITER = "\n";

	public JsonRowEncoder(JsonRowSerializationSchema serializationSchema) {
		this.serializationSchema = serializationSchema;
	}

	@Override
	public void encode(Row element, OutputStream stream) throws IOException {
		stream.write(serializationSchema.serialize(element));
		// This runs after every record, including the last, so readers can split the stream on
		// newlines.
		stream.write(DEFAULT_LINE_DELIMITER.getBytes(StandardCharsets.UTF_8));
	}
}

/*
 * Stateless singleton RxJava function that parses a JSON string into a JsonNode through
 * JsonParser.parse, so parsing can be a step in a stream.
 */
package com.talrerel.osmose.core.loader;

import com.talrerel.osmose.core.util.json.JsonNode;
import com.talrerel.osmose.core.util.json.JsonParser;

import io.reactivex.functions.Function;

public final class JsonParseFunction implements Function<String, JsonNode> {
    private static final JsonParseFunction INSTANCE = new JsonParseFunction();

    private JsonParseFunction() {
    }

    public static Function<String, JsonNode> instance() {
        return JsonParseFunction.INSTANCE;
    }

    @Override
    public JsonNode apply(final String string) {
        return JsonParser.parse(string);
    }

}

package io.pivotal.gemfire.gpdb.cli;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.pivotal.gemfire.gpdb.util.UnsupportedDataTypeException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Parses JSON typed on the gfsh command line into plain Java collections.
 */
public class CommandlineJsonParamsHelper {
  private final ObjectMapper objectMapper = new ObjectMapper();

  public CommandlineJsonParamsHelper() {
    // Field names may be unquoted, so [{id: "10"}] parses the same as [{"id": "10"}].
    objectMapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
  }

  /**
   * Turns a JSON list of maps such as [{"id": "10", "name": "first"}, {"id": "11", "name":
   * "second"}] into a list of maps for consumption by the caller. The caller is still responsible
   * for interpreting the types of the values.
   *
   * @param input string representing a list of json maps
   * @return List of json maps
   */
  public List<Map<String, String>> transformToListOfMap(String input) {
    try {
      return objectMapper.readValue(input, new TypeReference<List<Map<String, String>>>() {});
    } catch (IOException ex) {
      // Any parse or mapping failure is rethrown as UnsupportedDataTypeException, keeping the
      // parser's message and cause.
      throw new UnsupportedDataTypeException(ex.getMessage(), ex);
    }
  }

  public List<String> transformToList(String input) {
    // blank input yields no list
    if (input.trim().isEmpty()) {
      // Callers get null here rather than an empty list, and a null input fails at trim().
      return null;
    }
    try {
      return objectMapper.readValue(input, new TypeReference<List<String>>() {});
    } catch (IOException ex) {
      throw new UnsupportedDataTypeException(ex.getMessage(), ex);
    }
  }
}

/*
 * Declares a parser that reads a book's stream into a ParseResult and converts that result to some
 * other object.
 */
package com.taldaro.viewer.video.subtitle;

import java.io.IOException;
import java.io.InputStream;

public interface MetadataParser {
  ParseResult parseStream(String bookId, InputStream stream) throws IOException, ParseException;
  Object convert(ParseResult result);
}

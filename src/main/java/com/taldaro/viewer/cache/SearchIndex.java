/*
 * Loads the page entries of the book's search.xml into a static list that getPages returns.
 * loadSearchIndex builds the path from PageImages.rootPath and lets FileExtensions adjust its
 * extension. When FileCipher finds a header signature it decrypts the bytes before parsing;
 * otherwise it parses the file directly. getPages returns null until a load succeeds.
 */
package com.taldaro.viewer.cache;

import lib.xmlparser.XmlBookParser;
import com.taldaro.util.crypto.FileCipher;
import com.taldaro.util.crypto.FileExtensions;

import java.io.File;
import java.util.ArrayList;

import lib.xmlparser.LObject;

public class SearchIndex {
  private static ArrayList<LObject> pages = null;

  public static ArrayList<LObject> getPages() {
    return pages;
  }

  public static void loadSearchIndex(String unzipPath) {
    String searchXmlPath = PageImages.rootPath + "info" + File.separator + "search.xml";
    searchXmlPath = FileExtensions.resolveExtension(searchXmlPath);

    LObject document = null;

    // Decrypt search.xml and then parse it
    if (FileCipher.hasHeaderSignature(searchXmlPath)) {
      byte[] xmlBytes = FileCipher.decryptBytes(unzipPath, searchXmlPath);
      XmlBookParser parser = new XmlBookParser();
      document = parser.parseContent(xmlBytes);
    } else {
      XmlBookParser parser = new XmlBookParser();
      document = parser.parseFile(searchXmlPath);
    }

    // A missing document or spindlebook element returns early and keeps whatever list was loaded
    // before.
    if (document == null || document.getChildObject("spindlebook") == null) return;

    pages = document.getChildObject("spindlebook").getChildArray("page");
  }
}

/*
 * String constants for region codes, kept package-private for use by other classes in this
 * package. Each field holds a two-letter code except the first, which holds a three-digit code.
 */
package com.google.b.a;

final class l {
  /**
   * These are compile-time constants, so code that reads them gets the value inlined at build
   * time.
   */
  static final String a = "001";
  static final String b = "AD";
  static final String c = "AO";
  static final String d = "AQ";
  static final String e = "AR";
  static final String f = "AU";
  static final String g = "BR";
  static final String h = "BS";
  static final String i = "BY";
  static final String j = "CA";
  static final String k = "CN";
  static final String l = "CS";
  static final String m = "DE";
  static final String n = "GB";
  static final String o = "IT";
  static final String p = "JP";
  static final String q = "KR";
  static final String r = "MX";
  static final String s = "NZ";
  static final String t = "PL";
  static final String u = "RE";
  static final String v = "SG";
  static final String w = "US";
  static final String x = "YT";
  static final String y = "ZW";
  static final String z = "ZZ";
}
